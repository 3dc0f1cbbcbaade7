/*
 * Struct for scheduled-time values. It turns a Long or null into a ValueScheduledTime, reads
 * stored values as not new and reports newness from the value's own flag.
 */
package eu.velvevo.orient.manager.scheduler;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

public class StructScheduledTime extends StructIndexableAbstract<ValueScheduledTime> {

  public StructScheduledTime(int pCoreStructId) {
    super(pCoreStructId, 8, null);
  }

  @Override
  public ValueScheduledTime toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null object becomes 0, the not-scheduled value.
    if (pPojo == null) {
      //Not scheduled;
      return new ValueScheduledTime(0L);
    }
    // Exact class check: only Long is accepted, and any other object raises ConversionException.
    if (pPojo.getClass() == Long.class) {
      return new ValueScheduledTime((Long) pPojo);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueScheduledTime readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueScheduledTime(pReader);
  }

  @Override
  protected boolean isNewValue(ValueScheduledTime pValue) {
    return pValue.isNew();
  }

}
