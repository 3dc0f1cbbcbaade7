/*
 * Parses JSON text into plain Java values by recursive descent: objects become HashMap, arrays
 * ArrayList, strings String, numbers Integer or Double, true and false Boolean, and null a Java
 * null. parseValue sets the source, length and cursor, calls readValue, then requires that only
 * whitespace is left. readValue picks a reader from the first character, and readObject and
 * readArray call readValue again for nested values. All readers share the cursor fPos and the
 * buffer fBuf, so one instance parses one input at a time; each syntax error is thrown as
 * ScException.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.coder.HexaUtils;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonParser {

  /**
   * Index of the next character to read in fSrc; each reader leaves it just past what it consumed.
   */
  protected int           fPos;
  protected int           fLength;
  protected CharSequence  fSrc;
  /**
   * Scratch buffer for readString and readNumber; each clears it on entry and copies it out with
   * toString, so a nested read cannot spoil an earlier result.
   */
  protected StringBuilder fBuf;
  
  public JsonParser() {
    fBuf = new StringBuilder(64);
  }
  
  /**
   * Trailing text fails: for "[1, 2] x" the array ends at index 6, whitespace is skipped to 7, and
   * the error reports char 7.
   */
  public Object parseValue(CharSequence pJson) {
    if(pJson == null) {
      throw new ScException("Input string may not be null");
    }
    fPos = 0;
    fLength = pJson.length();
    this.fSrc = pJson;
    Object value = readValue();
    consumeWhitespace();
    if(fPos < fLength) {
      throw new ScException("Expected end of stream at char " + fPos);
    }
    return value;
  }

  /**
   * The first character is consumed before dispatch, so each reader starts just past it:
   * readString starts after the quote and readNumber receives the character. Input that is empty
   * or only whitespace reaches the final throw.
   */
  protected Object readValue() {
    consumeWhitespace();
    if(fPos < fLength) {
      char vC = fSrc.charAt(fPos++);
      switch(vC) {
        case 'n':
          return readNull();
        case 't':
          return readTrue();
        case 'f':
          return readFalse();
        case '"':
          return readString();
        case '[':
          return readArray();
        case '{':
          return readObject();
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
          return readNumber(vC);
        default:
          throw new ScException("Unexpected token: " + vC);
      }
    }
    throw new ScException("Empty JSON string");
  }

  /**
   * Entered just past '{'. vNeedsComma is true right after a member, so a comma before any member,
   * two commas in a row, or two members without a comma are rejected. A repeated key replaces the
   * earlier value.
   */
  protected Object readObject() {
    Map<String, Object> vObject = new HashMap<String, Object>();
    boolean vNeedsComma = false;

    consumeWhitespace();
    while(fPos < fLength) {
      char vCar = fSrc.charAt(fPos++);
      switch(vCar) {
        case '}':
          return vObject;
        case ',':
          if(!vNeedsComma) {
            throw new ScException("Unexpected comma in object literal");
          }
          vNeedsComma = false;
          break;
        case '"':
          if(vNeedsComma) {
            throw new ScException("Missing comma in object literal");
          }
          String vKey = readString();
          consume(':');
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

  /**
   * Entered just past '['. Unlike readObject, the current character is only peeked, so the default
   * branch leaves it for readValue to consume as the element's first character.
   */
  protected Object readArray() {
    List<Object> vList = new ArrayList<Object>();
    boolean vNeedsComma = false;
    consumeWhitespace();
    while(fPos < fLength) {
      char vCar = fSrc.charAt(fPos);
      switch(vCar) {
        case ']':
          fPos++;
          return vList;
        case ',':
          if(!vNeedsComma) {
            throw new ScException("Unexpected comma in array literal");
          }
          vNeedsComma = false;
          fPos++; // Skip
          break;
        default:
          if(vNeedsComma) {
            throw new ScException("Missing comma in array literal");
          }
          vList.add(readValue());
          vNeedsComma = true;
          break;
      }
      consumeWhitespace();
    }
    throw new ScException("Unterminated array literal");
  }

  /**
   * Entered just past the opening quote; returns at the closing one. Any raw character at or below
   * 0x1F, such as an unescaped newline, is rejected, and \' is accepted besides the JSON escapes.
   */
  protected String readString() {
    fBuf.setLength(0);
    while(fPos < fLength) {
      char vC = fSrc.charAt(fPos++);
      if(vC <= 0x1f) {
        throw new ScException("String contains control character");
      }
      switch(vC) {
        case '\\':
          if(fPos >= fLength) {
            throw new ScException("Unterminated string");
          }
          vC = fSrc.charAt(fPos++);
          switch(vC) {
            case '"':
              fBuf.append('"');
              break;
            case '\'':
              fBuf.append('\'');
              break;
            case '/':
              fBuf.append('/');
              break;
            case '\\':
              fBuf.append('\\');
              break;
            case 'b':
              fBuf.append('\b');
              break;
            case 'f':
              fBuf.append('\f');
              break;
            case 'n':
              fBuf.append('\n');
              break;
            case 'r':
              fBuf.append('\r');
              break;
            case 't':
              fBuf.append('\t');
              break;
            case 'u':
              // Needs the four hex digits plus one more character for the closing quote, so at
              // least five must remain.
              if(fLength - fPos < 5) {
                throw new ScException("Invalid character code: \\u" + fSrc.subSequence(fPos, fLength));
              }
              try {
                fBuf.append((char)HexaUtils.decodeHexa(fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++)));
              } catch(NumberFormatException nfx) {
                // The 4 hex chars have already been consumed
                throw new ScException("Invalid character code: " + fSrc.subSequence(fPos - 4, fPos));
              }
              break;
            default:
              throw new ScException("Unexpected character in string: '\\" + vC + "'");
          }
          break;
        case '"':
          return fBuf.toString();
        default:
          fBuf.append(vC);
          break;
      }
    }
    throw new ScException("Unterminated string literal");
  }

  /**
   * Greedily collects digits, signs, dots and e or E, leaving validation to Double.parseDouble; a
   * run such as 1-2 is collected whole and then fails as an unsupported format.
   */
  protected Number readNumber(char pFirst) {
    fBuf.setLength(0);
    fBuf.append(pFirst);
    while(fPos < fLength) {
      char vCar = fSrc.charAt(fPos);
      if(Character.isDigit(vCar) || vCar == '-' || vCar == '+' || vCar == '.' || vCar == 'e' || vCar == 'E') {
        fPos++;
        fBuf.append(vCar);
      } else {
        break;
      }
    }
    String vNum = fBuf.toString();
    try {
      int vNumLength = vNum.length();
      // Only the first digit is checked: a 0 followed by another digit is rejected, so 012 and
      // -012 fail while 0.5 and 10 pass.
      for(int i=0; i<vNumLength; i++) {
        // Check for invalid leading zero
        char vC = vNum.charAt(i);
        if(Character.isDigit(vC)) {
          if((vC == '0') && (vNumLength > i+1) && Character.isDigit(vNum.charAt(i+1))) {
            throw new ScException("Unsupported number format: " + vNum);
          }
          break;
        }
      }
      double vDval = Double.parseDouble(vNum);
      int vIval = (int)vDval;
      // A value equal to its int cast becomes an Integer: 3.0 and 1e3 give 3 and 1000, 2.5 stays a
      // Double, and 3000000000 saturates the cast to 2147483647, so it stays a Double.
      if(vIval == vDval) {
        return vIval;
      }
      return vDval;
    } catch(NumberFormatException e) {
      throw new ScException("Unsupported number format: " + vNum);
    }
  }

  /**
   * Entered just past 't'; needs the three characters "rue" and does not look at what follows,
   * which the caller checks.
   */
  protected Boolean readTrue() {
    if((fLength - fPos >= 3) && (fSrc.charAt(fPos) == 'r') && (fSrc.charAt(fPos+1) == 'u') && (fSrc.charAt(fPos+2) == 'e')) {
      fPos += 3;
    } else {
      throw new ScException("Unexpected token: t");
    }
    return Boolean.TRUE;
  }

  protected Boolean readFalse() {
    if((fLength - fPos >= 4) && (fSrc.charAt(fPos) == 'a') && (fSrc.charAt(fPos+1) == 'l') && (fSrc.charAt(fPos+2) == 's') && (fSrc.charAt(fPos+3) == 'e')) {
      fPos += 4;
    } else {
      throw new ScException("Unexpected token: f");
    }
    return Boolean.FALSE;
  }

  protected Object readNull() {
    if((fLength - fPos >= 3) && (fSrc.charAt(fPos) == 'u') && (fSrc.charAt(fPos+1) == 'l') && (fSrc.charAt(fPos+2) == 'l')) {
      fPos += 3;
    } else {
      throw new ScException("Unexpected token: n");
    }
    return null;
  }

  /**
   * Only space, tab, LF and CR count as whitespace.
   */
  protected void consumeWhitespace() {
    while(fPos < fLength) {
      char vCar = fSrc.charAt(fPos);
      switch(vCar) {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
          fPos++;
          break;
        default:
          return;
      }
    }
  }

  /**
   * Skips whitespace, then consumes exactly one character and fails unless it is pToken.
   */
  protected void consume(char pToken) {
    consumeWhitespace();
    if(fPos >= fLength) {
      throw new ScException("Expected " + pToken + " but reached end of stream");
    }
    final char vCar = fSrc.charAt(fPos++);
    if(vCar == pToken) {
      return;
    } else {
      throw new ScException("Expected " + pToken + " found " + vCar);
    }
  }
}
