package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Classe contenant les méthodes statiques utilitaires pour les <code>java.util.Collection</code>s.
 * <p>
 * Propose également un ensemble d'<code>Iterator</code>s qui ne sont pas fournis par <code>java.util</code>, notamment les unions,
 * différences et intersections d'<code>Iterator</code>s sur des valeurs triées.
 * <p>
 * Il y a aussi une recherche dichotomique dans des listes possédant des <i>trous</i> (des valeurs nulles).
 * 
 */
public class CollectionUtil {
   /**
    * Constante vers un <code>Iterator</code> vide.
    */
   public final static Iterator EMPTY_ITERATOR = new EmptyIterator();

   /**
    * This iterator never holds a value, so next() is driven only by hasNext() returning false.
    */
   public static class EmptyIterator <E> extends IteratorBufferedNextBase<E> {
      public boolean hasNext() {
         return false;
      }
   }

   /**
    * Renvoie un itérateur non modifiable et constant sur un ensemble vide.
    * @return automatic.
    */
   public final static Iterator emptyIterator() {
      // This is one shared raw instance; it carries no state, so sharing it is harmless.
      return EMPTY_ITERATOR;
   }

   public static class SingletonIterator <E> extends IteratorBufferedNextBase<E> {
      public SingletonIterator(E pSingleton) {
         fNext = pSingleton;
      }

      public boolean hasNext() {
         // A null entry counts as absent, so the iterator is empty when built with null.
         return fNext != null;
      }
   }

   /**
    * Crée un itérateur non modifiable sur un ensemble contenant une seule entrée.
    * @param pEntry l'entrée de l'ensemble, si <tt>null</tt> l'itérateur est vide.
    */
   public final static <E> Iterator<E> newSingletonIterator(E pEntry) {
      return new SingletonIterator<E>(pEntry);
   }

   /**
    * Renvoie un itérateur non modifiable et constant sur une collection.
    * @param pIt l'itérateur que l'on souhaite non modifiable (et en lecture seule).
    * @return automatic.
    */
   public final static <E> Iterator<E> unmodifiableIterator(final Iterator<E> pIt) {
      return new Iterator<E>() {
         @Override
         public boolean hasNext() {
            return pIt.hasNext();
         }

         @Override
         public E next() {
            return pIt.next();
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException("Remove operation not supported.");
         }
      };
   }

   /**
    * Ajoute tous les éléments d'un itérateur dans une collection, la collection étant alors retournée en sortie.
    * @param pIt l'itérateur qui servira à alimenter la collection, si <tt>null</tt> ne modifie pas la collection.
    * @param pCollectionToAppend la collection où l'on souhaite accrocher tous les éléments de l'itérateur.
    * @return la collection initialement passée en paramètre avec tous les éléments de l'itérateur ajoutés.
    */
   public final static <E> Collection<E> iterator2Collection(Iterator<E> pIt, Collection<E> pCollectionToAppend) {
      if (pIt != null) {
         while (pIt.hasNext()) {
            pCollectionToAppend.add(pIt.next());
         }
      }
      return pCollectionToAppend;
   }

   /**
    * Crée une nouvelle <code>ArrayList</code> et ajoute dedans tous les éléments d'un itérateur.
    * @param pIt l'itérateur qui servira à alimenter la liste.
    * @return une <code>java.util.ArrayList</code> contenant tous les éléments de l'itérateur.
    */
   @SuppressWarnings("unchecked")
   public final static <E> ArrayList<E> iterator2List(Iterator<E> pIt) {
      // The cast holds because the collection passed in is always a new ArrayList.
      return (ArrayList<E>)iterator2Collection(pIt, new ArrayList<E>());
   }

