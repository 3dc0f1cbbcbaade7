package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.io.Serializable;
import java.io.Writer;

import org.w3c.dom.Element;

/**
 * Donnée d'un type de composant, lue dans la feuille de comportement, puis attachée à chaque
 * composant (wSetComposant) et évaluée pour un dialogue et un agent.
 */
public interface IWADonnee extends IWSDonnee {

  /**
   * La donnée vide : valeur null, niveau 0.
   */
  public static final IWADonnee NULL = new Null();

  /**
   * Niveau de la donnée : 0 pour une donnée fixe, plus pour une donnée calculée.
   */
  public int hGetLevel() throws Exception;

  /**
   * La donnée propre au composant pComposant (elle-même si elle ne dépend pas du composant).
   */
  public IWADonnee wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception;

  public void wSetMime(String pMimeType);

  public void wSetValue(IHComposantType pCompType, String pValue, IHContextDonnee pContextDonnee) throws Exception;

  public void wSetValueParRef(IHComposantType pCompType, IHSource pDocSource) throws Exception;

  /**
   * true si la donnée lit elle-même son contenu dans le flux SAX du handler père.
   */
  public boolean wSetValueParSaxHandler(IHComposantType pCompType, HExtraitSaxHandler pHandlerPere, IHContextDonnee pContextDonnee) throws Exception;

  /**
   * Implémentation de NULL.
   */
  public static final class Null implements IWADonnee, Serializable {
    /**
     * Serializable so NULL can be stored along with the data that holds it. readResolve keeps it a
     * singleton.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The constructor is private, so NULL is the only instance apart from deserialized copies,
     * which readResolve replaces.
     */
    private Null() {
    }

    /**
     * Returns null rather than a calculation, so code calling hCalculate on NULL must handle a
     * null result.
     */
    public IHDonneeCalculate hCalculate(IHDialog pDialog, Object pVTrad, Object pOptions) {
      return null;
    }

    public String hGetMime(IHDialog pDialog, Object pVTrad, Object pOptions) {
      return null;
    }

    public String hGetUrlRessource(IHDialog pDialog, Object pVTrad, Object pOptions) {
      return null;
    }

    public String hGetValue(IHDialog pDialog, Object pVTrad, Object pOptions) {
      return null;
    }

    public boolean hIsRessourceRef(IHDialog pDialog, Object pVTrad, Object pOptions) {
      // NULL is never a resource reference, and hGetUrlRessource returns null to match.
      return false;
    }

    public void hWriteValue(Writer pWriter, IHDialog pDialog, Object pVTrad, Object pOptions) {
    }

    public int hGetLevel() {
      return 0;
    }

    /**
     * Returns itself, so attaching NULL to a component leaves NULL in place.
     */
    public IWADonnee wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) {
      return this;
    }

    public void wSetMime(String pMimeType) {
    }

    public void wSetValue(IHComposantType pCompType, String pValue, IHContextDonnee pContextDonnee) {
    }

    public void wSetValueParRef(IHComposantType pCompType, IHSource pDocSource) {
    }

    /**
     * Returns false: NULL never reads the SAX stream, so the content stays for the caller to
     * handle.
     */
    public boolean wSetValueParSaxHandler(IHComposantType pCompType, HExtraitSaxHandler pHandlerPere, IHContextDonnee pContextDonnee) {
      return false;
    }

    /**
     * Deserialization yields the shared NULL, so identity comparisons with NULL still hold.
     */
    private Object readResolve() {
      return NULL;
    }

    @Override
    public String toString() {
      return "<donnee type=\"null\"/>";
    }
  }
}
