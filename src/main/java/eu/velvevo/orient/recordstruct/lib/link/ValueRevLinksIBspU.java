/*
 * Keeps the reverse side of links on the linked record as a map from each link's both-side
 * properties to the linker's record id, so one properties value can belong to only one linker.
 * addRevLink and removeRevLink maintain that map and notify the main record's value when it is an
 * IReverseLinkListener. getLinks, getFirstLink and getLink turn entries into RevLinkIBspU views
 * built on the fly, which load the linker record and its link value only when asked. On delete,
 * onPersist walks every link under a reentrancy flag that also turns removeRevLink into a no-op,
 * and a rebuild empties the map in its prepareValues stage.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueMap;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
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
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Liens inverses stockés côté linked : une map indexée par les propriétés du lien (both side properties),
 * chacune associée à l'ORID du linker. Une même valeur de propriétés ne peut être portée que par un seul linker.
 * </p>
 */
public class ValueRevLinksIBspU<K extends IValue<?>> extends ValueBigableMapAbstract<Map<K, ValueRID>, K, ValueRID> implements IValueRevLinks.IValueRevLinksInternal<Map<K,ValueRID>>, IRebuildValueAdapter {
  
  /**
   * Contexte dans lequel se trouve cette valeur
   */
  protected IAdaptable fRevLinksContext;
  
  /**
   * Implémentation de l'interface ILink.ILinkInternal (le lien de collaboration du côté du linked).
   */
  public class RevLinkIBspU<BSP extends IValue<?>> implements ILink.ILinkInternal, ILinkBothSidePropertiesAdapter<BSP> {
    
    /** ORID de l'enregistrement en position de linker */
    protected ORID fLinkerId;
    
    /** Enregistrement en position de linker (chargé à la demande) */
    protected IRecordStruct<IValue<?>> fLinker;
    
    /** ValueLink dans le linker pointant sur le linked */
    protected IValueLink fLinkValue;
    
    /** Propriétés du lien */
    protected BSP fBothSideProps;

    /**
     * Constructeur
     */
    public RevLinkIBspU(ORID pLinkerId, BSP pBothSideProps) {
      // Only the id and properties are stored; the linker record and its link value stay null
      // until getLinker or getLinkValueInLinker first needs them.
      fLinkerId = pLinkerId;
      fBothSideProps = pBothSideProps;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <I> I getAdapted(Class<I> pInterface) {
      // The context set through setRevLinksContext is asked first, so it can override the two
      // adapters this view offers itself.
      if(ValueRevLinksIBspU.this.fRevLinksContext != null) {
        final I vResult = ValueRevLinksIBspU.this.fRevLinksContext.getAdapted(pInterface);
        if(vResult != null)
          return vResult;
      }
      if(pInterface == IValueRevLinks.class)
        return (I)ValueRevLinksIBspU.this;
      if(pInterface == ILinkBothSidePropertiesAdapter.class)
        return (I)this;
      return null;
    }
    
    @Override
    public ORID getLinkerId() {
      return fLinkerId;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public IRecordStruct<IValue<?>> getLinker() {
      // Loaded once from the owner's database and cached in this view; views are created fresh on
      // each lookup, so the cache lasts only as long as the view.
      if(fLinker == null)
        fLinker = (IRecordStruct)ValueRevLinksIBspU.this.fOwner.getDb().load(fLinkerId);
      return fLinker;
    }

    @Override
    public IRecordStruct<IValue<?>> getLinked() {
      return ValueRevLinksIBspU.this.fOwner.getMainRecord();
    }
    
    @Override 
    public ORID getLinkedId() {
      return ValueRevLinksIBspU.this.fOwner.getMainRecord().getIdentity();
    }
    
    @Override
    public String getLinkKey() {
      // Links here are keyed by their properties rather than by a name, so no link key is given.
      return null;
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      if(this.fLinkValue == null) {
        // This view is passed to LinkUtils as the target whose bindLinkValue fills the field;
        // while the field stays null, every call repeats the search in the linker's value.
        LinkUtils.bindLinkValue(getLinker().getValue(), getLinkedId(), this);
      }
      return this.fLinkValue;
    }
    
    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      return ValueRevLinksIBspU.this;
    }
    
    @Override
    public BSP getBothSideProperties() {
      return this.fBothSideProps;
    }
    
    @Override
    public void setBothSideProperties(BSP pProperties) {
      // The change is sent to the link value held by the linker; this view's own fBothSideProps is
      // not updated here.
      getLinkValueInLinker().getAdapted(ILinkBothSidePropertiesAdapter.class).setBothSideProperties(pProperties);
    }

    @Override
    public void bindLinkValue(IValueLink pLinkValue) {
      fLinkValue = pLinkValue;
    }
  }
  
  /**
   * Collection des liens de collaboration qui pointent sur le linked via les liens inverses
   */
  public class AllLinksColl extends AbstractCollection<ILink> {

    @Override
    public Iterator<ILink> iterator() {
      // Nothing is copied: the iterator, size and isEmpty all read the map as it is when they are
      // called.
      final Iterator<Map.Entry<K, ValueRID>> vIt = ValueRevLinksIBspU.this.getPojo().entrySet().iterator();
      
      return new IteratorBufferedNextBase<ILink>() {

        @Override
        public boolean hasNext() {
          if(this.fNext != null)
            return true;
          
          // hasNext fetches an entry only when none is buffered in fNext, so repeated hasNext
          // calls don't skip entries. The map value is the linker id and the key is the
          // properties, hence the swapped order in the constructor call.
          final Map.Entry<K, ValueRID> vNextEntry = vIt.hasNext() ? vIt.next() : null;
          this.fNext = vNextEntry != null ? new RevLinkIBspU<>(vNextEntry.getValue(), vNextEntry.getKey()) : null;
          return this.fNext != null;
        }
      };
    }

