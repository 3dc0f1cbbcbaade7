/*
 * Maps the four feature-configuration states to single byte codes and back, for compact storage.
 * Byte 0 stands for null in both directions. fromByteValue and toByteValue are inverses over these
 * five values, and fromByteValue rejects any other byte with an ScException.
 */
package eu.velvevo.wspodb.wsp;

import eu.velvevo.commons.util.lang.ScException;

public enum EWspFeatureConfig {

  alwaysTrue, alwaysFalse, trueByDefault, falseByDefault;
  
  /**
   * These codes must stay distinct and non-zero, because 0 already encodes null, and changing one
   * changes how stored bytes read back.
   */
  public static final byte BYTE_alwaysTrue = 3;
  public static final byte BYTE_alwaysFalse = 1;
  public static final byte BYTE_trueByDefault = 7;
  public static final byte BYTE_falseByDefault = 5;
  
  public static EWspFeatureConfig fromByteValue(byte pByteValue) {
    switch (pByteValue) {
      case 0:
        return null;
      case BYTE_alwaysTrue:
        return alwaysTrue;
      case BYTE_alwaysFalse:
        return alwaysFalse;
      case BYTE_trueByDefault:
        return trueByDefault;
      case BYTE_falseByDefault:
        return falseByDefault;
      default:
        throw new ScException("Byte value unknown for EWspFeatureConfig : " + pByteValue);
    }
  }
  
  public static byte toByteValue(EWspFeatureConfig pValue) {
    if(pValue == null) return 0;
    switch (pValue) {
      case alwaysTrue:
        return BYTE_alwaysTrue;
      case alwaysFalse:
        return BYTE_alwaysFalse;
      case trueByDefault:
        return BYTE_trueByDefault;
      case falseByDefault:
        return BYTE_falseByDefault;
    }
    // Reached only if a constant has no case in the switch above.
    throw new ScException("EWspFeatureConfig unknown : " + pValue);
  }

}
