package com.velvevo.m.co.agent;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IHAgentSaxHandler;
import com.velvevo.m.co.instance.IWInstFormation;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Agent : élément du DOM d'une instance de formation, produit par un composant. Il ouvre des
 * dialogues et connaît ses agents associés.
 */
public interface IWAgent extends Element {

  public String hGetCode();

  public IWComposant hGetComposant();

  public IWInstFormation hGetInstance();

  /**
   * Chemin de l'agent dans l'instance (ex : "@code"), tel que les urls de dialogue l'écrivent.
   */
  public String hGetAgentPath();

  /**
   * HAgentSortie returns null when its DOM parent is not an agent, so its path starts at its own
   * code.
   */
  public IWAgent hGetAgentPere();

  /**
   * Agent associé de ce code (créé au besoin).
   */
  public IWAgent hGetAgentAssoc(String pCode) throws Exception;

  /**
   * Agent désigné par une référence relative à cet agent ("@code", "@@code"...), null si aucun.
   */
  public IWAgent hGetAgentParRef(String pRef) throws Exception;

  /**
   * true si l'agent peut être affiché dans ce dialogue (contrôle d'autorisation).
   */
  public boolean hIsActif(IHDialog pDialog) throws Exception;

  /**
   * HAgentSortie throws when its component class declares no dialog class.
   */
  public IWADialog hNewDialog() throws Exception;

  /**
   * In HAgentSortie a null pDialogBase is allowed and gives a dialog not initialised from any
   * previous one.
   */
  public IWADialog hNewDialog(IHDialog pDialogBase) throws Exception;

  public void wInit() throws Exception;

  /**
   * Elément qui porte les attributs et le contenu propres de l'agent dans le DOM de l'instance
   * (HInstanceSaxHandlerMini y recopie les attributs lus).
   */
  public Element hGetElementRoot();

  /**
   * Handler SAX qui lit les données propres de l'agent au chargement de l'instance, null si aucun.
   */
  public IHAgentSaxHandler wPersonalizeAgentSaxHandler(Attributes pAttributes);
}
