package com.velvevo.s.fw.util.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * Classe chargée de l'encodage de chaines pour Xml, Html et JavaScript.
 */
public class HEncodingXml {


  //----------------------------------------------------------------------
  //
  //                                Attribut HTML
  //
  //----------------------------------------------------------------------


  /**
   * Encodage des valeurs d'attributs HTML.<br>
   * Remplace '<' par '&lt;', '>' par '&gt;', '\"' par '&quot;' et '&' par '&amp;'. '\'' est conservé.<br>
   * '\b' et '\r' sont supprimés.<br>
   * '\t' et '\n' sont remplacés par un espace ' '.<br>
   */
  public static final void hWriteAttributHtmlValue(StringBuffer pBuf, String pValue) {
    // A null pValue throws, unlike the Writer variant. '\'' passes through unchanged, so the
    // result only stays a single value inside double quotes.
    for (int i = 0; i < pValue.length(); i++) {
      char vCar = pValue.charAt(i);
      switch (vCar) {
        case '"' :
          pBuf.append("&quot;");
          break;
        // For example, "a\r\nb" becomes "a b": the '\r' is dropped and the '\n' becomes a space.
        case '\t' :
        case '\n' :
          pBuf.append(" ");
          break;
        case '&' :
          pBuf.append("&amp;");
          break;
        case '\'' :
          pBuf.append('\'');
          break;
        case '<' :
          pBuf.append("&lt;");
          break;
        case '>' :
          pBuf.append("&gt;");
          break;
        case '\b' :
        case '\r' :; // Rien donc suppression
          break;
        default :
          pBuf.append(vCar);
      }
    }
  }


  /**
   * Echappe une chaine JS quelconque.
   * Cela à pour effet de convertir:
   * \ en \\
   * ' en \'
   * " en \"
   * tabulation et retour à la ligne sont précédés d'un \.
   * \r est supprimé.
   */
  public static final void hWriteJsValue(StringBuffer pBuf, String pValue) {
    for (int i = 0; i < pValue.length(); i++) {
      char vCar = pValue.charAt(i);
      switch (vCar) {
        case '"' :
          pBuf.append("\\\"");
          break;
        case '\'' :
          pBuf.append("\\'");
          break;
        case '\n' :
          // Writes the two characters backslash and n, so the line break stays in the evaluated
          // string. Because '\r' is dropped, "\r\n" gives only one line break.
          pBuf.append("\\n");
          break;
        case '\r' :;// Rien suppression
          break;
        case '\t' :
          pBuf.append("\\\t");
          break;
        case '\\' :
          // Backslashes are doubled first so that they cannot combine with what follows. For
          // example, "C:\x" becomes "C:\\x".
          pBuf.append("\\\\");
          break;
        default :
          pBuf.append(vCar);
      }
    }
  }


  /**
   * Encodage des valeurs d'attributs XML.<br>
   * Remplace '<' par '&lt;', '>' par '&gt;', '\'' par '&apos;', '\"' par '&quot;' et '&' par '&amp;'.<br>
   * '\b' et '\r' sont supprimés.<br>
   * '\t' et '\n' sont remplacés par un espace ' '.<br>
   */
  public static final void hWriteAttributValue(StringBuffer pBuf, String pValue) {
    for (int i = 0; i < pValue.length(); i++) {
      char vCar = pValue.charAt(i);
      switch (vCar) {
        case '"' :
          pBuf.append("&quot;");
          break;
        case '\t' :
        case '\n' :
          pBuf.append(" ");
          break;
        case '&' :
          pBuf.append("&amp;");
          break;
        // Because '\'' is also escaped, the result stays one value inside either single or double
        // quotes. Literal tab and newline would be read back as spaces by XML attribute
        // normalization anyway.
        case '\'' :
          pBuf.append("&apos;");
          break;
        case '<' :
          pBuf.append("&lt;");
          break;
        case '>' :
          pBuf.append("&gt;");
          break;
        case '\b' :
        case '\r' :; // Rien donc suppression
          break;
        default :
          pBuf.append(vCar);
      }
    }
  }


