/*
 * Declares a per-server stamp value: a server id, a settable stamp, a synch dirty flag and
 * attached synch data.
 */
package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.recordstruct.IValue;

public interface IValueServerStamp extends IValue<IValueServerStamp> {
  int getSynchServerId();

  long getServerStamp();

  void setServerStamp(long pServerStamp);

  boolean isSynchDirty();

  void setSynchDirty(boolean pSynchDirty);

  IValue<?> getSynchDatas();

  void setSynchDatas(IValue<?> pSynchDatas);
}
