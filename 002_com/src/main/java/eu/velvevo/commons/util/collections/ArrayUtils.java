package eu.velvevo.commons.util.collections;

import java.lang.reflect.Array;

/**
 * Utils to make array handling simpler ;)
 */
public class ArrayUtils {

  /**
   * Returns the index of the first occurrence of the specified object in the array. The object is searched using == or equals()
   * @param pArray
   * @param pObject
   * @return the index of the first occurrence of the specified object in the array, -1 if not found.
   */
  public static <T> int indexOf(T[] pArray, T pObject){
    int lLength = pArray.length;
    for(int i=0; i<lLength; i++){
      T lCheckedObject = pArray[i];
      // The == test comes first, so a null pObject matches a null element. equals is then called
      // on the element, never on pObject.
      if(lCheckedObject == pObject){
        return i;
      }
      if(lCheckedObject != null && lCheckedObject.equals(pObject)){
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the index of the first occurrence of the specified object in the array. The object is searched using == or equals()
   * @param pArray
   * @param pObject
   * @param pStartFrom the first index on which to start the check
   * @return the index of the first occurrence of the specified object in the array, -1 if not found.
   */
  public static <T> int indexOf(T[] pArray, T pObject, int pStartFrom){
    int lLength = pArray.length;
    // pStartFrom must not be negative. A start at or past the length returns -1.
    for(int i=pStartFrom; i<lLength; i++){
      T lCheckedObject = pArray[i];
      if(lCheckedObject == pObject){
        return i;
      }
      if(lCheckedObject != null && lCheckedObject.equals(pObject)){
        return i;
      }
    }
    return -1;
  }

  
  /**
   * Works like JavaScript's splice, but returns a new array : removes <code>pCount</code> elements starting at
   * <code>pStart</code> and inserts the new parts given at the end of the argument list in their place.<p/>
   * If you don't pass any new part, it will only remove the elements within the range.<p/>
   * Some examples :
   * <ul>
   * <li><code>["Alain", "Bertrand", "Charles", "Davis", "Eric"].splice(2, 1) ==> ["Alain", "Bertrand", "Davis", "Eric"]</code></li>
   * <li><code>["Alain", "Bertrand", "Charles", "Davis", "Eric"].splice(2, 3) ==> ["Alain", "Bertrand"]</code></li>
   * <li><code>["Alain", "Bertrand", "Charles", "Davis", "Eric"].splice(2, 1, "Bernard") ==> ["Alain", "Bertrand", "Bernard", "Davis", "Eric"]</code></li>
   * <li><code>["Alain", "Bertrand", "Charles", "Davis", "Eric"].splice(2, 2, "Bernard") ==> ["Alain", "Bertrand", "Bernard", "Eric"]</code></li>
   * <li>To add elements at a specific index, set the count to 0 : <code>["Alain", "Bertrand", "Davis", "Eric"].splice(2, 0, "Charles") ==> ["Alain", "Bertrand", "Charles", "Davis", "Eric"]</code></li>
   * </ul>
   * @param pStart the inclusive start index of the range to replace
   * @param pCount the number of elements to remove from <code>pStart</code>
   * @param pAddValues the elements that will replace the removed ones.
   * @return a new array with all copied elements from <code>pArray</code> with the changes given by <code>pStart</code>, <code>pCount</code> and <code>pAddValues</code>.
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] splice(T[] pArray, int pStart, int pCount, T ...pAddValues){
    // For example, length 5, pCount 2 and one added value give a new size of 4. pStart and
    // pStart+pCount are expected to lie within pArray.
    int lNewSize = pArray.length - pCount  + (pAddValues==null?0:pAddValues.length) ;
    // The result has the same runtime component type as pArray, not Object.
    T[] lNewArr = (T[])Array.newInstance(pArray.getClass().getComponentType(), lNewSize);
    if(pStart > 0){
      System.arraycopy(pArray, 0, lNewArr, 0, pStart);
    }
    if(pAddValues != null && pAddValues.length > 0){
      System.arraycopy(pAddValues, 0, lNewArr, pStart, pAddValues.length);
    }
    int lNextStart = pStart+pCount;
    if(lNextStart < pArray.length){
      // The tail is placed after the inserted values. In the example above it starts at pStart+1
      // and takes length-(pStart+2) elements.
      System.arraycopy(pArray, lNextStart, lNewArr, pStart+(pAddValues==null?0:pAddValues.length), pArray.length-lNextStart);
    }
    return lNewArr;
  }


  
}
