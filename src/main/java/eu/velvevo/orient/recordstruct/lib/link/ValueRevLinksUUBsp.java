/*
 * Holds the reverse side of a link in unique mode: at most one linker, and this value itself acts
 * as the ILink for that linker. Its state, the linker id and a copy of the both-side properties,
 * is read lazily, and most accessors call unmarshall() first. addRevLink overwrites the linker and
 * removeRevLink resets it; both mark the value dirty so writeToStream saves the id followed by the
 * properties. On delete, onPersist hands the linker's link value to LinkUtils under a reentrancy
 * flag, so the removeRevLink call this triggers is ignored.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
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
import eu.velvevo.orient.recordstruct.link.ILinkBothSidePropertiesAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.util.Collection;
import java.util.Collections;

/**
 * Serves at once as the reverse-link container, the single link it contains and that link's
 * both-side property adapter.
 */
public class ValueRevLinksUUBsp<BSP extends IValue<?>> extends ValueUpdatableLazyAbstract<ValueRevLinksUUBsp> implements IValueRevLinks.IValueRevLinksInternal<ValueRevLinksUUBsp>, IValueInitable, IRebuildValueAdapter, ILink.ILinkInternal, ILinkBothSidePropertiesAdapter<BSP> {

    /**
     * Registered under the class name; when enabled, addRevLink warns before replacing a different
     * linker.
     */
    public static TracePoint sTraceMultiLinks = TraceMgr.register(ValueRevLinksUUBsp.class.getName());

    /**
     * La structure de cette valeur.
     */
    protected IStruct<?> fStruct;

    /**
     * Contexte consulté en priorité lors de l'adaptation.
     */
    protected IAdaptable fRevLinksContext;

    /**
     * L'id du linker.
     */
    protected ValueRID fLinkerId;

    /**
     * Valeur de {@link #fBothSideProps} lue en base ou au dernier persist.
     */
    protected BSP fOriginalBothSideProps;

    /**
     * Les propriétés du lien du côté du linkée. {@link ILinkBothSidePropertiesAdapter}
     */
    protected BSP fBothSideProps;

    /**
     * Le linkValue correspondant dans le Linker. La valeur n'est présente qu'une fois demandée par {@link #getLinkValueInLinker()}
     */
    protected IValueLink fLinkValue;

    /**
     * Flag anti réentrance sur le delete.
     */
    protected boolean fReentrancyGuard = false;

    @Override
    public <I> I getAdapted(Class<I> pInterface) {
        // The rebuild adapter is answered before the context is consulted, so the context cannot
        // override it; it can override the two answers that follow.
        if (pInterface == IRebuildValueAdapter.class)
            return (I) this;
        if (fRevLinksContext != null) {
            I vResult = fRevLinksContext.getAdapted(pInterface);
            if (vResult != null)
                return vResult;
        }
        if (pInterface == IValueRevLinks.class)
            return (I) this;
        if (pInterface == ILinkBothSidePropertiesAdapter.class)
            return (I) this;
        return null;
    }

    @Override
    public IStruct getStruct() {
        return fStruct;
    }

    @Override
    public Collection<ILink> getLinks() {
        unmarshall();
        // An invalid id means no link, as after removeRevLink, a rebuild reset or initFromPojo.
        return fLinkerId.isValid() ? Collections.singleton((ILink) this) : Collections.emptyList();
    }

    public Collection<ILink> getLinksFrom(ORID pLinkerRecord) {
        unmarshall();
        return fLinkerId.equals(pLinkerRecord) ? Collections.singleton((ILink) this) : Collections.emptyList();
    }

    public ILink getFirstLinkFrom(ORID pLinkerRecord) {
        unmarshall();
        return fLinkerId.equals(pLinkerRecord) ? this : null;
    }

    @Override
    public ILink getFirstLink() {
        unmarshall();
        return fLinkerId.isValid() ? this : null;
    }

