/*
 * Keeps the reverse links of a record whose linkers are acts, split into three sorted maps by act
 * stage (pending, completed, forthcoming). Each map goes from a ValueRevLinkKeyAct, built from the
 * linker's rid and its act data, to the link's both-side properties. The stored form is decoded
 * lazily: public accessors call unmarshall() before touching the maps, and readFromStream and
 * writeToStream must agree on the order: version byte, then pending, completed, forthcoming.
 * RevLinkAct wraps one map entry as an ILink, LinksCollection exposes one stage, and AllLinksColl
 * hands the stages in that order to a ConcatenedCollection for getLinks.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.commons.util.collections.ConcatenedCollection;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkBothSidePropertiesAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.wspodb.config.WspOdbTypes;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Implémentation persistante de {@link IValueRevLinks}
 */
public class ValueRevLinksAct extends ValueUpdatableLazyAbstract<ValueRevLinksAct> implements IValueRevLinks.IValueRevLinksInternal<ValueRevLinksAct>, IValueInitable, IRebuildValueAdapter {
  /**
   * Format byte written first by writeToStream; readFromStream skips it without checking its
   * value.
   */
  protected static final byte                        VERS_SER_REVLINKACT      = (byte) 0x80;

  /**
   * Each stage map stays null until a link of that stage is added or a stored map is read, so
   * every reader checks for null first.
   */
  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> fPending;
  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> fCompleted;
  /**
   * Les actes programmés dans le futur
   */
  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> fForthcoming;

  /**
   * Set only while onPersist walks the links on delete, so a nested onDelete reaching this value
   * does not start a second walk.
   */
  protected boolean                                  fReentrancyGuard         = false;
  /**
   * Set by initFromStream or initFromPojo; writeToStream passes it to the writer, so one of those
   * must run before the value is written.
   */
  protected IStruct<ValueRevLinksAct>                fStruct;

  /**
   * View of one map entry as a link: the key gives the linker's rid and sorting time, the map
   * value gives the both-side properties, and the outer value's owner is the linked side.
   */
  protected class RevLinkAct<BSP extends IValue<?>> implements ILink.ILinkInternal, ILinkActAdapter, ILinkBothSidePropertiesAdapter<BSP> {

    protected IAct.ActStage            fActStage;
    protected ValueRevLinkKeyAct       fRevLinkKeyAct;
    protected IRecordStruct<IValue<?>> fLinker;
    protected IValueLink               fLinkValue;
    protected BSP                      fBothSideProps;

    /**
     * Nothing is loaded here; the linker record and its link value are fetched on first use.
     */
    public RevLinkAct(IAct.ActStage pStage, ValueRevLinkKeyAct pRevLinkKeyAct, BSP pBothSideProps) {
      fActStage = pStage;
      fRevLinkKeyAct = pRevLinkKeyAct;
      fBothSideProps = pBothSideProps;
    }

    @Override
    public <I> I getAdapted(Class<I> pInterface) {
      // Returns the outer value for IValueRevLinks, this view for the two adapters it implements,
      // and null for any other interface.
      if (pInterface == IValueRevLinks.class)
        return (I) ValueRevLinksAct.this;
      if (pInterface == ILinkBothSidePropertiesAdapter.class)
        return (I) this;
      if (pInterface == ILinkActAdapter.class)
        return (I) this;
      return null;
    }

    @Override
    public ORID getLinkerId() {
      return fRevLinkKeyAct.getRid();
    }

    @Override
    public IRecordStruct<IValue<?>> getLinker() {
      // Loads the linker from the owner's database on the first call and caches it for later calls
      // on this view.
      if (fLinker == null)
        fLinker = (IRecordStruct<IValue<?>>) ValueRevLinksAct.this.fOwner.getDb().load(fRevLinkKeyAct.getRid());
      return fLinker;
    }

    @Override
    public IRecordStruct<IValue<?>> getLinked() {
      return ValueRevLinksAct.this.fOwner.getMainRecord();
    }

    @Override
    public ORID getLinkedId() {
      return ValueRevLinksAct.this.fOwner.getMainRecord().getIdentity();
    }

