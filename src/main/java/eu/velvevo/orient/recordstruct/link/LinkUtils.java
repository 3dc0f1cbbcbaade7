/*
 * Static helpers that keep links between records consistent. switchIdInAllLinkers points every
 * linker of a record at a new target inside one transaction. bindLinkValue and bindLinkValues
 * visit a linker's values to attach pending links to their concrete link values.
 * onDeleteLinkedRecords applies each link's on-deletion policy when the linked record is deleted;
 * it batches reverse links and hands each batch to onDeleteLinkedRecord. The remaining helpers
 * read the optional name and both-side-properties adapters.
 */
package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class LinkUtils {

  /**
   * Visitor that walks a linker's values and binds each link value pointing at fLinkedId to
   * whichever pending link it matches. A matched slot of the array is set to null so that link is
   * bound only once. Visiting stops as soon as the remaining count reaches zero. The caller's
   * array is changed in place.
   */
  protected static class BinderLinkAndValueVisitor implements IValueVisitor {
    // Parametre d'appel
    protected ORID fLinkedId;
    protected ILink.ILinkInternal[] fLinksToBind;

    // Gestion itération
    protected int fCountLinksToBind;

    public BinderLinkAndValueVisitor(ORID pLinkedId, ILink.ILinkInternal[] pLinksToBind) {
      fLinkedId = pLinkedId;
      fLinksToBind = pLinksToBind;
      fCountLinksToBind = fLinksToBind.length;
    }

    @Override
    public IValueVisitor.Result visitValue(IValue<?> pValue) {
      if (pValue instanceof IValueLink.IValueLinkInternal) {
        IValueLink.IValueLinkInternal vLinkValue = (IValueLink.IValueLinkInternal) pValue;
        // Only values whose linked id matches are candidates, and each one is offered to every
        // pending link. For example, with three links to bind, a first match nulls its slot and
        // drops the count from 3 to 2.
        if (vLinkValue.getLinkedId().equals(fLinkedId)) {
          for (int i = 0; i < fLinksToBind.length; i++) {
            ILink.ILinkInternal vLink = fLinksToBind[i];
            if (vLink != null && vLinkValue.isLinkValueBindedWith(vLink)) {
              vLink.bindLinkValue(vLinkValue);
              fLinksToBind[i] = null;
              if (--fCountLinksToBind == 0) {
                return IValueVisitor.Result.stopVisiting;
              }
            }
          }
        }
      }
      return IValueVisitor.Result.gotoNext;
    }
  }

  /**
   * Parcourt tous les liens inverses de pCurrentLinked et, pour chaque lien, bascule la destination du lien sur pTargetLinked via le
   * {@link ISwitchLinkedManager} de la struct du lien. Le tout est exécuté dans une transaction.
   * 
   * @param pCurrentLinked Le record actuellement lié
   * @param pTargetLinked Le nouveau record lié
   * @param pOptions Options transmises aux {@link ISwitchLinkedManager}
   * @throws TunneledException Si une erreur survient ; la transaction a alors été annulée.
   */
  public static void switchIdInAllLinkers(IRecordStruct<IValue<?>> pCurrentLinked, final IRecordStruct<IValue<?>> pTargetLinked, Object... pOptions) {
    // A record with no reverse-link collection has no linkers, so nothing is switched and no
    // transaction is opened.
    Collection<IValueRevLinks> vAllRevLinks = pCurrentLinked.getAllRevLinks();
    if (vAllRevLinks == null) {
      return;
    }

    IDatabase vDb = pCurrentLinked.getDb();
    // All switches and buffered updates run in one transaction. Any throwable rolls it back and is
    // rethrown wrapped, so commit is reached only when every update succeeded.
    vDb.begin();
    try {
      // Managers queue records here instead of saving them directly; executeUpdates applies the
      // whole queue once every link has been switched.
      BufferRecordsToUpdate<IRecordStruct<IValue<?>>> vBufferRecords = new BufferRecordsToUpdate<IRecordStruct<IValue<?>>>(vDb);
      for (IValueRevLinks vRevLinks : vAllRevLinks) {
        Collection<ILink> vLinks = vRevLinks.getLinks();
        if (vLinks == null)
          continue;
        for (ILink vLink : vLinks) {
          IRecordStruct<IValue<?>> vLinkerRec = vLink.getLinker();
          if (vLinkerRec != null) {
            IValueLink vValueLink = vLink.getLinkValueInLinker();
            if (vValueLink != null) {
              ISwitchLinkedManager vSwitchMgr = vValueLink.getStruct().getSwitchLinkManager();
              // A struct with no manager of its own falls back to DEFAULT_MANAGER, which repoints
              // the link value and schedules a save of its main record.
              if (vSwitchMgr == null)
                vSwitchMgr = ISwitchLinkedManager.DEFAULT_MANAGER;
              vSwitchMgr.switchLinked(vLink, pTargetLinked, vBufferRecords, pOptions);
            } else if (!vLinkerRec.isDirty()) {
              LogMgr.publishTrace("switchIdInAllLinkers from old linked " + pCurrentLinked + " to new linked " + pTargetLinked + " : IValueLink in linker " + vLink.getLinkerId() + " not found.");
            }
          } else {
            LogMgr.publishTrace("switchIdInAllLinkers from old linked " + pCurrentLinked + " to new linked " + pTargetLinked + " : Linker record " + vLink.getLinkerId() + " not found.");
          }
        }
      }

      vBufferRecords.executeUpdates();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  /**
   * Binds a single link by wrapping it in a one-element array for the visitor.
   */
  public static void bindLinkValue(IValue<?> pLinkerToSearchIn, ORID pLinkedId, ILink.ILinkInternal pLinkToBind) {
    pLinkerToSearchIn.accept(new BinderLinkAndValueVisitor(pLinkedId, new ILink.ILinkInternal[] { pLinkToBind }));
  }

  /**
   * The given array is changed in place: bound entries become null, so any non-null entries left
   * after the call are links that found no matching value.
   */
  public static void bindLinkValues(IValue<?> pLinkerToSearchIn, ORID pLinkedId, ILink.ILinkInternal[] pLinksToBind) {
    pLinkerToSearchIn.accept(new BinderLinkAndValueVisitor(pLinkedId, pLinksToBind));
  }

  /**
   * Applique le comportement par défaut du linkValue sur suppression du record lié indiqué par cette valeur
   */
  public static void onDeleteLinkedRecord(IValueLink pLink) {
    if ( pLink == null) {
      return;
    }
    
    // Dispatches on the link value's own policy, which may have been changed from the struct's
    // default.
    switch (pLink.onLinkedDeletion()) {
    // Deletes the whole main record that carries the link, inside an enforced transaction.
    case deleteLinkerRecord:
      pLink.getDb().enforceTransaction();
      pLink.getDb().delete(pLink.getMainRecord());
      break;
    case removeLinkValue:
    	// If the value can be removed from its collection, only the owner record is saved.
    	// Otherwise control falls through to invalidateLink, so the link still stops pointing at
    	// the deleted record.
    	if(((IValueLink.IValueLinkInternal)pLink).removeValue()){
    	  pLink.getDb().enforceTransaction();
		  pLink.getOwnerRecord().save();
		  break;
    	}
    	// Suppression impossible : on invalide le lien
    case invalidateLink:
      pLink.getDb().enforceTransaction();
      // Clearing the linked id and saving the owner leaves the link value in place but pointing
      // nowhere.
      pLink.setLinkedId(null);
      pLink.getOwnerRecord().save();
      break;
    // noAction does nothing here.
    default:
      break;
    }
  }

  /**
   * Returns null when the link has no both-side-properties adapter; the cast to RET is unchecked,
   * so the caller's expected type is not verified.
   */
  @SuppressWarnings("unchecked")
  public static <RET extends IValue<?>> RET getBothSideProperties(ILink pLink) {
    ILinkBothSidePropertiesAdapter vBspAdp = pLink.getAdapted(ILinkBothSidePropertiesAdapter.class);
    if (vBspAdp == null) {
      return null;
    }
    return (RET) vBspAdp.getBothSideProperties();
  }

  /**
   * Null either when the link has no named adapter or when the adapter reports no name.
   */
  public static String getLinkName(ILink pLink) {
    ILinkNamedAdapter vAdp = pLink.getAdapted(ILinkNamedAdapter.class);
    if (vAdp == null) {
      return null;
    }
    return vAdp.getLinkName();
  }

  /**
   * Processes reverse links in batches of three. For example, with seven links, two batches of
   * three are handled and cleared during iteration and the last one after it. A
   * ConcurrentModificationException from the iteration restarts the traversal from the beginning
   * of the collection.
   */
  public static void onDeleteLinkedRecords(Collection<ILink> pRevLinks) {
    final int CAPACITY = 3;
    ArrayList<ILink> vBuff = new ArrayList<>(CAPACITY);

    // Boucle qui refait le traitement si la collection est modifiée pendant le parcours
    while (true) {
      try {
        for (Iterator<ILink> vIt = pRevLinks.iterator(); vIt.hasNext();) {
          vBuff.add(vIt.next());
          if (vBuff.size() == CAPACITY) {
            xOnDeleteLinkedRecords(vBuff);
          }
        }
        xOnDeleteLinkedRecords(vBuff);
        return; // fin de la boucle de traitement
      } catch (ConcurrentModificationException e) {
        // On reprend une autre tentative
      }
    }
  }

  /**
   * Applies each link value's deletion policy, then empties the buffer. A
   * ConcurrentModificationException raised here is rethrown as ScException, so the caller's retry
   * loop does not take it for a change in the iterated collection.
   */
  private static void xOnDeleteLinkedRecords(ArrayList<ILink> pBuf) {
    try {
      for (int i = 0, s = pBuf.size(); i < s; i++) {
        onDeleteLinkedRecord(pBuf.get(i).getLinkValueInLinker());
      }
      pBuf.clear();
    } catch (ConcurrentModificationException e) {
      // Ne doit pas être confondue avec la relance de onDeleteLinkedRecords
      throw new ScException(e);
    }
  }

}