    @Override
    public boolean hasAtLeastOneRevLink() {
        // Answers true while fReader is non-null, without unmarshalling; only otherwise does the
        // result depend on fLinkerId.
        if (fReader != null)
            return true;
        return fLinkerId.isValid();
    }

    @Override
    public void addRevLink(IValueLink pNewLink) {
        unmarshall();
        // Replacing a different linker is only traced, never refused; for example, with #12:3
        // stored, adding a link from #12:4 logs a warning and #12:4 becomes the linker.
        if (sTraceMultiLinks.isEnabled() && fLinkerId.isValid() && !fLinkerId.equals(pNewLink.getLinkerId()))
            sTraceMultiLinks.publishWarning("Setting multiple linker on the same linked : '" + getMainRecord().getIdentity() + "'. New linkerId : '" + pNewLink.getLinkerId() + "'. Current linkerId : '" + fLinkerId + "'.", ILogMsg.LogType.Warning);
        // The id is copied into the existing ValueRID object instead of replacing it.
        fLinkerId.copyFrom(pNewLink.getLinkerId());
        if (!fLinkerId.isValid()) throw new ScException("Setting invalid linkerId not allowed.");
        IValue<?> vBoth = LinkUtils.getBothSideProperties(pNewLink);
        // Properties are copied with this value as parent; unlike the ManyUnique variant, missing
        // properties stay null.
        fBothSideProps = (BSP) (vBoth != null ? vBoth.copy(this, IValue.CopyObjective.forDuplicate) : null);
        setDirty();
    }

    @Override
    public void removeRevLink(ILink pOldLink) {
        if(fReentrancyGuard) return;
        unmarshall();
        // A linker mismatch is only logged; the link is reset in either case.
        if (!fLinkerId.equals(pOldLink.getLinkerId()))
            LogMgr.publishException("OldLink '" + getStruct() + "' from " + pOldLink.getLinkerId() + " record is not referenced in linkers' linked record " + getLinked() + ". Current linker ref in linked record : " + fLinkerId, ILogMsg.LogType.Warning);
        fLinkerId.reset();
        fBothSideProps = null;
        setDirty();
    }

    @Override
    public void setRevLinksContext(IAdaptable pContext) {
        fRevLinksContext = pContext;
    }

    /*************************************************************************
     * Gestion de {@link ILink}
     *************************************************************************/

    @Override
    public BSP getBothSideProperties() {
        unmarshall();
        return fBothSideProps;
    }

    @Override
    public void setBothSideProperties(BSP pBsp) {
        // Writes through the linker-side link value; fBothSideProps here is not updated by this
        // call.
        getLinkValueInLinker().getAdapted(ILinkBothSidePropertiesAdapter.class).setBothSideProperties(pBsp);
    }

    /*************************************************************************
     * Surcharges nécessaires
     *************************************************************************/