    @Override
    public String getLinkKey() {
      return null;
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      // Relies on LinkUtils.bindLinkValue calling back bindLinkValue on this view to fill
      // fLinkValue; if no call back happens the result is null and the lookup runs again next
      // time.
      if (fLinkValue == null)
        LinkUtils.bindLinkValue(getLinker().getValue(), getLinkedId(), (ILink.ILinkInternal) this);
      return fLinkValue;
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      return ValueRevLinksAct.this;
    }

    @Override
    public BSP getBothSideProperties() {
      return fBothSideProps;
    }

    @Override
    public void setBothSideProperties(BSP pProperties) {
      // Writes through the link value held by the linker; fBothSideProps in this view keeps the
      // value read when the view was built.
      getLinkValueInLinker().getAdapted(ILinkBothSidePropertiesAdapter.class).setBothSideProperties(pProperties);
    }

    @Override
    public void bindLinkValue(IValueLink pLinkValue) {
      fLinkValue = pLinkValue;
    }

    @Override
    public IAct.ActStage getActStage() {
      return fActStage;
    }

    @Override
    public long getActSortingDt() {
      // Comes from the key, so links within one stage are ordered by the key's sorting rules.
      return fRevLinkKeyAct.getSortingDt();
    }

  }

  /**
   * Une collection pour un stage en particulier
   */
  protected class LinksCollection extends AbstractCollection<ILink> {

    protected IAct.ActStage                                  fActStage;
    /**
     * Live map of the chosen stage, taken from getPojo once in the constructor; the stage field
     * must be non-null at that point.
     */
    protected SortedMap<ValueRevLinkKeyAct, IValue<?>> fMap;

    public LinksCollection(IAct.ActStage pActStage) {
      fActStage = pActStage;
      switch (fActStage) {
      case pending:
        fMap = fPending.getPojo();
        break;
      case completed:
        fMap = fCompleted.getPojo();
        break;
      case forthcoming:
        fMap = fForthcoming.getPojo();
        break;
      default:
        throw new ScException("ActStage unknown: " + fActStage);
      }
    }

    @Override
    public Iterator<ILink> iterator() {
      // Each entry becomes a fresh RevLinkAct on demand, so the iterator reads the map directly
      // and keeps no copy of it.
      final Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> vMapIt = fMap.entrySet().iterator();
      return new IteratorBufferedNextBase<ILink>() {

        @Override
        public boolean hasNext() {
          // A link already buffered by an earlier hasNext is kept, so repeated hasNext calls do
          // not skip entries.
          if (fNext != null)
            return true;
          if (vMapIt.hasNext()) {
            Map.Entry<ValueRevLinkKeyAct, IValue<?>> vEntry = vMapIt.next();
            fNext = new RevLinkAct<>(fActStage, vEntry.getKey(), vEntry.getValue());
          }
          // Stays false once the map iterator is exhausted, ending the iteration.
          return fNext != null;
        }

      };
    }

    @Override
    public int size() {
      return fMap.size();
    }

    @Override
    public boolean isEmpty() {
      return fMap.isEmpty();
    }

  }

  /**
   * La collection de toutes les stages
   */
  protected class AllLinksColl extends AbstractCollection<Collection<ILink>> {

    @Override
    public Iterator<Collection<ILink>> iterator() {
      return new IteratorBufferedNextBase<Collection<ILink>>() {
        // Next stage to try: 0 pending, 1 completed, 2 forthcoming; values past 2 end the
        // iteration.
        protected int fIndexMap = 0;

        @Override
        public boolean hasNext() {
          if (fNext != null)
            return true;
          // Un stage absent passe au suivant
          switch (fIndexMap) {
          // The missing breaks are deliberate: when a stage map is null the case falls into the
          // next one. Example: with only fCompleted set, case 0 moves the index to 1, falls into
          // case 1, builds the completed collection and leaves the index at 2.
          case 0:
            fIndexMap++;
            if (fPending != null) {
              fNext = new LinksCollection(IAct.ActStage.pending);
              break;
            }
          case 1:
            fIndexMap++;
            if (fCompleted != null) {
              fNext = new LinksCollection(IAct.ActStage.completed);
              break;
            }
          case 2:
            fIndexMap++;
            if (fForthcoming != null)
              fNext = new LinksCollection(IAct.ActStage.forthcoming);
            break;
          default:
            break;
          }
          return fNext != null;
        }

      };
    }

