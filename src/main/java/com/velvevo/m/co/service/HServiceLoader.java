package com.velvevo.m.co.service;

import com.velvevo.m.co.donnee.HADonneeMgr;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.service.ISvcLoader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base des lecteurs de services de l'ancienne génération : la sous-classe crée le service
 * (fCurrentService) sur l'élément racine fTagRoot et lit ses tags propres ; cette base lit les
 * données communes à tous les services (intitule, descriptif, icone) et crée les données
 * (xNewDonnee), en ligne ou par référence (attribut "href").
 * <p>
 * Le lecteur sert aussi de loader de service (ISvcLoader) pour un univers de la génération
 * courante : l'attribut "type" du tag "service" y nomme la classe du lecteur.
 */
public abstract class HServiceLoader extends HExtraitSaxHandler implements IWServiceLoader, ISvcLoader {

  public static final String TAG_INTITULE = "intitule";

  public static final String TAG_DESCRIPTIF = "descriptif";

  public static final String TAG_ICONE = "icone";

  public static final String TAG_DONNEE_ATT_TYPE = "type";

  public static final String TAG_DONNEE_ATT_HREF = "href";

  public static final String TAG_DONNEE_ATT_MIME = "mime";

  protected IWUnivers fUnivers = null;

  protected IWPrescription fPrescription = null;

  protected IHSource fCurrentDocSource = null;

  protected IWService fCurrentService = null;

  /**
   * Donnée en ligne dont le texte est en cours de lecture (jusqu'à la fin de son élément).
   */
  protected IWADonnee fCurrentDonnee = null;

  /**
   * -1 while no inline donnee is pending; otherwise it holds the tag depth at which that donnee's
   * element opened.
   */
  protected int fCurrentDonneeDepth = -1;

  /**
   * Created on first need, then reused and emptied for each inline donnee.
   */
  protected StringBuilder fCurrentDonneeText = null;

  public void hSetUnivers(IWUnivers pUnivers) {
    fUnivers = pUnivers;
  }

  public void hSetPrescription(IWPrescription pPrescription) {
    fPrescription = pPrescription;
  }

  public void hSetDocSource(IHSource pDocSource) {
    fCurrentDocSource = pDocSource;
  }

  public void setUniverse(IWUnivers pUniverse) {
    hSetUnivers(pUniverse);
  }

  /**
   * Un document source de la génération courante ne résout les références que s'il est aussi une
   * source de l'ancienne (IHSource).
   */
  public void setSrcNodeResolver(ISrcNode pSrcNode) {
    // Any other kind of node leaves the current document source unchanged.
    if (pSrcNode instanceof IHSource) fCurrentDocSource = (IHSource) pSrcNode;
  }

  /**
   * Lu depuis la déclaration d'un univers (ISvcLoader) : l'élément reçu est l'élément racine.
   */
  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // A root tag already given through hSetTagRoot is kept; otherwise the declaring element
    // becomes the root.
    if (fTagRoot == null) fTagRoot = pLocalName;
    super.initSaxHandlerForElement(pReader, pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (fCurrentService instanceof WService) {
      if (TAG_INTITULE.equals(pLocalName)) {
        ((WService) fCurrentService).xSetIntitule(xNewDonnee(pAttributes));
        return true;
      } else if (TAG_DESCRIPTIF.equals(pLocalName)) {
        ((WService) fCurrentService).xSetDescriptif(xNewDonnee(pAttributes));
        return true;
      } else if (TAG_ICONE.equals(pLocalName)) {
        ((WService) fCurrentService).xSetIcone(xNewDonnee(pAttributes));
        return true;
      }
    }
    // false means the element is not a common tag, or the service is not a WService, so the
    // subclass must handle it.
    return false;
  }

  /**
   * Crée la donnée de type pAttributes["type"] : par référence si l'attribut "href" est présent,
   * sinon en ligne (la donnée lit elle-même le contenu de l'élément, ou son texte lui est affecté à
   * la fin de l'élément).
   */
  protected IWSDonnee xNewDonnee(Attributes pAttributes) throws Exception {
    String vType = pAttributes.getValue(TAG_DONNEE_ATT_TYPE);
    String vHRef = pAttributes.getValue(TAG_DONNEE_ATT_HREF);
    String vMime = pAttributes.getValue(TAG_DONNEE_ATT_MIME);
    IWADonnee vResult;
    // An empty href counts as absent, so the donnee is read inline.
    if (vHRef == null || vHRef.length() == 0) {
      try {
        vResult = HADonneeMgr.hNewDonnee(vType, vMime, null);
        // false means the donnee does not read the element itself. Its text is buffered from here
        // and assigned in xEndElement when the element at this depth closes.
        if (!vResult.wSetValueParSaxHandler(null, this, new HContextDonnee(fCurrentDocSource, null))) {
          fCurrentDonnee = vResult;
          fCurrentDonneeDepth = fDepthTag;
          if (fCurrentDonneeText == null) fCurrentDonneeText = new StringBuilder(256);
          fCurrentDonneeText.setLength(0);
        }
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + vType + "'.");
      }
    } else {
      try {
        // A reference can only be resolved against the document source of the declaration.
        if (fCurrentDocSource == null) throw HLogMgr.hNewException("Aucune source ne résout la référence '" + vHRef + "'.");
        vResult = HADonneeMgr.hNewDonneeParRef(vType, vMime, null, fCurrentDocSource.hFindSourceFromFile(vHRef));
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + vType + "' et de ref externe '" + vHRef + "'.");
      }
    }
    return vResult;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Text of nested elements is buffered too, because the pending donnee stays set until its own
    // element closes.
    if (fCurrentDonnee != null) fCurrentDonneeText.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Only the end of the element that opened the donnee completes it; the ends of nested elements
    // are ignored.
    if (fCurrentDonnee != null && fDepthTag == fCurrentDonneeDepth) {
      IWADonnee vDonnee = fCurrentDonnee;
      // State is cleared before the assignment, so a failing donnee never stays pending.
      fCurrentDonnee = null;
      fCurrentDonneeDepth = -1;
      try {
        vDonnee.wSetValue(null, fCurrentDonneeText.toString(), new HContextDonnee(fCurrentDocSource, null));
      } catch (Exception e) {
        // A failed assignment is logged and parsing goes on.
        HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type " + vDonnee.getClass().getName());
      }
    }
  }
}
