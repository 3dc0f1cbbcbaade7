/*
 * Runs scheduled act tasks. On service init it registers itself as an executor with the scheduler
 * manager of the default repository's database driver and starts that scheduler; on unload it
 * removes itself and stops the scheduler. The scheduler asks canWakeUpSchedulable whether this
 * service handles a value. wakeUpSchedulable then resolves the task's owning source and executes
 * its act aspect under the scheduler user account.
 */
package eu.velvevo.wspodb.service.act;

import com.velvevo.src.act.IActExecutable;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserSystem;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.manager.scheduler.ISchedulableExecutor;
import eu.velvevo.orient.manager.scheduler.ISchedulerStMgr;
import eu.velvevo.orient.manager.scheduler.IValueSchedulable;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

public class SvcAct extends SvcWspBase implements ISchedulableExecutor {

  /**
   * Account the acts run as. It defaults to "auto" and is replaced when the loader finds a
   * schedulerAccountName attribute.
   */
  protected UserSystem fSchedulerUser = new UserSystem("auto");

  public SvcAct() {
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  @Override
  public void initAndLinkServices() throws Exception {
    super.initAndLinkServices();
    OdbWspProvider vProvider = (OdbWspProvider) getRepository(null).getWspProvider();
    ISchedulerStMgr vSchedulerMgr = (ISchedulerStMgr) vProvider.getDbDriver().getManager("schedulerManager");
    vSchedulerMgr.addExecutor(this);
    vSchedulerMgr.startScheduler(10000);
  }

  @Override
  public void unloadService() throws Exception {
    super.unloadService();
    OdbWspProvider vProvider = (OdbWspProvider) getRepository(null).getWspProvider();
    ISchedulerStMgr vSchedulerMgr = (ISchedulerStMgr) vProvider.getDbDriver().getManager("schedulerManager");
    vSchedulerMgr.removeExecutor(this);
    vSchedulerMgr.stopScheduler();
  }

  @Override
  public int canWakeUpSchedulable(IValueSchedulable<?> pValue) {
    if (pValue instanceof ValueTask) {
      return 1;// J'accepte ces tâches un peu plus prioritairement par rapport aux autres
    } else {
      return -1;// Je ne prend pas en charge les autres objets schedulables
    }
  }

  @Override
  public void wakeUpSchedulable(IValueSchedulable<?> pValue) {
    // The cast holds only for the values canWakeUpSchedulable accepts, which are ValueTask
    // instances; any other value throws ClassCastException before the try block.
    ValueTask vTask = (ValueTask) pValue;
    try {
      ThreadUser.setUser(fSchedulerUser);
      IRepository vRepos = getRepository(null);
      // The owner carries a SCID extension, whose id becomes a source id; that id is looked up in
      // the repository, and the source found is asked for its IActExecutable aspect.
      IValueSrcContentId<?> vValueSrc = (IValueSrcContentId<?>) vTask.getOwner();
      ValueScId vId = vValueSrc.getExtension(WspOdbTypes.SCID);
      String vSrcId = SrcFeatureIds.buildSrcIdFromIdValue(vId.getScId());
      IWspSrc vWspSrc = vRepos.getWspSrcBySrcId(vSrcId);
      IActExecutable vAct = vWspSrc.getAspect(IActExecutable.TYPE);
      vAct.executeAct();
    } catch (Exception e) {
      LogMgr.publishException(e);
      try {
        // On any failure the task is set with its existing scheduled date and false, and its
        // record is saved; a failure while saving is only logged.
        vTask.setScheduled(vTask.getScheduledDt().getPojo(), false);
        vTask.getMainRecord().save();
      } catch (Exception ee) {
        LogMgr.publishException(ee);
      }
    } finally {
      // Clears the thread user even after a failure, so the thread does not keep acting as the
      // scheduler account.
      ThreadUser.setUser(null);
    }
  }

  public void setSchedulerUserAccount(String pAccountName) {
    fSchedulerUser = new UserSystem(pAccountName);
  }
}
