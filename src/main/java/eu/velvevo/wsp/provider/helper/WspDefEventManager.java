package eu.velvevo.wsp.provider.helper;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.WspDefEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste des {@link IWspDefListener} d'un fournisseur d'ateliers, triés par priorité croissante. Un évènement est transmis aux
 * listeners dans cet ordre ; l'exception d'un listener est publiée sans interrompre la diffusion.
 */
public class WspDefEventManager {

  protected static class Entry {
    protected final IWspDefListener fListener;
    protected final int fOrder;

    protected Entry(IWspDefListener pListener, int pOrder) {
      fListener = pListener;
      fOrder = pOrder;
    }
  }

  /** Remplacée à chaque modification : la diffusion parcourt la liste en cours sans verrou. */
  protected volatile List<Entry> fEntries = new ArrayList<Entry>();

  /**
   * Ajoute un listener ; à priorité égale, il est appelé après ceux déjà enregistrés.
   */
  public synchronized void addWspDefListener(IWspDefListener pListener, int pOrder) {
    // The new list is fully built before it is published through the volatile field, so a
    // concurrent dispatch never sees it half-filled.
    List<Entry> vNew = new ArrayList<Entry>(fEntries.size() + 1);
    vNew.addAll(fEntries);
    int i = 0;
    // With <= an entry goes after every entry of equal priority: orders 1, 5, 5, 9 plus a new 5
    // puts it at index 3.
    while (i < vNew.size() && vNew.get(i).fOrder <= pOrder)
      i++;
    vNew.add(i, new Entry(pListener, pOrder));
    fEntries = vNew;
  }

  /**
   * Retire le listener enregistré sous la priorité pOrder.
   *
   * @return le nombre d'enregistrements retirés.
   */
  public synchronized int removeWspDefListener(IWspDefListener pListener, int pOrder) {
    List<Entry> vNew = new ArrayList<Entry>(fEntries.size());
    int vRemoved = 0;
    for (Entry vEntry : fEntries) {
      // Listeners are matched by identity, not equals; every duplicate registration under this
      // priority is removed and counted.
      if (vEntry.fListener == pListener && vEntry.fOrder == pOrder) vRemoved++;
      else vNew.add(vEntry);
    }
    // With nothing removed the current list is kept.
    if (vRemoved > 0) fEntries = vNew;
    return vRemoved;
  }

  public void dispatchEvent(WspDefEvent pEvent) {
    // The volatile field is read once: listeners added or removed during a dispatch do not change
    // who gets this event.
    for (Entry vEntry : fEntries) {
      try {
        vEntry.fListener.onWspDefEvent(pEvent, vEntry.fOrder);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }
}
