/*
 * Webdav service over a source system. It gives the system's start node as root, holds one
 * WebdavLocks set for the service, and builds each dialog either through a configured constructor
 * or as a SvcSrcDavDialog.
 */
package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.webdav.WebdavLocks;

import java.lang.reflect.Constructor;

public class SvcSrcDav extends SvcBase {

  protected ISrcSystem fSrcSystem;
  protected Constructor<ISvcDialog> fDialogClass;

  /** Verrous webdav posés sur les ressources du service (LOCK / UNLOCK). */
  protected final WebdavLocks fLocks = new WebdavLocks();

  public WebdavLocks getLocks() {
    return fLocks;
  }

  /**
   * The dialog argument is not used. setSrcSystem must have been called first, or fSrcSystem is
   * null here.
   */
  public ISrcNode getSrcRoot( IDialog pDialog ) throws Exception {
    return fSrcSystem.getStartSrcNode();
  }

  @Override
  public ISvcDialog newDialog() {
    if (fDialogClass != null) {
      try {
        // Exceptions from newInstance, checked ones included, are wrapped in a TunneledException
        // so newDialog keeps an unchecked signature.
        return fDialogClass.newInstance(this);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    } else {
      return new SvcSrcDavDialog(this);
    }
  }

  public void setSrcSystem(ISrcSystem pSrcSystem) {
    fSrcSystem = pSrcSystem;
  }

  public void setDialogClass(Class<ISvcDialog> pDialogClass) throws Exception {
    if (pDialogClass != null) {
      // getConstructor fails unless the class has a public constructor taking an IService. Passing
      // null restores the default SvcSrcDavDialog.
      fDialogClass = pDialogClass.getConstructor(IService.class);
    } else {
      fDialogClass = null;
    }
  }

}
