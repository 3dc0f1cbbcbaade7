/*
 * Keeps, in the linked record, a map from link name to linker record id, with one entry per
 * incoming named link, and exposes the map as a collection of reverse links. Adding a link stores
 * its name and linker id and refuses a name already present. Removing a link deletes its entry by
 * name. Both operations notify the main record's value if it listens for reverse-link changes.
 * Each reverse link is built on demand from a map entry and loads its linker record and link value
 * lazily.
 */
package eu.velvevo.orient.recordstruct.lib.link.named;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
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

public class ValueRevLinksMUNamed extends ValueBigableMapAbstract<java.util.Map<String, ORID>, String, ORID> implements IValueRevLinks.IValueRevLinksInternal<java.util.Map<String, ORID>>,
    IRebuildValueAdapter {

  /**
   * Optional context whose adapters take precedence in RevLinkMUNamed.getAdapted.
   */
  protected IAdaptable fRevLinksContext;
  /**
   * Set only while onPersist handles a delete; removeRevLink does nothing while it is true.
   */
  protected boolean fReentrancyGuard = false;

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only the rebuild interface is offered; any other request gets null.
    if (pInterface == IRebuildValueAdapter.class) {
      return (I) this;
    } else {
      return null;
    }
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Entries are cleared only in the prepareValues stage; other stages leave them as they are.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
      getPojo().clear();
    }
  }

  /**
   * Live view of the map: size and emptiness read the map directly, and each iteration wraps
   * entries afresh, so no link objects are stored.
   */
  public class AllLinksColl extends AbstractCollection<ILink> {

    public Iterator<ILink> iterator() {
      Iterator<Map.Entry<String, ORID>> vIt = getPojo().entrySet().iterator();
      return new IteratorBufferedNextBase<ILink>() {
        @Override
        public boolean hasNext() {
          // A buffered entry is kept until it is consumed, so repeated hasNext() calls don't skip
          // entries.
          if (fNext != null) {
            return true;
          }
          Map.Entry<String, ORID> vNextEntry = vIt.hasNext() ? vIt.next() : null;
          // The map value is the linker id and the key is the name; once the entries run out,
          // fNext stays null and iteration ends.
          fNext = vNextEntry != null ? new RevLinkMUNamed(vNextEntry.getValue(), vNextEntry.getKey()) : null;
          return fNext != null;
        }
      };
    }

    public int size() {
      return getPojo().size();
    }

    public boolean isEmpty() {
      return getPojo().isEmpty();
    }
  }

  public Collection<ILink> getLinks() {
    return new AllLinksColl();
  }

  public ILink getFirstLink() {
    if (getPojo().isEmpty()) {
      return null;
    }
    // Which entry comes first follows the map's iteration order.
    Iterator<Map.Entry<String, ORID>> vIt = getPojo().entrySet().iterator();
    if (vIt.hasNext()) {
      Map.Entry<String, ORID> vNextEntry = vIt.next();
      return new RevLinkMUNamed(vNextEntry.getValue(), vNextEntry.getKey());
    } else {
      return null;
    }
  }

  public boolean hasAtLeastOneRevLink() {
    return !isEmpty();
  }

  public void addRevLink(IValueLink pNewLink) {
    String vLinkName = LinkUtils.getLinkName(pNewLink);
    // The duplicate check runs before put(). When the exception is thrown, the old linker id is
    // left in place.
    ORID vOld = getPojo().get(vLinkName);
    // Names must be unique within one linked record, even across different linkers: a second link
    // named "x" fails here.
    if (vOld != null) {
      throw new ScException("addRevLink() in '" + getStruct() + "' for '" + pNewLink.getLinkValueInLinker().getStruct() + "' : linkName key '" + vLinkName
          + "' already exist in linked " + getMainRecord().getIdentity() + ". old linker: " + vOld + " - new linker: " + pNewLink.getLinkerId());
    }
    getPojo().put(vLinkName, pNewLink.getLinkerId());
    // The listener is told only after the map holds the new entry.
    if (getMainRecord().getValue() instanceof IReverseLinkListener) {
      ((IReverseLinkListener) getMainRecord().getValue()).onReverseLinkAdded(getMainRecord(), pNewLink);
    }
  }

  public void removeRevLink(ILink pOldLink) {
    if (fReentrancyGuard) {
      return;
    }
    // Removal goes by name alone, so whatever linker id is stored under that name is dropped; an
    // absent name leaves the map unchanged, but the listener is still called.
    String vLinkerName = LinkUtils.getLinkName(pOldLink);
    getPojo().remove(vLinkerName);
    if (getMainRecord().getValue() instanceof IReverseLinkListener) {
      ((IReverseLinkListener) getMainRecord().getValue()).onReverseLinkRemoved(getMainRecord(), pOldLink);
    }
  }

  public void setRevLinksContext(IAdaptable pContext) {
    fRevLinksContext = pContext;
  }

  public class RevLinkMUNamed implements ILink.ILinkInternal, ILinkNamedAdapter {
    protected ORID fLinkerId;
    protected IRecordStruct<IValue<?>> fLinker;
    protected IValueLink fLinkValue;
    protected String fLinkName;

    public RevLinkMUNamed(ORID pLinkerId, String pLinkName) {
      fLinkerId = pLinkerId;
      fLinkName = pLinkName;
    }

    @Override
    public <I> I getAdapted(Class<I> pInterface) {
      // Context adapters win over the built-in ones, including for IValueRevLinks and
      // ILinkNamedAdapter.
      if (fRevLinksContext != null) {
        I vResult = fRevLinksContext.getAdapted(pInterface);
        if (vResult != null) {
          return vResult;
        }
      }
      if (pInterface == IValueRevLinks.class) {
        return (I) ValueRevLinksMUNamed.this;
      } else if (pInterface == ILinkNamedAdapter.class) {
        return (I) this;
      }
      return null;
    }

    public ORID getLinkerId() {
      return fLinkerId;
    }

    public IRecordStruct<IValue<?>> getLinker() {
      // The linker record is loaded from the owner's database on first use and cached; a null
      // result is loaded again on the next call.
      if (fLinker == null) {
        fLinker = (IRecordStruct) ValueRevLinksMUNamed.this.fOwner.getDb().load(fLinkerId);
      }
      return fLinker;
    }

    public IRecordStruct<IValue<?>> getLinked() {
      return ValueRevLinksMUNamed.this.fOwner.getMainRecord();
    }

    public ORID getLinkedId() {
      return ValueRevLinksMUNamed.this.fOwner.getMainRecord().getIdentity();
    }

    public String getLinkKey() {
      // Reverse entries are keyed by name, so no link key is reported.
      return null;
    }

    public IValueLink getLinkValueInLinker() {
      // fLinkValue is filled through bindLinkValue when LinkUtils binds a matching value; if the
      // linker is missing or nothing binds, null is returned and the search runs again on the next
      // call.
      if (fLinkValue == null) {
        IRecordStruct<IValue<?>> vLinker = getLinker();
        if (vLinker != null) {
          LinkUtils.bindLinkValue(vLinker.getValue(), getLinkedId(), this);
        }
      }
      return fLinkValue;
    }

    public IValueRevLinks<?> getRevLinksValueInLinked() {
      return ValueRevLinksMUNamed.this;
    }

    public String getLinkName() {
      return fLinkName;
    }

    @Override
    public void bindLinkValue(IValueLink pLinkValue) {
      fLinkValue = pLinkValue;
    }
  }

  @Override
  public <RET extends IValue<Map<String, ORID>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Reverse-link maps cannot be copied; every copy attempt throws.
    throw new ScException("Copy linkers not allowed.");
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pStep == IValue.PersistEvent.onDelete) {
      // The guard blocks re-entry from the delete handling, and the finally block clears it even
      // if that handling throws.
      if (!fReentrancyGuard) {
        try {
          fReentrancyGuard = true;
          LinkUtils.onDeleteLinkedRecords(getLinks());
        } finally {
          fReentrancyGuard = false;
        }
      }
    }
    // Base persist handling runs for every event, after any delete processing.
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

}
