package eu.velvevo.wsp.provider;

import com.velvevo.m.co.user.IAccessControl;
import com.velvevo.m.co.user.UserPermission;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.repos.IRepository;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Iterating yields every workspace definition. The repos source servers rebuild their root listing
 * from it on each call.
 */
public interface IWspProvider extends Iterable<IWspDefinition>, IAdaptable, IAccessControl{

  static UserPermission PERM_WSP_CREATE = UserPermission.getOrCreate("workspace.provider.create");

  /**
   * Failures while iterating surface as the unchecked TunneledException, since Iterable.iterator()
   * cannot declare checked exceptions.
   */
  @Override
  Iterator<IWspDefinition> iterator() throws TunneledException;

  /**
   * The repos source servers treat a null result as an unknown code.
   */
  public IWspDefinition getWspDefinition(String pCodeWsp);

  /**
   * Créé un nouveau workspace à partir des propriétés définies dans pWspProperties
   *
   * @param pWspProperties : définition du workspace
   * @param pSeedWsp
   * @param pParams : paramètres de création avancée
   *
   * @return le workspace créé
   * @throws Exception : en cas de problème
   */
  public IWspDefinition createWsp(Map<String, Object> pWspProperties, InputStream pSeedWsp, Map<String, Object> pParams) throws Exception;

  /**
   * Méthode qui permet de passer d'un SrcRootContent.name (srcId du content ressource) au code du workspace
   * @param pSrcIdWorkspace
   */
  String getWspCodeOwnerFromSrcId(String pSrcIdWorkspace);

  /**
   * Retourne les propriétés du provider sous forme d'élément xml
   * @param pOptions Options pour plus de précision
   */
  public Element getWspProviderProperties(Object... pOptions);

  /**
   * The same priority must be passed again to removeWspDefListener to remove this listener.
   */
  void addWspDefListener(IWspDefListener pListener, int pPriority);

  /**
   * Supprime pListener du listener ayant pour priorité pPriorityListener.
   *
   * @param pListener - écouteur à supprimer de la liste.
   * @param pPriorityListener - priorité du listener.
   * @return l'index de  pListener si présent, -1 sinon
   */
  int removeWspDefListener(IWspDefListener pListener, int pPriorityListener);

  /**
   * Extended view used to attach the provider to its repository.
   */
  public interface IWspProviderInternal extends IWspProvider {
    
    public void setRepository(IRepository pRepository);
  }
  
}
