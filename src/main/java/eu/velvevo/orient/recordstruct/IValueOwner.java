package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

/**
 * Owner of values. Implemented by subrecords and records.
 */
public interface IValueOwner {

  /**
   * @see IValueOwner#onOwnedValueEvent(String, IValue, Object)
   */
  static final String EVENT_REMOVETHISVALUE = "removeThisValue";

  /**
   * @return Driver ORIENT capable of using.
   */
  IDbDriver getDriver();

  /**
   * Database the owned values are read from and written to.
   */
  IDatabase getDb();

  /**
   * @return null if no record.
   */
  IRecordStruct<IValue<?>> getRecord();

  /**
   * @return null if no record.
   */
  IRecordStruct<IValue<?>> getMainRecord();

  /**
   * Must support a <code>null</code> sender.
   *
   * @param pFromValue Value that send the event. Can be 'null' when there is no value source (directly on record for ex)
   *
   * @param pPrecision Precision added to an event to specify origin or destination.
   * @param pEventData Parameter for event.
   */
  Object onOwnedValueEvent(String pPrecision, IValue pFromValue, Object pEventData);

  /**
   * Marks the structure as having had a change that will be able to modify the database.
   */
  <RET> RET setDirty();

}
