/*
 * Shared state of one node in a tree of source content: a name, a status byte, a last-modified
 * time, a last user, an optional content blob and an optional sorted dictionary from child names
 * to links. Each child lives in its own record. getChild follows a link and returns null when it
 * is broken, getOrCreateChild creates and links a new record, and the putChild variants retarget a
 * link and return the previous target. Mutators call setDirty. onPersist, visiting and events
 * reach children before content. writeSrcContent and readSrcContent use one fixed field order that
 * starts with a version byte.
 */
package eu.velvevo.wspodb.struct.lib;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedDic;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueStringCustom;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueExtendableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IResetContentAdapter;
import eu.velvevo.wspodb.struct.IValueSrcContent;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public abstract class ValueSrcContentAbstract<T> extends ValueExtendableAbstract<T>
                                             implements IValueSrcContent<T>, IValueInitable {

  /**
   * Written first by writeSrcContent; readSrcContent skips it without checking it.
   */
  protected static final byte      VERS_SER_SRCCONTENT = -128;
  
  /**
   * Marks a node with no real status; getContentStatus reports it as -1.
   */
  public static final byte         STATUS_PHANTOM      = -2;

  protected String                 fContentName;
  protected byte                   fContentStatus;
  protected long                   fLastModif;
  protected ValueStringCustom      fLastUser;                  // type serialise
  /**
   * Null until a child is first added; every child operation treats null as "no children".
   */
  protected ValueBigableSortedDic<IValueLink> fChildren;       // Map<ContentName,IValueSrcContent<?>>
  /**
   * Null until getOrCreateContent; getContentSize then reports 0 and getContentType reports null.
   */
  protected ValueBlob                fContent;                   // val serialise
  
  public ValueSrcContentAbstract() {
  }

  public ValueSrcContentAbstract(String pContentName, IValueOwnerAware pOwner) {
    super(pOwner);
    fContentName = pContentName;
    fContentStatus = STATUS_PHANTOM;
  }

  @Override
  public int getContentStatus() {
    // For example, a stored -2 is reported as -1, while any other stored byte is returned as is.
    return (fContentStatus == STATUS_PHANTOM) ? -1 : fContentStatus;
  }
  
  @Override
  public boolean isPhantomNode() {
    return fContentStatus == STATUS_PHANTOM;
  }
  
  @Override
  public void setContentStatus(int pContentStatus) {
    // The cast keeps the low eight bits, so 200 is stored as -56, and passing -2 turns the node
    // back into a phantom.
    fContentStatus = (byte)pContentStatus;
    setDirty();
  }
  
  @Override
  public String getContentName() {
    return fContentName;
  }

  @Override
  public void setContentName(String pContentName) {
    fContentName = pContentName;
    setDirty();
  }
  
  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public void updateLastModif() {
    long vNewTime = System.currentTimeMillis();
    // If the clock still reads the stored millisecond, one is added so the stored time changes,
    // for example 1000 becomes 1001; an earlier clock reading is stored unchanged.
    if (vNewTime == fLastModif) {
      vNewTime += 1;
    }
    fLastModif = vNewTime;
    setDirty();
  }

  @Override
  public void setLastModif(long pLastModidf) {
    fLastModif = pLastModidf;
    setDirty();
  }

  @Override
  public String getLastUser() {
    return fLastUser != null ? fLastUser.getPojo() : null;
  }
  
  @Override
  public void setLastUser(String pUser) {
    // Null and the empty string both clear the user, so getLastUser then returns null instead of
    // "".
    if (pUser == null || pUser.length() == 0) {
      fLastUser = null;
    } else {
      fLastUser = WspOdbTypes.USER_ACCOUNT.toValue(pUser, this);
    }
    setDirty();
  }
  
  
  @Override
  public long getContentSize() {
    if (fContent == null) {
      return 0;
    } else {
      return fContent.getLength();
    }
  }

  @Override
  public String getContentType() {
    if (fContent == null) {
      return null;
    } else {
      return fContent.getContentType();
    }
  }
  
  @Override
  public ValueBlob getContent() {
    return fContent;
  }

  @Override
  public ValueBlob getOrCreateContent() {
    if (fContent == null) {
      fContent = new ValueBlob(this);
    }
    return fContent;
  }
  
  @Override
  public IValueSrcContent<?> getChild(String pName) {
    if (fChildren == null) {
      return null;
    }
    IValueLink vLink = fChildren.getPojo().get(pName);
    if (vLink == null) {
      return null;
    } else {
      // A link whose record cannot be loaded is traced and reported as a missing child instead of
      // raising an error.
      IRecordStruct<IValue<?>> vRec = vLink.getLinked();
      if (vRec == null) {
        LogMgr.publishTrace("Broken link in %s (%s) for child : %s", getContentName(), getOwnerRecord().getIdentity().toString(), pName);
        return null;
      } else {
        return (IValueSrcContent<?>) vRec.getValue();
      }
    }
  }
  
  @Override
  public IValueSrcContent<?> getOrCreateChild(String pName, IStruct<IValueSrcContent<?>> pStructForCreation) {
    IValueSrcContent<?> vResult = getChild(pName);
    if (vResult == null) {
      if (fChildren == null) {
        fChildren = TypesBase.BIGABLE_SORTED_DIC.toValue(null, this);
      }
      IValueLink vLink = WspOdbTypes.LINK_SRC_HASCHILD.toValue(null, this);
      // The child gets a fresh record from this value's database, becomes that record's value, and
      // the link points at the record before it is stored under pName.
      IRecordStruct<IValue<?>> vRecord = (IRecordStruct<IValue<?>>) getDb().newInstance();
      vResult = (IValueSrcContent<?>)pStructForCreation.toValue(pName, vRecord);
      vRecord.setValue((IValue<?>)vResult);
      vLink.setLinked(vRecord);
      fChildren.getPojo().put(pName, vLink);
    }
    return vResult;
  }
  
  @Override
  public IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> pChild) {
    if (fChildren == null) {
      fChildren = TypesBase.BIGABLE_SORTED_DIC.toValue(null, this);
    }
    IValueLink vLink = fChildren.getPojo().get(pName);
    IRecordStruct<IValueSrcContent<?>> vOld = null;
    if (vLink == null) {
      vLink = WspOdbTypes.LINK_SRC_HASCHILD.toValue(null, fChildren);
    } else {
      vOld = vLink.getPojo().getLinked();
    }
    // The link points at the child's main record; the return value is the value of the previously
    // linked record, or null for a new name.
    vLink.setLinked(pChild.getMainRecord());
    fChildren.getPojo().put(pName, vLink);
    return vOld != null ? vOld.getValue() : null;
  }
  /**
   * Sets only the linked id, so no child record is loaded; it returns the previous id, or null
   * when the name was new.
   */
  public ORID putChild(String pName, ORID pChild) {
    if (fChildren == null) {
      fChildren = TypesBase.BIGABLE_SORTED_DIC.toValue(null, this);
    }
    IValueLink vLink = fChildren.getPojo().get(pName);
    ORID vOld = null;
    if (vLink == null) {
      vLink = WspOdbTypes.LINK_SRC_HASCHILD.toValue(null, fChildren);
    } else {
      vOld = vLink.getPojo().getLinkedId();
    }
    vLink.setLinkedId(pChild);
    fChildren.getPojo().put(pName, vLink);
    return vOld;
  }
  
  public ORID putChildLn(String pName, ORID pChild) {
    if (fChildren == null) {
      fChildren = TypesBase.BIGABLE_SORTED_DIC.toValue(null, this);
    }
    IValueLink vLink = fChildren.getPojo().get(pName);
    ORID vOld = null;
    if (vLink == null) {
      // Only links created here use the _LN struct; an existing link keeps its struct and only
      // gets the new id.
      vLink = WspOdbTypes.LINK_SRC_HASCHILD_LN.toValue(null, fChildren);
    } else {
      vOld = vLink.getPojo().getLinkedId();
    }
    vLink.setLinkedId(pChild);
    fChildren.getPojo().put(pName, vLink);
    return vOld;
  }
  
  @Override
  public Iterator<IValueSrcContent<?>> getChildrenIterator() {
    if (fChildren == null) {
      return Collections.EMPTY_LIST.iterator();
    } else {
      final Iterator<IValueLink> vIt = fChildren.getPojo().values().iterator();
      // fNext buffers the next resolvable child; hasNext advances the link iterator past links
      // whose record cannot be loaded, so broken links are skipped silently.
      return new IteratorBufferedNextBase<IValueSrcContent<?>>() {
        @Override
        public boolean hasNext() {
          if (fNext != null) {
            return true;
          }
          while (fNext == null && vIt.hasNext()) {
            IValueLink vNext = vIt.next();
            IRecordStruct<IValue<?>> vLinkedRec = vNext.getLinked();
            if (vLinkedRec != null) {
              fNext = (IValueSrcContent<?>)vLinkedRec.getValue();
            }
          }
          return fNext != null;
        }
      };
    }
  }
  
  @Override
  public Map<String, IValueLink> getChildrenLinkMap() {
    if (fChildren == null) {
      return Collections.emptyMap();
    } else {
      // This is the same map that the put and remove methods change, so it follows later changes
      // to the children.
      return fChildren.getPojo();
    }
  }
  
  @Override
  public long getTreeLastModif() {
    // Maximum over the whole subtree, for example node 100, child 250, grandchild 300 gives 300;
    // children behind broken links are not counted.
    Iterator<IValueSrcContent<?>> vIt = getChildrenIterator();
    long vLast = getLastModif();
    while (vIt.hasNext()) {
      vLast = Math.max(vLast, vIt.next().getTreeLastModif());
    }
    return vLast;
  }
  
  @Override
  public IValueSrcContent<?> removeChild(String pName) {
    if (fChildren == null) {
      return null;
    } else {
      // Unlike deleteChild, the child record is not deleted and is returned; the result is null
      // for an unknown name or a broken link.
      IValueLink vLink = fChildren.getPojo().remove(pName);
      if (vLink == null) {
        return null;
      } else {
        IRecordStruct<IValue<?>> vRec = vLink.getLinked();
        IValueSrcContent<?> vSrc = vRec != null ? (IValueSrcContent<?>) vRec.getValue() : null;
        vLink.setLinkedIsSlaveForNextSave(false);
        return vSrc;
      }
    }
  }
  
  @Override
  public boolean deleteChild(String pName) {
    if (fChildren == null) {
      return false;
    } else {
      IValueLink vLink = fChildren.getPojo().remove(pName);
      if (vLink == null) {
        return false;
      } else {
        // Returns true whenever the name existed, even when the link was broken and no record
        // could be deleted.
        IRecordStruct<IValue<?>> vRec = vLink.getLinked();
        if (vRec != null) {
          vRec.delete();
        }
        return true;
      }
    }
  }

  @Override
  public void resetContent() {
    // Only a blob that exists is truncated; each extension whose reset adapter returns true is
    // then removed from this node.
    if (fContent != null && fContent.isExist()) {
      fContent.truncate();
      setDirty();
    }
    for (IValue<?> vExt : getExtensions()) {
      IResetContentAdapter vAdapter = vExt.getAdapted(IResetContentAdapter.class);
      if (vAdapter != null && vAdapter.resetContent()) {
        deleteExtension(vExt.getStruct());
      }
    }
  }
  
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (fChildren != null) {
      fChildren.onPersist(pStep, pRecord, pRemovedValue);
    }
    if (fContent != null) {
      fContent.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }
  
  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    ValueSrcContentAbstract<?> vFrom = (ValueSrcContentAbstract<?>) pFromValue;
    fContentName = vFrom.getContentName();
    fContentStatus = vFrom.fContentStatus;
    fLastModif = vFrom.getLastModif();
    fLastUser = vFrom.fLastUser != null ? (ValueStringCustom) vFrom.fLastUser.copy(this, pObjective) : null;
    // Copying into a node that already has a children dictionary throws; an existing blob is
    // overwritten in place, or truncated when the source has none.
    if (fChildren != null) {
      throw new ScException("Merge children on copy not implemented");
    }
    fChildren = vFrom.fChildren != null ? (ValueBigableSortedDic<IValueLink>) vFrom.fChildren.copy(this, pObjective) : null;
    if (fContent != null) {
      if (vFrom.fContent == null) {
        fContent.truncate();
      } else {
        fContent.writeFrom(vFrom.fContent, false);
      }
    } else {
      fContent = vFrom.fContent != null ? (ValueBlob) vFrom.fContent.copy(this, pObjective) : null;
    }
    return (RET) this;
  }
  
  // * convert *************************************************
  
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a String pojo sets the name, but any call resets the status to phantom.
    if ((pPojo != null) && (pPojo.getClass() == String.class)) {
      fContentName = (String) pPojo;
    }
    fContentStatus = STATUS_PHANTOM;
  }
  
  // * stream *************************************************
  protected IValueVisitor.Result  acceptSrcContent(IValueVisitor pVisitor) {
    if (fChildren != null) {
      // Children come before content, and the first stopVisiting is returned at once, so content
      // is not visited after it.
      if(fChildren.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    if (fContent != null) {
      if(fContent.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return IValueVisitor.Result.gotoNext;
  }

  protected void onEventSrcContent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (fChildren != null) {
      fChildren.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
    if (fContent != null) {
      fContent.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }
  
  protected void writeSrcContent(IStructWriter pWriter) {
    pWriter.addAsByte(VERS_SER_SRCCONTENT);
    pWriter.info("srcContentName");
    pWriter.addAsString(fContentName);
    pWriter.info(SrcFeatureFields.DATAKEY_CONTENTSTATUS);
    pWriter.addAsByte(fContentStatus);
    pWriter.info(SrcFeatureFields.DATAKEY_LASTMODIF);
    pWriter.addAsLong(fLastModif);
    pWriter.info(SrcFeatureFields.DATAKEY_MODIFICATIONUSER);
    pWriter.addAsValueOrNull(fLastUser);
    pWriter.info("children");
    // An empty dictionary and a blob that does not exist are both written as null, so after
    // reading those fields are null.
    pWriter.addAsValueOrNull(fChildren == null || fChildren.isEmpty() ? null : fChildren);
    pWriter.info("srcContent");
    pWriter.addAsValueOrNull(fContent == null || !fContent.isExist() ? null : fContent);
  }
  
  protected void readSrcContent(StructReader pReader) {
    // The version byte is skipped, and the remaining fields are read in exactly the order
    // writeSrcContent wrote them.
    pReader.skipByte();
    fContentName = pReader.getAsString();
    fContentStatus = pReader.getAsByte();
    fLastModif = pReader.getAsLong();
    fLastUser = (ValueStringCustom) pReader.getAsValueOrNull();
    fChildren = (ValueBigableSortedDic<IValueLink>) pReader.getAsValueOrNull();
    fContent = (ValueBlob) pReader.getAsValueOrNull();
  }

  
}
