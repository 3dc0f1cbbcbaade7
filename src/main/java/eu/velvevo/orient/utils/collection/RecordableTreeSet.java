package eu.velvevo.orient.utils.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * Un ONavigableSet orientDb hyper utilisable
 */
public class RecordableTreeSet<E> extends TreeSetSc<E> implements IRecordableSet<E> {

  public RecordableTreeSet() {
    super();
  }

  public RecordableTreeSet(Collection<? extends E> pC) {
    super(pC);
  }

  public RecordableTreeSet(Comparator<? super E> pComparator) {
    super(pComparator);
  }

  public RecordableTreeSet(SortedSet<E> pS) {
    super(pS);
  }

  /**
   * Initialise l'enregistrement des modifications.
   */
  @Override
  public void startRecording() {
    ((IRecordableMap) m).startRecording();
  }

  /**
   * Réinitialise l'enregistrement des modifications.
   */
  @Override
  public void resetRecording() {
    ((IRecordableMap) m).resetRecording();
  }

  /**
   * Les ORids des entrées supprimées depuis le dernier {@link #startRecording}, ou {@link Collections#EMPTY_LIST} si pas de recording en cours.
   * Attention, la sécurité est dans les mains du développeur : pendant la durée du recording et de l'utilisation de cet itérateur, aucune
   * modification de cette map ne doit être faite.
   */
  @Override
  public Iterator<E> getRemovedOriginalEntries() {
    // The casts assume that the backing map m is a RecordableTreeMap; otherwise they throw a
    // ClassCastException.
    Map vRemoved = ((RecordableTreeMap) m).getRemovedEntries();
    // A null result means no recording is in progress, so an empty iterator is returned instead of
    // null.
    if (vRemoved == null) {
      return Collections.EMPTY_LIST.iterator();
    }
    // The keys of the removed entries are this set's removed elements; the iterator reads the
    // recorded map directly, without any lock.
    return vRemoved.keySet().iterator();
  }
}
