/*
 * Declares a Long-typed stamp value that holds a touch stamp and per-server stamps looked up by
 * server id.
 */
package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.recordstruct.IValue;

public interface IValueStamp extends IValue<Long> {

  public static final String EVENT_UPDATE_TOUCH_STAMP = "updateTouchStamp";

  public static final Long MIN_VALUE = Long.MIN_VALUE;


  // Get/Set/update Touch Stamp
  long getTouchStamp();

  /**
   * Returns a boxed Long, whereas getTouchStamp returns a primitive long.
   */
  Long updateTouchStamp();

  void setTouchStamp(Long pTouchStamp);

  // Stamps par ServerId
  IValueServerStamp getServerStamp(int pServerId);

  IValueServerStamp getOrCreateServerStamp(int pServerId);

}
