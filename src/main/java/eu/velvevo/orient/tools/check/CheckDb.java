package eu.velvevo.orient.tools.check;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.profiler.OJVMProfiler;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OCluster;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.impl.SubRecordStructImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Génération d'un rapport de diag de la base.
 * <ul>
 * <li>Vérifie les managers et les valeurs de chaque enregistrement via {@link ICheckManagerAdapter} et {@link ICheckValueAdapter}
 * <li>Vérifie l'utilisation des subRecords
 * </ul>
 */
public class CheckDb implements Runnable, Callable<Void> {

  /**
   * Trace switch: when enabled, call() records the check duration with the OrientDB profiler.
   */
  public static TracePoint sTrace = TraceMgr.register(CheckDb.class.getName(), null, false);

  /**
   * Résultat de la vérification : "ok" = rapport vide - "warning" = des anomalies ont été ajoutées au rapport - "error" = la vérification a échoué.
   */
  public enum ECheckResult {
    ok, warning, error
  }

  /**
   * Étape en cours de la vérification.
   */
  public enum ECheckStage {
    preCheckManagers, checkValues, postCheckManagers
  }

  protected IDbDriver fDbDriver;
  /**
   * Negative lookahead: matches every name except exactly "subrec", so that sub-record cluster is
   * skipped by default.
   */
  protected Pattern fClusterNames = Pattern.compile("(?!^subrec$).*");
  protected Object[] fOptions;
  /**
   * When true, every record of type 116 seen must be referenced exactly once by a visited record.
   */
  protected boolean fCheckSubRecords = true;

  protected List<OCluster> fClusters;
  protected IRecordStruct<IValue<?>> fCurrentRecord;
  /**
   * Volatile fields let another thread poll progress and result while the check runs.
   */
  protected volatile ECheckStage fCurrentStage;
  protected volatile int fTotalSteps;
  protected volatile int fStepsDone;
  /**
   * Value per sub-record RID: null = not referenced yet, one ORID = one referent, List<ORID> =
   * several referents.
   */
  protected Map<ORID, Object> fSubRecordsUses;

  protected IdentityHashMap<Object, Object> fCurrentDatas;
  protected StringBuilder fReport;
  protected volatile ILogMsg fErrorMsg;
  protected volatile ECheckResult fResult;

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

  /**
   * Set le pattern des noms de Cluster vérifiés. Par défaut, "subrec" est exclu
   */
  public void setClusterNames(Pattern pClusterNames) {
    fClusterNames = pClusterNames;
  }

  /**
   * Options libres de la vérification. Les options sont interprétées par les {@link ICheckManagerAdapter} et {@link ICheckValueAdapter}
   */
  public void setOptions(Object... pOptions) {
    fOptions = pOptions;
  }

  public ECheckStage getCurrentStage() {
    return fCurrentStage;
  }

  /**
   * Must be called before call()/run(); it resets the state, so one instance can be reused for
   * another check.
   */
  public void initCheck() {
    fTotalSteps = 0;
    fStepsDone = 0;
    fResult = null;
    fErrorMsg = null;
    fCurrentRecord = null;
    fReport = new StringBuilder();
    // Sélectionne les clusters que l'on va parcourir

    Collection<? extends OCluster> vAllClusters = fDbDriver.getStorage().getClusterInstances();
    this.fClusters = new ArrayList<OCluster>();
    for (OCluster vCluster : vAllClusters) {
      if ((this.fClusterNames != null) && !this.fClusterNames.matcher(vCluster.getName()).matches()) continue;
      this.fClusters.add(vCluster);
      // Total = sum of entries of the selected clusters; fStepsDone counts the records browsed, so
      // the progress is an estimate if records change meanwhile.
      fTotalSteps += vCluster.getEntries();
    }

    fCurrentDatas = new IdentityHashMap<Object, Object>();
    if (fCheckSubRecords) fSubRecordsUses = new HashMap<ORID, Object>();
  }

  @Override
  public void run() {
    call();
  }

