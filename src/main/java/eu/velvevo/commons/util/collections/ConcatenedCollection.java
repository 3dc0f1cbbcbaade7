package eu.velvevo.commons.util.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Une collection sans ordre défini, concaténant le contenu de collections.
 * - addAll/removeAll/retainAll/clear ne sont pas supportés en écriture
 * - mais attention, les modifications des collections concaténées impactent ConcatenedCollection, en lecture seule :-). 
 *
 * @param <E>
 */
public class ConcatenedCollection<E> extends AbstractCollection<E> {
	
	/**
	 * Kept by reference, not copied, so later changes to this collection or to any of its
	 * sub-collections show through size, isEmpty and new iterators.
	 */
	protected final Collection<Collection<E>> fSubColls;
	
	public ConcatenedCollection(Collection<Collection<E>> pSubColls) {
		fSubColls = pSubColls;
	}

	/**
	 * @see java.util.AbstractCollection#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		// The iterator walks sub-collections in the iteration order of fSubColls and keeps each
		// one's own element order.
		return new IteratorBufferedNextBase<E>() {
			protected Iterator<Collection<E>> fMainIt = fSubColls.iterator();
			protected Iterator<E> fSubIt = null;
			
			@Override
			public boolean hasNext() {
				if (fNext != null) {
					return true;
				}
				if (fMainIt == null) {
					return false;
				}
				if (fSubIt != null && fSubIt.hasNext()) {
					fNext = fSubIt.next();
					return true;
				}
				// Skips empty sub-collections until one yields an element or fMainIt runs out.
				while (fMainIt.hasNext()) {
					fSubIt = fMainIt.next().iterator();
					if (fSubIt.hasNext()) {
						fNext = fSubIt.next();
						return true;
					}
				}
				// Dropping both iterators once exhausted lets later hasNext calls return false at
				// once without touching fSubColls again.
				fMainIt = null;
				fSubIt = null;
				return false;
			}
		};
	}

	/**
	 * @see java.util.AbstractCollection#size()
	 */
	@Override
	public int size() {
		// Recomputed on every call by summing the current sizes, so the cost grows with the number
		// of sub-collections.
		int vSize = 0;
		for (Collection<E> vSub : fSubColls) {
			vSize += vSub.size();
		}
		return vSize;
	}

	/**
	 * @see java.util.AbstractCollection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Returns false on the first non-empty sub-collection, so it never needs the full size.
		if (fSubColls.isEmpty()) {
			return true;
		}
		for (Collection<E> vSub : fSubColls) {
			if (!vSub.isEmpty()) {
				return false;
			}
		}
		return true;
	}

}
