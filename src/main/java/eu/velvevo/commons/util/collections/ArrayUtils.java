package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Utilitaires sur les tableaux.
 */
public class ArrayUtils {
   /**
    * Retourne l’index de la première occurrence de la valeur {@code pObject} dans le tableau donné.
    *
    * @param pArray Tableau dans lequel effectuer la recherche.
    * @param pObject Object à chercher dans le tableau.
    * @return L’index de la première occurrence de la valeur {@code pObject} ou -1 si {@code pObject} n’est pas présent dans le tableau.
    */
   public static <T> int indexOf(T[] pArray, T pObject) {
      for (int i = 0, vLength = pArray.length; i < vLength; i++) {
         T vValue = pArray[i];
         // The reference check also matches a null searched value against null entries, which
         // equals() cannot do.
         if (vValue == pObject) {
            return i;
         }
         if (vValue != null && vValue.equals(pObject)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Retourne l’index de la première occurrence de la valeur {@code pObject} dans le tableau donné (après {@code pStartFrom}).
    *
    * @param pArray Tableau dans lequel effectuer la recherche.
    * @param pObject Object à chercher dans le tableau.
    * @param pStartFrom L'index de départ de la recherche.
    * @return L’index de la première occurrence de la valeur {@code pObject} ou -1 si {@code pObject} n’est pas présent dans le tableau.
    */
   public static <T> int indexOf(T[] pArray, T pObject, int pStartFrom) {
      // A negative start index throws ArrayIndexOutOfBoundsException, and a start index at or past
      // the length returns -1.
      for (int i = pStartFrom, vLength = pArray.length; i < vLength; i++) {
         T vValue = pArray[i];
         if (vValue == pObject) {
            return i;
         }
         if (vValue != null && vValue.equals(pObject)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Supprime d’un tableau <tt>pCount</tt> éléments à partir de l’index <tt>pStart</tt>, ajoute de nouveaux éléments à la place des éléments supprimés (si fournis).
    *
    * @param pArray le tableau de départ.
    * @param pStart l’indexe de début.
    * @param pCount le nombre d’éléments à supprimer.
    * @param pAddValues les nouveaux éléments.
    * @return le nouveau tableau.
    */
   @SuppressWarnings("unchecked")
   public static <T> T[] splice(T[] pArray, int pStart, int pCount, T... pAddValues) {
      // Size is the old length, minus the removed count, plus the inserted count. Example: length
      // 5, remove 2, insert 3 gives 6.
      int vNewSize = pArray.length - pCount + (pAddValues != null ? pAddValues.length : 0);
      // The new array keeps the runtime component type of pArray, not the type of pAddValues.
      T[] vNewArr = (T[])Array.newInstance(pArray.getClass().getComponentType(), vNewSize);
      if (pStart > 0) {
         System.arraycopy(pArray, 0, vNewArr, 0, pStart);

      }
      if (pAddValues != null && pAddValues.length > 0) {
         System.arraycopy(pAddValues, 0, vNewArr, pStart, pAddValues.length);
      }
      // This is the first element kept after the removed range; if it reaches the end there is no
      // tail to copy.
      int vNext = pStart + pCount;
      if (vNext < pArray.length) {
         // The tail is placed right after the inserted values, so it shifts by (inserted count -
         // pCount).
         System.arraycopy(pArray, vNext, vNewArr, pStart + (pAddValues != null ? pAddValues.length : 0), pArray.length - vNext);
      }
      return vNewArr;
   }


   /**
    * Joint, en les séparant par un espace, toutes les représentations textuelles des objets d'un tableau (obtenues par appel de <code>toString()</code>).
    * @param pArray peut être null.
    * @return appel de <code>toString()</code> pour chaque élément {@code Object} du tableau, chaque élément (à droite) étant séparé par un espace du précédent (à gauche).
    */
   public static String join(Object[] pArray) throws IOException {
      // The pooled builder is turned into a String and given back to the pool in a single call.
      return PoolBuffers.getStringAndFreeStringBuilder((StringBuilder)join(pArray, PoolBuffers.<StringBuilder> popStringBuilder(), " ", "null"));
   }

   /**
    * Joint, en les séparant par un espace, toutes les représentations textuelles des objets d'un tableau (obtenues par appel de <code>toString()</code>).
    * <p>
    * Les éléments <code>null</code> contenus dans le tableau sont conservés, et traduits par la chaîne "null".
    * @param pArray tableau des termes à joindre, peut être null.
    * @param pBuf le buffer dans lequel écrire le résultat.
    * @return automatic, le buffer <code>pBuf</code>.
    */
   public static Appendable join(Object[] pArray, Appendable pBuf) throws IOException {
      return join(pArray, pBuf, " ", "null");
   }

   public static Appendable join(Object[] pArray, Appendable pBuf, String pSeparator, String pIfNull) throws IOException {
      if (pArray != null) {
         // The last element is written outside the loop so that no separator is left trailing. An
         // empty array appends nothing.
         int vLast = pArray.length - 1;
         if (vLast >= 0) {
            for (int i = 0; i < vLast; i++) {
               Object vObject = pArray[i];
               pBuf.append((vObject == null) ? pIfNull : vObject.toString());
               pBuf.append(pSeparator);
            }
            Object vObject = pArray[vLast];
            pBuf.append((vObject == null) ? pIfNull : vObject.toString());
         }
      }
      return pBuf;
   }

}
