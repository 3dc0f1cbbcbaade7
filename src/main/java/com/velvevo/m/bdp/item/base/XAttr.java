package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HCollections;

import java.util.Date;
import java.util.Iterator;

/**
 * Attribut d'un item en mémoire (HItem) : espace, nom et valeur sous forme de chaine. Chaque type d'attribut
 * (sous-classes XAttrXxx) s'écrit sous son propre tag (IHItem.TAG_ATTRXXX), attributs "ns" et "nm", lu en retour
 * par le HItemSaxHandler de HItem.
 */
public abstract class XAttr implements IHAttr {

  /** L'item porteur */
  protected HItem fItem = null;

  protected String fSpace = null;

  protected String fName = null;

  /** La valeur sous forme de chaine */
  protected String fValue = null;

  /** Le premier problème de l'attribut (liste chaînée par HProblem.fNext) */
  public HProblem fFirstProblem = null;

  public XAttr(HItem pItem, String pSpace, String pName) {
    fItem = pItem;
    fSpace = pSpace;
    fName = pName;
  }

  public String hGetName() {
    return fName;
  }

  public String hGetSpace() {
    return fSpace;
  }

  /** Le tag XML de ce type d'attribut. */
  protected abstract String xGetTag();

  public String hGetStringValue() throws Exception {
    return fValue;
  }

  public void hSetStringValue(String pValue) throws Exception {
    fValue = pValue;
  }

  /**
   * Les dates sont écrites au format de HItem.sDateFormat (partagé, donc utilisé sous verrou).
   */
  public Date hGetDateValue() throws Exception {
    // A null or empty value gives a null date rather than a parse error.
    if (fValue == null || fValue.length() == 0) return null;
    // Every parse and format of the shared date format goes through this lock. Any use elsewhere
    // must take the same lock.
    synchronized (HItem.sDateFormat) {
      return HItem.sDateFormat.parse(fValue);
    }
  }

  public void hSetDateValue(Date pValue) throws Exception {
    if (pValue == null) {
      fValue = null;
    } else {
      synchronized (HItem.sDateFormat) {
        fValue = HItem.sDateFormat.format(pValue);
      }
    }
  }

  /** NaN si la valeur est absente ou n'est pas un nombre. */
  public double hGetDoubleValue() throws Exception {
    if (fValue == null) return Double.NaN;
    try {
      // Surrounding blanks are ignored, so " 12.5 " gives 12.5. A non-number such as "abc" gives
      // NaN rather than throwing.
      return Double.parseDouble(fValue.trim());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  public void hSetDoubleValue(double pValue) throws Exception {
    // For example, 3 is stored as "3.0". NaN is stored as "NaN", which parses back to NaN.
    fValue = Double.toString(pValue);
  }

  /* Seuls les attributs référence (Ref, Link) pointent un item : ils surchargent ces méthodes. */

  public String hGetCodeItemRel() throws Exception {
    return null;
  }

  public String hGetSpaceItemRel() throws Exception {
    return null;
  }

  public String hGetVersionItemRef() throws Exception {
    return null;
  }

  public String hGetParamsRel() throws Exception {
    return null;
  }

  public void hSetCodeItemRel(String pCode) throws Exception {
    // Reference setters throw for non-reference attributes, while the matching getters above just
    // return null.
    throw HLogMgr.hNewException("L'attribut '" + fName + "' de type " + hGetTypeAttr() + " ne pointe pas d'item.");
  }

  public void hSetSpaceItemRel(String pSpace) throws Exception {
    throw HLogMgr.hNewException("L'attribut '" + fName + "' de type " + hGetTypeAttr() + " ne pointe pas d'item.");
  }

  public void hSetParamsRel(String pParams) throws Exception {
    throw HLogMgr.hNewException("L'attribut '" + fName + "' de type " + hGetTypeAttr() + " ne pointe pas d'item.");
  }

  public Iterator hGetProblems() throws Exception {
    return fFirstProblem != null ? fFirstProblem.wIterator() : HCollections.hEmptyIterator();
  }

  /** Ajoute une erreur en tête des problèmes de l'attribut (code, message, contenu comme HItem.hAddContentError). */
  public IHProblem hAddError(String pCode, String pMessage, String pContent) throws Exception {
    return xAddProblem(new HProblem(IHProblem.TYPE_ERROR, pCode, pMessage, pContent));
  }

  public IHProblem hAddWarning(String pCode, String pMessage, String pContent) throws Exception {
    return xAddProblem(new HProblem(IHProblem.TYPE_WARNING, pCode, pMessage, pContent));
  }

  protected IHProblem xAddProblem(HProblem pProblem) {
    // The new problem goes to the head, so the list runs newest first.
    pProblem.fNext = fFirstProblem;
    fFirstProblem = pProblem;
    return pProblem;
  }

  /**
   * Ecrit &lt;tag ns="" nm=""&gt; suivi du contenu (xWriteContent), relu par HItem.HItemSaxHandler.
   */
  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag(xGetTag());
    if (fSpace != null) pXmlWriter.hWriteAttribut("ns", fSpace);
    if (fName != null) pXmlWriter.hWriteAttribut("nm", fName);
    // Subclass attributes must be written before hWriteEndOpenTag closes the start tag.
    xWriteAtts(pXmlWriter);
    pXmlWriter.hWriteEndOpenTag();
    xWriteContent(pXmlWriter);
    pXmlWriter.hWriteCloseTag(xGetTag());
  }

  /** Forme d'enregistrement : la même que hWriteXml. */
  public void xWriteItemForSave(IHXmlWriter pXmlWriter) throws Exception {
    hWriteXml(pXmlWriter);
  }

  protected void xWriteAtts(IHXmlWriter pXmlWriter) throws Exception {
  }

  /** Par défaut la valeur en texte. */
  protected void xWriteContent(IHXmlWriter pXmlWriter) throws Exception {
    // A null value leaves the element empty.
    if (fValue != null) pXmlWriter.hWriteText(fValue);
  }
}
