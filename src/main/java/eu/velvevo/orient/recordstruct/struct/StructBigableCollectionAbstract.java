/*
 * Base for collection structs with no fixed length: they are always built with predefined length
 * -6 and carry two inline thresholds. The tree side is fixed unless overridden: getThresholdToTree
 * gives Integer.MAX_VALUE, getThresholdFromTree gives 0 and getStructTree gives null.
 * getStructInline is left to subclasses.
 */
package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;

public abstract class StructBigableCollectionAbstract<T extends IValue> extends StructAbstract<T> implements IBigableCollectionConfig {

  /**
   * Read only inside the short constructors, so changing these affects structs created afterwards,
   * not existing ones.
   */
  public static int sDefaultThresholdFromInline = 64;
  public static int sDefaultThresholdToInline = 32;

  protected int fThresholdFromInline;
  protected int fThresholdToInline;

  public StructBigableCollectionAbstract(int pCoreStructId, String pName) {
    this(pCoreStructId, pName, sDefaultThresholdFromInline, sDefaultThresholdToInline);
  }

  /**
   * The parameters land in fThresholdFromInline and fThresholdToInline, in that order.
   */
  public StructBigableCollectionAbstract(int pCoreStructId, String pName, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    super(pCoreStructId, -6, pName);
    fThresholdFromInline = pThresholdInline2Record;
    fThresholdToInline = pThresholdRecord2Inline;
  }

  public StructBigableCollectionAbstract(ExtendedStructId pExtendedId, String pName) {
    this(pExtendedId, pName, sDefaultThresholdFromInline, sDefaultThresholdToInline);
  }

  public StructBigableCollectionAbstract(ExtendedStructId pExtendedId, String pName, int pThresholdFromInline, int pThresholdToInline) {
    super(pExtendedId, -6, pName);
    fThresholdFromInline = pThresholdFromInline;
    fThresholdToInline = pThresholdToInline;
  }

  @Override
  public int getThresholdFromInline() {
    return fThresholdFromInline;
  }

  @Override
  public int getThresholdToInline() {
    return fThresholdToInline;
  }

  @Override
  public int getThresholdToTree() {
    return Integer.MAX_VALUE;
  }

  @Override
  public int getThresholdFromTree() {
    return 0;
  }

  @Override
  public StructTree getStructTree() {
    return null;
  }
}