   /**
    * 
    * Renvoie un itérateur sur l'union de deux itérateurs triés selon un comparateur.
    * 
    * @param pIt1 un premier itérateur de valeur.
    * @param pIt2 un second itérateur de valeur.
    * @param pComparator le comparateur, si <code>null</code> la comparaison naturelle est utilisée.
    * @return automatic.
    */
   @SuppressWarnings("unchecked")
   public final static <E> Iterator<E> newUnionSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<? super E> pComparator) {
      return new UnionSortedIterator<E>(pIt1, pIt2, (Comparator<E>) pComparator);
   }


   /**
    * 
    * Renvoie un itérateur sur l'intersection de deux itérateurs triés selon un comparateur.
    * 
    * @param pIt1 un premier itérateur de valeur. Si ce paramètre est vide, l'intersection est vide.
    * @param pIt2 un second itérateur de valeur. Si ce paramètre est vide, l'intersection est vide.
    * @param pComparator le comparateur, si <code>null</code> la comparaison naturelle est utilisée.
    * @return automatic.
    */
   @SuppressWarnings("unchecked")
   public final static <E> Iterator<E> newIntersectSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<? super E> pComparator) {
      return new IntersectSortedIterator<E>(pIt1, pIt2, (Comparator<E>) pComparator);
   }

   /**
    * 
    * Renvoie un itérateur sur la différence de deux itérateurs triés selon un comparateur, il s'agit d'enlever les valeurs de <code>pIt2</code> dans <code>pIt1</code>.
    * 
    * @param pIt1 un premier itérateur de valeur.
    * @param pIt2 un second itérateur de valeur.
    * @param pComparator le comparateur, si <code>null</code> la comparaison naturelle est utilisée.
    */
   @SuppressWarnings("unchecked")
   public final static <E> Iterator<E> newExcludeSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<? super E> pComparator) {
      return new ExcludeSortedIterator<E>(pIt1, pIt2, (Comparator<E>) pComparator);
   }

   /**
    * 
    * Renvoie un itérateur sur l'union de <code>N</code> itérateurs triés.
    * @see CollectionUtil#newUnionSortedIterator(Iterator, Iterator, Comparator) Union de deux itérateurs triés.
    * @param pIterators une liste d'itérateurs. Si ce paramètre est vide, cette procédure renvoie un itérateur vide.
    * @param pComparator un moyen de comparer les valeurs des itérateurs
    * @return automatic
    */
   @SuppressWarnings("unchecked")
   public final static <E> Iterator<E> newUnionSortedIterator(List<Iterator<E>> pIterators, Comparator<? super E> pComparator) {
      int vCountIt = pIterators.size();
      // Three or more iterators use the N-way merge, two use the pairwise union, and zero gives
      // the shared empty iterator.
      if (vCountIt > 2) {
         return new UnionSortedNIterator<E>(pIterators, (Comparator<E>) pComparator);
      }
      if (vCountIt == 2) {
         return new UnionSortedIterator<E>(pIterators.get(0), pIterators.get(1), (Comparator<E>) pComparator);
      }
      // With one iterator it is returned unwrapped, so remove() stays whatever that iterator
      // supports.
      if (vCountIt == 1) {
         return pIterators.get(0);
      }
      return emptyIterator();
   }


   /**
    * Itérateur sur l'intersection de deux itérateurs triés.
    * <p>
    * Attention, la gestion de la comparaison des valeurs devient problèmatique si les valeurs sont null.
    */
   public static class IntersectSortedIterator <E> extends IteratorBufferedNextBase<E> {
      protected Comparator<E>  fComparator = null;
      protected Iterator<E>    fIt1        = null;
      protected Iterator<E>    fIt2        = null;
      protected E              fNextIt1    = null, fNextIt2 = null;

      public IntersectSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2) {
         this.fIt1 = pIt1;
         this.fIt2 = pIt2;
      }

      public IntersectSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<E> pComparator) {
         this.fIt1 = pIt1;
         this.fIt2 = pIt2;
         this.fComparator = pComparator;
      }

      public boolean hasNext() {
         // A value already buffered and not yet consumed by next() is kept, so repeated hasNext()
         // calls do not advance.
         if (fNext != null) {
            return true;
         }
         while (true) {
            // Only a consumed side is refilled, so the smaller pending value is the only one
            // dropped each round.
            if (fNextIt1 == null && fIt1.hasNext()) {
               fNextIt1 = fIt1.next();
            }
            if (fNextIt2 == null && fIt2.hasNext()) {
               fNextIt2 = fIt2.next();
            }
            // When either side runs out no further match is possible. A null element also looks
            // like exhaustion and ends iteration.
            if (fNextIt1 != null && fNextIt2 != null) {
               int vComp = 0;
               if (fComparator != null) {
                  vComp = fComparator.compare(fNextIt1, fNextIt2);
               } else {
                  vComp = ((Comparable<E>)fNextIt1).compareTo(fNextIt2);
               }
               // On a match both pending values are consumed, so a value shared once by both sides
               // comes out once.
               if (vComp == 0) {
                  fNext = fNextIt1;
                  fNextIt1 = null;
                  fNextIt2 = null;
                  return true;
               } else if (vComp < 0) {
                  fNextIt1 = null;
               } else {
                  fNextIt2 = null;
               }
            } else {
               return false;
            }
         }
      }
   };


   /**
    * Itérateur sur la différence de deux itérateurs triés : les valeurs de <code>fIt1</code> absentes de <code>fIt2</code>.
    * <p>
    * Attention, la gestion de la comparaison des valeurs devient problèmatique si les valeurs sont null.
    */
   public static class ExcludeSortedIterator <E> extends IteratorBufferedNextBase<E> {
      protected Comparator<E> fComparator = null;
      protected Iterator<E>   fIt1        = null;
      protected Iterator<E>   fIt2        = null;
      protected E             fNextIt1    = null, fNextIt2 = null;

      public ExcludeSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2) {
         this.fIt1 = pIt1;
         this.fIt2 = pIt2;
      }

      public ExcludeSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<E> pComparator) {
         this.fIt1 = pIt1;
         this.fIt2 = pIt2;
         this.fComparator = pComparator;
      }

      public boolean hasNext() {
         if (fNext != null) {
            return true;
         }
         while (true) {
            if (fNextIt1 == null && fIt1.hasNext()) {
               fNextIt1 = fIt1.next();
            }
            if (fNextIt2 == null && fIt2.hasNext()) {
               fNextIt2 = fIt2.next();
            }
            if (fNextIt1 != null) {
               if (fNextIt2 != null) {
                  int vComp = 0;
                  if (fComparator != null) {
                     vComp = fComparator.compare(fNextIt1, fNextIt2);
                  } else {
                     vComp = ((Comparable<E>)fNextIt1).compareTo(fNextIt2);
                  }
                  // Values equal on both sides are dropped together, and pIt2 advances only while
                  // its value is smaller.
                  if (vComp == 0) {
                     fNextIt1 = null;
                     fNextIt2 = null;
                  } else if (vComp < 0) {
                     fNext = fNextIt1;
                     fNextIt1 = null;
                     return true;
                  } else {
                     fNextIt2 = null;
                  }
               } else {
                  // Once pIt2 is exhausted, everything left in pIt1 is emitted as is.
                  fNext = fNextIt1;
                  fNextIt1 = null;
                  return true;
               }
            } else {
               return false;
            }
         }
      }
   }

   public static class UnionSortedIterator <E> extends IteratorBufferedNextBase<E> {
      protected Comparator<E> fComparator = null;
      protected Iterator<E>   fIt1        = null;
      protected Iterator<E>   fIt2        = null;
      protected E             fNextIt1    = null, fNextIt2 = null;

      public UnionSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2) {
         this.fIt1 = pIt1;
         this.fIt2 = pIt2;
      }

      public UnionSortedIterator(Iterator<E> pIt1, Iterator<E> pIt2, Comparator<E> pComparator) {
         this.fIt1 = pIt1;
         this.fIt2 = pIt2;
         this.fComparator = pComparator;
      }

      public boolean hasNext() {
         if (fNext != null) {
            return true;
         }
         // The smaller of the two pending values is emitted first, which keeps the output sorted
         // as long as both inputs are sorted.
         if (fNextIt1 == null && fIt1.hasNext()) {
            fNextIt1 = fIt1.next();
         }
         if (fNextIt2 == null && fIt2.hasNext()) {
            fNextIt2 = fIt2.next();
         }
         if (fNextIt1 == null) {
            if (fNextIt2 == null) {
               return false;
            } else {
               fNext = fNextIt2;
               fNextIt2 = null;
               return true;
            }
         } else {
            if (fNextIt2 == null) {
               fNext = fNextIt1;
               fNextIt1 = null;
               return true;
            } else {
               int vComp = 0;
               if (fComparator != null) {
                  vComp = fComparator.compare(fNextIt1, fNextIt2);
               } else {
                  vComp = ((Comparable<E>)fNextIt1).compareTo(fNextIt2);
               }
               // An equal value is emitted once and both sides advance, so a value common to both
               // inputs does not repeat.
               if (vComp == 0) {
                  fNext = fNextIt1;
                  fNextIt1 = null;
                  fNextIt2 = null;
                  return true;
               } else if (vComp < 0) {
                  fNext = fNextIt1;
                  fNextIt1 = null;
                  return true;
               } else {
                  fNext = fNextIt2;
                  fNextIt2 = null;
                  return true;
               }
            }
         }
      }
   }

   public static class UnionSortedNIterator <E> extends IteratorBufferedNextBase<E> {
      protected Comparator<E>   fComparator   = null;
      protected List<Iterator<E>> fIterators     = null;
      protected E[]             fNexts        = null;
      protected boolean[]       fResults      = null; // vrai si fNexts[i] est non null et inférieur ou égal aux candidats précédents
      protected int             fNextIdx      = -1;   // index de l'itérateur courant ; -1 : non initialisé, -2 : terminé

      public UnionSortedNIterator(List<Iterator<E>> pIterators) {
         this.fIterators = pIterators;
         this.fComparator = null;
      }

      public UnionSortedNIterator(List<Iterator<E>> pIterators, Comparator<E> pComparator) {
         this.fIterators = pIterators;
         this.fComparator = pComparator;
      }

      @SuppressWarnings("unchecked")
      protected void xInit() {
         // The buffers are built lazily on the first hasNext(), so the iterators are not read when
         // the object is constructed.
         fNexts = (E[])new Object[fIterators.size()];
         fResults = new boolean[fNexts.length];
         fNext = null;
         if (fResults.length > 0) {
            for (int i = 0; i < fNexts.length; i++) {
               try {
                  // next() is called without hasNext(), and exhaustion is detected through
                  // NoSuchElementException, which maps to null.
                  fNexts[i] = fIterators.get(i).next();
               } catch (NoSuchElementException e) {
                  fNexts[i] = null;
               }
            }
            int vCurrentNextIdx;
            if (fNexts[0] != null) {
               fResults[0] = true;
               vCurrentNextIdx = 0;
            } else {
               fResults[0] = false;
               vCurrentNextIdx = -1;
            }
            // A single left-to-right pass keeps vCurrentNextIdx on the smallest value seen so far.
            // fResults marks each index that was the minimum at the moment it was reached.
            for (int i = 1; i < fNexts.length; i++) {
               if (vCurrentNextIdx >= 0 && fNexts[vCurrentNextIdx] != null) {
                  if (fNexts[i] == null) {
                     fResults[i] = false;
                  } else {
                     int vComp;
                     if (fComparator != null) {
                        vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]);
                        // A value equal to the current minimum is a duplicate, so this iterator is
                        // advanced past it until it holds a different value or runs out.
                        while (vComp == 0) {
                           try {
                              fNexts[i] = fIterators.get(i).next();
                              vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]);
                           } catch (NoSuchElementException e) {
                              fNexts[i] = null;
                              vComp = -1;
                           }
                        }
                     } else {
                        vComp = ((Comparable<E>) fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);
                        while (vComp == 0) {
                           try {
                              fNexts[i] = fIterators.get(i).next();
                              vComp = ((Comparable<E>) fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);
                           } catch(NoSuchElementException e) {
                              fNexts[i] = null;
                              vComp = -1;
                           }
                        }
                     }
                     fResults[i] = (vComp >= 0);
                     if (fResults[i]) {
                        vCurrentNextIdx = i;
                     }
                  }
               } else {
                  // With no candidate so far, this index becomes the candidate even when its value
                  // is null.
                  fResults[i] = (fNexts[i] != null);
                  vCurrentNextIdx = i;
               }
            }
            if (vCurrentNextIdx >= 0) {
               fNextIdx = vCurrentNextIdx;
               fNext = fNexts[vCurrentNextIdx];
            } else {
               fNext = null;
            }
            if (fNext == null) {
               // -2 marks the merge as finished, so later hasNext() calls return false
               // immediately.
               fNextIdx = -2;
            }
         }
      }

      @SuppressWarnings("unchecked")
      public boolean hasNext() {
         if (fNextIdx < 0) {
            if (fNextIdx == -1) {
               xInit();
            }
            if (fNextIdx == -2) {
               return false;
            }
         }
         if (fNext != null) {
            return true;
         }

         int vCurrentNextIdx;
         try {
            // Only the iterator that supplied the value just consumed is advanced; the others keep
            // their buffered values.
            fNexts[fNextIdx] = fIterators.get(fNextIdx).next();
         } catch (NoSuchElementException e) {
            fNexts[fNextIdx] = null;
         }
         // The lookup walks back to the nearest earlier index marked as a minimum, which serves as
         // the comparison base for the refreshed value.
         for (vCurrentNextIdx = fNextIdx - 1; vCurrentNextIdx >= 0 && !fResults[vCurrentNextIdx]; vCurrentNextIdx--) {
            ;
         }
         if (fNexts[fNextIdx] == null) {
            fResults[fNextIdx] = false;
         } else if (vCurrentNextIdx < 0) {
            fResults[fNextIdx] = true;
            vCurrentNextIdx = fNextIdx;
         } else {
            int vComp;
            if (fComparator != null) {
               vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[fNextIdx]);
               while (vComp == 0) {
                  try {
                     fNexts[fNextIdx] = fIterators.get(fNextIdx).next();
                     vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[fNextIdx]);
                  } catch(NoSuchElementException e) {
                     fNexts[fNextIdx] = null;
                     vComp = -1;
                  }
               }
            } else {
               vComp = ((Comparable<E>) fNexts[vCurrentNextIdx]).compareTo(fNexts[fNextIdx]);
               while (vComp == 0) {
                  try {
                     fNexts[fNextIdx] = fIterators.get(fNextIdx).next();
                     vComp = ((Comparable<E>) fNexts[vCurrentNextIdx]).compareTo(fNexts[fNextIdx]);
                  } catch(NoSuchElementException e) {
                     fNexts[fNextIdx] = null;
                     vComp = -1;
                  }
               }
            }
            fResults[fNextIdx] = (vComp >= 0);
            if (fResults[fNextIdx]) {
               vCurrentNextIdx = fNextIdx;
            }
         }
         // The indices after the refreshed one are compared again against the running minimum, and
         // equal values are skipped as duplicates.
         for (int i = fNextIdx + 1; i < fNexts.length; i++) {
            if (vCurrentNextIdx >= 0 && fNexts[vCurrentNextIdx] != null) {
               if (fNexts[i] == null) {
                  fResults[i] = false;
               } else {
                  int vComp;
                  if (fComparator != null) {
                     vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]);
                     while (vComp == 0) {
                        try {
                           fNexts[i] = fIterators.get(i).next();
                           vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]);
                        } catch(NoSuchElementException e) {
                           fNexts[i] = null;
                           vComp = -1;
                        }
                     }
                  } else {
                     vComp = ((Comparable<E>) fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);
                     while (vComp == 0) {
                        try {
                           fNexts[i] = fIterators.get(i).next();
                           vComp = ((Comparable<E>) fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);
                        } catch(NoSuchElementException e) {
                           fNexts[i] = null;
                           vComp = -1;
                        }
                     }
                  }
                  fResults[i] = (vComp >= 0);
                  if (fResults[i]) {
                     vCurrentNextIdx = i;
                  }
               }
            } else {
               fResults[i] = (fNexts[i] != null);
               vCurrentNextIdx = i;
            }
         }
         if (vCurrentNextIdx >= 0) {
            fNextIdx = vCurrentNextIdx;
            fNext = fNexts[vCurrentNextIdx];
         } else {
            fNext = null;
         }
         if (fNext == null) {
            fNextIdx = -2;
         }
         return (fNext != null);
      }
   }

   /**
    * Joins the elements' string forms with a space, as ArrayUtils.join does for arrays ("null" for a
    * null element).
    */
   public static String join(Collection<?> pCollection) {
      StringBuilder vBuf = new StringBuilder();
      boolean vFirst = true;
      for (Object vElem : pCollection) {
         if (!vFirst) vBuf.append(' ');
         vFirst = false;
         vBuf.append(vElem == null ? "null" : vElem.toString());
      }
      return vBuf.toString();
   }

   /**
    * Process a binary search in a list with empty entries (null values).
    * <p>
    * This search method uses comparison between values ( < or > ), the values must so implement the Comparable interface.
    * <p>
    * Returns the index of the key if found, otherwise <code>-(insertion point + 1)</code>.
    */
   public static <E> int binarySearchWithHole(List<E> pList, E pKey) {
      int vLow = 0, vMid, vMidNotNull, vHigh = pList.size() - 1;
      E vMidVal;
      // Null entries at both ends are trimmed first, so vLow and vHigh start on non-null values.
      while (vHigh >= vLow && pList.get(vHigh) == null) {
         vHigh--;
      }
      while (vHigh >= vLow && pList.get(vLow) == null) {
         vLow++;
      }
      while (vLow <= vHigh) {
         // The shift by 1 halves the sum. This can overflow only when a list holds more than about
         // 2^30 elements.
         vMid = (vLow + vHigh) >> 1;
         vMidNotNull = vMid;
         vMidVal = pList.get(vMidNotNull);
         // A null middle entry is replaced by the next non-null entry to its right. vHigh is
         // checked before reading, so the scan stays within the bounds.
         while(vMidVal == null) {
            if (vMidNotNull > vHigh) {
               vHigh = vMid - 1;
               break;
            }
            vMidVal = pList.get(++vMidNotNull);
         }
         if(vMidVal != null) {
            @SuppressWarnings("unchecked")
            int cmp = ((Comparable<E>) vMidVal).compareTo(pKey);
            if (cmp < 0) {
               // vLow moves past the non-null entry that was actually compared, not past vMid.
               vLow = vMidNotNull + 1;
            } else if (cmp > 0) {
               vHigh = vMid - 1;
            } else {
               return vMidNotNull; // found
            }
         }
      }
      // Like Collections.binarySearch, a missing key returns -(insertion point + 1), so 0 as the
      // insertion point gives -1.
      return -(vLow + 1); // pKey not found.
   }
   
   /**
    * Process a binary search in a list with empty entries (null values).
    * <p>
    * If no comparator, this search method uses comparison between values ( < or > ), and so values must implement the Comparable interface.
    * <p>
    * There is absolutly no warranty if the key is not existing in the list.
    */
   public static <E> int binarySearchWithHole(List<E> pList, E pKey, Comparator<? super E> pComparator) {
      // Without a comparator this falls back to natural ordering, so elements must then implement
      // Comparable.
      if (pComparator== null) {
         return binarySearchWithHole(pList, pKey);
      }
      int vLow = 0, vMid, vMidNotNull, vHigh = pList.size() - 1;
      E vMidVal;
      while (vHigh >= vLow && pList.get(vHigh) == null) {
         vHigh--;
      }
      while (vHigh >= vLow && pList.get(vLow) == null) {
         vLow++;
      }
      while (vLow <= vHigh) {
         vMid = (vLow + vHigh) >> 1;
         vMidNotNull = vMid;
         vMidVal = pList.get(vMidNotNull);
         while(vMidVal == null) {
            if (vMidNotNull > vHigh) {
               vHigh = vMid - 1;
               break;
            }
            vMidVal = pList.get(++vMidNotNull);
         }
         // The -1 is never used, because the branch below handles only a non-null value.
         int cmp = vMidVal == null ? -1 : pComparator.compare(vMidVal, pKey);
         if(vMidVal != null) {
            if (cmp < 0) {
               vLow = vMidNotNull + 1;
            } else if (cmp > 0) {
               vHigh = vMid - 1;
            } else {
               return vMidNotNull; // found
            }
         }
      }
      return -(vLow + 1); // pKey not found.
   }
}
