package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Problème (erreur ou avertissement) d'un item ou d'un de ses liens. Les problèmes sont chaînés par fNext, le plus
 * récent en tête ; ils s'écrivent en &lt;pb typ="" cd="" msg=""&gt;contenu&lt;/pb&gt; (tags de IHItem).
 */
public class HProblem implements IHProblem {

  /** Le type : TYPE_ERROR ou TYPE_WARNING (internés : comparés par ==) */
  protected String fType = null;

  protected String fCode = null;

  protected String fMessage = null;

  protected String fContent = null;

  /** Le problème suivant de la liste */
  public HProblem fNext = null;

  public HProblem(String pType, String pCode, String pMessage, String pContent) {
    // Interning lets the type be compared with == against TYPE_ERROR and TYPE_WARNING. A null type
    // stays null and writes no typ attribute.
    fType = pType != null ? pType.intern() : null;
    fCode = pCode;
    fMessage = pMessage;
    fContent = pContent;
  }

  public String hGetType() {
    return fType;
  }

  public String hGetCode() {
    return fCode;
  }

  public String hGetMessage() {
    return fMessage;
  }

  public String hGetContent() {
    return fContent;
  }

  public void wSetContent(String pContent) {
    fContent = pContent;
  }

  /**
   * Parcourt ce problème puis les suivants de la liste.
   */
  public Iterator wIterator() {
    return new Iterator() {
      private HProblem fCurrent = HProblem.this;

      public boolean hasNext() {
        return fCurrent != null;
      }

      public Object next() {
        // Past the last problem, next throws as the Iterator contract requires, instead of
        // returning null.
        if (fCurrent == null) throw new NoSuchElementException();
        HProblem vPb = fCurrent;
        fCurrent = vPb.fNext;
        return vPb;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("pb");
    if (fType != null) pXmlWriter.hWriteAttribut("typ", fType);
    if (fCode != null) pXmlWriter.hWriteAttribut("cd", fCode);
    if (fMessage != null) pXmlWriter.hWriteAttribut("msg", fMessage);
    // Empty content is written the same as no content, as a self-closed pb element.
    if (fContent != null && fContent.length() > 0) {
      pXmlWriter.hWriteEndOpenTag();
      pXmlWriter.hWriteText(fContent);
      pXmlWriter.hWriteCloseTag("pb");
    } else {
      pXmlWriter.hWriteEndEmptyTag();
    }
  }

  @Override
  public String toString() {
    // Missing fields print as "null".
    return fType + " " + fCode + " : " + fMessage;
  }
}
