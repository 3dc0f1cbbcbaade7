package eu.velvevo.orient.manager.counter;

import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;

/**
 * Un gestionnaire de compteur.
 */
public class CounterMgr implements ICounterMgr, IStManager {
  protected IDbDriver            fDbDriver;
  protected String               fName;
  /** {@link #fDbDriver}.getStorage().getProperty(fPropKeyCounter) pour accèder à l'rid du compteur */
  protected String               fPropKeyCounter;
  /** valeur de départ du compteur. défaut = 1. */
  protected long                 fStartValue     = 1;
  /** le nombre de valeurs réservées dans une serie] : [n, n+fOffsetBySeries[. défaut = 16 */
  protected int                  fOffsetBySeries = 16;
  /** L'enregistrement stockant la prochaine valeur à utiliser. */
  protected IRecordStruct<ValueLong>   fCounterRecord;
  /** Le nombre de valeurs restantes dans la série courante */
  protected int                  fFreeValues     = 0;
  /** La prochaine valeur à utiliser */
  protected long                 fCurrentValue   = fStartValue;

  /**
   * The storage property key defaults to the counter name.
   */
  public CounterMgr(String pCounterName, IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
    fName = pCounterName;
    fPropKeyCounter = pCounterName;
  }

  /** {@inheritDoc} */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public String getName() {
    return fName;
  }

  /** {@inheritDoc} */
  @Override
  public IStManager getStorageManager() {
    return this;
  }


  /**
   * Renvoie le nom de la propriété ({@link #fDbDriver}.getStorage().getProperty(fPropKeyCounter)) pour accèder à l'rid du compteur.
   *
   * @return le nom de la clé de propriété.
   */
  public String getPropKeyCounterStorage() {
    return fPropKeyCounter;
  }

  /**
   * Modifie le nom de la propriété ({@link #fDbDriver}.getStorage().getProperty(fPropKeyCounter)) pour accèder à l'rid du compteur.
   *
   * @param pPropKey le nom de la clé de propriété.
   */
  public synchronized void setPropKeyCounterStorage(String pPropKey) {
    // The key is frozen once the record is loaded, because a new key would point at a different
    // stored record.
    if (fCounterRecord != null) {
      throw LogMgr.newException("Counter %s already inited. Update key property is not allowed.", getName());
    }
    fPropKeyCounter = pPropKey;
  }

  /**
   * Renvoie la valeur de départ du compteur.
   *
   * @return la valeur.
   */
  public long getStartValue() {
    return fStartValue;
  }

  /**
   * Modifie la valeur de départ du compteur.
   *
   * @param pStartValue la valeur.
   */
  public synchronized <RET extends CounterMgr> RET setStartValue(long pStartValue) {
    if (fCounterRecord != null) {
      throw LogMgr.newException("Counter %s already inited. Update start value property is not allowed.", getName());
    }
    // Long.MIN_VALUE is refused because peekValue returns current minus one, which would overflow
    // to Long.MAX_VALUE.
    if (pStartValue == Long.MIN_VALUE) {
      throw LogMgr.newException("Start value can not be Long.MIN_VALUE.");
    }
    fStartValue = pStartValue;
    return (RET) this;
  }

  /**
   * Renvoie le nombre de valeurs réservées dans une série : [n, n+fOffsetBySeries[;
   *
   * @return le nombre de valeurs à réserver.
   */
  public int getOffsetBySeries() {
    return fOffsetBySeries;
  }

  /**
   * Modifie le nombre de valeurs réservées dans une série.
   *
   * @param pOffsetBySeries le nombre de valeurs à réserver.
   */
  public synchronized <RET extends CounterMgr> RET setOffsetBySeries(int pOffsetBySeries) {
    if (fCounterRecord != null) {
      throw LogMgr.newException("Counter %s already inited. Update 'offset by series' value property is not allowed.", getName());
    }
    fOffsetBySeries = pOffsetBySeries;
    return (RET) this;
  }


  /** {@inheritDoc} */
  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public void onAfterStartDriver() {
  }

  /** {@inheritDoc} */
  @Override
  public void onBeforeCloseDriver() {
    // Resetting here forces a reload from storage on the next call after the driver restarts.
    fFreeValues = 0;
    fCounterRecord = null;
    fCurrentValue = fStartValue;
  }

  /** {@inheritDoc} */
  @Override
  public synchronized long nextValue() {
    // Lazy load on first use; a failed load leaves the record null, so the next call retries.
    if (fCounterRecord == null) {
      initManager();
    }
    if (fFreeValues == 0) {
      reserveNextSeries();
    }
    fFreeValues--;
    // Values come from the reserved block. Example: stored 1, series 16 gives 1 through 16, and
    // storage already holds 17.
    return fCurrentValue++;
  }

  /** {@inheritDoc} */
  @Override
  public synchronized long peekValue() {
    if (fCounterRecord == null) {
      initManager();
    }
    // Before any nextValue call after loading, this returns the stored value minus one, not a
    // value actually handed out.
    return fCurrentValue - 1;
  }

  /**
   * initManager charge l'enregistrement fCounterRecord, ou le crée s'il est inexistant.
   */
  protected void initManager() {
    // Callers must hold this monitor; both the public entry points are synchronized.
    assert Thread.holdsLock(this);
    // Ajustons l'état des variables.
    fFreeValues = 0;
    // Récupérons une base.
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      // Récupérons l'id de l'enregistrement du compteur.
      String vCounterRid = fDbDriver.getStorage().getProperty(fPropKeyCounter);
      // Si l'enregistrement n'est pas défini.
      if (vCounterRid == null) {
        // Créons le record et assignons la valeur.
        fCounterRecord = new RecordStructImpl<>();
        // The stored value is the first value not yet reserved, not the last one issued.
        fCounterRecord.setValue(new ValueLong(fStartValue));
        // Sauvegardons les changements en base.
        vDb.save(fCounterRecord);
        // Sauvegardons l'id de l'enregistrement dans le propriétés.
        fDbDriver.getStorage().setProperty(fPropKeyCounter, fCounterRecord.getIdentity().toString());
      } else {
        // The stored property holds the record id string written by the branch above.
        fCounterRecord = (IRecordStruct) vDb.load(new ORecordId(vCounterRid));
      }
      // Désépinglons l'enregistrement.
      fCounterRecord.unpin();
      // Assignons la prochaine valeur du compteur.
      fCurrentValue = fCounterRecord.getValue().getPojo().longValue();
    } catch (RuntimeException e) {
      // Invalid state.
      fCounterRecord = null;
      // Renvoyons l'exception.
      throw e;
    } finally {
      // Ferme la base courante.
      vDb.close();
    }
  }

  /**
   * reserveNextSeries réserve la série des valeurs suivante.
   */
  protected void reserveNextSeries() {
    assert Thread.holdsLock(this);
    // Récupérons une base.
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      // Assignons la prochaine valeur du compteur.
      fCurrentValue = fCounterRecord.getValue().getPojo().longValue();
      // Fixons la taille de la série.
      fFreeValues = fOffsetBySeries;
      // Incrémentons le compteur.
      fCounterRecord.setValue(new ValueLong(fCurrentValue + fOffsetBySeries));
      // Sauvegardons les changements en base.
      vDb.save(fCounterRecord);
    } catch (RuntimeException e) {
      // Invalid state.
      fCounterRecord = null;
      // Renvoyons l'exception.
      throw e;
    } finally {
      // A close failure is only logged so it does not hide the save outcome or an exception
      // already thrown.
      try {
        // Ferme la base courante.
        vDb.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }
}