    @Override
    public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
        if (pForceUnmarshall) {
            unmarshall();
        }
        // Dropping the cached link value on detach makes the next getLinkValueInLinker bind again;
        // every event is then forwarded to the properties.
        if (pEvent == "detach") fLinkValue = null;
        if (fBothSideProps != null)
            fBothSideProps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }

    @Override
    public IValueVisitor.Result accept(IValueVisitor pVisitor) {
        IValueVisitor.Result vResult;
        unmarshall();
        // Visits this value, then the linker id, then the properties, and stops as soon as a child
        // returns stopVisiting.
        if ((vResult = pVisitor.visitValue(this)) == IValueVisitor.Result.gotoNext) {
            if (fLinkerId != null && fLinkerId.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
                return IValueVisitor.Result.stopVisiting;
            if (fBothSideProps != null && fBothSideProps.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
                return IValueVisitor.Result.stopVisiting;
        }
        return vResult.returnResult();
    }

    @Override
    public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
        // A clean value that is not being removed returns at once, so fOriginalBothSideProps is
        // only refreshed when the value was dirty or is being removed.
        if (!pRemovedValue && !fDirty) return;
        if (fDirty) fDirty = false;
        if (pStep == IValue.PersistEvent.onDelete && !fReentrancyGuard) {
            unmarshall();
            // Delete propagation only happens when a valid linker is recorded.
            if (fLinkerId.isValid()) {
                try{
                    fReentrancyGuard = true;
                    IValueLink vValueLink = getLinkValueInLinker();
                    LinkUtils.onDeleteLinkedRecord(vValueLink);
                } finally {
                    fReentrancyGuard = false;
                }
            }
        }
        // Snapshot of the properties as of this persist.
        fOriginalBothSideProps = fBothSideProps;
    }

    @Override
    public <RET extends IValue<ValueRevLinksUUBsp>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
        throw new ScException("Copy linkers not allowed.");
    }

    @Override
    public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
        if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
            // Unmarshalled first so that the reset state is not later overwritten by the stream.
            unmarshall();
            fLinkerId.reset();
            fBothSideProps = null;
            setDirty();
        }
    }

    /*************************************************************************
     * Gestion de {@link #fLinkerId} et de {@link #fBothSideProps}
     *************************************************************************/

    @Override
    public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
        fStruct = pStruct;
        // A fresh invalid ValueRID lets the isValid and equals checks work without a stream; any
        // non-null pojo is refused after the fields are set.
        fLinkerId = new ValueRID();
        if (pPojo != null)
            throw new ConversionException(fStruct, pPojo);
    }

    @Override
    public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
        fStruct = pStruct;
        super.initFromStream(pReader, pLen, pInitFromDb);
    }

    @Override
    protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
        // Reads the id, then the nullable properties, in the same order writeToStream writes them.
        fLinkerId = (ValueRID) pReader.getAsValue();
        fBothSideProps = (BSP) pReader.getAsValueOrNull();
        // The original properties are captured only when the value is read from the database.
        if (pInitFromDb) {// Original values get only in database
            fOriginalBothSideProps = fBothSideProps;
        }
    }

    @Override
    protected void writeToStream(IStructWriter pWriter) {
        // The size argument passed to startValue depends on whether properties are present.
        pWriter.startValue(getStruct(), fBothSideProps != null ? 0x1FFFFF : 0X7F);
        pWriter.addAsValueOrNull(fLinkerId);
        pWriter.addAsValueOrNull(fBothSideProps);
        pWriter.endValue(getStruct());
    }

    /*************************************************************************
     * Gestion {@link ILink}
     *************************************************************************/

    @Override
    public <REC extends IRecordStruct<? extends IValue<?>>> REC getLinked() { return (REC) getMainRecord(); }

    @Override
    public ORID getLinkedId() { return getMainRecord().getIdentity(); }

    @Override
    public <REC extends IRecordStruct<? extends IValue<?>>> REC getLinker() {
        unmarshall();
        IDatabase vDb = getDb();
        assert vDb != null;
        assert fLinkerId != null;
        // Returns null when no valid linker is recorded.
        return (REC) (fLinkerId.isValid() ? vDb.load(fLinkerId) : null);
    }

    @Override
    public ORID getLinkerId() {
        unmarshall();
        return fLinkerId;
    }

    @Override
    public String getLinkKey() {
        return null;
    }

    @Override
    public IValueLink getLinkValueInLinker() {
        if (fLinkValue == null) {
            // fLinkValue is only filled when LinkUtils.bindLinkValue calls back bindLinkValue;
            // otherwise null is returned and a later call tries again.
            IRecordStruct<IValue<?>> vLinker = getLinker();
            if (vLinker != null) {
                LinkUtils.bindLinkValue(vLinker.getValue(), getLinkedId(), this);
            }
        }
        return fLinkValue;
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
        return this;
    }

    @Override
    public void bindLinkValue(IValueLink pLinkValue) {
        fLinkValue=pLinkValue;
    }
}
