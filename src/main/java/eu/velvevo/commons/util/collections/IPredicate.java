/*
 * Defines a yes/no test on one entry, plus two shared predicates: one whose match returns true for
 * any entry, one that returns false.
 */
package eu.velvevo.commons.util.collections;

public interface IPredicate<E> {
	IPredicate<?> PREDICATE_TRUE = new IPredicate<Object>() {
		@Override
		public boolean match(Object pEntry) {
			return true;
		}
		@Override
		public String toString() {
			return "true";
		}
	};
	IPredicate<?> PREDICATE_FALSE = new IPredicate<Object>() {
		@Override
		public boolean match(Object pEntry) {
			return false;
		}
		@Override
		public String toString() {
			return "false";
		}
	};
	
	boolean match(E pEntry);
	
}
