/*
 * Base for iterators that forward hasNext and remove to a wrapped iterator, leaving next to
 * subclasses.
 */
package eu.velvevo.commons.util.collections;

import java.util.Iterator;

public abstract class IteratorWrapperBase<E> implements Iterator<E> {
	protected Iterator<?> fSub;
	
	public IteratorWrapperBase(Iterator<?> pSub) {
		fSub = pSub;
	}

	@Override
	public boolean hasNext() {
		return fSub.hasNext();
	}

	@Override
	public void remove() {
		fSub.remove();
	}

}
