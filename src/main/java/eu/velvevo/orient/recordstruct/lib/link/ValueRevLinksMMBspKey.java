/*
 * Keeps reverse links on the linked record as a map from each linker's record id to the link's
 * both-side properties, so a linker appears at most once while several linkers may share the same
 * properties. addRevLink stores a copy of the properties, or ValueNull.NULL when there are none,
 * and removeRevLink drops the entry by linker id; both notify a record value that is an
 * IReverseLinkListener. RevLinkMMBoth is the per-link view, resolving its linker record and link
 * value lazily. A rebuild clears the map in its prepareValues stage, and onPersist handles
 * deletion under a reentrancy flag.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueMap;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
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

import java.util.Collection;
import java.util.Map;

/**
 * <p>
 * Liens inverses stockés côté linked : une map indexée par l'ORID du linker,
 * chacun associé aux propriétés du lien (both side properties).
 * </p>
 */
public class ValueRevLinksMMBspKey<BSP extends IValue<?>> extends ValueBigableMapAbstract<Map<ValueRID, IValue<?>>, ValueRID, IValue<?>> implements IValueRevLinks.IValueRevLinksInternal<Map<ValueRID, IValue<?>>>, IRebuildValueAdapter {
  
  /**
   * Contexte dans lequel se trouve cette valeur
   */
  protected IAdaptable fRevLinksContext;
  
  /**
   * Implémentation de l'interface ILink.ILinkInternal (le lien de collaboration du côté du linked).
   */
  public class RevLinkMMBoth<BSPART extends IValue<?>> implements ILink.ILinkInternal, ILinkBothSidePropertiesAdapter<BSPART> {
    
    /** ORID de l'enregistrement en position de linker */
    protected ORID fLinkerId;
    
    /** Enregistrement en position de linker (chargé à la demande) */
    protected IRecordStruct<IValue<?>> fLinker;
    
    /** ValueLink dans le linker pointant sur le linked */
    protected IValueLink fLinkValue;
    
    /** Propriétés du lien */
    protected BSPART fBothSideProps;

    /**
     * Constructeur
     */
    public RevLinkMMBoth(ORID pLinkerId, BSPART pBothSideProps) {
      // Nothing is loaded here: the linker record and the link value in it are resolved later, on
      // first use.
      fLinkerId = pLinkerId;
      fBothSideProps = pBothSideProps;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <I> I getAdapted(Class<I> pInterface) {
      // A context given through setRevLinksContext takes precedence over the adapters this view
      // provides itself.
      if(ValueRevLinksMMBspKey.this.fRevLinksContext != null) {
        final I vResult = ValueRevLinksMMBspKey.this.fRevLinksContext.getAdapted(pInterface);
        if(vResult != null)
          return vResult;
      }
      if(pInterface == IValueRevLinks.class)
        return (I)ValueRevLinksMMBspKey.this;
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
      // The first call loads the record through the owner's database; later calls on the same view
      // reuse it.
      if(fLinker == null)
        fLinker = (IRecordStruct)ValueRevLinksMMBspKey.this.fOwner.getDb().load(fLinkerId);
      return fLinker;
    }

    @Override
    public IRecordStruct<IValue<?>> getLinked() {
      return ValueRevLinksMMBspKey.this.fOwner.getMainRecord();
    }
    
    @Override 
    public ORID getLinkedId() {
      return ValueRevLinksMMBspKey.this.fOwner.getMainRecord().getIdentity();
    }
    
    /**
     * Returns null: no type name is kept for these links.
     */
    public String getLinkTypeName() {
      return null;
    }

    @Override
    public String getLinkKey() {
      return null;
    }

    @Override
    public IValueLink getLinkValueInLinker() {
      if(this.fLinkValue == null) {
        // LinkUtils receives this view and fills fLinkValue through its bindLinkValue; if nothing
        // is bound, the next call searches again.
        LinkUtils.bindLinkValue(getLinker().getValue(), getLinkedId(), this);
      }
      return this.fLinkValue;
    }
    
    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      return ValueRevLinksMMBspKey.this;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public BSPART getBothSideProperties() {
      // Returns the properties handed to the constructor, without checking them against the map.
      return this.fBothSideProps;
    }
    
    @Override
    public void setBothSideProperties(BSPART pProperties) {
      // The new properties are set on the link value inside the linker record; fBothSideProps in
      // this view keeps its old value.
      getLinkValueInLinker().getAdapted(ILinkBothSidePropertiesAdapter.class).setBothSideProperties(pProperties);
    }

    @Override
    public void bindLinkValue(IValueLink pLinkValue) {
      fLinkValue = pLinkValue;
    }
  }
  
