/*
 * Lazily decoded STRING value: it remembers where the string sits in a reader and reads it only on
 * first getPojo or unmarshall, after which the reader is dropped and fPojo is used.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

public class ValueStringLazy extends ValueString implements IValueLazyLoading<String> {

  protected StructReader fReader;
  protected int fPosition;
  protected int fLen;

  public ValueStringLazy(StructReader pBuffer, int pPosition, int pLen) {
    fReader = pBuffer;
    fPosition = pPosition;
    fLen = pLen;
  }

  @Override
  public String getPojo() {
    unmarshall();
    return fPojo;
  }

  /**
   * Remplit {@link #fPojo} avec la valeur lue dans le buffer.
   */
  @Override
  public void unmarshall() {
    if (fReader != null) {
      int vPos = fReader.getPosition();
      fReader.setPosition(fPosition);
      fPojo = fReader.readString(fLen);
      fReader.setPosition(vPos);
      // A null reader marks the value as decoded, so later calls skip the read and writeValue
      // encodes fPojo instead of copying raw bytes.
      fReader = null;
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    if (fReader != null) {
      pWriter.addAsValue(this, fReader.getUnderlyingBuffer(), fPosition, fLen);
    } else {
      super.writeValue(pWriter);
    }
  }

}
