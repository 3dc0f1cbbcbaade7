/*
 * Extends a property link so that its binding also depends on the owning task's Act stage and
 * sorting date, which it reads through the value list that holds the link. Binding, equality,
 * dirtiness and the original-link view all check these two task values alongside the inherited
 * properties. The link also keeps a ref id and a broken reverse-link flag, serialized after a
 * leading version byte. SWITCH_LINKED_MGR repoints links within the task's list when their linked
 * record is replaced.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ISwitchLinkedManager;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;
import eu.velvevo.wspodb.struct.IValueAct;

/**
 * Ce {@link ValueLinkPropsBsp link struct} supporte les taches Act.<br>
 * En plus des {@link ValueLinkPropsBsp propriété} associées, le lien dépend de (i) la date de tri et (ii) l'état Act de la tache. Ces 2 propriétés
 * sont récupérées depuis le {@link IValueAct task} {@link #getOwner() propriétaire} sans possibilité de les redéfinir.
 */
public class ValueLinkAct<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkPropsBsp<P, BSP> implements ILinkActAdapter {
  /**
   * Written as the first byte of the link. Read back: -128 marks the oldest format, which carries
   * one extra byte to skip; -127 the format without the broken flag, read as false.
   */
  protected static final byte VERS_SER_LINKACT = -126;

  /**
   * Repoints a link to a new record. If a link in the same owner list already targets the new
   * record's RID, this link is removed instead, so the list never gains a second entry for that
   * record. In both cases the link's main record is queued for saving.
   */
  public static final ISwitchLinkedManager SWITCH_LINKED_MGR = new ISwitchLinkedManager() {
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    @Override
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions) {
      ValueLinkAct<?, ?> vValueLink = (ValueLinkAct<?, ?>) pLink.getLinkValueInLinker();
      ValueList<ValueLinkAct<?, ?>> vItemLinks = (ValueList<ValueLinkAct<?, ?>>) vValueLink.getOwner();
      ValueLinkAct<?, ?> vLinkForNewLinked = null;
      ORID vNewLinkedRid = pNewLinked.getIdentity();
      for (ValueLinkAct<?, ?> vValueLinkAct : vItemLinks) {
        if (vValueLinkAct.getLinkedId().equals(vNewLinkedRid)) {
          vLinkForNewLinked = vValueLinkAct;
          break;
        }
      }
      if (vLinkForNewLinked == null) {
        vValueLink.setLinked(pNewLinked);
      } else {
        vValueLink.removeValue();
      }
      pRecordsToUpdate.addRecord(vValueLink.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save);
    }
  };

  /**
   * While true, isBiDirectional returns false. Only streams with version -126 carry this flag.
   */
  protected boolean fRevLinkBroken;
  protected String fLinkedRefId;

  /** Vue du lien avec les valeurs Act originales de la tache. */
  protected class OriginalActLink extends OriginalLink implements ILinkActAdapter {

    protected OriginalActLink() {
      super();
    }

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      if (pInterface == ILinkActAdapter.class) {
        return (T) this;
      }
      return null;
    }

    @Override
    public IAct.ActStage getActStage() {
      return ValueLinkAct.this.getTask().getActStageOriginal();
    }

    @Override
    public long getActSortingDt() {
      return ValueLinkAct.this.getTask().getActSortingDtOriginal();
    }
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == ILinkActAdapter.class) {
      return (I) this;
    }
    return super.getAdapted(pInterface);
  }

  /**
   * The owner of this link is a value list, and the owner of that list is the task, so the link
   * must sit inside a list held by a task.
   */
  protected IValueAct getTask() {
    return (ValueTask) ((ValueList<?>) fOwner).getOwner();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getTask().getActStage();
  }

  @Override
  public long getActSortingDt() {
    return getTask().getActSortingDt();
  }

  /**
   * Dirties the value only when the flag actually changes, so repeating the same value leaves the
   * dirty state untouched.
   */
  public void setRevLinkBroken(boolean pRevLinkBroken) {
    if (fRevLinkBroken != pRevLinkBroken) {
      fRevLinkBroken = pRevLinkBroken;
      setDirty();
    }
  }

  public boolean isRevLinkBroken() {
    return fRevLinkBroken;
  }

  public String getLinkedRefId() {
    return fLinkedRefId;
  }

  /**
   * Unlike setRevLinkBroken, this marks the value dirty even when the id is unchanged.
   */
  public void setLinkedRefId(String pLinkedRefId) {
    this.fLinkedRefId = pLinkedRefId;
    setDirty();
  }

  @Override
  public boolean isBiDirectional() {
    return !fRevLinkBroken;
  }

  /**
   * Binding needs the inherited match and an ILinkActAdapter on the other link reporting the same
   * stage and sorting date. A link without that adapter never binds.
   */
  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    if (!super.isLinkValueBindedWith(pLink)) {
      return false;
    }
    ILinkActAdapter vLinkAct = pLink.getAdapted(ILinkActAdapter.class);
    if (vLinkAct == null) {
      return false;
    }
    if (vLinkAct.getActStage() != this.getActStage()) {
      return false;
    }
    if (vLinkAct.getActSortingDt() != this.getActSortingDt()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  @Override
  public boolean equals(Object pObj) {
    if (!(pObj instanceof ValueLinkAct)) {
      return false;
    }
    ValueLinkAct vOther = (ValueLinkAct) pObj;
    return isLinkValueBindedWith(vOther);
  }

  /**
   * Also dirty when the task's stage or sorting date differs from its original value. For example,
   * a sorting date moved from 100 to 200 dirties the link even with untouched properties.
   */
  @Override
  protected boolean isBspDirty() {
    if (super.isBspDirty()) {
      return true;
    }
    IValueAct vTask = getTask();
    if (vTask.getActStageOriginal() != vTask.getActStage()) {
      return true;
    }
    if (vTask.getActSortingDtOriginal() != vTask.getActSortingDt()) {
      return true;
    }
    return false;
  }

  /**
   * When dirty, this returns a view carrying the task's original stage and date, so the previously
   * stored binding can still be matched. When clean, the link itself already matches those values.
   */
  @Override
  protected ILink getOriginalLink() {
    if (isBspDirty()) {
      return new OriginalActLink();
    }
    return this;
  }

  /**
   * Copies the ref id after the inherited copy. The source must be a ValueLinkAct for the cast to
   * succeed.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    ValueLinkAct<P, BSP> vFrom = (ValueLinkAct<P, BSP>) pFromValue;
    fLinkedRefId = vFrom.getLinkedRefId();
    return (RET) this;
  }

  /**
   * The write order is version byte, inherited data, ref id, then the flag, and initFromStream
   * must read in that same order.
   */
  @Override
  protected void writeLink(IStructWriter pWriter) {
    pWriter.addAsByte(VERS_SER_LINKACT);
    super.writeLink(pWriter);
    pWriter.info("refId");
    pWriter.addAsString(fLinkedRefId);
    pWriter.info("revLinkBroken");
    pWriter.addAsBoolean(fRevLinkBroken);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Reads the version byte before the inherited data, mirroring writeLink.
    byte vVers = pReader.getAsByte();
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
    if (vVers < -127) {
      // Ancien format : octet supplémentaire ignoré.
      pReader.skipByte();
    }
    // An empty ref id read back is stored as null.
    fLinkedRefId = pReader.getAsString();
    if (fLinkedRefId.length() == 0) {
      fLinkedRefId = null;
    }
    // For versions -127 and -128 the flag is not read and the field is left unassigned here.
    if (vVers >= VERS_SER_LINKACT) {
      fRevLinkBroken = pReader.getAsBoolean();
    }
  }
}
