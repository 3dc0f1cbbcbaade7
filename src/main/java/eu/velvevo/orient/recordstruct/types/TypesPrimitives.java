/*
 * Declares the primitive struct constants with ids 0 to 11, each created once when the class
 * initializes.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.recordstruct.lib.primitive.StructArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.StructBoolean;
import eu.velvevo.orient.recordstruct.lib.primitive.StructByte;
import eu.velvevo.orient.recordstruct.lib.primitive.StructInteger;
import eu.velvevo.orient.recordstruct.lib.primitive.StructLong;
import eu.velvevo.orient.recordstruct.lib.primitive.StructNull;
import eu.velvevo.orient.recordstruct.lib.primitive.StructString;

public abstract class TypesPrimitives {

  /**
   * This id-0 struct is what StructProvider.findStruct returns for a null object.
   */
  public static final StructNull NULL = new StructNull(0);

  public static final StructString STRING = new StructString(1);

  public static final StructBoolean BOOLEAN = new StructBoolean(2);

  public static final StructByte BYTE = new StructByte(3);

  /**
   * Ids 4 and 7 to 10 are not assigned in this class, so the primitive ids are not contiguous.
   */
  public static final StructInteger INTEGER = new StructInteger(5);

  public static final StructLong LONG = new StructLong(6);

  public static final StructArrayString ARRAY_STRING = new StructArrayString(11);

}
