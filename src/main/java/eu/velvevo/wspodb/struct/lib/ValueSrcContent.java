/*
 * Concrete source-content node bound to the SRC_CONTENT struct, joining the shared name, status,
 * children and content fields of ValueSrcContentAbstract with extension values. Visiting, event
 * dispatch, writing and reading each handle the src-content part first and the extension part
 * second, so reading consumes the stream in the same order it was written.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.wspodb.config.WspOdbTypes;

public class ValueSrcContent extends ValueSrcContentAbstract<ValueSrcContent> {

  public ValueSrcContent() {
  }

  public ValueSrcContent(String pContentName, IValueOwnerAware pOwner) {
    super(pContentName, pOwner);
  }

  @Override
  public IStruct<ValueSrcContent> getStruct() {
    return WspOdbTypes.SRC_CONTENT;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Children, content and extensions are visited only when the visitor answered gotoNext for
    // this node, and a stopVisiting from the src-content part skips the extensions entirely.
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (acceptSrcContent(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
      if (acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    onEventSrcContent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  // * stream *************************************************
  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    writeSrcContent(pWriter);
    writeExtandable(pWriter);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // This value is the owner while its nested values are read, and popOwner restores the previous
    // owner afterwards.
    pReader.pushOwner(this);
    readSrcContent(pReader);
    readExtandable(pReader);
    pReader.popOwner();
    // A value loaded from the database starts clean; one built from any other stream is dirty, so
    // it will be saved.
    fDirty = !pInitFromDb;
  }

}
