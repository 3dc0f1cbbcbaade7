/*
 * Static helpers that lazily combine ascending sorted iterators into their union, intersection or
 * difference, plus a binary search over sorted lists that contain null holes. Each merge iterator
 * keeps one pending head element per input and a buffered result fNext. hasNext() pulls from the
 * inputs, picks the result and caches it; next() hands it out and clears the cache so the
 * following hasNext() advances. Because null in a head slot or in fNext means "nothing pending",
 * inputs must not yield null elements. All inputs must be sorted by the same ordering: the given
 * Comparator or, when it is null, their natural Comparable ordering.
 */
package com.velvevo.s.fw.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class HCollections {   

  /**
   * One shared instance is enough because HEmptyIterator has no state; hEmptyIterator() and the
   * zero-input union both return it.
   */
  public static final Iterator EMPTY_ITERATOR = new HEmptyIterator();

  public static final Iterator hEmptyIterator() {
    return EMPTY_ITERATOR;
  }

  /**
   * A null argument yields an iterator that is already exhausted, since HSingletonIterator treats
   * null as nothing pending.
   */
  public static final Iterator hSingletonIterator(Object pUniqObject) {
    return new HSingletonIterator(pUniqObject);
  }
  
  @SuppressWarnings("unchecked")
  public static final Iterator hUnionSortedIterator(List pIterators, Comparator pComparator) {
    Iterator vResult = null;
    // Picks the merge by input count. Three or more inputs go to the N-way iterator and two to the
    // pairwise one. A single input is returned as is, with no merging, and an empty list gives the
    // shared empty iterator. Elements of pIterators must be Iterators, or the casts throw
    // ClassCastException.
    if (pIterators.size() > 2) {
      vResult = new HUnionSortedNIterator(pIterators, pComparator);
    } else if (pIterators.size() == 1) {
      vResult = (Iterator)pIterators.get(0);
    } else if (pIterators.size() == 2) {
      vResult = new HUnionSortedIterator((Iterator)pIterators.get(0), (Iterator)pIterators.get(1), pComparator);
    } else {
      vResult = hEmptyIterator();
    }
    return vResult;
  }

  @SuppressWarnings("unchecked")
  public static final Iterator hUnionSortedIterator(List pIterators) {
    Iterator vResult = null;
    // Same dispatch as the overload above, but every merge it builds compares elements by their
    // natural Comparable ordering.
    if (pIterators.size() > 2) {
      vResult = new HUnionSortedNIterator(pIterators);
    } else if (pIterators.size() == 1) {
      vResult = (Iterator)pIterators.get(0);
    } else if (pIterators.size() == 2) {
      vResult = new HUnionSortedIterator((Iterator)pIterators.get(0), (Iterator)pIterators.get(1));
    } else {
      vResult = hEmptyIterator();
    }
    return vResult;
  }
  
  public static final Iterator hUnionSortedIterator(Iterator pIt1, Iterator pIt2, Comparator pComparator) {
    return new HUnionSortedIterator(pIt1, pIt2, pComparator);
  }
  
  public static final Iterator hIntersectSortedIterator(Iterator pIt1, Iterator pIt2, Comparator pComparator) {
    return new HIntersectSortedIterator(pIt1, pIt2, pComparator);
  }

  public static final Iterator hExcludeSortedIterator(Iterator pIt1, Iterator pIt2, Comparator pComparator) {
    return new HExcludeSortedIterator(pIt1, pIt2, pComparator);
  }

  public static final Iterator hUnionSortedIterator(Iterator pIt1, Iterator pIt2) {
    return new HUnionSortedIterator(pIt1, pIt2);
  }
    
  public static final Iterator hIntersectSortedIterator(Iterator pIt1, Iterator pIt2) {
    return new HIntersectSortedIterator(pIt1, pIt2);
  }

  public static final Iterator hExcludeSortedIterator(Iterator pIt1, Iterator pIt2) {
    return new HExcludeSortedIterator(pIt1, pIt2);
  }

  /**
   * Drains pIt completely into pColl in iteration order, so pIt is exhausted afterwards; the
   * collection's own add rules decide what happens to duplicates.
   */
  public static final void hAppendCollection(Collection pColl, Iterator pIt) {
    while (pIt.hasNext()) {
      pColl.add(pIt.next());
    }
  }
  
  
  /**
   * Iterator with no elements; next() throws NoSuchElementException as the Iterator contract
   * requires.
   */
  public static class HEmptyIterator implements Iterator {

    public boolean hasNext() {
      return false;
    }
    
    public Object next() {
      throw new NoSuchElementException();
    }
    
    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");
    }
  }
  

  public static class HSingletonIterator implements Iterator {

    /**
     * Holds the element not yet returned; next() sets it to null, which is how hasNext() learns
     * the single element has been consumed.
     */
    Object                                       fNext                    = null;
    
    public HSingletonIterator(Object pSingleton) {
      fNext = pSingleton;
    }
    
    public boolean hasNext() {
      return fNext != null;
    }
    
    public Object next() {
      Object vResult = fNext;
      if (vResult == null) throw new NoSuchElementException();
      else fNext = null;
      return vResult;
    }
    
    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");
    }
  }
  
  /**
   * Merges two sorted inputs into one sorted stream, emitting only one copy when both heads
   * compare equal, so [1, 3] with [1, 2] yields 1, 2, 3. Duplicates within a single input are
   * still returned each time.
   */
  public static class HUnionSortedIterator implements Iterator {

    Comparator                                         fComparator              = null;

    Iterator                                           fIt1                     = null;

    Iterator                                           fIt2                     = null;

    /**
     * fNextIt1 and fNextIt2 hold the head read from each input but not yet emitted; null means the
     * slot is empty and must be refilled from its iterator.
     */
    Object                                       fNextIt1                 = null;

    Object                                       fNextIt2                 = null;

    /**
     * Result computed by hasNext() and not yet returned by next(); while it is non-null, repeated
     * hasNext() calls change nothing.
     */
    Object                                       fNext                    = null;

    /**
     * With no comparator, elements must implement Comparable, or hasNext() throws
     * ClassCastException when it compares two heads.
     */
    public HUnionSortedIterator(Iterator pIt1, Iterator pIt2) {
      fIt1 = pIt1;
      fIt2 = pIt2;
    }

    public HUnionSortedIterator(Iterator pIt1, Iterator pIt2, Comparator pComparator) {
      fIt1 = pIt1;
      fIt2 = pIt2;
      fComparator = pComparator;
    }

    public boolean hasNext() {
      // A pending result must not be replaced, or an element would be skipped.
      if (fNext != null) return true;
      // Only empty slots are refilled, so a head that lost the previous comparison stays for the
      // next round.
      if (fNextIt1 == null) {
        if (fIt1.hasNext()) {
          fNextIt1 = fIt1.next();
        }
      }
      if (fNextIt2 == null) {
        if (fIt2.hasNext()) {
          fNextIt2 = fIt2.next();
        }
      }
      // When one input is exhausted, the other's head passes through without comparison.
      if (fNextIt1 == null) {
        if (fNextIt2 == null) {
          return false;
        } else {
          fNext = fNextIt2;
          fNextIt2 = null;
        }
      } else if (fNextIt2 == null) {
        fNext = fNextIt1;
        fNextIt1 = null;
      } else {
        int vComp = fComparator != null ? fComparator.compare(fNextIt1, fNextIt2) : ((Comparable)fNextIt1).compareTo(fNextIt2);
        // Equal heads: the first input's copy is emitted and both are discarded, which removes the
        // duplicate across inputs.
        if (vComp == 0) {
          fNext = fNextIt1;
          fNextIt1 = null;
          fNextIt2 = null;
        } else if (vComp < 0) {
          fNext = fNextIt1;
          fNextIt1 = null;
        } else {
          fNext = fNextIt2;
          fNextIt2 = null;
        }
      }
      return true;
    }

    /**
     * Returns the cached result, computing it first if hasNext() was not called; clearing fNext
     * afterwards lets the next hasNext() advance the inputs.
     */
    public Object next() {
      Object vResult = fNext;
      if (fNext == null) {
        if (!hasNext()) throw new NoSuchElementException();
        else vResult = fNext;
      }
      fNext = null;
      return vResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");
    }

  }

  /**
   * N-way sorted union. Each scan walks the inputs left to right, tracking the running minimum of
   * their heads. Any later input whose head equals that minimum is skipped forward, so a value
   * held by several inputs at once is emitted once. With inputs [1, 4], [2, 4] and [3] it emits 1,
   * 2, 3, 4; the second input's 4 is skipped when it ties with the first input's head.
   */
  public static class HUnionSortedNIterator implements Iterator {

    Comparator                                         fComparator              = null;

    List                                               fIterators               = null;

    /**
     * fNexts[i] is the current head of input i, or null once that input is exhausted.
     */
    Object[]                                       fNexts                   = null;

    /**
     * fResults[i] is true when input i's head became the new running minimum as the scan reached
     * i. The last true entry below an index therefore marks the minimum of all heads before it,
     * which lets hasNext() restart the scan at the consumed input instead of at zero.
     */
    boolean[]                                          fResults                 = null;

    /**
     * -1 before the first scan, -2 once every input is exhausted, otherwise the index of the input
     * whose head is the current result.
     */
    int                                                fNextIdx                 = -1;

    /**
     * Result chosen by the last scan and not yet returned; fNexts[fNextIdx] holds the same
     * element.
     */
    Object                                       fNext                    = null;

    /**
     * The list is read by index on every scan, while the head arrays are sized from it only once,
     * on the first hasNext().
     */
    public HUnionSortedNIterator(List pIterateurs, Comparator pComparator) {
      fIterators = pIterateurs;
      fComparator = pComparator;
    }

    public HUnionSortedNIterator(List pIterateurs) {
      fIterators = pIterateurs;
      fComparator = null;
    }
    
    /**
     * First scan, run lazily from hasNext(): reads one head from every input, then walks left to
     * right to find the smallest head and fill fResults.
     */
    @SuppressWarnings("unchecked")
    private void xInit() {
      fNexts = new Object[fIterators.size()];
      fResults = new boolean[fNexts.length];
      fNext = null;
      if (fResults.length > 0) {
        for (int i = 0; i < fNexts.length; i++) {
          // Reads with next() and treats NoSuchElementException as an empty input, so inputs must
          // throw it when exhausted.
          try { fNexts[i] = ((Iterator)fIterators.get(i)).next(); } catch (NoSuchElementException e) { fNexts[i] = null; }
        }
        int vCurrentNextIdx;
        if (fNexts[0] != null) {
          fResults[0] = true;
          vCurrentNextIdx = 0;
        } else {
          fResults[0] = false;
          vCurrentNextIdx = -1;
        }
        for (int i = 1; i < fNexts.length; i++) {
          // With no usable minimum yet, this input's head, even a null one, becomes the reference;
          // it counts as a minimum only when non-null.
          if (vCurrentNextIdx < 0 || fNexts[vCurrentNextIdx] == null) {
            fResults[i] = fNexts[i] != null;
            vCurrentNextIdx = i;
          } else {
            if (fNexts[i] == null) {
              fResults[i] = false;
            } else {
              int vComp;
              if (fComparator != null) {
                vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]);
                // On a tie with the running minimum, this input advances until its head differs or
                // it runs out. Running out forces -1, which ends the loop and marks the input as
                // not the minimum.
                while (vComp == 0) {
                  try { fNexts[i] = ((Iterator)fIterators.get(i)).next(); vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]); } catch (NoSuchElementException e) { fNexts[i] = null; vComp = -1; }
                }
              } else {
                vComp = ((Comparable)fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);
                while (vComp == 0) {
                  try { fNexts[i] = ((Iterator)fIterators.get(i)).next(); vComp = ((Comparable)fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);} catch (NoSuchElementException e) { fNexts[i] = null; vComp = -1; }
                }
              }
              // After the tie loop vComp is never 0, so true here means this head is strictly
              // smaller than the running minimum and takes its place.
              fResults[i] = vComp >= 0;
              if (fResults[i]) {
                vCurrentNextIdx = i;
              }
            }
          }
        }
        if (vCurrentNextIdx >= 0) {
          fNextIdx = vCurrentNextIdx;
          fNext = fNexts[vCurrentNextIdx];
        } else {
          fNext = null;
        }
        // With no non-null head anywhere, exhaustion is recorded so later calls return false
        // without rescanning.
        if (fNext == null) {
          fNextIdx = -2;
        }
      }

    }

    @SuppressWarnings("unchecked")
    public boolean hasNext() {
      // -1 triggers the first scan; -2 means done.
      if (fNextIdx < 0)  {
        if (fNextIdx == -1) {
          xInit();
        }
        if (fNextIdx == -2) {
          return false;
        }
      }
      // After xInit() the first result is already cached here.
      if (fNext != null) return true;

      try {
        // Replaces the head just consumed with that input's next element, or with null if it has
        // run out.
        fNexts[fNextIdx] = ((Iterator)fIterators.get(fNextIdx)).next();
      } catch (NoSuchElementException e) {
        fNexts[fNextIdx] = null;
      }
      // Walks back to the last true fResults entry before the consumed input. Inputs to its left
      // did not change, so that entry is still the minimum of their heads.
      int vCurrentNextIdx = fNextIdx - 1;
      while (vCurrentNextIdx >= 0 && !fResults[vCurrentNextIdx]) vCurrentNextIdx--;
      // Settles the consumed input against that minimum the same way xInit() does, including
      // skipping past values equal to it.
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
            try { fNexts[fNextIdx] = ((Iterator)fIterators.get(fNextIdx)).next(); vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[fNextIdx]); } catch (NoSuchElementException e) { fNexts[fNextIdx] = null; vComp = -1; }
          }
        } else {
          vComp = ((Comparable)fNexts[vCurrentNextIdx]).compareTo(fNexts[fNextIdx]);
          while (vComp == 0) {
            try { fNexts[fNextIdx] = ((Iterator)fIterators.get(fNextIdx)).next(); vComp = ((Comparable)fNexts[vCurrentNextIdx]).compareTo(fNexts[fNextIdx]);} catch (NoSuchElementException e) { fNexts[fNextIdx] = null; vComp = -1; }
          }
        }
        fResults[fNextIdx] = vComp >= 0;
        if (fResults[fNextIdx]) {
          vCurrentNextIdx = fNextIdx;
        }
      }
      // Inputs to the right are rescanned in full, since their fResults flags depended on the
      // consumed input's old head.
      for (int i = fNextIdx + 1; i < fNexts.length; i++) {
        if (vCurrentNextIdx < 0 || fNexts[vCurrentNextIdx] == null) {
          fResults[i] = fNexts[i] != null;
          vCurrentNextIdx = i;
        } else {
          if (fNexts[i] == null) {
            fResults[i] = false;
          } else {
            int vComp;
            if (fComparator != null) {
              vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]);
              while (vComp == 0) {
                try { fNexts[i] = ((Iterator)fIterators.get(i)).next(); vComp = fComparator.compare(fNexts[vCurrentNextIdx], fNexts[i]); } catch (NoSuchElementException e) { fNexts[i] = null; vComp = -1; }
              }
            } else {
              vComp = ((Comparable)fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);
              while (vComp == 0) {
                try { fNexts[i] = ((Iterator)fIterators.get(i)).next(); vComp = ((Comparable)fNexts[vCurrentNextIdx]).compareTo(fNexts[i]);} catch (NoSuchElementException e) { fNexts[i] = null; vComp = -1; }
              }
            }
            fResults[i] = vComp >= 0;
            if (fResults[i]) {
              vCurrentNextIdx = i;
            }
          }
        }
      }

      // The last input marked as the minimum supplies the result; a null head there means every
      // input is exhausted.
      if (vCurrentNextIdx >= 0) {
        fNextIdx = vCurrentNextIdx;
        fNext = fNexts[vCurrentNextIdx];
      } else {
        fNext = null;
      }
      if (fNext == null) {
        fNextIdx = -2;
      }
      return fNext != null;
    }

    /**
     * Clearing fNext is what makes the next hasNext() advance input fNextIdx.
     */
    public Object next() {
      Object vResult = fNext;
      if (fNext == null) {
        if (!hasNext()) throw new NoSuchElementException();
        else vResult = fNext;
      }
      fNext = null;
      return vResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in union Sorted Iterators");
    }

  }

  /**
   * Emits values present in both sorted inputs by repeatedly discarding the smaller head; equal
   * heads are emitted once and both are consumed, so [1, 2, 4] with [2, 3, 4] yields 2, 4.
   */
  public static class HIntersectSortedIterator implements Iterator {

    Comparator                                         fComparator              = null;

    Iterator                                           fIt1                     = null;

    Iterator                                           fIt2                     = null;

    Object                                       fNextIt1                 = null;

    Object                                       fNextIt2                 = null;

    Object                                       fNext                    = null;

    public HIntersectSortedIterator(Iterator pIt1, Iterator pIt2) {
      fIt1 = pIt1;
      fIt2 = pIt2;
    }

    public HIntersectSortedIterator(Iterator pIt1, Iterator pIt2, Comparator pComparator) {
      fIt1 = pIt1;
      fIt2 = pIt2;
      fComparator = pComparator;
    }

    public boolean hasNext() {
      if (fNext != null) return true;
      for (;;) {
        if (fNextIt1 == null) {
          if (fIt1.hasNext()) {
            fNextIt1 = fIt1.next();
          }
        }
        if (fNextIt2 == null) {
          if (fIt2.hasNext()) {
            fNextIt2 = fIt2.next();
          }
        }
        // Once either side is exhausted no further match is possible, even if the other side still
        // has elements.
        if (fNextIt1 == null || fNextIt2 == null) {
          return false;
        }

        int vComp;
        if (fComparator != null) {
          vComp = fComparator.compare(fNextIt1, fNextIt2);
        } else {
          vComp = ((Comparable)fNextIt1).compareTo(fNextIt2);
        }
        if (vComp == 0) {
          fNext = fNextIt1;
          fNextIt1 = null;
          fNextIt2 = null;
          return true;
        } else if (vComp < 0) {
          // The smaller head cannot match anything later in the other input, which is sorted and
          // already past it.
          fNextIt1 = null;
        } else {
          fNextIt2 = null;
        }
      }
    }

    public Object next() {
      Object vResult = fNext;
      if (fNext == null) {
        if (!hasNext()) throw new NoSuchElementException();
        else vResult = fNext;
      }
      fNext = null;
      return vResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in Intersect Sorted Iterators");
    }
  }
  
  /**
   * Emits the elements of the first sorted input that do not occur in the second. [1, 2, 4] minus
   * [2, 3] yields 1, 4: 2 is dropped with its match, and 3 is discarded for being smaller than 4.
   */
  public static class HExcludeSortedIterator implements Iterator {

    Comparator                                         fComparator              = null;

    Iterator                                           fIt1                     = null;

    Iterator                                           fIt2                     = null;

    Object                                       fNextIt1                 = null;

    Object                                       fNextIt2                 = null;

    Object                                       fNext                    = null;

    public HExcludeSortedIterator(Iterator pIt1, Iterator pIt2) {
      fIt1 = pIt1;
      fIt2 = pIt2;
    }

    public HExcludeSortedIterator(Iterator pIt1, Iterator pIt2, Comparator pComparator) {
      fIt1 = pIt1;
      fIt2 = pIt2;
      fComparator = pComparator;
    }

    public boolean hasNext() {
      if (fNext != null) return true;
      for (;;) {
        if (fNextIt1 == null) {
          if (fIt1.hasNext()) {
            fNextIt1 = fIt1.next();
          }
        }
        if (fNextIt2 == null) {
          if (fIt2.hasNext()) {
            fNextIt2 = fIt2.next();
          }
        }
        // First input exhausted: nothing more can be emitted, whatever remains in the second.
        if (fNextIt1 == null) return false;
        // Second input exhausted: every remaining first-input element passes through.
        if (fNextIt2 == null) {
          fNext = fNextIt1;
          fNextIt1 = null;
          return true;
        }
        int vComp;
        if (fComparator != null) {
          vComp = fComparator.compare(fNextIt1, fNextIt2);
        } else {
          vComp = ((Comparable)fNextIt1).compareTo(fNextIt2);
        }
        // On a match both heads are dropped, so one copy in the second input removes one copy from
        // the first; [2, 2] minus [2] still yields 2.
        if (vComp == 0) { 
          fNextIt1 = null;
          fNextIt2 = null;
        } else if (vComp < 0) {
          fNext = fNextIt1;
          fNextIt1 = null;
          return true;
        } else {
          // The second head is smaller, so it can match nothing further in the first input and is
          // discarded.
          fNextIt2 = null;
        }
      }
    }

    public Object next() {
      Object vResult = fNext;
      if (fNext == null) {
        if (!hasNext()) throw new NoSuchElementException();
        else vResult = fNext;
      }
      fNext = null;
      return vResult;
    }

    public void remove() {
      throw new UnsupportedOperationException("Remove operation not supported in Intersect Sorted Iterators");
    }
  }

  /** Binary search in a sorted list that may contain null entries (holes), which are skipped. */
  public static int hBinarySearchWithHole(List pList, Object pKey) {

    // Holes are trimmed from both ends first, so the search starts and ends on non-null entries.
    // An empty or all-null list leaves vLow above vHigh and returns -1.
    int vLow = 0;
    int vHigh = pList.size() - 1;
    
    while(vHigh >= vLow && pList.get(vHigh) == null) vHigh--;
    while(vHigh >= vLow && pList.get(vLow) == null) vLow++;

    while (vLow <= vHigh) {
      int vMid = (vLow + vHigh) >> 1;
      
      // A probe that lands on a hole walks right to the nearest non-null entry. vMidNotNull is
      // then used for a match and for raising vLow, while vMid still bounds vHigh, since only
      // holes lie between the two.
      int vMidNotNull = vMid;
      Object vMidVal = pList.get(vMidNotNull);
      while (vMidVal == null){
        // Once the walk is beyond vHigh, nothing usable remains above vMid, so the search
        // continues in the lower half.
        if(vMidNotNull > vHigh) {
          vHigh = vMid - 1;
          break;
        }
        vMidNotNull++;
        vMidVal = pList.get(vMidNotNull);
      }
      
      // vMidVal is null only when the walk gave up; vHigh has then already moved and the loop
      // repeats.
      if (vMidVal != null) {
        // The list element is the receiver, so entries must be Comparable against the key's type.
        int cmp = ((Comparable)vMidVal).compareTo(pKey);

        if (cmp < 0) {
          vLow = vMidNotNull + 1;
        } else if (cmp > 0) {
          vHigh = vMid - 1;
        } else {
          return vMidNotNull;
        }
      }
    }
    // When the key is absent, this returns -(insertion point + 1). For [A, null, C] and key B, the
    // probe at the hole walks to C, and C > B sets vHigh to 0. A < B then sets vLow to 1, so the
    // result is -2.
    return -(vLow + 1);
  }
  
  public static int hBinarySearchWithHole(List pList, Object pKey, Comparator pComparator) {

    // A null comparator falls back to natural ordering. Otherwise the search matches the overload
    // above, with the list element passed as the comparator's first argument.
    if(pComparator == null) return hBinarySearchWithHole(pList, pKey);
    
    int vLow = 0;
    int vHigh = pList.size() - 1;
    
    while(vHigh >= vLow && pList.get(vHigh) == null) vHigh--;
    while(vHigh >= vLow && pList.get(vLow) == null) vLow++;

    while (vLow <= vHigh) {
      int vMid = (vLow + vHigh) >> 1;
      
      int vMidNotNull = vMid;
      Object vMidVal = pList.get(vMidNotNull);
      while (vMidVal == null){
        if(vMidNotNull > vHigh) {
          vHigh = vMid - 1;
          break;
        }
        vMidNotNull++;
        vMidVal = pList.get(vMidNotNull);
      }
      
      if (vMidVal != null) {
        int cmp = pComparator.compare(vMidVal, pKey);

        if (cmp < 0) {
          vLow = vMidNotNull + 1;
        } else if (cmp > 0) {
          vHigh = vMid - 1;
        } else {
          return vMidNotNull;
        }
      }
    }
    return -(vLow + 1);
  }

  
  /**
   * Demo: builds three sorted string lists and prints L1 minus L2, their intersection and their
   * union. It then prints the union of all three, which goes through HUnionSortedNIterator because
   * the list holds three iterators.
   */
  public static void main(String[] args) {

    List vL1 = new ArrayList();
    for(int i = 0; i < 0; i++){
      vL1.add("L-" + Integer.toString(i));
    }
    // Sorting is needed because the merge iterators assume ascending input order, here the natural
    // String ordering.
    Collections.sort(vL1);
    List vL2 = new ArrayList();
    for(int i = 0; i < 0; i+=2){
      vL2.add("L-" + Integer.toString(i));
      vL2.add("L2-" + Integer.toString(i));
    }
    Collections.sort(vL2);
    List vL3 = new ArrayList();
    for(int i = 0; i < 0; i+=3){
      vL3.add("L-" + Integer.toString(i));
      vL3.add("L3-" + Integer.toString(i));
    }
    Collections.sort(vL3);
    
    Iterator vItRes = null;
    // Each operation gets fresh iterators from the lists, since the merge iterators consume their
    // inputs.
    vItRes = hExcludeSortedIterator(vL1.iterator(), vL2.iterator());
    System.out.print("L1 exclude L2 = ");
    while(vItRes.hasNext()){
      System.out.print(vItRes.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");
    
    vItRes = hIntersectSortedIterator(vL1.iterator(), vL2.iterator());
    System.out.print("L1 Intersect L2 = ");
    while(vItRes.hasNext()){
      System.out.print(vItRes.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");
    
    vItRes = hUnionSortedIterator(vL1.iterator(), vL2.iterator());
    System.out.print("L1 Union L2 = ");
    while(vItRes.hasNext()){
      System.out.print(vItRes.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");
    
    List vListIt = new ArrayList();
    vListIt.add(vL1.iterator());
    vListIt.add(vL2.iterator());
    vListIt.add(vL3.iterator());
    
    vItRes = hUnionSortedIterator(vListIt);
    System.out.print("L1 Union L2 Union L3 = ");
    while(vItRes.hasNext()){
      System.out.print(vItRes.next());
      System.out.print(" - ");
    }
    System.out.print("\n\n");

  }
}
