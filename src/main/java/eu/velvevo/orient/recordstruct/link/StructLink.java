/*
 * Link struct that builds its link values by reflection from a configured value class.
 * Constructors take a numeric or extended struct id, an optional name and an optional predefined
 * length, and the name defaults from the value class. toValue converts a plain object or
 * duplicates an existing value, and readValue decodes one from a reader. Both attach the new value
 * to its owner before initializing it.
 */
package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

/**
 * Struct d'un lien dont la valeur est une instance de la classe indiquée.
 */
public class StructLink<T extends IValueLink> extends StructLinkAbstract<T> {

  // Class du IValue
  protected Class<? extends IValueInitable> fValueClass;

  /**
   * @param pName nom explicite sinon le nom de la class
   * @return pName, sinon le nom simple de la classe sans le préfixe "Value"
   */
  protected static String getDefaultStructName(String pName, Class<? extends IValueInitable> pValueClass) {
    // For example, a null name with class ValueOrderLink gives OrderLink, and a class not starting
    // with Value keeps its simple name. An explicit name is returned unchanged.
    if (pName != null)
      return pName;
    String vName = pValueClass.getSimpleName();
    if (vName.startsWith("Value"))
      return vName.substring(5);
    return vName;
  }

  public StructLink(int pId, Class<? extends IValueInitable> pValueClass) {
    // Constructors without a length pass -6 as the predefined length, and those without a name
    // derive it from the value class.
    this(pId, pValueClass, -6);
  }

  public StructLink(int pId, Class<? extends IValueInitable> pValueClass, String pName) {
    this(pId, pValueClass, pName, -6);
  }

  public StructLink(int pId, Class<? extends IValueInitable> pValueClass, String pName, int pPredefinedLength) {
    super(pId, pPredefinedLength, getDefaultStructName(pName, pValueClass));
    fValueClass = pValueClass;
  }

  public StructLink(int pId, Class<? extends IValueInitable> pValueClass, int pPredefinedLength) {
    super(pId, pPredefinedLength, getDefaultStructName(null, pValueClass));
    fValueClass = pValueClass;
  }

  public StructLink(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass) {
    this(pExtendedId, pValueClass, -6);
  }

  public StructLink(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, String pName) {
    this(pExtendedId, pValueClass, pName, -6);
  }

  public StructLink(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, String pName, int pPredefinedLength) {
    super(pExtendedId, pPredefinedLength, getDefaultStructName(pName, pValueClass));
    fValueClass = pValueClass;
  }

  public StructLink(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, int pPredefinedLength) {
    super(pExtendedId, pPredefinedLength, getDefaultStructName(null, pValueClass));
    fValueClass = pValueClass;
  }

  @Override
  public T toValue(Object pPojo, IValueOwnerAware pOwner) {
    try {
      // An object that is already an instance of the value class is duplicated for the new owner
      // rather than wrapped; null always takes the creation path.
      if (pPojo != null && fValueClass.isInstance(pPojo)) {
        return (T) ((IValue) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
      }
      // newInstance needs an accessible no-argument constructor. The instance is cast to
      // IValueLink so it can be attached to its owner before initFromPojo runs. Any failure,
      // including that cast, is wrapped into a ConversionException.
      IValueInitable vResult = fValueClass.newInstance();
      ((IValueLink) vResult).attach(pOwner);
      vResult.initFromPojo(this, pPojo);
      return (T) vResult;
    } catch (Exception e) {
      throw new ConversionException(this, pPojo, e);
    }
  }

  @Override
  public T readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    try {
      // Same creation path as toValue, but the state comes from the reader with length pLen, and
      // failures are rethrown through TunneledException instead of ConversionException.
      IValueInitable vResult = fValueClass.newInstance();
      ((IValueLink) vResult).attach(pOwner);
      vResult.initFromStream(this, pReader, pLen, true);
      return (T) vResult;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
