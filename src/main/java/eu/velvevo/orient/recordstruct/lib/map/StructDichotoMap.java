/*
 * Defines the structure of a dichotomy-based map value: it creates ValueDichotoMap instances from
 * a null or a Map pojo or from a stream, and carries the storage config given by
 * setDichotoMapConfig.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

public class StructDichotoMap extends StructAbstract<ValueDichotoMap> {

  /**
   * Stays null until setDichotoMapConfig is called; nothing here checks it.
   */
  protected IDichotoMapStorageConfig fDichotoMapConfig;

  public StructDichotoMap(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, -6, pName);
  }

  public IDichotoMapStorageConfig getDichotoMapConfig() {
    return fDichotoMapConfig;
  }

  public StructDichotoMap setDichotoMapConfig(IDichotoMapStorageConfig pDichoMapConfig) {
    fDichotoMapConfig = pDichoMapConfig;
    return this;
  }

  @Override
  public ValueDichotoMap toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null gives an empty value, a Map is handed to the value constructor, and any other pojo
    // raises ConversionException.
    if (pPojo == null) {
      return new ValueDichotoMap(this, pOwner);
    } else if (pPojo instanceof Map) {
      return new ValueDichotoMap((Map) pPojo, this, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueDichotoMap readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueDichotoMap(pReader, pLen, this, pOwner);
  }
}
