/*
 * Generic struct tied to an extended id and a value class, building values by reflection through
 * the class's no-argument constructor. Its name defaults from the value class, and its serialized
 * length comes from a static field on that class. toValue fills a new value from a pojo or copies
 * an existing one. readValue fills a new value from a stream. Both attach the owner before
 * initializing the value.
 */
package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.lang.reflect.Field;

public class Struct<T extends IValue<?>> extends StructAbstract<T> {

  /**
   * Retourne un nom par défaut pour une struct :
   * <ul>
   * <li>Si pName est null : si le nom de la classe de la valeur est ValueXxxYyyy, alors c'est "XxxYyyy", sinon c'est le nom de la classe</li>
   * <li>Sinon c'est pName</li>
   * </ul>
   * 
   * @param pName
   * @param pValueClass
   * @return String
   */
  public static String getDefaultStructName(String pName, Class<? extends IValueInitable> pValueClass) {
    if (pName != null) {
      return pName;
    }
    String vName = pValueClass.getSimpleName();
    if (vName.startsWith("Value")) {
      return vName.substring(5);
    } else {
      return vName;
    }
  }

  /**
   * Looks only at fields declared on the value class itself, not inherited ones. A field that
   * cannot be read as a static int is logged and the search goes on, and -6 is returned when
   * nothing is found.
   */
  protected static int getSerialLength(Class<? extends IValueInitable> pValueClass) {

    for (Field vField : pValueClass.getDeclaredFields()) {
      if (vField.getName() == "PREDEFINED_SERIAL_LENGTH") {
        try {
          return vField.getInt(null);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }

    return -6;
  }

  protected Class<? extends IValueInitable> fValueClass;

  public Struct(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass) {
    this(pExtendedId, pValueClass, getSerialLength(pValueClass));
  }

  public Struct(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, String pName) {
    this(pExtendedId, pValueClass, pName, getSerialLength(pValueClass));
  }

  /**
   * Every constructor ends in the extended-id constructor of StructAbstract, so a second struct
   * with an equal extended id throws there.
   */
  public Struct(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, String pName, int pPredefinedLength) {
    super(pExtendedId, pPredefinedLength, getDefaultStructName(pName, pValueClass));
    fValueClass = pValueClass;
  }

  public Struct(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, int pPredefinedLength) {
    super(pExtendedId, pPredefinedLength, getDefaultStructName(null, pValueClass));
    fValueClass = pValueClass;
  }

  @Override
  public T toValue(Object pPojo, IValueOwnerAware pOwner) {
    try {
      // A pojo that already is an instance of the value class is duplicated instead of rebuilt. A
      // null pojo always takes the other branch and reaches initFromPojo.
      if (pPojo != null && fValueClass.isInstance(pPojo)) {
        return (T) ((IValue<?>) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
      } else {
        IValueInitable vResult = fValueClass.newInstance();
        ((IValue) vResult).attach(pOwner);
        vResult.initFromPojo(this, pPojo);
        return (T) vResult;
      }
    } catch (ConversionException e) {
      throw e;
    } catch (Exception e) {
      throw new ConversionException(this, pPojo, e);
    }
  }

  @Override
  public T readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    try {
      IValueInitable vResult = fValueClass.newInstance();
      ((IValue) vResult).attach(pOwner);
      vResult.initFromStream(this, pReader, pLen, true);
      return (T) vResult;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
