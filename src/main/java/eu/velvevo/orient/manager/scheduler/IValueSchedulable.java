package eu.velvevo.orient.manager.scheduler;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * The scheduler finds the value to wake by exact equality of this time with the index key.
 */
public interface IValueSchedulable<T> extends IValue<T> {

  /**
   * @return the scheduling time of this value or <code>null</code> if this value is not scheduled.
   */
  public ValueScheduledTime getScheduledTime();

}
