/*
 * Writes XML piece by piece to a wrapped Writer, escaping attribute values and text content, while
 * tag names and raw fragments are written unchanged. An open tag is built in steps:
 * hWriteStartTag, then any number of hWriteAttribut calls, then hWriteEndOpenTag or
 * hWriteEndEmptyTag. No element stack is kept, so the caller must keep tags balanced and close
 * them in order.
 */
package com.velvevo.s.fw.util.xml;

import java.io.Writer;

public class HXmlWriterIO implements IHXmlWriter {
  Writer fWriter = null;

  public HXmlWriterIO(Writer pWriter){
    super();
    fWriter = pWriter;
  }

  public void hWriteHeaderXml(String pEncoding) throws Exception{
    // A null encoding produces a utf-8 declaration; nothing here checks that the wrapped Writer
    // actually encodes that way.
    if (pEncoding == null) fWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
    else{
      fWriter.write("<?xml version=\"1.0\" encoding=\"");
      fWriter.write(pEncoding);
      fWriter.write("\" ?>\n");
    }
  }

  public void hWriteAttribut(String pNomAttribut, String pContenu) throws Exception{
    // A null name or a null value skips the attribute entirely, including its leading space.
    if (pNomAttribut == null || pContenu == null) return;
    fWriter.write(' ');
    fWriter.write(pNomAttribut);
    fWriter.write("=\"");
    hWriteText(pContenu);
    fWriter.write('\"');
  }

  public void hWriteStartTag(String pNomTag) throws Exception{
    fWriter.write('<');
    fWriter.write(pNomTag);
  }

  public void hWriteEndOpenTag() throws Exception{
    fWriter.write('>');
  }

  public void hWriteEndEmptyTag() throws Exception{
    fWriter.write("/>");
  }

  /**
   * Null content still yields an open and close pair, for example "<a></a>", rather than an empty
   * tag.
   */
  public void hWriteTag(String pNomTag,String pContenu) throws Exception{
    fWriter.write('<');
    fWriter.write(pNomTag);
    fWriter.write('>');
    if (pContenu != null) hWriteText(pContenu);
    fWriter.write("</");
    fWriter.write(pNomTag);
    fWriter.write('>');
  }

  public void hWriteEmptyTag(String pNomTag)throws Exception{
    fWriter.write('<');
    fWriter.write(pNomTag);
    fWriter.write("/>");
  }

  public void hWriteCloseTag(String pNomTag) throws Exception{
    fWriter.write("</");
    fWriter.write(pNomTag);
    fWriter.write('>');

  }

  public void hWriteOpenTag(String pNomTag) throws Exception {
    fWriter.write('<');
    fWriter.write(pNomTag);
    fWriter.write('>');
  }

  /**
   * Escapes <, >, & and the double quote, so the same method serves both text and double-quoted
   * attribute values. For example, x<"y" becomes x&lt;&quot;y&quot;, while single quotes pass
   * through unchanged.
   */
  public void hWriteText(String pTexte) throws Exception {
    if (pTexte == null) return;
    char vCar;
    for (int i=0;i<pTexte.length();i++){
      vCar = pTexte.charAt(i);
      switch (vCar){
        case '<':fWriter.write("&lt;");break;
        case '>':fWriter.write("&gt;");break;
        case '&':fWriter.write("&amp;");break;
        case '\"':fWriter.write("&quot;");break;
        default:fWriter.write(vCar);break;
      }
    }
  }

  /**
   * Written raw, so the fragment must already be well-formed and escaped XML.
   */
  public void hWriteXmlFragment(String pFragment) throws Exception {
    fWriter.write(pFragment);
  }


  public void hClose() throws Exception{
    fWriter.close();
  }

  public void hWriteText(char[] pCh, int pStart, int pLength) throws Exception {
    // Returns without writing for a null array, a length of zero or less, or a start at or past
    // the end of the array.
    if (pCh == null || pLength <= 0 || pStart >= pCh.length) return;

    char vCar;
    // The end is clamped to the array, so a length running past it writes only the remaining
    // characters; for example, start 8 and length 5 on a 10-character array write indices 8 and 9.
    int vEnd = Math.min(pCh.length,pStart+pLength);
    for (int i=pStart;i<vEnd;i++){
      vCar = pCh[i];
      switch (vCar){
        case '<':fWriter.write("&lt;");break;
        case '>':fWriter.write("&gt;");break;
        case '&':fWriter.write("&amp;");break;
        case '\"':fWriter.write("&quot;");break;
        default:fWriter.write(vCar);break;
      }
    }
  }


}
