/*
 * Parses a JSON text into Maps, Lists, Strings, Numbers, Booleans and null by recursive descent.
 * parseValue resets the cursor fields and calls readValue, which skips whitespace, consumes one
 * character and dispatches on it to readObject, readArray, readString, readNumber or a literal
 * reader. Each reader advances the shared position fPos over fSrc and calls readValue again for
 * nested values, so an instance works on one parse at a time. Errors are raised as ScException
 * with a message naming the problem.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.coder.HexaUtils;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to parse a JSON String that follow strictly the JSON format.
 */
public class JsonParser {

   /**
    * fPos is the index of the next unread character and stays within fLength, the cached length of
    * fSrc; every reader checks fPos < fLength before calling charAt.
    */
   protected int fPos, fLength;
   protected CharSequence fSrc;

   /*
    * ========================================================================== STARTING
    * ==========================================================================
    */

   /**
    * Converts a JSON String into a value.
    * <ul>
    * <li>True and false Stands for Boolean.TRUE and Boolean.FALSE.</li>
    * <li>Numbers whose value fits in an int are converted to Integer, other numeric values are converted to Double.</li>
    * <li>Arrays are converted to {@link java.util.List}</li>
    * <li>Objects are converted to {@link java.util.Map}</li>
    * </ul>
    * 
    * @param pJson
    * @return the object
    */
   public Object parseValue(CharSequence pJson) {
      if (pJson == null) {
         throw new ScException("Input string may not be null");
      }
      // Resets the cursor so the same instance can parse again, since every reader works on these
      // fields.
      fPos = 0;
      fLength = pJson.length();
      fSrc = pJson;
      Object vValue = readValue();
      // Only whitespace may follow the root value; for "[1] x" fPos stops at the x and the check
      // below throws.
      consumeWhitespace();
      if (fPos < fLength) { throw new ScException("Expected end of stream at char " + fPos); }
      return vValue;
   }

   protected Object readValue() {
      consumeWhitespace();
      if (fPos < fLength) {
         // The dispatching character is consumed here, so each reader starts just past it;
         // readNumber is the only one given it back, as pFirst, because that character is part of
         // the number text.
         char c = fSrc.charAt(fPos++);
         switch (c) {
            case '{':
               return readObject();
            case '[':
               return readArray();
            case '"':
               return readString();
            case 't':
               return readTrue();
            case 'f':
               return readFalse();
            case 'n':
               return readNull();
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
               return readNumber(c);
            default:
               throw new ScException("Unexpected token: " + c);
         }
      } else {
         // Reached when the input, or the rest after a colon or comma, holds only whitespace.
         throw new ScException("Empty JSON string");
      }
   }

   /*
    * ========================================================================== OBJECT
    * ==========================================================================
    */

   protected Object readObject() {
      Map<String, Object> vObject = new HashMap<>();
      boolean vNeedsComma = false;
      consumeWhitespace();
      char vCar;
      // Each pass consumes one structural character; keys and values are read inside the quote
      // branch, and the whitespace after each step is skipped at the bottom of the loop.
      while (fPos < fLength) {
         vCar = fSrc.charAt(fPos++);
         switch (vCar) {
            case ',':
               if (!vNeedsComma) { throw new ScException("Unexpected comma in object literal"); }
               vNeedsComma = false;
               break;
            case '}':
               return vObject; // This is the only exit point for the loop
            case '"':
               if (vNeedsComma) { throw new ScException("Missing comma in object literal"); }
               // readString starts right after the opening quote consumed above; consume then
               // skips any whitespace before the colon.
               String vKey = readString();
               consume(':');
               // A repeated key replaces the earlier value in the HashMap, so the last occurrence
               // wins.
               vObject.put(vKey, readValue());
               vNeedsComma = true;
               break;
            default:
               throw new ScException("Unexpected token in object literal");
         }
         consumeWhitespace();
      }
      throw new ScException("Unterminated object literal");
   }

   /*
    * ========================================================================== ARRAY
    * ==========================================================================
    */

   protected Object readArray() {
      List<Object> vList = new ArrayList<>();
      boolean vNeedsComma = false;
      consumeWhitespace();
      char vCar;
      while (fPos < fLength) {
         // Peeks without advancing so that the default branch can let readValue consume the
         // value's first character itself, while ']' and ',' advance explicitly.
         vCar = fSrc.charAt(fPos);
         switch (vCar) {
            case ']':
               fPos++;
               return vList; // This is the only exit point for the loop
            case ',':
               if (!vNeedsComma) { throw new ScException("Unexpected comma in array literal"); }
               vNeedsComma = false;
               fPos++;
               break;
            default:
               if (vNeedsComma) { throw new ScException("Missing comma in array literal"); }
               vList.add(readValue());
               vNeedsComma = true;
               break;
         }
         consumeWhitespace();
      }
      throw new ScException("Unterminated array literal");
   }

   /*
    * ========================================================================== STRING
    * ==========================================================================
    */