    @Override
    public int size() {
      return ValueRevLinksIBspU.this.getPojo().size();
    }

    @Override
    public boolean isEmpty() {
      return ValueRevLinksIBspU.this.getPojo().isEmpty();
    }
  }
  
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // At value level only the rebuild adapter is offered; any other interface yields null.
    if(pInterface == IRebuildValueAdapter.class)
      return (I) this;
    return null;
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    if(pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
      // In the prepareValues stage the map is emptied so the rebuild starts with no reverse links;
      // other stages leave it untouched.
      getPojo().clear();
    }
  }
  
  @Override
  public Collection<ILink> getLinks() {
    return new AllLinksColl();
  }
  
  @Override
  public ILink getFirstLink() {
    // Which entry counts as first follows the map's own iteration order; an empty map gives null.
    final Iterator<Map.Entry<K, ValueRID>> vEntryIt = getPojo().entrySet().iterator();
    if(vEntryIt.hasNext()) {
      Map.Entry<K, ValueRID> vEntry = vEntryIt.next();
      return new RevLinkIBspU<K>(vEntry.getValue(), vEntry.getKey());
    }
    return null;
  }
  
  @Override
  public boolean hasAtLeastOneRevLink() {
    return !getPojo().isEmpty();
  }
  
  @Override
  public void addRevLink(IValueLink pNewLink) {
    ValueRID vLinkerId = new ValueRID(pNewLink.getLinkerId());
    @SuppressWarnings("unchecked")
    K vBothSideProps = (K)LinkUtils.getBothSideProperties(pNewLink);
    // The properties are required because they are the map key.
    if(vBothSideProps == null)
      throw new ScException("addRevLink() : bothSideProperties is null.");
    
    // On vérifie que ces propriétés ne sont pas déjà prises par un autre linker
    if(getPojo().containsKey(vBothSideProps))
      throw new ScException("addRevLink() : linker "+pNewLink.getLinkerId()+" has BSP '"+vBothSideProps+"' already exist in linked "+getMainRecord().getIdentity()+". Existing linker : "+getPojo().get(vBothSideProps));
    
    // The key stored is the result of copy with this value as parent, not the object held by the
    // new link.
    vBothSideProps = (K)vBothSideProps.copy(this, IValue.CopyObjective.forDuplicate);
    getPojo().put(vBothSideProps, vLinkerId);

    // The listener is notified only after the map already holds the new entry.
    if(getMainRecord().getValue() instanceof IReverseLinkListener)
      ((IReverseLinkListener)getMainRecord().getValue()).onReverseLinkAdded(getMainRecord(), pNewLink);
  }
  
  /**
   * Looks up by properties value. For example, if the map holds P1 → #12:3, getLink(P1) gives a
   * view with linker #12:3 and properties P1, and any other key gives null.
   */
  public ILink getLink(K pKey) {
    final ValueRID vValue = getPojo().get(pKey);
    if(vValue == null)
      return null;
    return new RevLinkIBspU<K>(vValue, pKey);
  }
  
  @Override
  public void removeRevLink(ILink pOldLink) {
    // While onPersist is notifying links of a delete, removals are ignored, so the map being
    // iterated there is not changed mid-loop.
    if(fReentrancyGuard)
      return;
    
    @SuppressWarnings("unchecked")
    K vBothSideProps = (K)LinkUtils.getBothSideProperties(pOldLink);
    // The entry is removed by its properties, not by linker id; with no matching entry a warning
    // is logged and no listener is called.
    final IValue<?> vRid = getPojo().remove(vBothSideProps);
    if(vRid == null) {
      LogMgr.publishTrace("ValueRevLinksIBspU.removeRevLink(): revLink in linked record %s not found linkerId: %s", ILogMsg.LogType.Warning, getMainRecord().getIdentity(), vBothSideProps);
      return;
    }
    
    if(getMainRecord().getValue() instanceof IReverseLinkListener) {
      ((IReverseLinkListener)getMainRecord().getValue()).onReverseLinkRemoved(getMainRecord(), pOldLink);
    }
  }
  
  @Override
  public void setRevLinksContext(IAdaptable pContext) {
    fRevLinksContext = pContext;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Map<K, ValueRID>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Reverse links cannot be copied; every copy request ends in an exception.
    throw new ScException("Copy linkers not allowed.");
  }
 
  /**
   * True only while the delete loop in onPersist runs; it is reset in a finally block so a failing
   * notification doesn't leave removals disabled.
   */
  protected boolean fReentrancyGuard = false;
  
  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The parent's handling runs first, for every event.
    super.onPersist(pStep, pRecord, pRemovedValue);
    
    // The flag also stops a nested onDelete for this same value from starting a second loop.
    if(pStep == IValue.PersistEvent.onDelete && !fReentrancyGuard) {
      try {
        fReentrancyGuard = true;
        
        // On notifie la suppression du linked à chaque lien de collaboration associé à cet enregistrement
        for(ILink vLink : getLinks()) {
          // Each link's value in its linker is told that this linked record is being deleted;
          // getLinkValueInLinker may have to load the linker record to find it.
          LinkUtils.onDeleteLinkedRecord(vLink.getLinkValueInLinker());
        }
      }
      finally {
        fReentrancyGuard = false;
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected IValue<?> createNewInlineMap(Map<?, ?> pPojo) {
    // A null map gives a new empty ValueMap; otherwise the given map is passed to a ValueMap with
    // this value as parent.
    return pPojo != null ? new ValueMap<K, ValueRID>((Map<K,ValueRID>)pPojo, this) : new ValueMap<K, ValueRID>(this); 
  }
}
