package eu.velvevo.orient;

import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

import java.util.IdentityHashMap;
import java.util.concurrent.Callable;

public interface IDatabase extends ODatabaseRecord {

  /**
   * Crée une nouvelle struct qui n'est pas encore liée à l'arbre
   */
  <RET extends IValue<?>> IRecordStruct<RET> newRecord(String pName);

  /**
   * Crée une nouvelle struct qui n'est pas encore liée à l'arbre
   */
  <RET extends IValue<?>> ISubRecordStruct<RET> newSubRecord();

  /**
   * Crée une nouvelle struct qui n'est pas encore liée à l'arbre
   */
  <RET extends IValue<?>> ISubRecordStruct<RET> newSubRecord(String pName);

  <RET extends IValue<?>> RET loadValue(ORID pRid);
  
  boolean isInTransaction();
  
  /**
   * Tasks are kept apart from the after-commit tasks of addAfterCommitTask.
   */
  void addTransactionTask(Callable<?> pTask);
  
  void addAfterCommitTask(Callable<?> pTask);
  
  ORID enforceRid(IRecordStruct<? extends IValue<?>> pRecord) ;

  /**
   * Same as the one-argument form, with an access key added.
   */
  ORID enforceRid(IRecordStruct<? extends IValue<?>> pRecord, String pAccessKey);
  
  void enforceTransaction();

  /**
   * Keys are compared by reference, so objects that are equal but distinct are kept apart.
   */
  IdentityHashMap<Object, Object> getRetainedObjects();

  <RET extends IDbManager> RET getManager(String pName);

  <RET extends IDbManager> RET getManagerIfExist(String pName);
  
  /**
   * Unlike OStorage, IStorage also links back to its driver.
   */
  IStorage getStorage();
}
