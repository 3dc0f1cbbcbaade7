/*
 * Stores a workspace item's clone settings as a lazily unmarshalled record value: its mode, a
 * label, a link to the base item, and the content and item-link map captured at the last
 * synchronisation. Each accessor calls unmarshall() first so that fields held in the stream are
 * loaded, and the setters mark the value dirty so the owning record gets saved. Persistence, event
 * and visitor calls are passed on to whichever child values are present. readClone and writeClone
 * share one field order, so a subclass can place its own fields between the clone block and the
 * extensions. The static link-switch manager re-points automatic clone links and queues a clone
 * update to run after the commit.
 */
package eu.velvevo.wspodb.struct.lib.prx;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.map.ValueDichotoMap;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ISwitchLinkedManager;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueExtendableLazyAbstract;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;
import eu.velvevo.wspodb.wsp.prx.CloneUpdaterAuto;
import eu.velvevo.wspodb.wsp.prx.NetProxyEngine;

import java.util.concurrent.Callable;

public class ValueClone extends ValueExtendableLazyAbstract<ValueClone> implements IValueInitable {
    /**
     * Written as the first byte of every serialized clone; readFromStream skips it without
     * checking its value.
     */
    protected static final byte VERS_SER_CLONE = -128;

    /**
     * Used when the linked base record is replaced: the link is re-pointed and its main record is
     * buffered for saving, and when a "wspProvider" option is passed, an update of the clone from
     * its new base is queued to run after the commit.
     */
    public static final ISwitchLinkedManager SWITCHLINKS_CLONEAUTO = new ISwitchLinkedManager() {
        @Override
        public void switchLinked(ILink pLink, final IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions) {
            final IValueLink vValueLink = pLink.getLinkValueInLinker();
            vValueLink.setLinked(pNewLinked);
            // The clone's main record is saved with the new link, so the linked record is not
            // flagged as a slave for that save.
            vValueLink.setLinkedIsSlaveForNextSave(false);
            pRecordsToUpdate.addRecord(vValueLink.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save);
            // Without a workspace provider in the options only the link is switched and no
            // automatic update is scheduled.
            final OdbWspProvider vWspPrv = (OdbWspProvider) Options.get(pOptions, "wspProvider");
            if (vWspPrv != null) {
                @SuppressWarnings("unchecked")
                final IRecordStruct<IValueSrcContentId<?>> vCloneRec = (IRecordStruct<IValueSrcContentId<?>>) (IRecordStruct) vValueLink.getMainRecord();
                @SuppressWarnings("unchecked")
                final IRecordStruct<IValueSrcContent<?>> vBaseRec = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) pNewLinked;
                // The database is taken from the current thread here, while still inside the
                // transaction, because the queued task may run when that context is gone.
                final IDatabase vDb = (IDatabase) ODatabaseRecordThreadLocal.INSTANCE.get();
                // Runs only after the commit, so the engine sees the switched link already saved.
                vDb.addAfterCommitTask(new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {
                            OdbWspDefinition vCloneWspDef = StatelessFactory.findWspDefFromContentValue((IValueSrcContent) vCloneRec.getValue(), vWspPrv);
                            StatelessSrcNodeId vBaseNode = (StatelessSrcNodeId) StatelessFactory.createSrcNodeFromValue(vBaseRec.getValue(), vWspPrv);
                            // The updater is built in automatic mode with the base node's
                            // workspace definition and the clone's record id, and the engine then
                            // works in the clone's own workspace.
                            CloneUpdaterAuto vCtrl = new CloneUpdaterAuto(vBaseNode.getWspDef(), vCloneRec.getIdentity(), ECloneMode.automatic);
                            NetProxyEngine vEngine = new NetProxyEngine(vCloneWspDef, vCtrl, vDb);
                            vEngine.updateCloneOrProxy(vCloneRec, vBaseNode);
                        } catch (Exception e) {
                            // A failed update is logged and swallowed, so it never undoes or
                            // interrupts the commit that triggered it.
                            LogMgr.publishException(e, "Automatic update clone failed for clone " + vCloneRec.getIdentity()); //$NON-NLS-1$
                        }
                        return null;
                    }
                });
            }
        }
    };

    /**
     * New clones start in manual mode; the mode also decides which link type setBase creates.
     */
    protected ECloneMode fCloneMode = ECloneMode.manual;

    /**
     * Never null by default, because writeClone always writes the label as a string.
     */
    protected String fLabel = "";

    /**
     * Either an automatic or a manual clone link, matching fCloneMode at the time setBase was last
     * called.
     */
    protected IValueLink fBase;

    protected IValueBlob fLastSynchContent;
    /**
     * The blob and the map stay null until a getOrCreate method builds them, and writeClone stores
     * null for an empty or absent one.
     */
    protected ValueDichotoMap<String, String> fLastSynchItemLinks;

    public ValueClone() {
    }

    public ValueClone(IValueOwnerAware pOwner) {
        super(pOwner);
    }

    public ValueClone(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
        super(pReader, pPosition, pLen, pOwner);
    }

    @Override
    public IStruct getStruct() {
        return WspOdbTypes.CLONE;
    }

    public ECloneMode getCloneMode() {
        unmarshall();
        return fCloneMode;
    }

    public void setCloneMode(ECloneMode pCloneMode) {
        unmarshall();
        // Setting the same mode again is a no-op and does not dirty the value.
        if (fCloneMode != pCloneMode) {
            fCloneMode = pCloneMode;
            // The mode is assigned before this call because setBase reads it to rebuild the base
            // link with the type for the new mode (for example manual to automatic swaps
            // LINK_CLONEMAN for LINK_CLONEAUTO), and setBase itself marks the value dirty.
            if (fBase != null) {
                // On met à jour le lien de base
                setBase(fBase.getLinkedId());
            } else {
                setDirty();
            }
        }
    }

    public String getCloneLabel() {
        unmarshall();
        return fLabel;
    }

    public void setCloneLabel(String pLabel) {
        unmarshall();
        fLabel = pLabel;
        setDirty();
    }

    public IValueLink getBaseLink() {
        unmarshall();
        return fBase;
    }

    public ORID getBaseRid() {
        unmarshall();
        return fBase != null ? fBase.getLinkedId() : null;
    }

    public IRecordStruct<IValueSrcContent<?>> getBase() {
        unmarshall();
        // Resolves the linked record through the link; null only when no base link has ever been
        // set.
        return fBase != null ? fBase.getLinked() : null;
    }

    /**
     * Change le lien de base en utilisant le type de lien approprié au mode.
     * <p>
     * Provoque le lazy unmarshalling.
     *
     * @param pRid identifiant de l'objet pointé par le lien de base (peut être null).
     */
    public void setBase(ORID pRid) {
        unmarshall();
        if (fCloneMode == ECloneMode.automatic) {
            // Each call creates a new link value owned by this clone, replacing the previous one
            // rather than changing it in place.
            fBase = WspOdbTypes.LINK_CLONEAUTO.toValue(pRid, this);
        } else {
            fBase = WspOdbTypes.LINK_CLONEMAN.toValue(pRid, this);
        }
        setDirty();
    }

    public IValueBlob getLastSynchContent() {
        unmarshall();
        return fLastSynchContent;
    }

    public IValueBlob getOrCreateLastSynchContent() {
        unmarshall();
        if (fLastSynchContent == null) {
            // Created with this clone as owner, so later changes to the blob are tracked through
            // this value.
            fLastSynchContent = new ValueBlob(this);
        }
        return fLastSynchContent;
    }

    public ValueDichotoMap<String, String> getLastSynchItemLinks() {
        unmarshall();
        return fLastSynchItemLinks;
    }

    public ValueDichotoMap<String, String> getOrCreateLastSynchItemLinks() {
        unmarshall();
        if (fLastSynchItemLinks == null) {
            // Built from the item-links type with no initial content, which gives an empty map
            // owned by this clone.
            fLastSynchItemLinks = WspOdbTypes.CLONE_LASTSYNCH_ITEMLINKS.toValue(null, this);
        }
        return fLastSynchItemLinks;
    }

    @Override
    public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
        super.onPersist(pStep, pRecord, pRemovedValue);
        // For a removed value only the synchronisation children receive the removal; the base link
        // is notified only in the normal branch.
        if (pRemovedValue) {
            // dépropage du contexte d'edition vers les valeurs fils.
            if (fLastSynchContent != null) {
                fLastSynchContent.onPersist(pStep, pRecord, true);
            }
            if (fLastSynchItemLinks != null) {
                fLastSynchItemLinks.onPersist(pStep, pRecord, true);
            }
        } else {
            if (fBase != null) {
                fBase.onPersist(pStep, pRecord, false);
            }
            if (fLastSynchContent != null) {
                fLastSynchContent.onPersist(pStep, pRecord, false);
            }
            if (fLastSynchItemLinks != null) {
                fLastSynchItemLinks.onPersist(pStep, pRecord, false);
            }
        }
    }

    @Override
    public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
        // No unmarshall is done here, so events reach only child values already loaded or created.
        onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        if (fBase != null) {
            fBase.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        }
        if (fLastSynchContent != null) {
            fLastSynchContent.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        }
        if (fLastSynchItemLinks != null) {
            fLastSynchItemLinks.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        }
    }

    @Override
    public IValueVisitor.Result accept(IValueVisitor pVisitor) {
        // The visitor sees this value first; children are walked only if it answers gotoNext, and
        // a stopVisiting from any child ends the whole walk at once.
        IValueVisitor.Result vResult = pVisitor.visitValue(this);
        if (vResult == IValueVisitor.Result.gotoNext) {
            // d'abord les valeurs du clone
            unmarshall();
            if (acceptClone(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
            if (acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
        }
        return vResult.returnResult();
    }

    /**
     * accept ajoutant au descendants du parent ceux relatifs au clone. Permet aux extendable de s'intercaler.
     *
     * @param pVisitor the visitor
     * @return the result
     */
    protected IValueVisitor.Result acceptClone(IValueVisitor pVisitor) {
        // Child order is base link, last synch content, last synch item links; a null child is
        // skipped.
        if (fBase != null) {
            if (fBase.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
        }
        if (fLastSynchContent != null) {
            if (fLastSynchContent.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
        }
        if (fLastSynchItemLinks != null) {
            if (fLastSynchItemLinks.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
        }
        return IValueVisitor.Result.gotoNext;
    }

    @Override
    public <RET extends IValue<ValueClone>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
        // The source is read first: a clone just loaded from the database holds neither its values nor
        // its extensions yet.
        ((ValueClone) pFromValue).unmarshall();
        super.copyFrom(pFromValue, pObjective);
        ValueClone vFrom = (ValueClone) pFromValue;
        fCloneMode = vFrom.fCloneMode;
        fLabel = vFrom.fLabel;
        // Children absent from the source are left as they are here, not cleared.
        if (vFrom.fBase != null) {
            // The base link is always replaced by a fresh copy, while the blob and the map below
            // are merged into existing instances when this clone already has them.
            fBase = (IValueLink) vFrom.fBase.copy(this, pObjective);
        }
        if (vFrom.fLastSynchContent != null) {
            if (fLastSynchContent == null) {
                fLastSynchContent = (IValueBlob) vFrom.fLastSynchContent.copy(this, pObjective);
            } else {
                fLastSynchContent.copyFrom(vFrom.fLastSynchContent, pObjective);
            }
        }
        if (vFrom.fLastSynchItemLinks != null) {
            if (fLastSynchItemLinks == null) {
                fLastSynchItemLinks = (ValueDichotoMap<String, String>) vFrom.fLastSynchItemLinks.copy(this, pObjective);
            } else {
                fLastSynchItemLinks.copyFrom(vFrom.fLastSynchItemLinks, pObjective);
            }
        }
        return (RET) this;
    }

    @Override
    @SuppressWarnings("hiding")
    public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
        // The struct argument is ignored; reading is delegated to the lazy parent with the reader
        // and length.
        super.initFromStream(pReader, pLen, pInitFromDb);
    }

    @Override
    public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
        // Cette valeur ne peut être créée qu'à partir d'un flux.
        if (pPojo != null) {
            // A null pojo is accepted and leaves the defaults: manual mode, empty label and no
            // children.
            throw new ConversionException(pStruct, pPojo);
        }
    }

    // ------------------------
    // Sérialisation
    // ------------------------

    @Override
    protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
        pReader.skipByte(); // version
        // Pushing this clone as owner makes the child values read below attach to it until
        // popOwner.
        pReader.pushOwner(this);
        readClone(pReader);
        readExtandable(pReader);
        pReader.popOwner();
    }

    protected void readClone(StructReader pReader) {
        // An index byte outside 0, 1, 2 and 4 yields a null mode.
        fCloneMode = ECloneMode.getModeFromIdx(pReader.getAsByte());
        // Each child may be stored as null, matching writeClone which writes null for an absent
        // base, a blob that does not exist or an empty map.
        fBase = (IValueLink) pReader.getAsValueOrNull();
        fLastSynchContent = (IValueBlob) pReader.getAsValueOrNull();
        fLastSynchItemLinks = (ValueDichotoMap<String, String>) pReader.getAsValueOrNull();
        fLabel = pReader.getAsString();
    }

    @Override
    protected void writeToStream(IStructWriter pWriter) {
        // The value is opened and closed with the same struct returned by getStruct, so a subclass
        // overriding getStruct is written under its own type.
        pWriter.startValue(getStruct(), 16383);
        pWriter.addAsByte(VERS_SER_CLONE);
        writeClone(pWriter);
        writeExtandable(pWriter);
        pWriter.endValue(getStruct());
    }

    protected void writeClone(IStructWriter pWriter) {
        pWriter.info("cloneMode"); //$NON-NLS-1$
        // The mode is stored as its one-byte index, which getModeFromIdx maps back when reading.
        pWriter.addAsByte(fCloneMode.getIdx());
        pWriter.addAsValueOrNull(fBase);
        pWriter.addAsValueOrNull(fLastSynchContent != null && fLastSynchContent.isExist() ? fLastSynchContent : null);
        pWriter.addAsValueOrNull(fLastSynchItemLinks != null && !fLastSynchItemLinks.isEmpty() ? fLastSynchItemLinks : null);
        pWriter.info("label"); //$NON-NLS-1$
        pWriter.addAsString(fLabel);
    }

}
