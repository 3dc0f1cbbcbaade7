/*
 * Holds the repository's name and uid in one singleton database record, with a copy of each in two
 * fields. While no record id is bound, every getter and setter first calls initManager.
 * createSingleton fills a new record with an empty name and a random uid, and loadSingleton reads
 * an existing record. save copies the fields into the record and stores it.
 */
package eu.velvevo.wspodb.manager.reposprops;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.singleton.SingletonMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStructImpl;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.wspodb.config.WspOdbSchema;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;

import java.util.Random;

public class ReposPropertiesMgr extends SingletonMgr {
  
  //longueur de l'uuid du repository
  protected static final int LENGTH_REPOSUID = 20;
  
  public static final String REPOSNAME = "reposName";
  public static final String REPOSUID = "reposUid";
  /**
   * Dictionary record keyed by REPOSUID and REPOSNAME; writeProperties and readProperties copy
   * values between it and the two fields below.
   */
  protected IRecordStruct<ValueDictionary<IValue<?>>> fRecord;
  protected String fReposName;
  protected String fReposUid;
  
  public ReposPropertiesMgr(IDbDriver pDbDriver) {
    super(WspOdbSchema.MGRKEY_REPOSPROPERTIES, pDbDriver);
  }

  public synchronized String getReposName() {
    if (fRecordId == null) initManager();
    return fReposName;
  }
  public synchronized String getReposUid() {
    if (fRecordId == null) initManager();
    return fReposUid;
  }
  
  /**
   * Like the getters, the setters bind the singleton first, so that binding it later cannot
   * overwrite the set value. They only change memory; save() writes the values to the record.
   */
  public synchronized void setReposName(String pReposName) {
    if (fRecordId == null) initManager();
    fReposName = pReposName;
  }
  
  public synchronized void setReposUid(String pReposUid) {
    if (fRecordId == null) initManager();
    fReposUid = pReposUid;
  }

  /**
   * Sauvegarde immédiate des informations dans le record concernant cet ensemble de propriétés du référentiel.
   */
  public synchronized void save() {
    // Before the singleton is bound there is no record, so save does nothing; the setters bind it.
    if (fRecordId == null) return;
    writeProperties();
    IDatabase vDb = fDbDriver.acquireDatabase();
    try {
      vDb.save(fRecord);
    } catch (RuntimeException e) {
      // Clearing both the record and its id on failure makes the next getter or setter call
      // initManager again, and save does nothing until then.
      fRecord = null;
      fRecordId = null;
      throw e;
    } finally {
      // A failure to close is only logged, so it cannot replace an exception thrown by the save.
      try { vDb.close(); } catch (Exception e) { LogMgr.publishException(e); }
    }
  }

  protected void writeProperties() {
    ValueDictionary<IValue<?>> vDic = fRecord.getValue();
    vDic.put(REPOSUID, new ValueString(fReposUid));
    vDic.put(REPOSNAME, new ValueString(fReposName));
  }

  protected void readProperties() {
    ValueDictionary<IValue<?>> vDic = fRecord.getValue();
    // Both keys must be present in the dictionary; writeProperties always stores both of them.
    fReposUid = (String) vDic.get(REPOSUID).getPojo();
    fReposName = (String) vDic.get(REPOSNAME).getPojo();
  }

  /** {@inheritDoc} */
  @Override
  protected IRecordStruct<IValue<?>> createSingleton(IDatabase pDb) {
    fRecord = new RecordStructImpl<ValueDictionary<IValue<?>>>();
    ValueDictionary<IValue<?>> vDic = new ValueDictionary<IValue<?>>(fRecord);
    fRecord.setValue(vDic);
    fReposName="";
    // A new record gets an empty name and a fresh random uid, written into the dictionary at once.
    fReposUid = newReposUid();
    writeProperties();
    // The cast through the raw type lets the dictionary-typed record be returned as the generic
    // record type the superclass expects.
    return (IRecordStruct<IValue<?>>) (IRecordStruct) fRecord;
  }

  /** {@inheritDoc} */
  @Override
  protected void loadSingleton(IDatabase pDb, ORID pRid) {
    fRecord = (IRecordStruct) pDb.load(pRid);
    readProperties();
  }

  protected String newReposUid() {
    Random vRandom = new Random();
    int vBase = ScIdFactoryMgr.BASECHARS.length;
    StringBuilder vSb = new StringBuilder(LENGTH_REPOSUID);
    for (int i =0; i<LENGTH_REPOSUID; i++) {
      // The remainder of nextInt by the base lies strictly between minus base and base, so its
      // absolute value is a valid index; with a base of 36, -40 % 36 = -4 gives index 4.
      vSb.append(ScIdFactoryMgr.BASECHARS[Math.abs(vRandom.nextInt()%vBase)]);
    }
    return vSb.toString();
  }
  
}
