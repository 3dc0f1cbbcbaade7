package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.util.lang.ScException;

import java.io.IOException;

/**
 * Utilitaires d'encodage / décodage d'hexadécimaux.
 */
public class HexaUtils {

   public static final char[] HEXA_DIGIT = new char[] {
      '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

   public static boolean isHexaChar(char pChar) {
      return xDigit(pChar) >= 0;
   }


   public static int decodeHexa(char pChar) {
      int vDigit = xDigit(pChar);
      if (vDigit < 0) {
         throw new ScException("Not an hexadecimal character : " + pChar);
      }
      return vDigit;
   }

   /** The value 0-15 of a hexadecimal digit, or -1 for any other character. */
   private static int xDigit(char pChar) {
      // Subtracting '0' maps digits to 0-9; the two further shifts bring 'A'-'F' and then 'a'-'f'
      // onto 10-15, and any other character lands outside 0-15 or below 10 once shifted. Example:
      // 'b' - '0' is 50, minus 7 is 43, minus 32 is 11.
      int vDigit = pChar - '0'; // 0-9 aA-zZ
      if (vDigit > 9) {
         vDigit = vDigit - 7;  // A-Z
         if (vDigit > 15) {
            vDigit = vDigit - 32;  // a-z
         }
         if (vDigit < 10) {
            return -1;
         }
      }
      // Characters below '0', between '9' and 'A', or beyond 'f' fall outside 0-15 and are
      // rejected here instead of yielding a wrong digit.
      return vDigit >= 0 && vDigit <= 15 ? vDigit : -1;
   }

   public static int decodeHexa(char pHigh, char pLow) {
      // The high digit is shifted by one nibble, so "1F" gives 16 + 15 = 31.
      return (decodeHexa(pHigh) << 4) + decodeHexa(pLow);
   }

   public static int decodeHexa(char pThousands, char pHundreds, char pTens, char pUnits) {
      // Each digit sits four bits above the next one, so "01A0" gives 0x01A0 = 416.
      return (decodeHexa(pThousands) << 12) + (decodeHexa(pHundreds) << 8) + (decodeHexa(pTens) << 4) + decodeHexa(pUnits);
   }

   public static char encodeHexa1char(int pValue) {
      // Only the low four bits are used, so any int, negative ones included, maps to a valid
      // digit.
      return HEXA_DIGIT[pValue & 15];
   }

   public static void encodeHexa2Chars(int pValue, Appendable pResult) throws IOException {
      // Bits above the two low nibbles are ignored, so 0x1AB writes "AB".
      pResult.append(encodeHexa1char(pValue >> 4));
      pResult.append(encodeHexa1char(pValue));
   }

   public static void encodeHexa4Chars(int pValue, Appendable pResult) throws IOException {
      // Only the low 16 bits are written, with the high nibble first.
      pResult.append(encodeHexa1char(pValue >> 12));
      pResult.append(encodeHexa1char(pValue >> 8));
      pResult.append(encodeHexa1char(pValue >> 4));
      pResult.append(encodeHexa1char(pValue));
   }
}
