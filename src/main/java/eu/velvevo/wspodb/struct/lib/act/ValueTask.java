/*
 * Holds one task as a record value that is read lazily: its title, stage, deadline, completion
 * date and author, an optional scheduled date, lists of links to involved users and touched
 * contents, a workspace owner link and an optional stamp. The accessors call unmarshall() before
 * using fields, and the setters of title, stage, dates and author flag the value dirty. Changes
 * that move the stage-dependent sorting date also flag the child links dirty. readFromStream and
 * onPersist copy stage and dates into the fOriginal* fields, which the *Original getters report
 * until the next persist. onPersist, onEvent and accept pass on to the child values, and
 * writeToStream writes the fields in the order readFromStream reads them back.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.manager.scheduler.IValueSchedulable;
import eu.velvevo.orient.manager.scheduler.ValueScheduledTime;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueAct;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

public class ValueTask extends ValueUpdatableLazyAbstract<ValueTask> implements IValueAct, IValueSchedulable<ValueTask>, IValueInitable {

  /**
   * Byte codes for the stage in the serialized form; readFromStream maps them back through
   * byte2stage, so changing a value would make stored tasks decode to another stage or throw.
   */
  public static final byte STAGE_PENDING = 1;
  public static final byte STAGE_COMPLETED = 2;
  public static final byte STAGE_FORTHCOMING = 3;

  /**
   * Inverse of byte2stage; for example, completed maps to 2. A stage outside the three known ones
   * throws ScException, so writeToStream fails instead of writing a byte that cannot be decoded.
   */
  public static byte stage2byte(IAct.ActStage pStage) {
    switch (pStage) {
      case pending:
        return STAGE_PENDING;
      case completed:
        return STAGE_COMPLETED;
      case forthcoming:
        return STAGE_FORTHCOMING;
      default:
        throw new ScException("stage unknown:" + pStage);
    }
  }

  /**
   * Decodes the stage byte during readFromStream; any byte other than 1, 2 or 3 throws ScException
   * and aborts the read.
   */
  public static IAct.ActStage byte2stage(byte pByte) {
    switch (pByte) {
      case STAGE_PENDING:
        return IAct.ActStage.pending;
      case STAGE_COMPLETED:
        return IAct.ActStage.completed;
      case STAGE_FORTHCOMING:
        return IAct.ActStage.forthcoming;
      default:
        throw new ScException("byte stage unknown:" + pByte);
    }
  }

  // ------ Données ------
  protected static final byte VERS_SER_TASK = (byte) 0x82;

  /**
   * Title and author start empty for a value built through initFromPojo.
   */
  protected String fTitle = "";

  /**
   * Copy of fStage made by readFromStream and onPersist. It stays null on a value built through
   * initFromPojo until the first persist.
   */
  protected IAct.ActStage fOriginalStage;
  protected IAct.ActStage fStage = IAct.ActStage.pending;
  /**
   * Deadline, completion and scheduled dates each have an fOriginal* twin holding the value at the
   * last read or persist, so getActSortingDtOriginal reports the sorting date from before the
   * current edits.
   */
  protected long fDeadlineDt;
  protected long fOriginalDeadlineDt;
  protected long fCompletedDt;
  protected long fOriginalCompletedDt;
  /**
   * Null means no scheduled date. A ValueScheduledTime instance marks a date put in the scheduler,
   * and a plain ValueLong is kept only as data; isScheduled and getScheduledTime tell the two
   * apart by type.
   */
  protected ValueLong fScheduledDt;
  /**
   * Holds a reference, not a copy: onPersist compares it by identity with fScheduledDt to see that
   * setScheduled replaced the object.
   */
  protected ValueLong fOriginalScheduledDt;
  protected String fCompletedBy = "";
  /**
   * Both link lists are created on demand by getOrCreateUsers and getOrCreateContents and may stay
   * null; writeToStream writes an empty list as null.
   */
  protected ValueList<ValueLinkAct<ValueArrayString, ?>> fInvolvedUsers;
  protected ValueList<ValueLinkAct<?, ?>> fTouchedContents;
  /**
   * Set by initFromPojo or readFromStream, then used without null checks in markLinksDirty,
   * setWspOwner, onPersist, onEvent, accept and copyFrom.
   */
  protected ValueLinkActWsp<?, ?> fWspOwner;
  /**
   * Created lazily by getStamp; copyFrom carries it only for a move.
   */
  protected IValueStamp fStamp;

  // ------ Structure ------

  public ValueTask() {
    super();
  }

  public ValueTask(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueTask> getStruct() {
    return WspOdbTypes.TASK;
  }

  // ------ Accessors -------

  @Override
  public String getActTitle() {
  	unmarshall();
  	return fTitle;
  }
  
  @Override
  public void setActTitle(String pTitle) {
  	// As in the other setters, the stored fields are loaded before the assignment, so the change
  	// applies on top of the loaded data.
  	unmarshall();
  	fTitle = pTitle;
  	setDirty();
  }
  
  @Override
  public IAct.ActStage getActStage() {
    unmarshall();
    return fStage;
  }

  @Override
  public IAct.ActStage getActStageOriginal() {
    unmarshall();
    return fOriginalStage;
  }

  @Override
  public void setActStage(IAct.ActStage pStage) {
    unmarshall();
    fStage = pStage;
    setDirty();
    // The stage decides which date getActSortingDt returns, so the links are flagged whatever the
    // previous stage was.
    markLinksDirty();
  }

  /**
   * Runs without unmarshall; every caller has already called unmarshall() before it.
   */
  protected void markLinksDirty() {
    fWspOwner.setDirty();
    if (fInvolvedUsers != null) {
      for (ValueLinkAct<?, ?> vLink : fInvolvedUsers) {
        vLink.setDirty();
      }
    }
    if (fTouchedContents != null) {
      for (ValueLinkAct<?, ?> vLink : fTouchedContents) {
        vLink.setDirty();
      }
    }
  }

  /**
   * Picks the date that orders this task by stage: pending gives the deadline, completed gives the
   * completion date, and any other stage gives the scheduled date, or 0 when none is set. For
   * example, a forthcoming task whose fScheduledDt holds 5000 returns 5000; the same task when
   * pending returns fDeadlineDt.
   */
  @Override
  public long getActSortingDt() {
    unmarshall();
    if (fStage == IAct.ActStage.pending) {
      return fDeadlineDt;
    } else if (fStage == IAct.ActStage.completed) {
      return fCompletedDt;
    } else {
      return fScheduledDt != null ? fScheduledDt.getPojo() : 0;
    }
  }

  /**
   * Same choice over the snapshot fields. With fOriginalStage still null, as after initFromPojo,
   * neither comparison matches and the scheduled branch is used.
   */
  @Override
  public long getActSortingDtOriginal() {
    unmarshall();
    if (fOriginalStage == IAct.ActStage.pending) {
      return fOriginalDeadlineDt;
    } else if (fOriginalStage == IAct.ActStage.completed) {
      return fOriginalCompletedDt;
    } else {
      return fOriginalScheduledDt != null ? fOriginalScheduledDt.getPojo().longValue() : 0;
    }
  }

  @Override
  public long getDeadline() {
    unmarshall();
    return fDeadlineDt;
  }

  @Override
  public void setDeadline(long pDt) {
    unmarshall();
    fDeadlineDt = pDt;
    setDirty();
    // The deadline sorts only a pending task, so links are flagged only in that stage.
    if (fStage == IAct.ActStage.pending) {
      markLinksDirty();
    }
  }

  @Override
  public long getCompletedDt() {
    unmarshall();
    return fCompletedDt;
  }

  @Override
  public void setCompletedDt(long pDt) {
    unmarshall();
    fCompletedDt = pDt;
    setDirty();
    // The completion date sorts only a completed task.
    if (fStage == IAct.ActStage.completed) {
      markLinksDirty();
    }
  }

  @Override
  public String getCompletedBy() {
    unmarshall();
    return fCompletedBy;
  }

  @Override
  public void setCompletedBy(String pBy) {
    unmarshall();
    fCompletedBy = pBy;
    setDirty();
  }

  public ValueLong getScheduledDt() {
    unmarshall();
    return fScheduledDt;
  }

  @Override
  public ValueScheduledTime getScheduledTime() {
    unmarshall();
    if (fScheduledDt == null) {
      return null;
    }
    // Returns the date only when it was put in the scheduler; a plain ValueLong gives null.
    return fScheduledDt instanceof ValueScheduledTime ? (ValueScheduledTime) fScheduledDt : null;
  }

  public boolean isScheduled() {
    unmarshall();
    if (fScheduledDt == null) {
      return false;
    } else {
      return fScheduledDt instanceof ValueScheduledTime;
    }
  }

  /**
   * A negative pDt clears the date. Otherwise the date object is replaced when its value or its
   * scheduler flag differs. For example, a stored plain ValueLong 1000 with setScheduled(1000,
   * true) finds isScheduled() false != true, so a new ValueScheduledTime(1000) replaces it.
   * Repeating that call changes nothing and does not call setDirty.
   */
  public void setScheduled(long pDt, boolean pPutInScheduler) {
    unmarshall();
    if (pDt < 0) {
      if (fScheduledDt != null) {
        fScheduledDt = null;
        setDirty();
        // Links are flagged only in forthcoming, the stage sorted by the scheduled date.
        if (fStage == IAct.ActStage.forthcoming) {
          markLinksDirty();
        }
      }
    } else {
      if (fScheduledDt == null || fScheduledDt.getPojo() != pDt || pPutInScheduler != isScheduled()) {
        // A new object replaces the old one instead of changing it; onPersist detects this by
        // identity and persists the former object as removed.
        fScheduledDt = pPutInScheduler ? new ValueScheduledTime(pDt) : new ValueLong(pDt);
        setDirty();
        if (fStage == IAct.ActStage.forthcoming) {
          markLinksDirty();
        }
      }
    }
  }

  public ValueList<ValueLinkAct<ValueArrayString, ?>> getOrCreateUsers() {
    unmarshall();
    if (fInvolvedUsers == null) {
      // The list is created owned by this task; creating it does not flag the task dirty.
      fInvolvedUsers = new ValueList<>(this);
    }
    return fInvolvedUsers;
  }

  public ValueList<ValueLinkAct<?, ?>> getOrCreateContents() {
    unmarshall();
    if (fTouchedContents == null) {
      fTouchedContents = new ValueList<>(this);
    }
    return fTouchedContents;
  }

  public ValueLinkActWsp<?, ?> getWspOwner() {
    unmarshall();
    return fWspOwner;
  }

  public void setWspOwner(ORID pWspOwner) {
    unmarshall();
    // Only the linked id inside the existing owner link changes; this call does not flag the task
    // dirty.
    fWspOwner.setLinkedId(pWspOwner);
  }

  public IValueStamp getStamp() {
    unmarshall();
    if (fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }

  // ------ Persistance ------

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A clean value that is not being removed has nothing to persist.
    if (!pRemovedValue && !fDirty) {
      return;
    }
    if (fDirty) {
      fDirty = false;
    }
    if (pRemovedValue) {
      // On removal the fields are loaded first, so the children that must be persisted as removed
      // are present.
      unmarshall();
    }
    if (fInvolvedUsers != null) {
      fInvolvedUsers.onPersist(pStep, pRecord, pRemovedValue);
    }
    if (fTouchedContents != null) {
      fTouchedContents.onPersist(pStep, pRecord, pRemovedValue);
    }
    fWspOwner.onPersist(pStep, pRecord, pRemovedValue);
    if (fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    // When the task is removed, or setScheduled replaced the date object, the previous object is
    // persisted as removed. The current one is persisted as kept unless the task itself is
    // removed. For example, a ValueLong 1000 swapped for a ValueScheduledTime 2000: the old object
    // gets true, the new one false.
    if (fOriginalScheduledDt != null) {
      if (pRemovedValue || fOriginalScheduledDt != fScheduledDt) {
        fOriginalScheduledDt.onPersist(pStep, pRecord, true);
      }
      if (!pRemovedValue && fScheduledDt != null) {
        fScheduledDt.onPersist(pStep, pRecord, false);
      }
    } else if (fScheduledDt != null) {
      fScheduledDt.onPersist(pStep, pRecord, pRemovedValue);
    }
    // New copy: after removal the originals go back to pending, 0 and no scheduled date; otherwise
    // they match the values just persisted.
    if (pRemovedValue) {
      fOriginalDeadlineDt = 0;
      fOriginalStage = IAct.ActStage.pending;
      fOriginalCompletedDt = 0;
      fOriginalScheduledDt = null;
    } else {
      fOriginalDeadlineDt = fDeadlineDt;
      fOriginalStage = fStage;
      fOriginalCompletedDt = fCompletedDt;
      fOriginalScheduledDt = fScheduledDt;
    }
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) {
      unmarshall();
    }
    // The touch-stamp event stops here and is not passed on: a dirty task stores the Long from
    // pParams in its stamp, which getStamp creates if needed. A non-Long pParams makes the cast
    // throw. Every other event is passed to the stamp, user links, content links and owner link.
    if (pEvent == "updateTouchStamp") {
      if (isDirty()) {
        Long vNewTS = (Long) pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    }
    else {
      if (fStamp != null) {
        fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      if (fInvolvedUsers != null) {
        fInvolvedUsers.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      if (fTouchedContents != null) {
        fTouchedContents.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      fWspOwner.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    // Only a gotoNext result from visiting this value leads to the children, in the order users,
    // contents, owner, stamp. A stopVisiting from any child ends the walk at once.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);

    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fInvolvedUsers != null) {
        if (fInvolvedUsers.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
      if (fTouchedContents != null) {
        if (fTouchedContents.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
      if (fWspOwner.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;
      if (fStamp != null) {
        if (fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }

    }
    // The result comes from visiting this value, mapped through returnResult(); child results
    // other than stopVisiting do not change it.
    return vResult.returnResult();
  }

  // ------ Copy ------
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueTask>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // pFromValue must be a ValueTask or the cast throws; it is unmarshalled so that its stored
    // fields are loaded before they are read.
    ValueTask vFrom = (ValueTask) pFromValue;
    vFrom.unmarshall();
    // The title is copied along with the other task data.
    fTitle = vFrom.fTitle;
    fStage = vFrom.fStage;
    fDeadlineDt = vFrom.fDeadlineDt;
    fCompletedDt = vFrom.fCompletedDt;
    fCompletedBy = vFrom.fCompletedBy;
    // Child values are copied with this task as owner, while scalars and strings are assigned. The
    // fOriginal* copies are not taken from the source and keep this task's values.
    fScheduledDt = vFrom.fScheduledDt != null ? (ValueLong)vFrom.fScheduledDt.copy(this, pObjective) : null;
    fInvolvedUsers = vFrom.fInvolvedUsers != null ? (ValueList<ValueLinkAct<ValueArrayString, ?>>) vFrom.fInvolvedUsers.copy(this, pObjective) : null;
    fTouchedContents = vFrom.fTouchedContents != null ? (ValueList<ValueLinkAct<?, ?>>) vFrom.fTouchedContents.copy(this, pObjective) : null;
    // The owner link is copied into this task's existing link object instead of being replaced.
    fWspOwner.copyFrom(vFrom.fWspOwner, pObjective);
    // Only a move carries the stamp; other copies keep this task's own stamp.
    if (pObjective == CopyObjective.forMove) {
      if (vFrom.fStamp != null) {
        if (fStamp == null) {
          fStamp = (IValueStamp) vFrom.fStamp.copy(this, pObjective);
        } else {
          fStamp.copyFrom(vFrom.fStamp, pObjective);
        }
      }
    }

    return (RET) this;
  }
  
  // ------ Sérialisation / desérialisation ------

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Fields follow the version byte in exactly the order readFromStream reads them, and
    // readFromStream tests that byte to pick its branches.
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_TASK);
    pWriter.info("actTitle");
    pWriter.addAsString(getActTitle());
    pWriter.info("actStage");
    pWriter.addAsByte(stage2byte(fStage));
    pWriter.info("deadLine");
    pWriter.addAsLong(fDeadlineDt);
    pWriter.info("completedDt");
    pWriter.addAsLong(fCompletedDt);
    pWriter.info("completedBy");
    pWriter.addAsString(fCompletedBy);
    pWriter.info("involvedUsers");
    // An empty list is written as null, so readFromStream gets back null instead of an empty list.
    pWriter.addAsValueOrNull(fInvolvedUsers != null && fInvolvedUsers.size() > 0 ? fInvolvedUsers : null);
    pWriter.info("touchedContents");
    pWriter.addAsValueOrNull(fTouchedContents != null && fTouchedContents.size() > 0 ? fTouchedContents : null);
    pWriter.info("wspOwner");
    pWriter.addAsValueOrNull(fWspOwner);
    pWriter.info("taskStamp");
    pWriter.addAsValueOrNull(fStamp);
    pWriter.info("scheduledDt");
    pWriter.addAsValueOrNull(fScheduledDt);
    pWriter.endValue(getStruct());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Passes to the base class without pStruct.
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Sets up fWspOwner for a new value with a fresh workspace link owned by this task. Only a
    // null pojo is accepted; anything else throws ConversionException after the link is set.
    fWspOwner = (ValueLinkActWsp<?, ?>) WspOdbTypes.LINK_TASK_WSP.toValue(null, this);
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pLoaded) {
    // The version is a signed byte: 0x82 is -126, 0x81 is -127 and 0x80 is -128. Older versions
    // compare lower, so the >= tests below select the fields each version holds.
    byte vVersSer = pReader.getAsByte();
    // The nested reads happen with this task pushed on the reader, and it is popped once the last
    // field is read.
    pReader.pushOwner(this);

    fTitle = pReader.getAsString();
    fStage = byte2stage(pReader.getAsByte());
    // Each value read also fills its fOriginal* copy, so a freshly read task reports the same
    // current and original stage and sorting date.
    fOriginalStage = fStage;
    fDeadlineDt = pReader.getAsLong();
    fOriginalDeadlineDt = fDeadlineDt;
    fCompletedDt = pReader.getAsLong();
    fOriginalCompletedDt = fCompletedDt;
    fCompletedBy = pReader.getAsString();
    fInvolvedUsers = (ValueList<ValueLinkAct<ValueArrayString, ?>>) pReader.getAsValueOrNull();
    fTouchedContents = (ValueList<ValueLinkAct<?, ?>>) pReader.getAsValueOrNull();
    // Versions before VERS_SER_TASK held a string in this slot instead of the owner link. A fresh
    // link is built, and the string is read and dropped to keep the stream aligned.
    if (vVersSer >= VERS_SER_TASK) {
      fWspOwner = (ValueLinkActWsp<?, ?>) pReader.getAsValueOrNull();
    } else {
      // Utilisé pour les données cas serialization version 81, 80...
      fWspOwner = (ValueLinkActWsp<?, ?>) WspOdbTypes.LINK_TASK_WSP.toValue(null, this);
      pReader.getAsString();
    }
    fStamp = (IValueStamp) pReader.getAsValueOrNull();
    // scheduledDt is serialized since version 0x81 (-127)
    if (vVersSer >= -127) {
    	fScheduledDt = (ValueLong)pReader.getAsValueOrNull();
    	fOriginalScheduledDt = fScheduledDt;
    } else {
      // Older data has no scheduled date, so both the current and the original date are cleared.
      fScheduledDt = null;
      fOriginalScheduledDt = null;
    }

    pReader.popOwner();
    // When pLoaded is false the value comes out flagged dirty; otherwise it starts clean.
    fDirty = !pLoaded;
  }

}