   protected String readString() {
      StringBuilder vBuf = new StringBuilder();
      char c;
      while (fPos < fLength) {
         c = fSrc.charAt(fPos++);
         // Raw characters 0x00 to 0x1F must appear escaped; a literal newline inside the quotes
         // throws here.
         if (c <= 0x1f) { // CTRL CHAR
            throw new ScException("String contains control character");
         } else if (c == '\\') {
            if (fPos >= fLength) { throw new ScException("Unterminated string"); }
            c = fSrc.charAt(fPos++);
            switch (c) {
               case '"':
                  vBuf.append('"');
                  continue;
               case '\\':
                  vBuf.append('\\');
                  continue;
               case '/':
                  vBuf.append('/');
                  continue;
               case 'b':
                  vBuf.append('\b');
                  continue;
               case 'f':
                  vBuf.append('\f');
                  continue;
               case 'n':
                  vBuf.append('\n');
                  continue;
               case 'r':
                  vBuf.append('\r');
                  continue;
               case 't':
                  vBuf.append('\t');
                  continue;
               case 'u':
                  if (fLength - fPos < 5) {
                     throw new ScException("Invalid character code: \\u" + fSrc.subSequence(fPos, fLength));
                  }
                  try {
                     // The four digits are consumed left to right, and the decoded result is cast
                     // to a single UTF-16 char.
                     vBuf.append((char) HexaUtils.decodeHexa(fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++)));
                  } catch (NumberFormatException nfx) {
                     throw new ScException("Invalid character code: " + fSrc.subSequence(fPos, fPos + 4));
                  }
                  continue;
               default:
                  throw new ScException("Unexcpected character in string: '\\" + c + "'");
            }
         } else if (c == '"') {
            return vBuf.toString(); // This is the only exit point for the loop
         } else {
            vBuf.append(c);
         }
      }
      throw new ScException("Unterminated string literal");
   }

   /*
    * ========================================================================== NUMBER
    * ==========================================================================
    */

   protected Number readNumber(char pFirst) {

      StringBuilder vBuf = new StringBuilder();
      vBuf.append(pFirst);
      char vCar;
      boolean vCanContinue;
      // Greedy scan that collects the run of allowed characters without checking their order,
      // leaving validation to Double.parseDouble below; for example "1-2" is collected whole and
      // rejected there.
      while (fPos < fLength) {
         vCar = fSrc.charAt(fPos);
         // See if it is 0..9 . + - e E
         vCanContinue = Character.isDigit(vCar) || vCar == '-' || vCar == '+' || vCar == '.' || vCar == 'e' || vCar == 'E';
         if (vCanContinue) {
            fPos++;
            vBuf.append(vCar);
         } else {
            break;
         }
      }
      String vNum = vBuf.toString();
      try {
         // avoid parse "0023"
         int vNumLength = vNum.length();
         // Only the first digit is tested: if it is 0 and another digit follows, the text is
         // rejected, so "0023" and "-01" fail while "0", "0.5" and "-0e1" pass.
         for (int i = 0; i < vNumLength; i++) {
            char c = vNum.charAt(i);
            if (!Character.isDigit(c)) { continue; }
            if (c == '0' && vNumLength > i + 1 && Character.isDigit(vNum.charAt(i + 1))) { throw new NumberFormatException(); }
            break;
         }
         double vDval = Double.parseDouble(vNum);
         // Integral values that fit an int come back as Integer, so "3.0" and "1e2" give 3 and
         // 100. For 3000000000 the cast saturates to 2147483647, the comparison fails and a Double
         // is returned; 1.5 casts to 1 and also stays a Double.
         int vIval = (int) vDval;
         if (vIval == vDval) {
            return vIval;
         } else {
            return vDval;
         }
      } catch (NumberFormatException e) {
         throw new ScException("Unsupported number format: " + vNum);
      }
   }

   /*
    * ========================================================================== BOOLEAN
    * ==========================================================================
    */

   protected Boolean readTrue() {
      // The 't' was already consumed by readValue, so only the next three letters are checked, and
      // the length test keeps charAt in range. Characters after the literal are left for the
      // caller to accept or reject.
      if (fLength - fPos >= 3 && fSrc.charAt(fPos) == 'r' && fSrc.charAt(fPos + 1) == 'u' && fSrc.charAt(fPos + 2) == 'e') {
         fPos += 3;
         return Boolean.TRUE;
      } else {
         throw new ScException("Unexpected token: t");
      }
   }

   protected Boolean readFalse() {
      // Same scheme as readTrue, checking the four letters that follow the consumed 'f'.
      if (fLength - fPos >= 4 && fSrc.charAt(fPos) == 'a' && fSrc.charAt(fPos + 1) == 'l' && fSrc.charAt(fPos + 2) == 's' && fSrc.charAt(fPos + 3) == 'e') {
         fPos += 4;
         return Boolean.FALSE;
      } else {
         throw new ScException("Unexpected token: f");
      }
   }

   /*
    * ========================================================================== NULL
    * ==========================================================================
    */

   protected Object readNull() {
      // Returns Java null, which HashMap and ArrayList both accept, so the enclosing object or
      // array keeps an entry for it.
      if (fLength - fPos >= 3 && fSrc.charAt(fPos) == 'u' && fSrc.charAt(fPos + 1) == 'l' && fSrc.charAt(fPos + 2) == 'l') {
         fPos += 3;
         return null;
      } else {
         throw new ScException("Unexpected token: n");
      }
   }

   /*
    * ========================================================================== UTILS
    * ==========================================================================
    */

   protected void consumeWhitespace() {
      // Only space, LF, CR and tab count as whitespace, as in the JSON grammar; any other
      // character ends the scan without being consumed.
      char vCar;
      while (fPos < fLength) {
         vCar = fSrc.charAt(fPos);
         switch (vCar) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
               fPos++;
               continue;
            default:
               return;
         }
      }
   }

   /**
    * Skips whitespace, then requires pToken as the next character and consumes it; readObject uses
    * it for the colon between key and value.
    */
   protected void consume(char pToken) {
      consumeWhitespace();
      if (fPos >= fLength) { throw new ScException("Expected " + pToken + " but reached end of stream"); }
      char vCar = fSrc.charAt(fPos++);
      if (vCar != pToken) { throw new ScException("Expected " + pToken + " found " + vCar); }
   }
}
