package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sac d'objets sûr entre threads (ex : écouteurs) : les modifications recopient le contenu, et
 * asFrozenList() rend, sans verrou, un instantané non modifiable que l'on peut parcourir pendant
 * que d'autres threads modifient le sac.
 */
public class SecuredBag<E> {

  /**
   * Volatile so that asFrozenList, which takes no lock, sees the latest published list.
   */
  protected volatile List<E> fFrozen = Collections.emptyList();

  /** Ajoute l'objet (même s'il est déjà présent). */
  public synchronized void add(E pEntry) {
    // Copy on write: a published list is never changed in place, so a reader holding an older
    // snapshot keeps iterating it unaffected. Each change copies the whole content.
    List<E> vNew = new ArrayList<E>(fFrozen.size() + 1);
    vNew.addAll(fFrozen);
    vNew.add(pEntry);
    fFrozen = Collections.unmodifiableList(vNew);
  }

  /** Ajoute l'objet s'il n'est pas déjà présent. @return true s'il a été ajouté. */
  public synchronized boolean addOnce(E pEntry) {
    // Runs under the same lock as add, so no other thread can add the object between the check and
    // the add.
    if (fFrozen.contains(pEntry)) return false;
    add(pEntry);
    return true;
  }

  /** Retire une occurrence de l'objet. @return true s'il était présent. */
  public synchronized boolean remove(E pEntry) {
    int vIdx = fFrozen.indexOf(pEntry);
    if (vIdx < 0) return false;
    List<E> vNew = new ArrayList<E>(fFrozen);
    vNew.remove(vIdx);
    fFrozen = Collections.unmodifiableList(vNew);
    return true;
  }

  /** @return un instantané non modifiable du contenu. */
  public List<E> asFrozenList() {
    return fFrozen;
  }
}
