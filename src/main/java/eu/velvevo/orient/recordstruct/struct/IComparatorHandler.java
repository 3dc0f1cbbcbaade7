/*
 * Lets an implementer supply a Comparator whose element type stays unspecified.
 */
package eu.velvevo.orient.recordstruct.struct;

import java.util.Comparator;

public interface IComparatorHandler {
  public Comparator<?> getComparator();
}
