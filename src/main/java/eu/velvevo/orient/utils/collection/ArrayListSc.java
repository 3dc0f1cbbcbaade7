/*
 * ArrayList that makes its protected removeRange public and reports modCount as a modification
 * flag.
 */
package eu.velvevo.orient.utils.collection;

import java.util.ArrayList;
import java.util.Collection;

public class ArrayListSc<E> extends ArrayList<E> implements IModificationFlag, IListRemoveRange {

   public ArrayListSc() {
      super();
   }

   public ArrayListSc(Collection<? extends E> pC) {
      super(pC);
   }

   public ArrayListSc(int pInitialCapacity) {
      super(pInitialCapacity);
   }

   @Override
   public void removeRange(int pFromIndex, int pToIndex) {
      super.removeRange(pFromIndex, pToIndex);
   }

   /**
    * Comparing two returned flags reveals whether any structural change happened between them.
    */
   @Override
   public Object getModificationFlag() {
      return modCount;
   }
}
