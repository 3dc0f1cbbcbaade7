package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.xsldom.xpath.XPathContext;

import org.xml.sax.ContentHandler;

public interface IWInstFormation {

  /**
   * This is the name of the root element that HInstanceSaxHandlerMini writes around a saved
   * instance and skips when reading.
   */
  public static String TAG_ROOT_INSTANCE = "in";

  /**
   * This element holds the instance state as attributes. HInstanceSaxHandlerMini saves it and
   * reads it back with one hSetEtat call per attribute.
   */
  public static String TAG_ETAT = "etat";

  /**
   * This is the element under the root whose agent children are serialized. Only the first such
   * element is used when saving.
   */
  public static String TAG_CONTENUS = "co";

  void wProductionUpdated(IWAgent pAgent);

  void wSaveIfNecessary(IHDialog pContextDialog) throws Exception;

  void wDeleteInstance() throws Exception;

  ContentHandler wGetSaxHandlerForLoadInstance();

  XPathContext hPopXPathContext();

  void hFreeXPathContext(XPathContext pContext);

  IWAgent hGetAgent(IWComposant pPainter) throws Exception;

  IWAgent hGetAgentRoot() throws Exception;

  // La référence passée est de la forme M[0]/U/C . Si on utilise une ref vBlocA/vChapitre1, il est inutile de signaler la racine.
  // Retourne null si la référence ne correspond à aucun agent.
  IWAgent hGetAgentParRef(String pRef) throws Exception;

  IWAgent hGetAgentPrinc(String pRefSection) throws Exception;

  IWPrescription hGetPrescription();

  void wDefinitionUpdated(IWInstanceDef pInstDef) throws Exception;

  String hGetID();

  /** Effectue la résolution du code passé en paramètre pour l'agent pAgent.
   * @param pAgent l'agent servant de contexte pour la résolution du code
   * @param pCodeARechercher le code à résoudre
   * @return la valeur représentée par le code, null si elle n'a pas été trouvée
   * @throws Exception si le code est incorect */
  String wResolveCodeAgent(IWAgent pAgent, String pCodeARechercher) throws Exception;

  /** Récupère l'état d'une instance.
   * @param pNomEtat nom de l'état (ou du sous-état si on utilise le séparateur / ? )
   * @return la valeur ou null si pas initialisé. */
  String hGetEtat(String pNomEtat);

  /** Modifie l'état d'une instance.
   * @param pNomEtat nom de l'état (ou du sous-état si ... /) .
   * @param pValeur : valeur de l'état ou null pour supprimer l'état d'un agent. */
  void hSetEtat(String pNomEtat, String pValeur);

  /** Cette méthode permet de recuperer tous les acteurs ayant le role <code>pRole</code>. Les rôles sont définis au niveau du catalogue
   * @param pRole le role
   * @return la liste d'acteurs. Le tableau est vide s'il n'y en a pas. */
  IWUser[] hGetActeursByRole(String pRole) throws Exception;

  /** Cette méthode permet de recuperer le chef (premier) acteur ayant un rôle particulier. Les rôles sont définis au niveau du catalogue
   * @param pRole le role
   * @return l'acteur
   * @throws Exception l'acteur recherché est null en absence d'acteurs remplissant le rôle. */
  IWUser hGetActeurByRole(String pRole) throws Exception;

  /** @return true si l'acteur remplit le role. */
  boolean hIsRole(IWUser pUser, String pRole);
}
