package com.velvevo.m.co.univers;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;

import com.velvevo.s.co.source.IHSource;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

/**
 * Gestionnaire du contenu d'un univers : prescriptions, types de composants et composants.
 */
public interface IWContenuMgr {

  /**
   * Records each reloaded, unchanged or failing resource in pUpdates.
   */
  public void hCheckUpdate(HUpdates pUpdates) throws Exception;

  /**
   * La prescription de cet id, chargée au besoin ; null si elle n'existe pas.
   */
  public IWPrescription hGetPrescription(String pID) throws Exception;

  public IWComposant hGetComposantParRef(IWPrescription pPrescription, String pRef) throws Exception;

  public IWComposant hGetComposantPrincParCode(IWPrescription pPrescription, String pCode) throws Exception;

  public IHComposantType hGetComposantTypeParUrn(String pUrn) throws Exception;

  /**
   * Appelés par le composant en cours d'initialisation (WComposant.wInitComposant), avant et après la
   * lecture de son élément source : pContextContenuMgr est le contexte donné à la création du composant
   * principal (la prescription en cours de chargement).
   */
  public void hInitComposantPrinc(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception;

  public void hInitComposantPrincEnd(IWComposant pComposantPrinc, Element pNodeRoot, IHSource pDocSource, Object pContextContenuMgr) throws Exception;

  public void hInitComposantAssoc(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception;

  public void hInitComposantAssocEnd(IWComposant pComposantAssoc, Element pNodeRoot, IHSource pDocSource) throws Exception;

  /**
   * Taille maximale (en caractères) d'une donnée gardée en mémoire.
   */
  public int hGetMaxSizeDonneeInMem(IHComposantType pCompType);

  public int hGetMaxSizeDonneeInMem(IWComposant pComposant);

  public int hGetMaxSizeDonneeInMem(IWService pService);

  public boolean hIsComposantsSerializable(IWComposant pComposant);

  public boolean hIsComposantsSerializable(IHComposantType pCompType);

  /**
   * L'id du noeud de contenu de cette uri, dans le contexte pContext (composant, agent...).
   */
  public String hGetIdSrcFromUri(String pUri, Object pContext) throws Exception;

  public String hResolveUrl(String pUrl, Object pContext) throws Exception;

  /**
   * Déclare au transformer les alias publics (urls de publication) du contexte pContext.
   */
  public void hSetAliasPublic(Transformer pTransformer, Object pContext) throws Exception;

  public void hInitServicePrecsription(IWPrescription pPrecsription, IWService pService) throws Exception;

  public void hInitServiceUnivers(IWService pService) throws Exception;

  public boolean hRemovePrescription(IWPrescription pPrescr) throws Exception;

  public boolean hUnloadPrescription(IWPrescription pPrescr) throws Exception;

  /**
   * WUnivers calls this as soon as the manager is installed, while the declaration is still being
   * read.
   */
  public void wInitBegin(IWUnivers pUnivers) throws Exception;

  /**
   * WUnivers calls this once the declaration is read, after its services have been linked and
   * started.
   */
  public void wInitEnd(IWUnivers pUnivers) throws Exception;

  public void wRemoveUnivers() throws Exception;

  /**
   * Called by WUnivers.wUnload after all services have been removed and unloaded.
   */
  public void wUnloadUnivers() throws Exception;
}
