/*
 * Writer filter that escapes XML special characters before passing them to a wrapped writer, in a
 * mode chosen at construction or through hSetTypeEscape. Text mode replaces &, < and >, while
 * attribute mode also replaces both quote characters. Only write(char[],int,int) is overridden;
 * the other java.io.Writer write methods route through it, so their output is escaped as well.
 */
package com.velvevo.s.fw.util.xml;

import java.io.IOException;
import java.io.Writer;

public class HWriterEscapeXml extends Writer {

  public static final short ESCAPE_TEXT = 1;

  public static final short ESCAPE_ATTR = 2;

  Writer fWriter = null;

  short fType = ESCAPE_TEXT;

  public HWriterEscapeXml(Writer pWriter){
    super();
    fWriter = pWriter;
  }

  public HWriterEscapeXml(Writer pWriter, short pTypeEscape){
    super();
    fWriter = pWriter;
    fType = pTypeEscape;
  }

  public HWriterEscapeXml(Object pLock){
    super(pLock);
  }

  public void hSetTypeEscape(short pType){
    fType = pType;
  }

  public void write(char[] pBuf, int pOff, int pLen) throws IOException{
    // Each character of pBuf from pOff up to pOff+pLen is written one at a time; for example,
    // "a<b" in text mode becomes "a&lt;b".
    if (fType == ESCAPE_TEXT) {
        int vMax = pOff + pLen;
        for (int i = pOff; i < vMax; i++) {
            switch (pBuf[i]) {
                case '&':
                    fWriter.write("&amp;");
                break;
                case '<':
                    fWriter.write("&lt;");
                break;
                case '>':
                    fWriter.write("&gt;");
                break;
                default:
                    fWriter.write(pBuf[i]);
            }
        }
    } else if (fType == ESCAPE_ATTR) {
      int vMax = pOff + pLen;
      for (int i = pOff; i < vMax; i++) {
          switch (pBuf[i]) {
              case '&':
                  fWriter.write("&amp;");
              break;
              case '<':
                  fWriter.write("&lt;");
              break;
              case '>':
                  fWriter.write("&gt;");
              break;
              // Replacing both quote kinds lets the output sit inside either single- or
              // double-quoted attribute values.
              case '\'':
                  fWriter.write("&apos;");
              break;
              case '\"':
                  fWriter.write("&quot;");
              break;
              default:
                  fWriter.write(pBuf[i]);
          }
      }
    } else {
      // Any fType other than the two constants makes every write call fail, for example a value of
      // 3.
      throw new IOException("Type de filtre XML incoonu : "+fType);
    }
  }

  /**
   * The wrapped writer is not flushed here, so buffered output reaches it only when it is flushed
   * directly or closed through close.
   */
  @Override
  public void flush() throws IOException {
  }

  @Override
  public void close() throws IOException {
    fWriter.close();
  }
}
