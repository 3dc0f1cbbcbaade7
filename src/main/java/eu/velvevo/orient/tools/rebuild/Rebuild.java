/*
 * Rebuilds a database's derived data by having managers and record values regenerate it.
 * initRebuild picks the clusters whose names match a pattern and sizes the progress counters. call
 * then locks the driver and the database and empties the "index" cluster. It runs four stages in
 * order: managers prepare, every struct record is visited twice through RebuildVisitor, then
 * managers rebuild. An adapter can throw RestartRebuildException to close the driver, reinitialise
 * and repeat every stage. The volatile counters and error message can be read from another thread
 * while run executes.
 */
package eu.velvevo.orient.tools.rebuild;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.profiler.OJVMProfiler;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OCluster;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class Rebuild implements Runnable, Callable<Void>{
  /**
   * Thrown by adapters to abort the pass; browseManagers and browseClusters rethrow it instead of
   * logging it, and call turns it into a full restart.
   */
  public static class RestartRebuildException extends RuntimeException{
    
  }
  
  /**
   * Stages in the order call sets them; adapters read getCurrentStage to tell a preparing pass
   * from a rebuilding pass.
   */
  public static enum RebuildStage {prepareManagers, prepareValues, rebuildValues, rebuildManagers};
  
  public static TracePoint sTraceDump = TraceMgr.register(Rebuild.class.getName());
  public static int sMaxRestart = 12;
  /**
   * The lookahead rejects only names that are exactly "index" or "subrec": "index" fails, while
   * "indexes" and "person" match.
   */
  public static Pattern CLUSTER_PATTERN_DEFAULT = Pattern.compile("(?!^index$|^subrec$).*");
  
  /** Pointeur sur l'objet DbDriver */
  protected IDbDriver fDbDriver;
  protected IDatabase fDatabase;
  /** Expression régulière permettant d'identifier les clusters à reconstruire suivant leur nom. **/
  protected Pattern fClusterNames = CLUSTER_PATTERN_DEFAULT;
  /** Tableau d'options passé au rebuild */
  protected Object[] fOptions;
  /** Liste des clusters à reconstruire, mis en place par la méthode initRebuild() */
  protected List<OCluster> fClusters;
  
  /** étape courrante */
  protected RebuildStage fCurrentStage;
  /** record en routine de rebuild */
  protected IRecordStruct<IValue<?>> fCurrentRecord;
  /** Nombre de redémarrages complets du rebuild déjà effectués. */
  protected int fCountRestart;
  
  /** Nombre total d'iterations préalables */
  protected volatile int fTotalSteps;
  /** Ce qui a déjà été fait */
  protected volatile int fStepsDone;
  
  /**
   * Set by run when call fails and cleared by initRebuild; volatile so another thread can read it
   * once run returns.
   */
  protected volatile ILogMsg fErrorMsg;
  
  public IDbDriver getDbDriver() {
    return fDbDriver;
  }
  
  public Pattern getClusterNames() {
    return fClusterNames;
  }
  
  public Object[] getOptions() {
    return fOptions;
  }
  
  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }
  
  public void setClusterNames(Pattern pClusterNames) {
    fClusterNames = pClusterNames;
  }
  
  public void setOptions(Object... pOptions) {
    fOptions = pOptions;
  }
  
  /**
   * Must run before call, which throws while fClusters is null; call also runs it again before
   * each restart.
   */
  public void initRebuild(){
    fTotalSteps = 0;
    fStepsDone = 0;
    fErrorMsg = null;
    fCurrentStage = null;
    fCurrentRecord = null;
    Collection<? extends OCluster> vAllClusters = fDbDriver.getStorage().getClusterInstances();
    fClusters = new ArrayList<>();
    for (OCluster vCluster : vAllClusters) {
      // On saute les clusters qui ne vérifient pas le pattern (par défaut : les indexes et les subrec)
      if(fClusterNames != null && !fClusterNames.matcher(vCluster.getName()).matches()) continue;
      fClusters.add(vCluster);
      // Example: clusters of 100 and 50 entries give 150, doubled to 300 because each of the two
      // value stages counts every record once.
      fTotalSteps += vCluster.getEntries();
    }
    // On compte x2 le nombre d'itérations puisqu'il y aura à les effectuer 2 fois.
    fTotalSteps *= 2;
  }

  /**
   * @see java.lang.Runnable#run()
   **/
  @Override
  public void run() {
    // Any exception from call is kept and published rather than lost in the executing thread;
    // callers check getErrorMsg afterwards.
    try{
      call();
    }catch (Exception e){
      fErrorMsg = LogMgr.getMessage(e);
      LogMgr.publishMessage(fErrorMsg);
    }
  }


  /**
   * @see java.util.concurrent.Callable#call()
   **/
  @Override
  public Void call() {
    // Two rebuilds sharing one driver run one after the other.
    synchronized(fDbDriver){
      if(fClusters == null){
        throw LogMgr.newException("initRebuild() not called before start rebuild.");
      }
      LogMgr.publishTrace("Start rebuild Db : "+fDbDriver.getName()+" - "+fDbDriver.getUrlDb());
      boolean vTraceIsEnbaled = sTraceDump.isEnabled();
      long vTimer = 0L;
      boolean vProfilingWasStarted = false;
      long vT = System.currentTimeMillis();
      // Notes whether the profiler was already recording, so that only a recording started here is
      // stopped at the end.
      if(vTraceIsEnbaled){
        OJVMProfiler vProfiler = Orient.instance().getProfiler();
        vProfilingWasStarted = vProfiler.isRecording();
        vProfiler.startRecording();
        vTimer = vProfiler.startChrono();
      }
      boolean vTraceEnabled = ValueRevLinksUUBsp.sTraceMultiLinks.getStatus();
      try{
        boolean vRedo = false;
        do{
          // Reuses the thread's database if there is one; otherwise acquires one and remembers to
          // close it.
          IDatabase vDbTmp = fDbDriver.getThreadLocalDatabase();
          IDatabase vDbToClose = null;
          if(vDbTmp == null) vDbToClose = vDbTmp = fDbDriver.acquireDatabase();
          IDatabase vDb = vDbTmp;
          try{
            // The stages run under the database lock; a true result means a restart was accepted
            // and the loop goes round again.
            vRedo = vDb.callInLock(new Callable<Boolean>() {
              public Boolean call() throws Exception {
                try{
                  try{
                    // Empties the "index" cluster before any stage; any failure is wrapped in a
                    // TunneledException and aborts the pass.
                    vDb.getStorage().getClusterById(vDb.getClusterIdByName("index")).truncate();
                  }catch (Exception e){throw TunneledException.wrap(e);}
                  // One visitor serves both value stages; adapters learn which stage is running
                  // from this Rebuild.
                  RebuildVisitor vVisitor = new RebuildVisitor(Rebuild.this);
                  fCurrentStage = RebuildStage.prepareManagers;
                  browseManagers(vDb);
                  
                  fCurrentStage = RebuildStage.prepareValues;
                  // Both value stages browse the same clusters, so fStepsDone reaches the doubled
                  // fTotalSteps when the two passes are complete.
                  browseClusters(vDb,vVisitor);
                  
                  fCurrentStage = RebuildStage.rebuildValues;
                  browseClusters(vDb,vVisitor);
                  
                  fCurrentStage = RebuildStage.rebuildManagers;
                  browseManagers(vDb);
                  vDb.getStorage().synch();
                }catch(RestartRebuildException e){
                  // fCountRestart is not reset by initRebuild, so restarts accumulate across calls
                  // on the same instance.
                  fCountRestart++;
                  if(canRestartFullRebuild()){
                    // The driver is closed and the clusters and counters are reinitialised, then
                    // true makes the outer loop fetch a database again and repeat every stage.
                    fDbDriver.close();
                    initRebuild();
                    return true;
                  }else throw (Exception) LogMgr.addMessage(e,"Too many tries for RestartRebuildException : "+fCountRestart);
                }
                return false;
              }
            }, true);
          }finally{
            // A database acquired here is closed only when no restart follows.
            if(vDbToClose != null && !vRedo) vDbToClose.close();
          }
        }while(vRedo);
      }finally{
        // Returns the multi-link trace to disabled if it was disabled when the rebuild began.
        if(!vTraceEnabled) ValueRevLinksUUBsp.sTraceMultiLinks.setStatus(false);
      }
      if(vTraceIsEnbaled){
        OJVMProfiler vProfiler = Orient.instance().getProfiler();
        vProfiler.stopChrono("wspodb.rebuildDb", vTimer);
        LogMgr.publishTrace(vProfiler.dump());
        if(!vProfilingWasStarted) vProfiler.stopRecording();
      }
      LogMgr.publishTrace("End rebuild Db: "+fDbDriver.getName()+" in "+(System.currentTimeMillis()-vT)+"ms");
    }

    return null;
  }
  
  public boolean canRestartFullRebuild(){
    // With sMaxRestart 12, the first exception gives a count of 1 and a restart is allowed; the
    // twelfth gives 12, which fails 12<12, so at most eleven restarts happen.
    return fCountRestart<sMaxRestart;
  }
  
  /**
   * Browse all managers which provide an IRebuildManagerAdapter and ask them to rebuild themselves.
   */
  protected void browseManagers(final IDatabase pDb){
    // Managers are listed by the driver but looked up by name in the given database; those absent
    // or lacking the adapter are skipped.
    for(String vManager : fDbDriver.listManagers()){
      IDbManager vMgr = pDb.getManager(vManager);
      if(vMgr != null){
        IRebuildManagerAdapter vRebuildMgr = vMgr.getAdapted(IRebuildManagerAdapter.class);
        if(vRebuildMgr != null){
          try{
            vRebuildMgr.rebuildManager(this, vMgr);
          }catch(RestartRebuildException e){
            throw e;
          }catch (Exception e){
            LogMgr.publishException(e, "Exception in stage '"+getCurrentStage()+"' for Manager : "+vManager);
          }
        }
      }
    }
  }
  
  /**
   * Browse all records in cluster blocks and visits them with the current visitor.
   */
  protected void browseClusters(final IDatabase pDb,IValueVisitor pVisitor){
    // Only the clusters chosen by initRebuild are walked, in their stored order.
    for(OCluster vCluster : fClusters){
      ORecordIteratorCluster<ORecordInternal<?>> vIt = pDb.browseCluster(vCluster.getName());
      boolean vInTrans = false;
      if(vInTrans) pDb.begin();
      try{
        while (vIt.hasNext()) {
          ORecordInternal<?> vRecord = vIt.next();
          vRecord.unpin();
          // Every record is counted, not only struct ones, so progress matches the entry totals
          // summed by initRebuild.
          fStepsDone++;
          if(vInTrans && (fStepsDone % 10) == 0){
            pDb.commit();
            pDb.begin();
          }
          // Only records of type 's' are cast and visited; other records just advance the counter.
          if(vRecord.getRecordType() == 's'){
            try{
              fCurrentRecord = (IRecordStruct<IValue<?>>)vRecord;
              ((IRecordStruct.IRecordStructInternal)vRecord).accept(pVisitor);
              // The record is saved only when the visit left it dirty.
              if(vRecord.isDirty()) pDb.save(vRecord);
            }catch(RestartRebuildException e){
              throw e;
            }catch (Exception e){
              // A failing record is logged with the stage and its identity, and browsing continues
              // with the next record.
              LogMgr.publishException(e, "Exception in stage '"+getCurrentStage()+"' for record : "+vRecord.getIdentity()+".");
            }
          }
          
        }
      }finally{
        if(vInTrans) pDb.commit();
      }
    }
  }

  
  /**
   * Accès en lecture à l'étape du processus de reconstruction
   * @return l'étape du processus de reconstruction de la base exécutée.
   */
  public RebuildStage getCurrentStage() {
    return fCurrentStage;
  }
  
  public IRecordStruct<IValue<?>> getCurrentRecord() {
    // The struct record being visited, for adapters needing context; it still holds the last
    // record after browsing ends.
    return fCurrentRecord;
  }

  /**
   * Accès en lecture au total d'itérations à effectuer pour l'ensemble du processus de
   * reconstruction.
   * @return le total d'itérations à effectuer pour l'ensemble du processus de reconstruction.
   */
  public int getTotalSteps() {
    return fTotalSteps;
  }
  
  /**
   * Accès en lecture au nombre d'itérations déjà effectuées.
   * @return le nombre d'itérations déjà effectuées.
   */
  public int getStepsDone(){
    return fStepsDone;
  }

  public ILogMsg getErrorMsg(){
    // Null unless run caught an exception since the last initRebuild.
    return fErrorMsg;
  }

  
}
