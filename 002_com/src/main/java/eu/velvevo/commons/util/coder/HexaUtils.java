/*
 * Converts between hexadecimal digit characters and their integer values. The decode methods
 * accept upper- or lowercase digits, combine two or four digits into a byte or 16-bit value, and
 * throw ScException on any other character. The encode methods emit uppercase digits from
 * HEXA_DIGIT and write a value as exactly four digits into an Appendable.
 */
package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.util.lang.ScException;

import java.io.IOException;

public class HexaUtils {

  /**
   * Digit for nibble value i sits at index i; encodeHexa1char indexes it directly.
   */
  public static final char[] HEXA_DIGIT = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  
  public static boolean isHexaChar(char pChar) {
    // Maps '0'-'9' to 0-9, 'A'-'F' to 10-15 (e.g. 'B' 66-48=18, minus 7 gives 11), 'a'-'f' by a
    // further minus 32 ('b' 98-48-7-32=11); characters between these ranges fall below 10 and
    // become -1, and characters above 'f' stay above 15.
    int lTmpCode = (pChar)-48; if (lTmpCode>9) {lTmpCode-=7; if (lTmpCode>15) {lTmpCode-=32;} if (lTmpCode<10) {lTmpCode=-1;}}
    return lTmpCode>=0 && lTmpCode<=15;
  }

  public static int decodeHexa(char pChar) {
    // Same mapping as isHexaChar, but a non-digit raises ScException instead of returning false.
    int lTmpCode = (pChar)-48; if (lTmpCode>9) {lTmpCode-=7; if (lTmpCode>15) {lTmpCode-=32;} if (lTmpCode<10) {lTmpCode=-1;}}
    if(lTmpCode<0 || lTmpCode > 15){
      throw new ScException("Not an hexadecimal character : "+pChar);
    }
    return lTmpCode;
  }

  public static int decodeHexa(char pHight, char pLow) {
    // First char is the high nibble, e.g. 'A','f' gives 10<<4 + 15 = 175.
    return (decodeHexa(pHight)<<4) + decodeHexa(pLow); 
  }

  public static int decodeHexa(char pChar1, char pChar2, char pChar3, char pChar4) {
    // Result ranges 0 to 65535, e.g. "01A3" gives 0x01A3 = 419.
    return (decodeHexa(pChar1)<<12) + (decodeHexa(pChar2)<<8) + (decodeHexa(pChar3)<<4) + decodeHexa(pChar4); 
  }

  public static char encodeHexa1char(int pIntValue){
    // Only the low 4 bits are used, so any int, including a negative one, maps to a digit.
    return HEXA_DIGIT[pIntValue&0xf];
  }

  /**
   * Writes the low 16 bits as four digits, most significant first, e.g. 0x1A3 gives "01A3"; higher
   * bits are dropped.
   */
  public static void encodeHexa4Chars(int pIntValueShortMax, Appendable pResult) throws IOException{
    pResult.append(encodeHexa1char(pIntValueShortMax>>12));
    pResult.append(encodeHexa1char(pIntValueShortMax>>8));
    pResult.append(encodeHexa1char(pIntValueShortMax>>4));
    pResult.append(encodeHexa1char(pIntValueShortMax));
  }  
}
