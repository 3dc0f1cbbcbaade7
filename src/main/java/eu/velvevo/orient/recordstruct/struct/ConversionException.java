/*
 * Exception raised when a struct cannot turn a pojo into a value. The first two constructors build
 * the message from the struct and the pojo; the third takes a ready message.
 */
package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;

public class ConversionException extends ScException {

  public ConversionException(IStruct<?> pStruct, Object pPojo) {
    super("Conversion not allowed for struct " + pStruct + " with pojo : " + pPojo);
  }
  public ConversionException(IStruct<?> pStruct, Object pPojo, Throwable cause) {
    super("Conversion not allowed for struct " + pStruct + " with pojo : " + pPojo, cause);
  }
  public ConversionException(String message, Throwable cause) {
    super(message, cause);
  }  
}
