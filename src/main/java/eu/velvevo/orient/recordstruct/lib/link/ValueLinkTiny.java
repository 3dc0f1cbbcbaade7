/*
 * Holds a single link from the owning record to one target record. It keeps the target's RID,
 * optionally the loaded target, and the RID and record as they were last persisted (the
 * "original"). Setters replace the current RID but leave the original untouched, so onPersist can
 * compare the two. On save, onPersist gives new targets a RID and then deletes or unregisters the
 * previous target. When the struct is bidirectional, it also registers a reverse link on the new
 * target. It then promotes the current state to original. Serialization writes only the RID.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

/**
 * Implémentation de base pour les ilnks pointant vers un {@link IRecordStruct} avec la clé de cette valeur pour tableau de RIDs
 */
public class ValueLinkTiny extends ValueUpdatableAbstract<ILink> implements IValueLink.IValueLinkInternal, IValueInitable, IRebuildValueAdapter, ICheckValueAdapter {

  /**
   * Link definition set by initFromStream or initFromPojo; supplies bidirectionality, the default
   * slave flag and the reverse-links struct.
   */
  protected IStructLink<IValueLink> fStruct;

  /** RID qui aurait du être sauvegardé */
  protected ValueRID fOriginalLinkedRid;
  /** le même rid que fLinkedRecord s'il est loadé, ou le rid stocké en base. */
  protected ValueRID fLinkedRid;

  /** le record qui aurait du être sauvegardé */
  protected IRecordStruct<? extends IValue<?>> fOriginalLinkedRecord;
  /** Enregistrement de destination. */
  protected IRecordStruct<? extends IValue<?>> fLinkedRecord;
  /**
   * When true, the target is deleted when the link is removed or retargeted; onPersist resets it
   * from the struct default, so setLinkedIsSlaveForNextSave only affects the next save.
   */
  protected boolean fLinkedIsSlave;
  
  /**
   * Set while onPersist processes a removal; makes onLinkedDeletion answer noAction and
   * removeValue do nothing, so deleting the target cannot loop back into this value.
   */
  protected boolean fReentrancyGuard = false;

  @Override
  public IStructLink<IValueLink> getStruct() {
    return fStruct;
  }

  @Override
  public ILink getPojo() {
    return this;
  }

  @Override
  public ORID getLinkerId() {
    // May be a new, not yet persisted identity; onPersist enforces a RID before storing it in a
    // reverse link.
    return fOwner.getMainRecord().getIdentity();
  }

  @Override
  public IRecordStruct<IValue<?>> getLinker() {
    return fOwner.getMainRecord();
  }

