package com.velvevo.m.ge.generator;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;

/**
 * Générateur : produit les pages d'une publication à partir des dialogues d'agents et des templates de pages, et
 * résout les chemins vers les espaces qu'il connaît (IXxxUri.SRC : sources, PUB : publication, DEST : destination,
 * SKIN : habillage).
 */
public interface IGenerator {

  /**
   * Ajoute un message aux traces de la génération.
   */
  public void addTrace(ILogMsg pMsg);

  /**
   * Variant of addTrace that takes the message text, its log type and variables, instead of a
   * built ILogMsg.
   */
  public void addTrace(String pMessage, ILogMsg.LogType pType, Object... pVariables);

  /**
   * @return la valeur d'une propriété de la génération (paramètre d'édition...), ou null.
   */
  public Object getProperty(String pKey);

  /**
   * Values set here are read back by getProperty. AntGenerator passes the String values to Ant as
   * user properties and reads its destination.* settings from them, so non-String values never
   * reach build.xml.
   */
  public void setProperty(String pKey, Object pValue);

  /**
   * @return le template de page de ce nom.
   * @throws Exception si aucun template de ce nom n'est déclaré.
   */
  public ITemplatePage getTemplatePage(String pTplName) throws Exception;

  /**
   * Retrouve ou crée la page que ce template produit pour ce dialogue.
   */
  public IPage createPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) throws Exception;

  /**
   * Demande la production de la page du dialogue (sa page résultat).
   */
  public void publishPage(IAgtDialogPage pDialog) throws Exception;

  /**
   * Résout un chemin (préfixé "pub:", "dest:", "skin:", sinon chemin source relatif à l'agent propriétaire).
   * 
   * @param pOwner l'agent (IAgent) à partir duquel un chemin source relatif est résolu, ou null.
   * @return l'uri résolue, ou null si le chemin est null.
   */
  public IXxxUri resolveXxxPath(String pPath, IDialog pDialog, Object pOwner) throws Exception;

  /**
   * @return le noeud désigné par cette uri (ISrcNode.NULL s'il n'existe pas), ou null si l'espace n'est pas accessible.
   */
  public ISrcNode getSourceFromXxxUri(IXxxUri pXxxUri, IDialog pDialog) throws Exception;

  /**
   * Copie (ou transforme) une ressource dans la destination.
   * 
   * @return l'uri de destination de la ressource, "" en cas d'échec.
   */
  public String copyXxxPath2DestUri(String pUrlLogique, IDialog pDialog, Object pOwner) throws Exception;

  /**
   * @return l'uri de publication d'un chemin de publication (relatif à la racine de publication).
   */
  public String resolvePubPath2PubUri(String pPubPath) throws Exception;

  /**
   * @return l'uri de destination d'une uri de publication.
   */
  public String translatePubUri2DestUri(String pPubUri) throws Exception;

  /**
   * @return l'uri de destination de la page publiée pour cette uri source, null si aucune.
   */
  public String translateSrcUri2DestUri(String pSrcUri) throws Exception;

  /**
   * @return l'url, dans la page en cours de production, d'une uri de destination.
   */
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception;

}