    @Override
    public int size() {
      // Returns the fixed stage count whether or not each stage map exists.
      return 3;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

  }

  public ValueRevLinksAct() {}

  public ValueRevLinksAct(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only the rebuild adapter is offered; every other interface gives null.
    if (pInterface == IRebuildValueAdapter.class)
      return (I) this;
    return null;
  }

  @Override
  public IStruct<ValueRevLinksAct> getStruct() {
    return fStruct;
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Acts only in the prepareValues stage of a rebuild; every other stage leaves the value
    // untouched.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
      unmarshall();
      // On ne réinitialise que les BigTreeMap
      if (fPending != null) {
        // Clears the contents but keeps the map objects, so a map that existed before the rebuild
        // is still non-null afterwards, only empty.
        fPending.getPojo().clear();
      }
      if (fCompleted != null) {
        fCompleted.getPojo().clear();
      }
      if (fForthcoming != null) {
        fForthcoming.getPojo().clear();
      }
    }
  }

  @Override
  public Collection<ILink> getLinks() {
    unmarshall();
    // The stage maps are checked only when iteration reaches them, so a map created after this
    // call still shows up in a later iteration.
    return new ConcatenedCollection<>(new AllLinksColl());
  }

  @Override
  public ILink getFirstLink() {
    unmarshall();
    // Stages are tried in the order pending, completed, forthcoming; within the first non-empty
    // one the lowest key wins, and null comes back when all three are absent or empty.
    if (fPending != null && !fPending.getPojo().isEmpty()) {
      SortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = fPending.getPojo();
      ValueRevLinkKeyAct vKey = vMap.firstKey();
      return new RevLinkAct<>(IAct.ActStage.pending, vKey, vMap.get(vKey));
    } else if (fCompleted != null && !fCompleted.getPojo().isEmpty()) {
      SortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = fCompleted.getPojo();
      ValueRevLinkKeyAct vKey = vMap.firstKey();
      return new RevLinkAct<>(IAct.ActStage.completed, vKey, vMap.get(vKey));
    } else if (fForthcoming != null && !fForthcoming.getPojo().isEmpty()) {
      SortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = fForthcoming.getPojo();
      ValueRevLinkKeyAct vKey = vMap.firstKey();
      return new RevLinkAct<>(IAct.ActStage.forthcoming, vKey, vMap.get(vKey));
    }
    return null;
  }

  @Override
  public boolean hasAtLeastOneRevLink() {
    // A non-null fReader makes this answer true without decoding the stored maps.
    if (fReader != null)
      return true;
    if (fPending != null && !fPending.getPojo().isEmpty()) {
      return true;
    }
    if (fCompleted != null && !fCompleted.getPojo().isEmpty()) {
      return true;
    }
    if (fForthcoming != null && !fForthcoming.getPojo().isEmpty()) {
      return true;
    }
    return false;
  }

  @Override
  public void addRevLink(IValueLink pNewLink) {
    unmarshall();
    // The link must adapt to ILinkActAdapter, and the stage it reports picks the target map.
    ILinkActAdapter vActLink = pNewLink.getAdapted(ILinkActAdapter.class);
    @SuppressWarnings("unchecked")
    ILinkBothSidePropertiesAdapter<IValue<?>> vBsp = pNewLink.getAdapted(ILinkBothSidePropertiesAdapter.class);
    switch (vActLink.getActStage()) {
    case pending:
      // A stage map is created from WspOdbTypes.REVLINKS_ACTMAP, with this value as its owner, the
      // first time a link of that stage arrives.
      if (fPending == null)
        fPending = WspOdbTypes.REVLINKS_ACTMAP.toValue(null, this);
      // Put on a key already in the map replaces its both-side properties instead of adding a
      // second entry.
      fPending.getPojo().put(new ValueRevLinkKeyAct(pNewLink.getLinkerId(), vActLink, this), vBsp.getBothSideProperties());

      break;
    case completed:
      if (fCompleted == null)
        fCompleted = WspOdbTypes.REVLINKS_ACTMAP.toValue(null, this);
      fCompleted.getPojo().put(new ValueRevLinkKeyAct(pNewLink.getLinkerId(), vActLink, this), vBsp.getBothSideProperties());
      break;
    case forthcoming:
      if (fForthcoming == null)
        fForthcoming = WspOdbTypes.REVLINKS_ACTMAP.toValue(null, this);
      fForthcoming.getPojo().put(new ValueRevLinkKeyAct(pNewLink.getLinkerId(), vActLink, this), vBsp.getBothSideProperties());
      break;
    default:
      throw new ScException("ActStage unknown: " + vActLink.getActStage());
    }
  }

