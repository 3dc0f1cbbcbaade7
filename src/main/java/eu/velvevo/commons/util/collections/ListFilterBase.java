/*
 * Skeleton List that declares no add(E), so a subclass has to supply it to receive elements. The
 * index-based and bulk add methods all funnel into add(E). The reading, searching and removing
 * methods return fixed empty-like answers such as null, false or 0, and never look at any stored
 * elements.
 */
package eu.velvevo.commons.util.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ListFilterBase<E> implements List<E> {

	/**
	 * One shared instance is enough, because fillInStackTrace returns this without recording a
	 * trace, so throwing it again and again costs no stack walk.
	 */
	public static final StopAppendListException STOP_APPEND_LIST = new StopAppendListException();
	
	public static class StopAppendListException extends RuntimeException {
		/**
		 * A private constructor means code outside ListFilterBase can only use STOP_APPEND_LIST,
		 * not new instances.
		 */
		private StopAppendListException() {
			// non publique
		}
		
		@Override
		public Throwable fillInStackTrace() {
			return this;
		}
	}

	/**
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	@Override
	public void add(int pIndex, E pElement) {
		// pIndex is ignored, so the element goes wherever add(E) puts it.
		add(pElement);
	}


	/**
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends E> pC) {
		// Each item goes through add(E) in pC's iteration order, so a subclass override sees every
		// element one at a time.
		for (E vItem : pC) {
			add(vItem);
		}
		// add's result is not checked, so this returns true even when pC is empty or add(E)
		// refuses items.
		return true;
	}

	/**
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	@Override
	public boolean addAll(int pIndex, Collection<? extends E> pC) {
		// pIndex is ignored here too, so this behaves exactly like addAll(pC).
		return addAll(pC);
	}

	/**
	 * @see java.util.List#clear()
	 */
	@Override
	public void clear() {
	}

	/**
	 * @see java.util.List#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object pO) {
		return false;
	}

	/**
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> pC) {
		return false;
	}

	/**
	 * @see java.util.List#get(int)
	 */
	@Override
	public E get(int pIndex) {
		return null;
	}

	/**
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	@Override
	public int indexOf(Object pO) {
		return 0;
	}

	/**
	 * @see java.util.List#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * @see java.util.List#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		// Returns null, not an empty iterator, so callers must not loop over this list unless a
		// subclass overrides this method.
		return null;
	}

	/**
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	@Override
	public int lastIndexOf(Object pO) {
		return 0;
	}

	/**
	 * @see java.util.List#listIterator()
	 */
	@Override
	public ListIterator<E> listIterator() {
		return null;
	}

	/**
	 * @see java.util.List#listIterator(int)
	 */
	@Override
	public ListIterator<E> listIterator(int pIndex) {
		return null;
	}

	/**
	 * @see java.util.List#remove(int)
	 */
	@Override
	public E remove(int pIndex) {
		return null;
	}

	/**
	 * @see java.util.List#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object pO) {
		return false;
	}

	/**
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> pC) {
		return false;
	}

	/**
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> pC) {
		return false;
	}

	/**
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	@Override
	public E set(int pIndex, E pElement) {
		return null;
	}

	/**
	 * @see java.util.List#size()
	 */
	@Override
	public int size() {
		return 0;
	}

	/**
	 * @see java.util.List#subList(int, int)
	 */
	@Override
	public List<E> subList(int pFromIndex, int pToIndex) {
		return null;
	}

	/**
	 * @see java.util.List#toArray()
	 */
	@Override
	public Object[] toArray() {
		return null;
	}

	/**
	 * @see java.util.List#toArray(T[])
	 */
	@Override
	public <T> T[] toArray(T[] pA) {
		return null;
	}
	

}