  @Override
  public Void call() {
    // Exécute la vérification en verrouillant la base.
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    // The whole check runs inside the database lock so the records do not change during the scan.
    vDb.callInLock(new Callable<Void>() {
      @SuppressWarnings({"rawtypes", "unchecked"})
      @Override
      public Void call() throws Exception {
        try {
          boolean vIsTraceEnbaled = sTrace.isEnabled();
          OJVMProfiler vProfiler;
          long vTimer = 0;
          boolean vProfilingWasStarted = false;
          if (vIsTraceEnbaled) {
            vProfiler = Orient.instance().getProfiler();
            // Recording is stopped afterwards only if this check started it.
            vProfilingWasStarted = vProfiler.isRecording();
            vProfiler.startRecording();
            vTimer = vProfiler.startChrono();
          }
          // Thrown inside the try, so a missing initCheck gives an error result instead of
          // propagating.
          if (fClusters == null) throw LogMgr.newException("initCheck() not called before start check.");
          executeCheck();
          if (vIsTraceEnbaled) {
            vProfiler = Orient.instance().getProfiler();
            vProfiler.stopChrono("wspodb.checkDb", vTimer);
            LogMgr.publishTrace(vProfiler.dump());
            if (!vProfilingWasStarted) vProfiler.stopRecording();
          }
        } catch (Exception e) {
          // Any failure ends as an error result; the caller reads getResult/getErrorMsg, since
          // nothing is thrown out of call().
          fResult = ECheckResult.error;
          fErrorMsg = LogMgr.getMessage(e);
          LogMgr.publishMessage(fErrorMsg);
        }
        return null;
      }
    }, false);
    return null;
  }

  /**
   * Exécute la vérification de la db.
   */
  protected void executeCheck() {
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    long vTime = System.currentTimeMillis();
    // Report length before the check; any growth means anomalies and gives a warning.
    int vLen = fReport.length();
    CheckDbVisitor vVisitor = new CheckDbVisitor(this, fReport);

    // Processus
    fCurrentStage = ECheckStage.preCheckManagers;
    browseManagers(vDb);
    fCurrentStage = ECheckStage.checkValues;
    browseClusters(vDb, vVisitor);
    fCurrentStage = ECheckStage.postCheckManagers;
    // The managers are called twice, before and after the values, and can tell the two apart with
    // getCurrentStage().
    browseManagers(vDb);

    if (fCheckSubRecords) {
      List<ORID> vOrphans = null;
      for (Map.Entry<ORID, Object> vEntry : fSubRecordsUses.entrySet()) {
        // Still null: a sub-record that no visited value reported through addSubRecordUse.
        if (vEntry.getValue() == null) {
          if (vOrphans == null) vOrphans = new ArrayList<ORID>();
          vOrphans.add(vEntry.getKey());
        } else if (vEntry.getValue() instanceof List) {
          fReport.append("SubRecord " + vEntry.getKey() + " referenced multiple times :");
          for (ORID vOrid : ((List<ORID>) vEntry.getValue())) {
            fReport.append(' ');
            vOrid.toString(fReport);
          }
          fReport.append('\n');
        }
      }
      if (vOrphans != null) {
        fReport.append(vOrphans.size());
        fReport.append(" subRecords never used (should be dropped) : *");
        for (ORID vOrid : vOrphans) {
          fReport.append('\'');
          fReport.append(vOrid.getClusterId());
          fReport.append(':');
          fReport.append(vOrid.getClusterPosition());
          fReport.append("'.");
        }
        // Replaces the last '.' with '-'; for example 'a'.'b'. becomes 'a'.'b'-.
        fReport.setCharAt(fReport.length() - 1, '-');
        fReport.append('\n');
      }
    }

    // Conclusion : si rien n'a été ajouté au rapport, résultat ok sinon warning
    if (vLen == fReport.length()) {
      fResult = ECheckResult.ok;
    } else {
      fResult = ECheckResult.warning;
    }
    // The summary is added after the result is decided, so it never turns ok into warning.
    fReport.append("---------------\n");
    fReport.append("Check db done in ").append(System.currentTimeMillis() - vTime).append("ms.\n");
    fReport.append("Check db result: ").append(fResult.name());
  }

  // ------------------
  // Managers
  // ------------------