  @Override
  public ORID getLinkedId() {
    // The loaded record's identity wins because fLinkedRid is only refreshed from it in onPersist
    // and writeLink, so it can lag behind a record that received its RID meanwhile.
    if (fLinkedRecord != null) {
      return fLinkedRecord.getIdentity();
    }
    return fLinkedRid;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IRecordStruct<? extends IValue<?>> getLinked() {
    if (fLinkedRecord != null) {
      return fLinkedRecord;
    }
    // Lazy load, cached in fLinkedRecord; an invalid RID yields null, and a RID without a record
    // also yields null and is retried on the next call.
    if (fLinkedRid.isValid()) {
      fLinkedRecord = (IRecordStruct<IValue<?>>)getDb().load(fLinkedRid.getPojo());
      //Il se peut qu'il n'y ait aucun record associé à un RID
      if (fLinkedRecord == null && !getDb().isInTransaction()) {
        LogMgr.publishTrace("Linked id '"+fLinkedRid.getPojo()+"' is not found from record '"+getOwnerRecord().getIdentity()+"'.");
      }
    }
    return fLinkedRecord;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IRecordStruct<? extends IValue<?>> getOrCreateLinked() {
    if (fLinkedRecord != null) {
      return fLinkedRecord;
    }
    if (fLinkedRid.isValid()) {
      fLinkedRecord = (IRecordStruct<IValue<?>>)getDb().load(fLinkedRid.getPojo());
      //Il se peut qu'il n'y ait aucun record associé à un RID
      if (fLinkedRecord == null && !getDb().isInTransaction()) {
        LogMgr.publishTrace("Linked id '"+fLinkedRid.getPojo()+"' is not found from record '"+getOwnerRecord().getIdentity()+"'.");
      }
    } else {
      // With no valid RID a fresh record is created, but fLinkedRid stays invalid until onPersist
      // or writeLink copies the new identity from fLinkedRecord.
      fLinkedRecord = (IRecordStruct<IValue<?>>)getDb().newInstance();
    }
    return fLinkedRecord;
  }

  @Override
  public IValueLink getLinkValueInLinker() {
    return this;
  }

  @Override
  public String getLinkKey() {
    // This link kind has no key or properties; the matching setters return false to report that.
    return "";
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<?>> RET getLinkProperties(){
    return null;
  }

  @Override
  public boolean isBiDirectional() {
    return getStruct().isBidirectional();
  }

  @Override
  public boolean isLinkedIsSlave() {
    return fLinkedIsSlave;
  }

  @Override
  public OnLinkedDeletion onLinkedDeletion() {
    // During a removal, deleting the target must not trigger any action back on this link.
    if (fReentrancyGuard) return OnLinkedDeletion.noAction;
    return getStruct().onLinkedDeletion();
  }

  @Override
  public boolean setBiDirectional(boolean pIsBiDir) {
    return false;
  }

  @Override
  public void setLinkedId(ORID pLinkedRid) {
    // détection d'une opération vide
    if (pLinkedRid != null) {
      // No-op detection: setting the same RID, or clearing an already invalid one, does not mark
      // the value dirty.
      if (fLinkedRid.equals(pLinkedRid)) {
        return;
      }
    } else {
      if (!fLinkedRid.isValid()) {
        return;
      }
    }
    // Copy-on-write: while the current RID is still the same object as the original (after init or
    // persist), a new ValueRID is built so the original stays intact for onPersist; otherwise the
    // current one is private and is mutated in place.
    if (fLinkedRid == fOriginalLinkedRid) {
      if (pLinkedRid == null) {
        fLinkedRid = new ValueRID();
      } else {
        fLinkedRid = new ValueRID(pLinkedRid);
      }
    } else {
      if (pLinkedRid == null) {
        fLinkedRid.reset();
      } else {
        fLinkedRid.copyFrom(pLinkedRid);
      }
    }
    // The cached record belonged to the previous RID.
    fLinkedRecord = null;
    setDirty();
  }

  @Override
  public void setLinked(IRecordStruct<? extends IValue<?>> pLinked) {
    setLinkedId(pLinked != null ? pLinked.getIdentity() : null);
    // Assigned after setLinkedId, which cleared the cache; this keeps an unsaved record so
    // onPersist can give it a RID and save it.
    fLinkedRecord = pLinked;
  }

  @Override
  public boolean setLinkedIsSlaveForNextSave(boolean pLinkedIsSlave) {
    fLinkedIsSlave = pLinkedIsSlave;
    return true;
  }

  @Override
  public boolean setOnLinkedDeletion(OnLinkedDeletion pOnLinkedDeletion) {
    return false;
  }

  @Override
  public boolean setLinkKey(String pKey) {
    return false;
  }

  @Override
  public boolean setLinkProperties(IValue<?> pProperties) {
    return false;
  }

  @Override
  public IValueRevLinks<?> getRevLinksValueInLinked() {
    return getLinked().getRevLinks(getStruct().getRevLinksStruct());
  }

  @Override
  public boolean removeValue() {
    if (!fReentrancyGuard) {
      // Removal is delegated to the owner through a "removeThisValue" event; only a Boolean.TRUE
      // answer counts as success.
      Object vResult = fOwner.onOwnedValueEvent("removeThisValue", this, null);
      return vResult == Boolean.TRUE;
    }
    return false;
  }

  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    // Only the reverse-links struct is compared, by identity; the other link's target is
    // deliberately not checked.
    if (pLink.getAdapted(IValueRevLinks.class).getStruct() != getStruct().getRevLinksStruct()) {
      return false;
    }
    // Etre souple et ne faire aucun contrôle sur la destination !
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Exposes itself only as rebuild and check adapter; any other interface gives null.
    if (pInterface == IRebuildValueAdapter.class) return (I)this;
    if (pInterface == ICheckValueAdapter.class) return (I)this; 
    return null;
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Acts only in the rebuildValues stage, registering this link on the original target. On a
    // retry exception the cached records are dropped via the detach event so they reload, then the
    // whole step is retried recursively.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues) {
      try {
        // Mise à jour des backLinks
        if (isBiDirectional()) {
          IRecordStruct<? extends IValue<?>> vLinked = getOriginalLinkedRecord();
          if (vLinked != null) {
            vLinked.getOrCreateRevLinks(getStruct().getRevLinksStruct()).addRevLink(this);
            vLinked.save();
          }
        }
      } catch (ONeedRetryException e) {
        onEvent("detach", false, false, null);
        rebuildValue(pRebuildProcess, pValue); // On retente...
      }
    }
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    // Only bidirectional links with a persistent original RID are checked; an unloadable target, a
    // missing reverse-links value, or no entry whose linker is this main record each add one
    // report line.
    if (isBiDirectional() && fOriginalLinkedRid != null && fOriginalLinkedRid.isPersistent()) {
      IRecordStruct<? extends IValue<?>> vLinked = getOriginalLinkedRecord();
      if (vLinked != null) {
        IValueRevLinks<?> vRevLink = vLinked.getRevLinks(getStruct().getRevLinksStruct());
        if (vRevLink == null) {
          pResults.append("Missing RevLink in linked record '" + vLinked.getIdentity() + "' for link '" + getStruct() + "' defined in linker record '" + getOwnerRecord().getIdentity() + "'.\n");
        } else {
          ORID vLinkerId = getMainRecord().getIdentity();
          for (ILink vLink : vRevLink.getLinks()) {
            // One matching reverse link is enough; nothing is reported.
            if (vLink.getLinkerId().equals(vLinkerId)) return;
          }
          pResults.append("Missing RevLink in linked record '" + vLinked.getIdentity() + "' for link '" + getStruct() + "' defined in linker record '" + getOwnerRecord().getIdentity() + "'.\n");
        }
      } else {
        pResults.append("Invalid link '" + getStruct() + "' defined in linker record '" + getOwnerRecord().getIdentity() + "' to this non existing record '" + fOriginalLinkedRid + "'.\n");
      }
    }
  }

  /**
   * Returns null when there is no original or it is invalid. When original and current RIDs are
   * equal, getLinked is reused so both fields share one instance; otherwise the original is loaded
   * separately. The result is cached.
   */
  protected IRecordStruct<? extends IValue<?>> getOriginalLinkedRecord() {
    if (fOriginalLinkedRid == null) return null;
    if (fOriginalLinkedRecord != null) return fOriginalLinkedRecord;
    if (fOriginalLinkedRid.equals(fLinkedRid)) fOriginalLinkedRecord = getLinked();
    else if (fOriginalLinkedRid.isValid()) fOriginalLinkedRecord = (IRecordStruct<? extends IValue<?>>)getDb().load(fOriginalLinkedRid.getPojo());
    return fOriginalLinkedRecord;
  }

  @Override
  public final void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Nothing to persist unless the value was removed or changed.
    if (!pRemovedValue && !fDirty) return;

    // Cleared first so re-entrant saves triggered below see a clean value.
    if (fDirty) fDirty = false;
    ILink vOriginalLink = null;
    IDatabase vDb = null;
    if (pRemovedValue) {
      if (!fReentrancyGuard) {
        try {
          fReentrancyGuard= true;
          // Suppression du lien bidirectionnel si nécessaire
          if (fOriginalLinkedRid!= null && fOriginalLinkedRid.isValid()) {
            IRecordStruct<? extends IValue<?>> vOriginalRec = getOriginalLinkedRecord();
            if (vOriginalRec != null) {
              if (isLinkedIsSlave()) {
                if (vDb == null) {
                  vDb = getDb();
                  vDb.enforceTransaction();
                }
                vDb.delete(vOriginalRec);
              } else if (isBiDirectional()) {
                if (vOriginalLink == null) {
                  if (vDb == null) {
                    vDb = getDb();
                    vDb.enforceTransaction();
                  }
                  vOriginalLink = getOriginalLink();
                }
                IValueRevLinks<?> vRevLinks = vOriginalRec.getRevLinks(getStruct().getRevLinksStruct());
                if (vRevLinks != null) {
                  vRevLinks.removeRevLink(vOriginalLink);
                  vOriginalRec.save();
                }
              }
            }
          }
          // A slave target set since the last persist, persistent and different from the original,
          // is deleted too, so neither the old nor the new slave target survives.
          if (isLinkedIsSlave() && fLinkedRid != null && fLinkedRid.isPersistent() && (fOriginalLinkedRid== null ||!fOriginalLinkedRid.equals(fLinkedRid))) {
            IRecordStruct<? extends IValue<?>> vRec = getLinked();
            if (vRec != null) {
              try {
                fReentrancyGuard=true;
                if (vDb == null) {
                  vDb = getDb();
                  vDb.enforceTransaction();
                }
                vDb.delete(vRec);
              } finally {
                fReentrancyGuard=false;
              }
            }
          }
        } finally {
          fReentrancyGuard = false;
        }
        // The value is gone: forget originals and caches and restore the default slave flag.
        fOriginalLinkedRid = null;
        fOriginalLinkedRecord = null;
        fLinkedRecord = null;
        fLinkedIsSlave = fStruct.isLinkedIsSlave();
      }
    } else {

      boolean vNeedSaveLinked = false;
      if (fLinkedRecord != null) {
        // A new target gets a RID now, so the stored RID and any reverse link hold a real
        // identity; it must then be saved below.
        if (fLinkedRecord.getIdentity().isNew()) {
          if (vDb == null) {
            vDb = getDb();
            vDb.enforceTransaction();
          }
          vDb.enforceRid(fLinkedRecord);
          vNeedSaveLinked = true;
        }
        // Same copy-on-write rule as in setLinkedId.
        if (fLinkedRid == fOriginalLinkedRid) {
          fLinkedRid = new ValueRID(fLinkedRecord.getIdentity());
        } else {
          fLinkedRid.copyFrom(fLinkedRecord.getIdentity());
        }
      }

      // Mise à jour revLink sur record orginal (si il est différent du record actuel)
      if (fOriginalLinkedRid!= null && fOriginalLinkedRid.isValid() && !fOriginalLinkedRid.equals(fLinkedRid)) {
        IRecordStruct<? extends IValue<?>> vOriginalRec = getOriginalLinkedRecord();
        if (vOriginalRec != null) {
          if (isLinkedIsSlave()) {
            if (vDb == null) {
              vDb = getDb();
              vDb.enforceTransaction();
            }
            vDb.delete(vOriginalRec);
          } else if (isBiDirectional()) {
            if (vOriginalLink == null) {
              if (vDb == null) {
                vDb = getDb();
                vDb.enforceTransaction();
              }
              vOriginalLink = getOriginalLink();
            }
            vOriginalRec.getOrCreateRevLinks(getStruct().getRevLinksStruct()).removeRevLink(vOriginalLink);
            vOriginalRec.save();
          }
        }
      }

      // Mise à jour de la bidirectionnalité
      if (fLinkedRid.isValid() && isBiDirectional()) {
        if (vDb == null) {
          vDb = getDb();
          vDb.enforceTransaction();
        }
        // Example: original #12:3, current #12:5 gives vIsNewLink true, so #12:5 receives a
        // reverse link while #12:3 was handled above. Same target with isBspDirty true replaces
        // the old reverse entry instead.
        boolean vIsNewLink = fOriginalLinkedRid == null || !fOriginalLinkedRid.equals(fLinkedRid);
        boolean vIsUpdated = !vIsNewLink && isBspDirty();
        if (vIsNewLink || vIsUpdated) {
          IRecordStruct<? extends IValue<?>> vRec = getLinked();
          if (vRec != null) {
            ORID vLinker = getLinkerId();
            if (vLinker.isNew()) {
              // The linker must be persistent before it is recorded in the target's reverse links.
              vLinker = getDb().enforceRid(fOwner.getMainRecord());
            }
            IValueRevLinks<?> vLinkers = vRec.getOrCreateRevLinks(getStruct().getRevLinksStruct());
            if (vIsUpdated) {
              if (vOriginalLink == null) vOriginalLink = getOriginalLink();
              vLinkers.removeRevLink(vOriginalLink);
            }
            vLinkers.addRevLink(this);
            vNeedSaveLinked = true;
          }
        }
      }

      // Sauvegarde du record lié si besoin
      if (vNeedSaveLinked && !pRecord.getIdentity().equals(fLinkedRid)) {
        fLinkedRecord.save();
      }

      // Current becomes original as the same object, so the next setLinkedId copies again. Loaded
      // records are kept unless the owner's isPinned answers exactly FALSE; null keeps them.
      fOriginalLinkedRid= fLinkedRid;
      if (getOwnerRecord().isPinned() != Boolean.FALSE) {
        fOriginalLinkedRecord = fLinkedRecord;
      } else {
        fOriginalLinkedRecord = null;
        fLinkedRecord = null;
      }
      fLinkedIsSlave = fStruct.isLinkedIsSlave();
    }
    // Subclass hook, not reached when the early return skipped persistence.
    onPersistProps(pStep, pRecord, pRemovedValue);
  }

