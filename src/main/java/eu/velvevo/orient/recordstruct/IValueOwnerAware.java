package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

/** Une valeur peut stocker en mémoire un propriétaire dans les attributs d'objets */
public interface IValueOwnerAware {

  /**
   * Driver, database and records are reached through the owner, so a value with no owner has no
   * route to the database.
   */
  IDbDriver getDriver();

  IDatabase getDb();

  IRecordStruct<IValue<?>> getOwnerRecord();

  /** Le record ou le nextStep record */
  IRecordStruct<IValue<?>> getMainRecord();

  /**
   * @param pEvent
   *          , évènement qui doit arriver à la hiérarchie parent
   * @param pFromValue
   *          , la valeur qui vient de se produire
   * @param pArgs
   *          , argument de l'évènement
   */
  Object onOwnedValueEvent(String pEvent, IValue pFromValue, Object pArgs);

  /**
   * Event sent up to the owner to ask it to remove the value that sent it.
   */
  public static final String EVENT_REMOVETHISVALUE = "removeThisValue";

  <RET> RET setDirty();

}
