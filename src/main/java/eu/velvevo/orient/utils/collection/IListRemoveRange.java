/*
 * Lets callers remove a range of list elements by index.
 */
package eu.velvevo.orient.utils.collection;

public interface IListRemoveRange {
   void removeRange(int fromIndex, int toIndex);
}
