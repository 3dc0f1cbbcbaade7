package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

/**
 * Interface need to inheritage by specific struct interface ex : IStructList.
 */
public interface IStruct<T extends IValue> {

  /**
   * Negative lengths are length codes, not sizes: fixed width of 1, 2 or 4 bytes, or dynamic.
   */
  int LENGTH_ONEBYTE = -1;
  int LENGTH_TWOBYTES = -2;
  int LENGTH_FOURBYTES = -4;
  int LENGTH_DYNAMIC = -6;
  /**
   * Upper bounds of a dynamic length for each byte count: 127 fits in 7 bits, 0x3FFF in 14 bits,
   * 0x1FFFFF in 21 bits.
   */
  int DYNAMICLENGTH_MAX_FOR_1_BYTE = 127;
  int DYNAMICLENGTH_MAX_FOR_2_BYTES = 0x3FFF;
  int DYNAMICLENGTH_MAX_FOR_3_BYTES = 0x1FFFFF;

  int getCoreStructId();

  ExtendedStructId getExtendedStructId();

  String getFullStructId();

  String getStructName();

  /**
   * Returns either a size or one of the negative LENGTH_ codes above.
   */
  int getPredefinedLength();

  int getFullSerializedLength();

  /** Création de la valeur struct correspondant au pojo */
  T toValue(Object pPojo, IValueOwnerAware pOwner);

  /** Instanciation d'une valeur depuis un stream. la longueur de struct est donnée mais le struct id lu dans le reader. */
  T readValue(StructReader pStruReader, int pLength, IValueOwnerAware pOwner);

}
