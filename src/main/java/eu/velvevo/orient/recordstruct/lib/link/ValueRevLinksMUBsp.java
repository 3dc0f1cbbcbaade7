/*
 * Keeps the reverse side of links in ManyUnique mode as a map from linker record id to a copy of
 * the both-side properties, with ValueNull.NULL when a link has none. RevLinkMUBoth views are
 * built on demand over the map entries. addRevLink and removeRevLink keep the map in step and
 * notify the main record's value when it implements IReverseLinkListener. On delete, onPersist
 * passes every link to LinkUtils while a reentrancy flag is set, so removeRevLink calls made
 * during that pass leave the map unchanged. The prepareValues stage of a rebuild empties the map,
 * and copying is refused.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.lib.map.ValueMap;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkBothSidePropertiesAdapter;
import eu.velvevo.orient.recordstruct.link.IReverseLinkListener;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Valeur correspondant à la collection des {@link ILink} dans le mode <b>ManyUnique</b> : chaque linker est référencé une seule fois,
 * avec les propriétés partagées des deux côtés du lien (ou {@link ValueNull#NULL} s'il n'y en a pas).
 *
 * @see IValueLink
 */
public class ValueRevLinksMUBsp<BSP extends IValue<?>> extends ValueBigableMapAbstract<Map<ValueRID, IValue<?>>, ValueRID, IValue<?>> implements IValueRevLinks.IValueRevLinksInternal<Map<ValueRID, IValue<?>>>, IRebuildValueAdapter {

    /**
     * Contexte consulté en priorité lors de l'adaptation des liens.
     */
    protected IAdaptable fRevLinksContext;

    /**
     * Flag anti reentrance sur le delete.
     */
    protected boolean fReentrancyGuard = false;

    /**
     * Lightweight link view over one map entry; every lookup creates a new instance, so the linker
     * and link value cached in one view are never shared with another view.
     */
    public class RevLinkMUBoth<BSP extends IValue<?>> implements ILink.ILinkInternal, ILinkBothSidePropertiesAdapter<BSP> {
        protected ORID fLinkerId;
        protected IRecordStruct<IValue<?>> fLinker;
        protected IValueLink fLinkValue;
        protected BSP fBothSideProps;

        public RevLinkMUBoth(ORID pLinkerId, BSP pBothSideProps) {
            fLinkerId = pLinkerId;
            fBothSideProps = pBothSideProps;
        }

        @Override
        public <I> I getAdapted(Class<I> pInterface) {
            // The context is asked first, so it can override even the IValueRevLinks and
            // ILinkBothSidePropertiesAdapter answers below.
            if (fRevLinksContext != null) {
                I vResult = fRevLinksContext.getAdapted(pInterface);
                if (vResult != null)
                    return vResult;
            }
            if (pInterface == IValueRevLinks.class)
                return (I) ValueRevLinksMUBsp.this;
            if (pInterface == ILinkBothSidePropertiesAdapter.class)
                return (I) this;
            return null;
        }

        @Override
        public ORID getLinkerId() {
            return fLinkerId;
        }

        @Override
        public IRecordStruct<IValue<?>> getLinker() {
            if (fLinker == null) {
                // Loaded through the owner's database on the first call and then cached in this
                // view.
                fLinker = (IRecordStruct<IValue<?>>) fOwner.getDb().load(fLinkerId);
            }
            return fLinker;
        }

        @Override
        public IRecordStruct<IValue<?>> getLinked() { return fOwner.getMainRecord(); }

        @Override
        public ORID getLinkedId() {
            return fOwner.getMainRecord().getIdentity();
        }

        @Override
        public String getLinkKey() {
            return null;
        }

        @Override
        public IValueLink getLinkValueInLinker() {
            // fLinkValue is only set when LinkUtils.bindLinkValue calls back bindLinkValue on this
            // view; if the linker is missing or nothing binds, null is returned and the next call
            // tries again.
            if (fLinkValue == null) {
                IRecordStruct<IValue<?>> vLinker = getLinker();
                if (vLinker != null) {
                    LinkUtils.bindLinkValue(vLinker.getValue(), getLinkedId(), this);
                }
            }
            return fLinkValue;
        }

        @Override
        public IValueRevLinks<?> getRevLinksValueInLinked() {
            return ValueRevLinksMUBsp.this;
        }

        @Override
        public BSP getBothSideProperties() {
            return fBothSideProps;
        }

        @Override
        public void setBothSideProperties(BSP pProperties) {
            // Writes through the linker-side link value and does not touch fBothSideProps of this
            // view; a null result from getLinkValueInLinker makes this call fail.
            getLinkValueInLinker().getAdapted(ILinkBothSidePropertiesAdapter.class).setBothSideProperties(pProperties);
        }

        @Override
        public void bindLinkValue(IValueLink pLinkValue) {
            fLinkValue = pLinkValue;
        }
    }

    public class AllLinksColl extends AbstractCollection<ILink> {

        @Override
        public Iterator<ILink> iterator() {
            // Iterates the live entry set and wraps each entry lazily; hasNext fills the buffered
            // fNext only when it is empty, so repeated hasNext calls do not skip entries.
            Iterator<Map.Entry<ValueRID, IValue<?>>> vIt = getPojo().entrySet().iterator();
            return new IteratorBufferedNextBase<ILink>() {
                @Override
                public boolean hasNext() {
                    if (fNext!=null) return true;
                    Map.Entry<ValueRID, IValue<?>> vNextEntry = vIt.hasNext() ? vIt.next() : null;
                    fNext = vNextEntry!=null ? new RevLinkMUBoth<>(vNextEntry.getKey(), (BSP) vNextEntry.getValue()) : null;
                    return fNext!=null;
                }
            };
        }

