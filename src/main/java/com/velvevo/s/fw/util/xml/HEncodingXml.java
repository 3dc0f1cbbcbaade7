/*
 * Escapes characters so that strings can be written as XML or HTML attribute values, as text
 * content or as JavaScript string literals, appending the result to any Appendable. Each writer
 * walks the input one char at a time and swaps special characters for entities or escape
 * sequences, copying all other characters unchanged. The writers differ in how they treat the
 * apostrophe and control characters. getTextValue wraps hWriteTextValue to return a String. The
 * SAX handlers in this package call hWriteAttributValue for attribute values and the char-array
 * hWriteTextValue for character data.
 */
package com.velvevo.s.fw.util.xml;

import java.io.IOException;

/**
 * Classe dédié aux fonctions d'écriture de textes XML/HTML avec l'encodage standard (désignation des
 * entités comme &lt;, etc.). Merci de ne pas dupliquer dans le code ces fonctions qui sont
 * centralisées dans cette classe.
 */
public class HEncodingXml {

   /**
    * Escapes a value for a double-quoted HTML attribute. Tab and line feed become a space, and
    * backspace and carriage return are dropped. The double quote, ampersand and angle brackets
    * become entities. There is no null check, so a null value fails on length(). Example: x<y
    * followed by CR LF gives "x&lt;y " (the CR is dropped and the LF becomes a space).
    */
   public static final void hWriteAttributHtmlValue(final Appendable pBuf, final CharSequence pValue) throws IOException {
      int l = pValue.length();
      for (int i = 0; i < l; i++) {
         char vCar = pValue.charAt(i);
         switch (vCar) {
            case 0x09 :
            case 0x0A :
               pBuf.append(" ");
               break;
            case 0x08 :
            case 0x0D :
               break;
            case 0x22 :
               pBuf.append("&quot;");
               break;
            case 0x26 :
               pBuf.append("&amp;");
               break;
            case 0x3C :
               pBuf.append("&lt;");
               break;
            case 0x3E :
               pBuf.append("&gt;");
               break;
            case 0x27 :
               // Kept literal here, unlike hWriteAttributValue which writes &apos;.
               pBuf.append('\'');
               break;
            default :
               pBuf.append(vCar);
         }
      }
   }

   /**
    * Escapes a value for a JavaScript string literal in either quote style. Both quotes and the
    * backslash get a leading backslash and carriage return is dropped. A tab is written as a
    * backslash followed by the tab itself. Example: it's becomes it\'s.
    */
   public static final void hWriteJsValue(final Appendable pBuf, final CharSequence pValue) throws IOException {
      int l = pValue.length();
      for (int i = 0; i < l; i++) {
         char vCar = pValue.charAt(i);
         switch (vCar) {
            case 0x0A :
               // Writes the two characters backslash and n, not a real line feed.
               pBuf.append("\\n");
               break;
            case 0x09 :
               pBuf.append("\\\t");
               break;
            case 0x0D :
               break;
            case 0x27 :
               pBuf.append("\\'");
               break;
            case 0x22 :
               pBuf.append("\\\"");
               break;
            // The backslash is doubled so that it is not read as starting an escape with the
            // character that follows it.
            case 0x5C :
               pBuf.append("\\\\");
               break;
            default :
               pBuf.append(vCar);
         }
      }
   }

   /**
    * Same mapping as hWriteAttributHtmlValue except that the apostrophe becomes &apos;, so the
    * result fits single or double quotes. A null buffer or value writes nothing.
    */
   public static final void hWriteAttributValue(final Appendable pBuf, final CharSequence pValue) throws IOException {
      // Returns without writing on a null argument. The other CharSequence writers in this class
      // fail on a null value.
      if ((pValue == null) || (pBuf == null)) return;
      int l = pValue.length();
      for (int i = 0; i < l; i++) {
         char vCar = pValue.charAt(i);
         switch (vCar) {
            case 0x09 :
            case 0x0A :
               pBuf.append(" ");
               break;
            // Backspace and carriage return are dropped, and line feed maps to a space, so a CR LF
            // pair yields exactly one space.
            case 0x08 :
            case 0x0D :
               break;
            case 0x22 :
               pBuf.append("&quot;");
               break;
            case 0x26 :
               pBuf.append("&amp;");
               break;
            case 0x3C :
               pBuf.append("&lt;");
               break;
            case 0x3E :
               pBuf.append("&gt;");
               break;
            case 0x27 :
               pBuf.append("&apos;");
               break;
            default :
               pBuf.append(vCar);
         }
      }
   }

   /**
    * Uses the same entities as the attribute writers but for text content. Tab, line feed and
    * carriage return pass through unchanged, and the apostrophe stays literal.
    */
   public static final void hWriteTextHtmlValue(final Appendable pBuf, final CharSequence pValue) throws IOException {
      int l = pValue.length();
      for (int i = 0; i < l; i++) {
         char vCar = pValue.charAt(i);
         switch (vCar) {
            case 0x22 :
               pBuf.append("&quot;");
               break;
            case 0x26 :
               pBuf.append("&amp;");
               break;
            case 0x3C :
               pBuf.append("&lt;");
               break;
            case 0x3E :
               pBuf.append("&gt;");
               break;
            case 0x27 :
               pBuf.append('\'');
               break;
            default :
               pBuf.append(vCar);
         }
      }
   }

   /**
    * Array-range variant used by the SAX handlers' characters callbacks. It escapes pChar from
    * pStart up to, but not including, pStart + pLength. The apostrophe becomes &apos; and control
    * characters pass through. Example: pStart 2 and pLength 3 on ab<cd> write &lt;cd.
    */
   public static final void hWriteTextValue(final Appendable pBuf, final char[] pChar, final int pStart, final int pLength) throws IOException {
      char vCar;
      int vEnd = pStart + pLength;
      for (int i = pStart; i < vEnd; i++) {
         vCar = pChar[i];
         switch (vCar) {
            case 0x22 :
               pBuf.append("&quot;");
               break;
            case 0x26 :
               pBuf.append("&amp;");
               break;
            case 0x3C :
               pBuf.append("&lt;");
               break;
            case 0x3E :
               pBuf.append("&gt;");
               break;
            case 0x27 :
               pBuf.append("&apos;");
               break;
            default :
               pBuf.append(vCar);
         }
      }
   }

   /**
    * Applies the same mapping as the array variant over a whole CharSequence; getTextValue relies
    * on it.
    */
   public static final void hWriteTextValue(final Appendable pBuf, final CharSequence pValue) throws IOException {
      int l = pValue.length();
      for (int i = 0; i < l; i++) {
         char vCar = pValue.charAt(i);
         switch (vCar) {
            case 0x22 :
               pBuf.append("&quot;");
               break;
            case 0x26 :
               pBuf.append("&amp;");
               break;
            case 0x3C :
               pBuf.append("&lt;");
               break;
            case 0x3E :
               pBuf.append("&gt;");
               break;
            case 0x27 :
               pBuf.append("&apos;");
               break;
            default :
               pBuf.append(vCar);
         }
      }
   }

   public static final String getTextValue(final String pValue) {
      // The capacity leaves 12 extra chars for entity growth. Example: "a<b" (length 3) starts at
      // capacity 15 and becomes "a&lt;b" (length 6); larger growth simply resizes the builder. A
      // null value fails here.
      StringBuilder vBuf = new StringBuilder(12 + pValue.length());
      try {
         // StringBuilder.append never throws IOException, so the empty catch only satisfies the
         // Appendable signature.
         hWriteTextValue(vBuf, pValue);
      } catch (IOException vE) {
      }
      return vBuf.toString();
   }

}
