/*
 * Item type loaded from its definition, with an optional overlay XML string parsed after the main
 * definition succeeds. The type also keeps an ordered list of link validators (IValidPtr).
 * wValidLinks loads the type on first use, then runs every validator on a link. Each validator
 * records findings as problems on that link. The variants are an XSL stylesheet, delegation to a
 * parent type's validators, and rules filtered on the link's name and namespace that flag null
 * targets or non-matching signatures.
 */
package com.velvevo.m.bdp.itemtype.fs;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.m.bdp.itemtype.HItemType;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HTransformerXalanDyn;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.dtm.DTM;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HItemTypeFs extends HItemType {

  /**
   * Names of the stylesheet parameters set by ValidPtrXsl before each transformation.
   */
  public static final String XSL_PARAM_VALIDPOINTER_NAME = "vName";

  public static final String XSL_PARAM_VALIDPOINTER_NAMENS = "vNameNs";

  public static final String XSL_PARAM_VALIDPOINTER_SPPTD = "vSpPtd";

  public static final String XSL_PARAM_VALIDPOINTER_CDPTD = "vCdPtd";

  public static final String XSL_PARAM_VALIDPOINTER_PARAM = "vParam";

  public static final String XSL_PARAM_VALIDPOINTER_FCTUTILS = "fctUtils";

  public interface IValidPtr {
    /**
     * L'implementation doit réaliser les ajouts éventuels de problemes sur le pXlink.
     */
    void validPtr(String pNameNs, String pName, XItemCache.XLink pXlink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem) throws Exception;
  }

  /**
   * Runs an XSL stylesheet over the source document. Its SAX output is turned into problems on the
   * link.
   */
  public static class ValidPtrXsl implements IValidPtr {
    protected Templates fXsl = null;

    protected IHItemType fItemTypeFrom = null;

    public ValidPtrXsl(IHItemType pItemTypeFrom, Templates pXsl) {
      fXsl = pXsl;
      fItemTypeFrom = pItemTypeFrom;
    }

    public void validPtr(String pNameNs, String pName, XItemCache.XLink pLink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem) throws Exception {
      // Without a pointed item nothing is validated.
      if(pPtdItem == null) return;
      try {
        TransformerImpl vTransf = new HTransformerXalanDyn((StylesheetRoot) fXsl, pXpathContext);
        vTransf.setParameter(XSL_PARAM_VALIDPOINTER_NAMENS, pNameNs);
        vTransf.setParameter(XSL_PARAM_VALIDPOINTER_NAME, pName);
        vTransf.setParameter(XSL_PARAM_VALIDPOINTER_SPPTD, pLink.hGetSpaceItemRel());
        vTransf.setParameter(XSL_PARAM_VALIDPOINTER_CDPTD, pLink.hGetCodeItemRel());
        vTransf.setParameter(XSL_PARAM_VALIDPOINTER_PARAM, pLink.hGetParamsRel());
        vTransf.setParameter(XSL_PARAM_VALIDPOINTER_FCTUTILS, new XFctUtils(fItemTypeFrom, pPtdItem));
        // The transformation starts from the DTM's document node, with the parameters above plus
        // an XFctUtils helper bound to the pointed item.
        vTransf.transformNode(pDtm.getDocument(), new SAXResult(new XItemCache.XProblemSaxHandler(pLink)));
      } catch(Throwable e) {
        XItemCache.XProblem vPb = new XItemCache.XProblem();
        vPb.fType = XItemCache.XProblem.ERROR;
        vPb.fCode = "system.validlinkfailed";
        vPb.fMessage = "Echec à la validation d'un lien. Contactez votre administrateur";
        vPb.fContent = e.toString();
        vPb.fNext = pLink.fFirstProblem;
        pLink.fFirstProblem = vPb;
      }
    }
  }

  /**
   * Applies another type's validators to the same link, so a parent's rules also hold for this
   * type.
   */
  public static class ValidPtrParent implements IValidPtr {
    protected HQCode fParent = null;

    protected HItemTypeFs fItemTypeFrom = null;

    public ValidPtrParent(HItemTypeFs pItemTypeFrom, HQCode pParent) {
      fParent = pParent;
      fItemTypeFrom = pItemTypeFrom;
    }

    public void validPtr(String pNameNs, String pName, XItemCache.XLink pLink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem) throws Exception {
      // The parent is looked up on each call. If the result is not an HItemTypeFs, the cast throws
      // a ClassCastException.
      HItemTypeFs vItemType = (HItemTypeFs) fItemTypeFrom.fWsp.hGetItemType(fParent.hGetSpace(), fParent.hGetCode());
      vItemType.wValidLinks(pNameNs, pName, pLink, pXpathContext, pDtm, pPtdItem);
    }
  }

  /**
   * Base for rules limited to some link names. Every filter that is set must pass before xValidPtr
   * runs, and exact and regex filters can be combined.
   */
  public static abstract class ValidPtrOnAttr implements IValidPtr {
    protected String fNs = null;

    protected String fNm = null;

    protected Pattern fRegexNs = null;

    protected Pattern fRegexNm = null;

    protected String fPbType = null;

    protected String fPbCode = null;

    protected String fPbMsg = null;

    protected String fPbContent = null;

    public void validPtr(String pNameNs, String pName, XItemCache.XLink pLink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem) throws Exception {
      // A set filter rejects a null name. For example, with fNm "ref" and fRegexNs "x.*", a link
      // named "ref" with a null namespace is skipped; with namespace "xa" it is checked.
      if(fNm != null && (pName == null || !fNm.equals(pName))) return;
      if(fNs != null && (pNameNs == null || !fNs.equals(pNameNs))) return;
      // matches() tests the whole string, so "x.*" accepts "xa" but not "ax".
      if(fRegexNm != null && (pName == null || !fRegexNm.matcher(pName).matches())) return;
      if(fRegexNs != null && (pNameNs == null || !fRegexNs.matcher(pNameNs).matches())) return;

      xValidPtr(pNameNs, pName, pLink, pXpathContext, pDtm, pPtdItem);
    }

    protected abstract void xValidPtr(String pNameNs, String pName, XItemCache.XLink pXlink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem) throws Exception;

    protected void xAddProblem(XItemCache.XLink pLink) {
      pLink.addProblem(fPbType, fPbCode, fPbMsg, fPbContent);
    }

    public void wSetRegexNm(String pRegex) {
      // A null or empty pattern leaves any earlier pattern in place.
      if(pRegex == null || pRegex.length() == 0) return;
      fRegexNm = Pattern.compile(pRegex);
    }

    public void wSetRegexNs(String pRegex) {
      if(pRegex == null || pRegex.length() == 0) return;
      fRegexNs = Pattern.compile(pRegex);
    }
  }

  /**
   * Adds the configured problem when the target is missing or its cache is marked null.
   */
  public static class ValidPtrIfNull extends ValidPtrOnAttr {
    @Override
    protected void xValidPtr(String pNameNs, String pName, XItemCache.XLink pLink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem)
                                                                                                                                                throws Exception {
      if(pPtdItem == null || pPtdItem.hIsNull()) {
        xAddProblem(pLink);
      }
    }
  }

  public static class ValidPtrMatchSgn extends ValidPtrOnAttr {
    protected Pattern fRegexSgn = null;

    @Override
    protected void xValidPtr(String pNameNs, String pName, XItemCache.XLink pLink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem)
                                                                                                                                          throws Exception {
      // With no signature pattern configured, this rule never adds a problem.
      if(fRegexSgn == null) return;

      String vSgn = null;
      if(pPtdItem != null) {
        vSgn = pPtdItem.hGetSignature();
        // The item's own signature wins. The item type's signature is used only when the item has
        // none.
        if(vSgn == null) {
          IHItemType vItemType = pPtdItem.hGetItemType();
          if(vItemType != null) {
            vSgn = vItemType.hGetItemTypeSignature();
          }
        }
      }

      // A missing signature counts as a mismatch. For example, a pattern "a.*" with signature
      // "abc" passes, but "bac" or no signature adds the problem.
      if(vSgn == null || !fRegexSgn.matcher(vSgn).matches()) {
        xAddProblem(pLink);
      }
    }

    public void wSetRegexSgn(String pRegex) {
      if(pRegex == null || pRegex.length() == 0) return;
      fRegexSgn = Pattern.compile(pRegex);
    }
  }

  /**
   * Validators in registration order; null until the first one is added.
   */
  protected List fValidLinks = null;

  protected String fOverlaySs = null;

  public HItemTypeFs(IHWorkspace pWsp, IHItem pItem, String pOverlaySs) {
    super(pWsp, pItem);
    fOverlaySs = pOverlaySs;
  }

  /**
   * Synchronized on the type, so a load or reset cannot interleave with a validation pass.
   */
  public final synchronized void wValidLinks(String pNameNs, String pName, XItemCache.XLink pLink, HXPathContextDyn pXpathContext, DTM pDtm, XItemCache pPtdItem)
                                                                                                                                              throws Exception {
    // fModules being null means the type is not loaded yet, so loading may add validators before
    // they run.
    if(fModules == null) xLoadItemType();
    if(fValidLinks != null) {
      for(int i = 0; i < fValidLinks.size(); i++) {
        IValidPtr vValidPtr = (IValidPtr) fValidLinks.get(i);
        vValidPtr.validPtr(pNameNs, pName, pLink, pXpathContext, pDtm, pPtdItem);
      }
    }
  }

  public void wAddValidLink(IValidPtr pValidPtr) {
    // Created lazily with room for six entries.
    if(fValidLinks == null) fValidLinks = new ArrayList(6);
    fValidLinks.add(pValidPtr);
  }

  @Override
  protected synchronized void xReset() {
    // Clearing the validators lets the next load rebuild them instead of appending duplicates.
    fValidLinks = null;
    super.xReset();
  }

  protected ContentHandler xCreateItemTypeSaxHanlder(XMLReader pXmlReader, HItemType pItemTypeToLoad, IHTransaction pTrans) {
    // The last argument tells the handler whether it is loading this type itself rather than
    // another one.
    return new XItemTypeFsSaxHandler(pXmlReader, pItemTypeToLoad, pTrans, pItemTypeToLoad == this);
  }

  protected void xLoadItemType() {
    // Set before parsing, so a validation pass started during loading does not trigger a second
    // load.
    fModules = new ArrayList(12);
    
    if(xLoadItemTypeParse(this, null)) {
      // The overlay is only read when the main definition parsed successfully. A failure is
      // recorded as a compilation problem, and loading is still finished.
      if(fOverlaySs != null) {
        try {
          XMLReader vXmlReader = xGetXmlReader();
          vXmlReader.setContentHandler(xCreateItemTypeSaxHanlder(vXmlReader, this, null));
          vXmlReader.parse(new InputSource(new StringReader(fOverlaySs)));
          xFreeXmlReader(vXmlReader);
        } catch(Exception e) {
          wAddCompilProblem(new HProblem("Error", "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", HLogMgr.hGetMessage(e).hGetString()));
        }
      }
      // Reached only after a successful main parse; a failed parse skips this step.
      xLoadItemTypeEnd();
    }
  }
}