        @Override
        public int size() {
            return getPojo().size();
        }

        @Override
        public boolean isEmpty() {
            return getPojo().isEmpty();
        }
    }

    @Override
    public <I> I getAdapted(Class<I> pInterface) {
        // Only the rebuild adapter is exposed at this level; unlike the link views, this method
        // does not consult fRevLinksContext.
        if (pInterface == IRebuildValueAdapter.class)
            return (I) this;
        return null;
    }

    @Override
    public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
        // Only the prepareValues stage clears the map; every other stage leaves it untouched.
        if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
            getPojo().clear();
        }
    }

    @Override
    public Collection<ILink> getLinks() {
        return new AllLinksColl();
    }

    @Override
    public ILink getFirstLink() {
        if (getPojo().isEmpty())
            return null;
        // Returns the entry that comes first in the map's iteration order.
        Iterator<Map.Entry<ValueRID, IValue<?>>> vIt = getPojo().entrySet().iterator();
        if (vIt.hasNext()) {
            Map.Entry<ValueRID, IValue<?>> vNextEntry = vIt.next();
            return new RevLinkMUBoth<>(vNextEntry.getKey(), (BSP) vNextEntry.getValue());
        }
        return null;
    }

    @Override
    public boolean hasAtLeastOneRevLink() {
        return !isEmpty();
    }

    /**
     * A linker is stored at most once, so the result holds zero or one link; a present key always
     * maps to a non-null value because addRevLink stores ValueNull.NULL instead of null.
     */
    public Collection<ILink> getLinksFrom(ORID pLinkerRecord) {
        IValue<?> vBothProps = getPojo().get(pLinkerRecord);
        if (vBothProps != null) {
            return Collections.singleton(new RevLinkMUBoth<>(pLinkerRecord, (BSP) vBothProps));
        }
        return Collections.emptyList();
    }

    public ILink getFirstLinkFrom(ORID pLinkerRecord) {
        IValue<?> vBothProps = getPojo().get(pLinkerRecord);
        if (vBothProps != null) {
            return new RevLinkMUBoth<>(pLinkerRecord, (BSP) vBothProps);
        }
        return null;
    }

    @Override
    public void addRevLink(IValueLink pNewLink) {
        ValueRID vLinkerId = new ValueRID(pNewLink.getLinkerId());
        IValue<?> vBothSideProps = LinkUtils.getBothSideProperties(pNewLink);
        // A second link from the same linker is rejected before anything is stored.
        if (getPojo().containsKey(vLinkerId)) {
            throw new ScException("addRevLink() : linker " + pNewLink.getLinkerId() + " already exist in linked " + getMainRecord().getIdentity());
        }
        // Properties are copied with this value as parent; missing properties become
        // ValueNull.NULL, which lets get() tell "absent" (null) from "present without properties".
        vBothSideProps = (vBothSideProps == null) ? ValueNull.NULL : (IValue<?>) vBothSideProps.copy(this, IValue.CopyObjective.forDuplicate);

        getPojo().put(vLinkerId, vBothSideProps);
        // The listener is told only after the entry is in the map.
        if (getMainRecord().getValue() instanceof IReverseLinkListener) {
            ((IReverseLinkListener) getMainRecord().getValue()).onReverseLinkAdded(getMainRecord(), pNewLink);
        }
    }

    @Override
    public void removeRevLink(ILink pOldLink) {
        // Set while onPersist propagates a delete, so removals triggered by that propagation
        // neither change the map nor notify the listener.
        if (fReentrancyGuard)
            return;
        ORID vLinkerId = pOldLink.getLinkerId();
        // Removing an unknown linker is a no-op on the map, but the listener is still notified.
        getPojo().remove(vLinkerId);
        if (getMainRecord().getValue() instanceof IReverseLinkListener) {
            ((IReverseLinkListener) getMainRecord().getValue()).onReverseLinkRemoved(getMainRecord(), pOldLink);
        }
    }

    @Override
    public void setRevLinksContext(IAdaptable pContext) {
        fRevLinksContext = pContext;
    }

    @Override
    public <RET extends IValue<Map<ValueRID, IValue<?>>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
        throw new ScException("Copy linkers not allowed.");
    }

    /**
     * Lors de l'effacement du record, propage la suppression à tous les liens, en ignorant les appels réentrants.
     */
    @Override
    public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
        // The flag is reset in finally so that a failure during propagation does not leave later
        // removals ignored; super.onPersist runs for every step, including delete.
        if (pStep == IValue.PersistEvent.onDelete && !fReentrancyGuard) {
            try {
                fReentrancyGuard = true;
                LinkUtils.onDeleteLinkedRecords(getLinks());
            } finally {
                fReentrancyGuard = false;
            }
        }
        super.onPersist(pStep, pRecord, pRemovedValue);
    }

    @Override
    protected IValue<?> createNewInlineMap(Map<?, ?> pPojo) {
        // A null pojo yields an empty ValueMap owned by this value.
        return pPojo != null ? new ValueMap<>(pPojo, this) : new ValueMap<>(this);
    }
}
