package eu.velvevo.wsp.provider;

import com.velvevo.m.co.user.IAccessControl;
import com.velvevo.m.co.user.UserPermission;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;

import eu.velvevo.commons.security.PermApplyOn;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * One workspace as seen by its provider; access is checked through IAccessControl against the
 * permissions declared below.
 */
public interface IWspDefinition extends IAccessControl{

  /**
   * Interface fields are implicitly public static final, so these are obtained once when the
   * interface is initialised and shared by all implementations.
   */
  static UserPermission PERM_CONTENT_READ = UserPermission.getOrCreate("workspace.content.read");
  static UserPermission PERM_CONTENT_WRITE = UserPermission.getOrCreate("workspace.content.write");
  static UserPermission PERM_ADMIN_PARAMS = UserPermission.getOrCreate("workspace.admin.params");
  static UserPermission PERM_ADMIN_DELETE = UserPermission.getOrCreate("workspace.admin.delete");
  static UserPermission PERM_ADMIN_USERS = UserPermission.getOrCreate("workspace.admin.users");
  static UserPermission PERM_UPDATE_WSP_TYPE = UserPermission.getOrCreate("workspace.admin.updateWspType");

  /** Type de cible des permissions portant sur une définition d'atelier. */
  public static final PermApplyOn PERM_APPLY_ON = new PermApplyOn("wspDefinition");

  /**
   * This code is what IWspProvider.getWspDefinition looks up. The repos source servers list it as
   * child names and take it as the first URI segment.
   */
  String getWspCode();

  String getWspTitle();
  
  Element getWspProperties(Object...pOptions);

  void readWspMeta(IFragmentSaxHandler pHandler) throws Exception;

  IByteStream readRawWspMeta() throws Exception;

  /**
   * Met à jour les méta-données du workspace
   * @param pInput
   * @param pParams
   * @throws Exception
   */
  public void writeWspMeta(InputStream pInput, Map<String, Object> pParams) throws Exception;

  /**
   * Met à jour les méta-données du workspace d'après les paramètres passés
   * @param pParams
   * @throws Exception
   */
  public void updateWsp(Map<String, Object> pParams) throws Exception;

  /**
   * Supprime le workspace.
   *
   * @param pParams
   * @throws Exception
   */
  public void deleteWsp(Map<String, Object> pParams) throws Exception;

  /**
   * Récupère le noeud racine du contenu du workspace (ressources)
   */
  ISrcNode getSrcRootContent();

  /**
   * Récupère le noeud racine du dossier de génération
   */
  ISrcNode getSrcRootGen();
  
  /**
   * Récupère le repertoire de la part correspondante
   * @param pKeyPart
   * @throws Exception
   */
  public ISrcServer getPrivateDataFolder(String pKeyPart) throws Exception;

  /**
   * @return le provider du workspace
   */
  public IWspProvider getWspProvider();

  boolean isIdAware();

  /**
   * Exporte les paramètres de l'objet au format xml dans le writer pWriter.
   * 
   * @param pWriter : writer dans lequel il faut écrire les paramètres 
   * @param pParams : param pour plus de précision
   */
  void exportConfig(IXmlWriter pWriter, Map<String, Object> pParams);

  /**
   * Liste des dépendances de ce panier 
   */
  public List<Object> listDependencies();

  
}
