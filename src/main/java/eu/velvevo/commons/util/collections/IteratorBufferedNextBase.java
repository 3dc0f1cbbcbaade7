/*
 * Base for look-ahead iterators: a subclass's hasNext stores the coming element in fNext, and next
 * hands it out once, then clears it.
 */
package eu.velvevo.commons.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class IteratorBufferedNextBase<E> implements Iterator<E> {

	protected E fNext = null;

	@Override
	public abstract boolean hasNext();

	@SuppressWarnings("hiding")
	@Override
	public E next() {
		E vResult = fNext;
		// A null fNext means nothing is buffered, so hasNext has to fill it first.
		if (fNext == null) {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			vResult = fNext;
		}
		fNext = null;
		return vResult;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove operation not supported.");
	}

}