  @Override
  public void removeRevLink(ILink pOldLink) {
    unmarshall();
    ILinkActAdapter vActLink = pOldLink.getAdapted(ILinkActAdapter.class);
    // Removal needs a key rebuilt from the link's current stage and act data that compares equal
    // to the stored one; a missing map or key leaves everything unchanged.
    switch (vActLink.getActStage()) {
    case pending:
      if (fPending != null)
        fPending.getPojo().remove(new ValueRevLinkKeyAct(pOldLink.getLinkerId(), vActLink, this));
      break;
    case completed:
      if (fCompleted != null)
        fCompleted.getPojo().remove(new ValueRevLinkKeyAct(pOldLink.getLinkerId(), vActLink, this));
      break;
    case forthcoming:
      if (fForthcoming != null)
        fForthcoming.getPojo().remove(new ValueRevLinkKeyAct(pOldLink.getLinkerId(), vActLink, this));
      break;
    default:
      throw new ScException("ActStage unknown: " + vActLink.getActStage());
    }
  }

  @Override
  public void setRevLinksContext(IAdaptable pContext) {
    throw new ScException("Not implemented");
  }

  /**
   * Returns null if no pending link was ever added or read, and the same for the two accessors
   * below.
   */
  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getPendingActs() {
    unmarshall();
    return fPending;
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getCompletedActs() {
    unmarshall();
    return fCompleted;
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getForthcomingActs() {
    unmarshall();
    return fForthcoming;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Returns early unless the record is being removed or this value changed since the last
    // persist.
    if (!pRemovedValue && !fDirty) {
      return;
    }
    if (fDirty)
      fDirty = false;
    // Only a delete walks the links, telling each linker through LinkUtils that its linked record
    // is going away; the finally block clears the guard even if a call throws.
    if (pStep == IValue.PersistEvent.onDelete && !fReentrancyGuard) {
      unmarshall();
      try {
        fReentrancyGuard = true;
        for (ILink vLink : getLinks()) {
          LinkUtils.onDeleteLinkedRecord(vLink.getLinkValueInLinker());
        }
      } finally {
        fReentrancyGuard = false;
      }
    }
  }

  /** Visits the three maps (their keys hold the linkers' rids), so a copy of the base (DbClone) remaps them as the records move. */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      for (IValue<?> vMap : new IValue<?>[] { fPending, fCompleted, fForthcoming })
        if (vMap != null && vMap.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public <RET extends IValue<ValueRevLinksAct>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    throw new ScException("Copy linkers not allowed.");
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Stores the struct before the superclass reads the stream, since later writes rely on it.
    fStruct = (IStruct<ValueRevLinksAct>) pStruct;
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (IStruct<ValueRevLinksAct>) pStruct;
    // Only a null pojo is accepted, leaving the maps absent; any other object raises
    // ConversionException.
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // VERS_SER_REVLINKACT
    // The three maps are read in the same order writeToStream writes them, each possibly null.
    fPending = (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>) pReader.getAsValueOrNull();
    fCompleted = (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>) pReader.getAsValueOrNull();
    fForthcoming = (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>) pReader.getAsValueOrNull();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Wraps the version byte and the three maps in one value written with this value's struct.
    pWriter.startValue(getStruct(), 2097151);
    pWriter.addAsByte(VERS_SER_REVLINKACT);
    // Une map modifiée devenue vide n'est pas écrite
    pWriter.addAsValueOrNull(fPending != null && (!fPending.isDirty() || !fPending.getPojo().isEmpty()) ? fPending : null);
    pWriter.addAsValueOrNull(fCompleted != null && (!fCompleted.isDirty() || !fCompleted.getPojo().isEmpty()) ? fCompleted : null);
    pWriter.addAsValueOrNull(fForthcoming != null && (!fForthcoming.isDirty() || !fForthcoming.getPojo().isEmpty()) ? fForthcoming : null);
    pWriter.endValue(getStruct());
  }

}