  /**
   * Encodage des valeurs d'attributs XML vers un Writer.<br>
   * Remplace '<' par '&lt;', '>' par '&gt;', '\'' par '&apos;', '\"' par '&quot;' et '&' par '&amp;'.<br>
   * '\b' et '\r' sont supprimés.<br>
   * '\t' et '\n' sont remplacés par un espace ' '.<br>
   * Ne fait rien si pBuf ou pValue est null.
   */
  public static final void hWriteAttributValue(Writer pBuf, String pValue) throws IOException {
    // A null Writer or a null value writes nothing and throws nothing.
    if (pValue != null && pBuf != null) {
      for (int i = 0; i < pValue.length(); i++) {
        char vCar = pValue.charAt(i);
        switch (vCar) {
          case '"' :
            pBuf.write("&quot;");
            break;
          case '\t' :
          case '\n' :
            pBuf.write(" ");
            break;
          case '&' :
            pBuf.write("&amp;");
            break;
          case '\'' :
            pBuf.write("&apos;");
            break;
          case '<' :
            pBuf.write("&lt;");
            break;
          case '>' :
            pBuf.write("&gt;");
            break;
          case '\b' :
          case '\r' :; // Rien donc suppression
            break;
          default :
            pBuf.write(vCar);
        }
      }
    }
  }


  //----------------------------------------------------------------------
  //
  //								 Cdata Content HTML
  //
  //----------------------------------------------------------------------


  /**
   * Encode les caractères spéciaux dans un texte Html.<br>
   * Remplace '<', '>', '&' et '"' par leurs entités HTML. '\'' est conservé.
   */
  public static final void hWriteTextHtmlValue(StringBuffer pBuf, String pValue) {
    // Unlike the attribute encoders, this keeps tab, newline and '\r' unchanged, since text
    // content preserves them.
    for (int i = 0; i < pValue.length(); i++) {
      char vCar = pValue.charAt(i);
      switch (vCar) {
        case '"' :
          pBuf.append("&quot;");
          break;
        case '&' :
          pBuf.append("&amp;");
          break;
        case '\'' :
          pBuf.append('\'');
          break;
        case '<' :
          pBuf.append("&lt;");
          break;
        case '>' :
          pBuf.append("&gt;");
          break;
        default :
          pBuf.append(vCar);
      }
    }
  }


  //----------------------------------------------------------------------
  //
  //								 Cdata Content xml
  //
  //----------------------------------------------------------------------


  /**
   * Encode les caractères spéciaux dans un texte Xml.<br>
   * Remplace '<', '>', '&', '"' et '\'' par leurs entités, pour les pLength caractères à partir de pStart.
   */
  public static final void hWriteTextValue(StringBuffer pBuf, char[] pChar, int pStart, int pLength) {
    // The end index is exclusive. For example, pStart=2 and pLength=3 encode pChar[2] to pChar[4].
    // Indexes outside the array throw ArrayIndexOutOfBoundsException.
    int vEnd = pStart + pLength;
    for (int i = pStart; i < vEnd; i++) {
      switch (pChar[i]) {
        case '"' :
          pBuf.append("&quot;");
          break;
        case '&' :
          pBuf.append("&amp;");
          break;
        case '\'' :
          pBuf.append("&apos;");
          break;
        case '<' :
          pBuf.append("&lt;");
          break;
        case '>' :
          pBuf.append("&gt;");
          break;
        default :
          pBuf.append(pChar[i]);
      }
    }
  }

  /**
   * Encode les caractères spéciaux dans un texte Xml.<br>
   * Remplace '<', '>', '&', '"' et '\'' par leurs entités.
   */
  public static final void hWriteTextValue(StringBuffer pBuf, String pValue) {
    for (int i = 0; i < pValue.length(); i++) {
      char vCar = pValue.charAt(i);
      switch (vCar) {
        case '"' :
          pBuf.append("&quot;");
          break;
        case '&' :
          pBuf.append("&amp;");
          break;
        case '\'' :
          pBuf.append("&apos;");
          break;
        case '<' :
          pBuf.append("&lt;");
          break;
        case '>' :
          pBuf.append("&gt;");
          break;
        default :
          pBuf.append(vCar);
      }
    }
  }

  //----------------------------------------------------------------------
  //
  //								Aides
  //
  //----------------------------------------------------------------------

  /**
   * Retourne un Cdata/Content encodé.
   */
  public static final String getTextValue(String pValue) {
    // The 12 extra chars leave room for two escapes before the buffer grows, since "&quot;" adds 5
    // chars over the original. A null pValue throws here.
    StringBuffer vBuf = new StringBuffer(pValue.length() + 12);
    hWriteTextValue(vBuf, pValue);
    return vBuf.toString();
  }
}
