/*
 * Holds a string kept inline as a ValueString while it is short, and as UTF-8 bytes in a ValueBlob
 * once its length reaches the struct's blob threshold; null is held as ValueNull.NULL. getPojo
 * unwraps whatever fWrapped holds and keeps decoded blob text in fCache. Copying, attaching,
 * persisting, visiting and writing all hand off to the wrapped value, while copyFrom refuses any
 * update.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueAbstract;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class ValueBigableString extends ValueAbstract<String> {

  /**
   * From the public constructor this is ValueNull.NULL, a ValueString or a ValueBlob; from the
   * reader it is whatever getAsValue returns.
   */
  protected IValue<?> fWrapped;
  /**
   * Holds the text of a blob; it stays null until the constructor or the first getPojo sets it.
   */
  protected String fCache;

  public ValueBigableString(String pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null) {
      this.fWrapped = ValueNull.NULL;
    }
    else {
      // Length counts UTF-16 chars, not bytes, and the test is strict, so a string exactly at the
      // threshold goes to a blob.
      if(pPojo.length() < this.getStruct().getThresholdForBlob()) {
        this.fWrapped = new ValueString(pPojo);
      }
      else {
        ValueBlob vBlob = new ValueBlob(pOwner);
        try {
          vBlob.writeFrom(new ByteArrayInputStream(pPojo.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
          // On se soucie jamais de l'UTF8
        }
        this.fWrapped = vBlob;
        // Caching the source string spares getPojo from reading back the blob just written.
        this.fCache = pPojo;
      }
    }
  }

  /**
   * Restores fWrapped from the reader, leaving fCache null, so a blob is decoded on the first
   * getPojo.
   */
  protected ValueBigableString(IValueOwnerAware pOwner, StructReader pReader, int pLen) {
    this.fWrapped = pReader.getAsValue();

  }

  @Override
  public String getPojo() {
    if(this.fWrapped == ValueNull.NULL) {
      return null;
    }
    if(this.fWrapped instanceof ValueString) {
      return (String)this.fWrapped.getPojo();
    }
    if(this.fCache != null)
      return this.fCache;
    // This path is reached only for a value that is neither null nor a ValueString and has no
    // cache; any failure, including the cast, is rethrown wrapped in TunneledException.
    try {
      Reader vReader = new InputStreamReader(((ValueBlob)this.fWrapped).getInputStream(false),"UTF-8");
      this.fCache = StreamUtils.buildString(vReader);
      return this.fCache;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public StructBigableString getStruct() {
    return TypesBase.BIGABLE_STRING;
  }

  @Override
  public <RET extends IValue<String>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // Starting from the null form avoids encoding anything, since fWrapped is replaced straight
    // after by a copy under the new owner; the cached String is immutable, so it can be shared.
    ValueBigableString vNew = new ValueBigableString(null, pNewOwner);
    vNew.fWrapped = this.fWrapped.copy(pNewOwner, pObjective);
    if(this.fCache != null)
      vNew.fCache = this.fCache;
    return (RET)vNew;
  }

  @Override
  public <RET extends IValue<String>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    throw new ScException("Imutable value can not be updated.");
  }

  @Override
  public <RET extends IValue<String>> RET attach(IValueOwnerAware pOwner) {
    this.fWrapped.attach(pOwner);
    return (RET)this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    this.fWrapped.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // The visitor sees this value first and descends into the wrapped value only on gotoNext.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      vResult = this.fWrapped.accept(pVisitor);
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Size hint: twice the blob threshold
    pWriter.startValue(this.getStruct(), this.getStruct().getThresholdForBlob()*2);
    // The wrapped value writes its own encoding between startValue and endValue.
    this.fWrapped.writeValue(pWriter);
    pWriter.endValue(this.getStruct());
  }
}
