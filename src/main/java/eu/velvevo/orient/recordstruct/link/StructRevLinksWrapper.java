/*
 * Struct that behaves as a plain Struct built from a value class and also carries a reference to a
 * nested reverse-links struct. The four constructors only delegate to Struct. The nested struct is
 * set afterwards through a setter that returns the instance for chaining.
 */
package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;

public class StructRevLinksWrapper<T extends IValue<?>>extends Struct<T>{
  
  /**
   * Stays null until setSubRevLinksStuct is called, and the getter returns it as is.
   */
  protected IStruct<? extends IValueRevLinks<?>> fSubRevLinksStuct;

  public StructRevLinksWrapper(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, int pPredefinedLength) {
    super(pExtendedId, pValueClass, pPredefinedLength);
  }

  public StructRevLinksWrapper(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, String pName, int pPredefinedLength) {
    super(pExtendedId, pValueClass, pName, pPredefinedLength);
  }

  public StructRevLinksWrapper(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, String pName) {
    super(pExtendedId, pValueClass, pName);
  }

  public StructRevLinksWrapper(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass) {
    super(pExtendedId, pValueClass);
  }

  /**
   * Returns the raw type, so a chained call loses the generic parameter T.
   */
  public StructRevLinksWrapper setSubRevLinksStuct(IStruct<? extends IValueRevLinks<?>> pSubRevLinksStuct){
    fSubRevLinksStuct = pSubRevLinksStuct;
    return this;
  }
  
  public IStruct<? extends IValueRevLinks<?>> getSubRevLinksStuct(){
    return fSubRevLinksStuct;
  }
  

}
