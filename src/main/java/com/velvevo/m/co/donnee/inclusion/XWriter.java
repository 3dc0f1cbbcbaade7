package com.velvevo.m.co.donnee.inclusion;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer par lequel la source d'une donnée d'inclusion écrit sa valeur dans celle de la donnée
 * incluante (flux XML) : une source XML est recopiée telle quelle, le texte d'une source non XML est
 * échappé en caractères XML (&amp;, &lt;, &gt;).
 */
class XWriter extends Writer {

  protected Writer fWriter = null;

  protected IHDialog fRequester = null;

  protected Object fHandlerDonneeParent = null;

  protected Object fContextSource = null;

  protected boolean fSrcIsXml = true;

  XWriter(Writer pWriter, IHDialog pRequester, Object pHandlerDonneeParent, Object pContextSource, boolean pSrcIsXml) {
    fWriter = pWriter;
    fRequester = pRequester;
    fHandlerDonneeParent = pHandlerDonneeParent;
    fContextSource = pContextSource;
    fSrcIsXml = pSrcIsXml;
  }

  /**
   * For example, "a<b & c" reaches the target as "a&lt;b &amp; c", and quotes are left as they
   * are.
   */
  public void write(char[] pBuf, int pOffset, int pLength) throws IOException {
    if (fSrcIsXml) {
      fWriter.write(pBuf, pOffset, pLength);
      return;
    }
    int vStart = pOffset;
    int vEnd = pOffset + pLength;
    for (int i = pOffset; i < vEnd; i++) {
      String vEntity;
      switch (pBuf[i]) {
      case '&':
        vEntity = "&amp;";
        break;
      case '<':
        vEntity = "&lt;";
        break;
      case '>':
        vEntity = "&gt;";
        break;
      default:
        continue;
      }
      // Writes the plain run before the escaped char. The run is empty when two escaped chars are
      // adjacent.
      fWriter.write(pBuf, vStart, i - vStart);
      fWriter.write(vEntity);
      vStart = i + 1;
    }
    // Writes the tail after the last escaped char, which may be zero chars long.
    fWriter.write(pBuf, vStart, vEnd - vStart);
  }

  public void flush() throws IOException {
    fWriter.flush();
  }

  /**
   * Le writer de la donnée incluante reste ouvert : c'est à son propriétaire de le fermer.
   */
  public void close() throws IOException {
    fWriter.flush();
  }
}