  protected void browseManagers(IDatabase pDb) {
    for (String vManager : this.fDbDriver.listManagers()) {
      IDbManager vMgr = pDb.getManager(vManager);
      if (vMgr != null) {
        ICheckManagerAdapter vRebuildMgr = vMgr.getAdapted(ICheckManagerAdapter.class);
        if (vRebuildMgr != null) {
          try {
            vRebuildMgr.checkManager(this, vMgr);
          } catch (Exception e) {
            // A failing manager is written to the report and does not stop the other managers.
            LogMgr.addMessage(e, "Exception in stage '" + this.getCurrentStage() + "' for Manager : " + vManager);
            LogMgr.getMessage(e).writeAsTextFormat(this.fReport, true);
            this.fReport.append("\n");
          }
        }
      }
    }
  }

  // ------------------
  // Records et Valeurs
  // ------------------

  /** Boucle les values de l'ensemble des enregistrements de la base de données. Parcourt les clusters un par un */
  protected void browseClusters(IDatabase pDb, CheckDbVisitor pVisitor) {
    for (OCluster vCluster : fClusters) {
      ORecordIteratorCluster<ORecordInternal<?>> vIt = pDb.browseCluster(vCluster.getName());
      while (vIt.hasNext()) {
        ORecordInternal<?> vRecord = vIt.next();
        // Unpinned so the browsed records can leave the cache during a full scan.
        vRecord.unpin();
        fStepsDone++;
        // Record type 115 is visited as an IRecordStruct; type 116 is only registered as a
        // sub-record.
        if (vRecord.getRecordType() == RecordStructImpl.RECORD_TYPE) {
          fCurrentRecord = (IRecordStruct<IValue<?>>) vRecord;
          try {
            ((IRecordStruct.IRecordStructInternal) vRecord).accept(pVisitor);
          } catch (Exception e) {
            LogMgr.addMessage(e, "Check record " + vRecord.getIdentity() + " failed.");
            LogMgr.getMessage(e).writeAsTextFormat(fReport, true);
            fReport.append("\n");
          }
        } else if (fCheckSubRecords && vRecord.getRecordType() == SubRecordStructImpl.SUBRECORD_TYPE) {
          // Keeps a use already recorded by a record visited earlier, whatever the cluster order.
          if (!fSubRecordsUses.containsKey(vRecord.getIdentity())) fSubRecordsUses.put(vRecord.getIdentity(), null);
        }
      }
    }

  }

  // ------------------
  // Suivi des données
  // ------------------

  /**
   * Map identitaire utilisée pour mémoriser les objets de données des valeurs de l'enregistrement en cours de traitement.
   */
  public IdentityHashMap<Object, Object> getCurrentDatas() {
    return fCurrentDatas;
  }

  /**
   * Mémorise l'enregistrement qui référence un subRecord. Cela permet de vérifier que chaque subrec est utilisé une et une seule fois et de détecter les
   * subrecords qui ne sont plus utilisés.
   * 
   * @param pSubRecordRid
   *          RID du subrec à ajouter.
   * @param pRecordFrom
   *          Record à ajouter.
   */
  public void addSubRecordUse(ORID pSubRecordRid, IRecordStruct<IValue<?>> pRecordFrom) {
    // Does nothing when sub-record checking is off, since fSubRecordsUses may then be null.
    if (!fCheckSubRecords) return;
    Object vUses = fSubRecordsUses.get(pSubRecordRid);
    if (vUses == null) {
      fSubRecordsUses.put(pSubRecordRid, pRecordFrom.getIdentity());
    } else if (vUses instanceof ORID) {
      List<ORID> vList = new ArrayList<ORID>();
      vList.add((ORID) vUses);
      vList.add(pRecordFrom.getIdentity());
      fSubRecordsUses.put(pSubRecordRid, vList);
    } else {
      ((List<ORID>) vUses).add(pRecordFrom.getIdentity());
    }
  }

  // ------------------
  // Progression
  // ------------------

  public IRecordStruct<IValue<?>> getCurrentRecord() {
    return fCurrentRecord;
  }

  public int getTotalSteps() {
    return fTotalSteps;
  }

  public int getStepsDone() {
    return fStepsDone;
  }

  // ------------------
  // Résultat
  // ------------------

  public ECheckResult getResult() {
    return fResult;
  }

  public StringBuilder getReport() {
    return fReport;
  }

  public ILogMsg getErrorMsg() {
    return fErrorMsg;
  }

}
