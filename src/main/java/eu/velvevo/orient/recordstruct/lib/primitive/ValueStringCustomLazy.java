/*
 * String value that keeps a reader, a position and a length instead of the decoded string until
 * first needed; getPojo decodes once and caches, while writeValue copies the undecoded bytes
 * straight from the reader's buffer as long as nothing was decoded.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

public class ValueStringCustomLazy extends ValueStringCustom implements IValueLazyLoading<String> {

  protected StructReader fReader;
  protected int fPosition;
  protected int fLen;

  public ValueStringCustomLazy(StructStringCustom pStruct, StructReader pBuffer, int pPosition, int pLen) {
    super(pStruct);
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
      // Restores the reader's cursor so any parsing in progress on it resumes where it stopped.
      fReader.setPosition(vPos);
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
