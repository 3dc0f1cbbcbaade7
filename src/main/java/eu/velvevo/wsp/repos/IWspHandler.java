package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IResMgrHolder;

import java.util.List;

/**
 * Un handler d'un workspace possède tout les éléments nécessaires à son fonctionnement.<br>
 * Il s'occupe de charger le wsp et contient le driver - le gestionnaire de resources - propre.
 * Il est cependant stateless en terme de sessions utilisateurs.
 * 
 *
 */
public interface IWspHandler extends IResMgrHolder{

  /**
   * getStatus returns one of these. Only STATUS_FAILED is negative; the others run from 0 to 4.
   */
  public static final int STATUS_NOTINIT = 0;
  public static final int STATUS_LOADING = 1;
  public static final int STATUS_DOWNLOADING_RES = 2;
  public static final int STATUS_OK = 3;
  public static final int STATUS_MIGRATING = 4;
  public static final int STATUS_FAILED = -1;

  public String getCode();

  IWspDefinition getWspDefinition();

  IRepository getRepository();

  /**
   * Retourne le statut du handler (une des constantes STATUS_*).
   */
  public int getStatus();

  /**
   * Retourne le workspace géré par ce handler.
   *
   * @return le service ou <code>null</code> si le chargement est impossible.
   */
  public IHWorkspace getWsp();
  
  /**
   * Ne charge pas le wsp si le wsp est pas loadé
   * @return le service ou <code>null</code> si le chargement est impossible.
   */
  public IHWorkspace getWspIfAvailable();

  /**
   * Creates an updater whose getWspHandler and getNewWspType return this handler and pNewWspType.
   */
  public IWspTypeUpdater newWspTypeUpdater(WspType pNewWspType);

  
  public boolean isMigrationNeeded();
  
  /**
   * Liste les contenus en téléchargement associés à ce WspHandler.
   */
  public List getListDownloads();
  
  
  
  public void reload(IWspDefinition pWspDefinition);
  
  public void removeCache();

  public ISrcNode getContentRoot() throws Exception;

  public ISrcNode getFolderGeneration() throws Exception;

  public WspType getWspType();
  
  public Throwable getExceptionOnLoad();
  
  /**
   * isMigrationNeeeded and getPreconditionsForMigration let a caller choose between
   * switchToNewWspType and migrateAndSwitchToNewWspType.
   */
  public interface IWspTypeUpdater{
 
    public IWspHandler getWspHandler();
    public WspType getNewWspType();
    
    public boolean isMigrationNeeeded() throws Exception;
    
    public ILogMsg getPreconditionsForMigration() throws Exception;
    public void switchToNewWspType() throws Exception;
    public void migrateAndSwitchToNewWspType() throws Exception;
    public void migrateAndSwitchToNewWspType(IUser pUser) throws Exception;
    
    
  }

}