  protected void onPersistProps(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Ami des sous-classes
  }

  /**
   * Subclasses with link properties return true to force re-registration of the reverse link for
   * an unchanged target.
   */
  protected boolean isBspDirty() {
    return false;
  }

  /**
   * The entry removed from reverse links; here the value itself.
   */
  protected ILink getOriginalLink() {
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Requires a ValueLinkTiny source. The RID and any loaded record are shared; the source's
    // slave flag is cleared so its next save does not delete the now shared target.
    ValueLinkTiny vFrom = (ValueLinkTiny)pFromValue;
    setLinkedId(vFrom.getLinkedId());
    if (vFrom.fLinkedRecord != null) {
      fLinkedRecord = vFrom.fLinkedRecord;
    }
    vFrom.setLinkedIsSlaveForNextSave(false);
    return (RET)this;
  }

  @Override
  public final IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // The value itself is visited first; on gotoNext its RID is visited, and a stopVisiting from
    // there ends the walk.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (acceptOnProps(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor){
    return fLinkedRid.accept(pVisitor);
  }
  
  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Detach drops cached records, except an unsaved target that exists only in memory; the event
    // is always forwarded to the RID.
    if (pEvent == "detach") {
      fOriginalLinkedRecord = null;
      if (fLinkedRecord != null && !fLinkedRecord.getIdentity().isNew()) {
        fLinkedRecord = null;
      }
    }
    fLinkedRid.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 127);
    writeLink(pWriter);
    pWriter.endValue(getStruct());
  }

  protected void writeLink(IStructWriter pWriter) {
    // Cas d'un nouveau record dont l'id n'a pas été poussée
    if (fLinkedRid.isNew()) {
      if (fLinkedRecord != null && fLinkedRecord.isDirty()) {
        fLinkedRecord.save();
        fLinkedRid.copyFrom(fLinkedRecord.getIdentity());
      }
    }
    fLinkedRid.writeValue(pWriter);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb){
    // The stream RID becomes both current and original (one object) to arm copy-on-write; it is
    // dirty only when not read from the database.
    fStruct = (IStructLink<IValueLink>)pStruct;
    fLinkedIsSlave = fStruct.isLinkedIsSlave();
    fDirty = !pInitFromDb;
    fLinkedRid = (ValueRID)pReader.getAsValue();
    fOriginalLinkedRid = fLinkedRid;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (IStructLink<IValueLink>)pStruct;
    fLinkedIsSlave = fStruct.isLinkedIsSlave();
    // Accepts null, an ORID or a record; anything else gives an empty RID. The original stays
    // null, so the first persist treats the link as new.
    if (pPojo == null) {
      fLinkedRid = new ValueRID();
    } else if (pPojo instanceof ORID) {
      fLinkedRid = new ValueRID((ORID)pPojo);
    } else if (pPojo instanceof IRecordStruct) {
      fLinkedRid = new ValueRID(((IRecordStruct<? extends IValue<?>>)pPojo).getIdentity());
      fLinkedRecord = (IRecordStruct<? extends IValue<?>>)pPojo;
    } else {
      fLinkedRid = new ValueRID();
    }
  }

}