  public ValueRevLinksMMBspKey() {
    throw new ScException("TODO, not fully implemented");
  }
  
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only IRebuildValueAdapter is served from this value; every other interface gives null.
    if(pInterface == IRebuildValueAdapter.class)
      return (I) this;
    return null;
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Emptying the map at prepareValues means no old reverse link survives into the rebuilt data.
    if(pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
      getPojo().clear();
    }
  }
  
  @Override
  public Collection<ILink> getLinks() {
    throw new ScException("Not implemnted");
  }
  
  @Override
  public ILink getFirstLink() {
    throw new ScException("Not implemnted");
  }
  
  @Override
  public boolean hasAtLeastOneRevLink() {
    // Any entry counts, including one whose properties were stored as ValueNull.NULL.
    return !getPojo().isEmpty();
  }
  
  @Override
  public void addRevLink(IValueLink pNewLink) {
    ValueRID vLinkerId = new ValueRID(pNewLink.getLinkerId());
    @SuppressWarnings("unchecked")
    IValue<?> vBothSideProps = (IValue<?>) LinkUtils.getBothSideProperties(pNewLink);
    // Duplicates are detected by linker id, so a linker cannot be added twice even with other
    // properties: adding linker #5:1 with P1, then #5:1 with P2, fails on the second call.
    if(getPojo().containsKey(vLinkerId))
      throw new ScException("addLinker() : link already defined for "+pNewLink.getLinkerId());
    
    // On ne peut pas avoir de null
    vBothSideProps = vBothSideProps == null ? ValueNull.NULL : (IValue<?>)vBothSideProps.copy(this, IValue.CopyObjective.forDuplicate);
    // The new entry maps the linker's id to either the copied properties or the null marker.
    getPojo().put(vLinkerId, vBothSideProps);
    
    // The listener is looked up on getOwnerRecord() here, whereas removeRevLink uses getMainRecord().
    if(getOwnerRecord().getValue() instanceof IReverseLinkListener)
      ((IReverseLinkListener)getOwnerRecord().getValue()).onReverseLinkAdded(getOwnerRecord(), pNewLink);
  }

  @Override
  public void removeRevLink(ILink pOldLink) {
    // The entry is found by linker id alone; the link's properties are not compared.
    final ORID vLinkerId = pOldLink.getLinkerId();
    final IValue<?> vBothSideProps = getPojo().remove(vLinkerId);
    // A missing entry is only logged as a warning, and no listener is called.
    if(vBothSideProps == null) {
      LogMgr.publishTrace("ValueRevLinksMMBspKey.removeRevLink(): revLink in linked record %s not found linkerId: %s", ILogMsg.LogType.Warning, getMainRecord().getIdentity().toString(), vLinkerId.toString());
      return;
    }
    
    // Listeners hear of the removal only after the entry has left the map.
    if(getMainRecord().getValue() instanceof IReverseLinkListener)
      ((IReverseLinkListener)getMainRecord().getValue()).onReverseLinkRemoved(getMainRecord(), pOldLink);
  }
  
  @Override
  public void setRevLinksContext(IAdaptable pContext) {
    fRevLinksContext = pContext;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Map<ValueRID, IValue<?>>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Copying is refused outright, whatever the source value or objective.
    throw new ScException("Copy linkers not allowed.");
  }
 
  /**
   * Set only during the delete handling in onPersist.
   */
  protected boolean fReentrancyGuard = false;
  
  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersist(pStep, pRecord, pRemovedValue);
    
    // The flag keeps a nested onDelete on this value from starting the loop again, and finally
    // resets it even if a notification throws.
    if(pStep == IValue.PersistEvent.onDelete && !fReentrancyGuard) {
      try {
        fReentrancyGuard = true;
        
        // On notifie la suppression du linked à chaque lien de collaboration associé à cet enregistrement
        for(ILink vLink : getLinks()) {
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
    // With no map given, an empty ValueMap is created; otherwise the given map goes into a
    // ValueMap with this value as parent.
    return pPojo != null ? new ValueMap<ValueRID, IValue<?>>((Map<ValueRID, IValue<?>>)pPojo, this) : new ValueMap<ValueRID, IValue<?>>(this);
  }
}
