/*
 * Reads and writes an XML support document holding a prescription reference, sub-instance URIs and
 * one or more instances, each under an in element. xLoadStream parses it with XInstDefSaxHandler,
 * which stores the header fields on this object and hands the matching in subtree to the new
 * instance's own SAX handler; in no-load mode parsing stops at the first in and only records that
 * an instance exists. xWriteData rebuilds the document in one of three ways: it replays the
 * original data through XInstDefCopySaxHandler, serializes the current instance directly, or
 * copies raw bytes from the first in onward. Subclasses supply the id, the original data stream
 * and wSetPrescription. The setters that notify fInst need an instance to exist first.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class HInstanceDefBase implements IWInstanceDef, Serializable {

  public static final String TAG_SUPPORT = "support";
  public static final String TAG_SUBINSTDEF = "subInstDef";
  public static final String TAG_SUBINST = "subInst";
  public static final String TAG_SUBINST_ATT_URI = "uri";
  public static final String TAG_PRESC = "presc";
  public static final String TAG_PRESC_ATT_CD = "cd";
  public static final String TAG_PRESC_ATT_SP = "sp";
  public static final String TAG_XXX_ATT_CDGEN = "cdGen";
  public static final String TAG_USER = "user";
  public static final String TAG_USER_ATT_LOGIN = "login";
  public static final String TAG_USER_ATT_ROLE = "role";


  /**
   * Shared empty defaults. sVide2 holds a single empty row, so an unset actor table reads as one
   * role column with no actors.
   */
  private static final String[] sVide = new String[0];
  private static final String[][] sVide2 = new String[][] {sVide};

  protected String fIdInst = null;
  protected IHWorkspace fWsp = null;

  protected String fIcone = null;

  protected String fIntitule = null;

  protected String fSpPresc = null;
  protected String fCdPresc = null;
  protected String fCdGenPresc = null;
  /**
   * Transient fields are not serialized, so they are null after deserialization until they are set
   * again.
   */
  protected transient IHItemDef fItemDefPresc = null;
  /**
   * fRolesCodes and fActeursId are parallel: row i of fActeursId lists the actor ids for role
   * fRolesCodes[i].
   */
  protected String[] fRolesCodes = sVide;
  protected String[][] fActeursId = sVide2;

  protected transient WInstancesMgrBdp fInstancesMgr = null;
  protected IWPrescription fPresc = null;
  protected transient WInstanceBdp fInst = null;

  protected transient IHModuleGenPresc fModuleGen = null;
  protected String fCdGenSupport = null;

  /**
   * URI of the sub-instance this definition loads and saves. When it is null, any top-level in
   * element is taken as this definition's instance.
   */
  protected String fUriSubInst = null;
  /**
   * URI of each subInstDef element read, kept in document order. Duplicates and null values are
   * kept as read.
   */
  protected List fListSubInst = null;

  /** Support est avec une instance ? */
  protected boolean fContentWithInstance = false;

  private static final long serialVersionUID = 846766141178812226L;

  /**
   * Handles top-level elements itself. While fDepthSaxChild is positive, every event belongs to an
   * in subtree and goes only to fInstanceSaxHandler, or is dropped when that handler is null.
   */
  public class XInstDefSaxHandler extends DefaultHandler {

    /**
     * xLoadStream compares the exception message with this constant by reference, so the constant
     * itself must be passed to the exception.
     */
    protected static final String MESSAGE_STOP = "stop";

    protected ContentHandler fInstanceSaxHandler = null;

    /**
     * The depth is 0 outside any in subtree and 1 on the in element itself. It rises by one for
     * each nested start element and falls by one at each end element.
     */
    protected int fDepthSaxChild = 0;
    protected boolean fLoadInstance = true;
    /**
     * URI of the latest subInst element. It is never cleared here, so it still applies to the next
     * in element.
     */
    protected String fUriSubInstToLoad = null;

    public XInstDefSaxHandler(boolean pLoadInstance) {
      fLoadInstance = pLoadInstance;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      // The depth is counted even when the handler is null, so that endElement can find where a
      // skipped sub-instance ends.
      if (fDepthSaxChild > 0) {
        fDepthSaxChild++;
        if (fInstanceSaxHandler != null) {
          fInstanceSaxHandler.startElement(pUri, pLocalName, pQName, pAttributes);
        }
      } else {
        try {
          // This is not part of the else-if chain below, so a support element is checked against
          // the other tags as well and matches none of them.
          if (TAG_SUPPORT.equals(pLocalName)) {
            fCdGenSupport = pAttributes.getValue(TAG_XXX_ATT_CDGEN);
          }
          if (TAG_SUBINSTDEF.equals(pLocalName)) {
            if (fListSubInst == null) {
              fListSubInst = new ArrayList();
            }
            fListSubInst.add(pAttributes.getValue(TAG_SUBINST_ATT_URI));
          } else if (TAG_PRESC.equals(pLocalName)) {
            String vSp = pAttributes.getValue(TAG_PRESC_ATT_SP);
            if (vSp != null) {
              // The sp attribute uses dots where the stored path uses slashes, for example "a.b.c"
              // becomes "a/b/c".
              vSp = vSp.replace('.', '/');
            }
            wSetPrescription(vSp, pAttributes.getValue(TAG_PRESC_ATT_CD), pAttributes.getValue(TAG_XXX_ATT_CDGEN));
            // The prescription is resolved only in load mode, and only if wSetPrescription left a
            // generation module. This line needs fInstancesMgr to be set.
            if (fLoadInstance) {
              if (fModuleGen != null) {
                fPresc = fModuleGen.hGetPrescription(fInstancesMgr.fUnivers, fItemDefPresc);
              }
            }
          } else if (TAG_USER.equals(pLocalName)) {
            // A user element aborts the whole parse, because loading roles from the document is
            // not supported.
            throw HLogMgr.hNewException("Gestion des roles non implémenté dans " + getClass().getName());
          } else if (TAG_SUBINST.equals(pLocalName)) {
            fUriSubInstToLoad = pAttributes.getValue(TAG_SUBINST_ATT_URI);
          } else if ("in".equals(pLocalName)) {
            if (fLoadInstance == false) {
              // In no-load mode the first in element ends parsing at once. xLoadStream reads this
              // exception as a sign that the content holds an instance.
              throw new SAXException(MESSAGE_STOP);
            } else {
              // Example: with fUriSubInst "s_A", an in element after subInst uri "s_A" is loaded,
              // while one after "s_B" is skipped, with a null handler but with its depth still
              // counted.
              if ((fUriSubInst == null) || ((fUriSubInstToLoad != null) && (fUriSubInst.equals(fUriSubInstToLoad)))) {
                fInst = new WInstanceBdp(HInstanceDefBase.this, fPresc, true);
                fInstanceSaxHandler = fInst.wGetSaxHandlerForLoadInstance();
                fDepthSaxChild = 1;
                // The in start tag is forwarded too, so the instance handler sees its own root
                // element.
                fInstanceSaxHandler.startElement(pUri, pLocalName, pQName, pAttributes);
              } else {
                fDepthSaxChild = 1;
                fInstanceSaxHandler = null;
              }
            }
          }
        } catch (SAXException e) {
          // SAXException is rethrown unchanged so that the stop message keeps its identity. Other
          // exceptions are wrapped with their cause, which xLoadStream later unwraps.
          throw e;
        } catch (Exception e) {
          throw new SAXException("Echec au parsing de l'instanceDef", e);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // End tags outside an in subtree are ignored. After the in element's own end is forwarded,
      // the handler is dropped at depth 0.
      if (fDepthSaxChild > 0) {
        fDepthSaxChild--;
        if (fInstanceSaxHandler != null) {
          fInstanceSaxHandler.endElement(uri, localName, qName);
        }
        if (fDepthSaxChild == 0) {
          fInstanceSaxHandler = null;
        }
      }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
      if (fInstanceSaxHandler != null) {
        fInstanceSaxHandler.endPrefixMapping(prefix);
      }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      if (fInstanceSaxHandler != null) {
        fInstanceSaxHandler.ignorableWhitespace(ch, start, length);
      }
    }

    /**
     * Under SAX the locator arrives before any element, so at that moment no instance handler has
     * been set yet.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
      if (fInstanceSaxHandler != null) {
        fInstanceSaxHandler.setDocumentLocator(locator);
      }
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
      if (fInstanceSaxHandler != null) {
        fInstanceSaxHandler.skippedEntity(name);
      }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      if (fInstanceSaxHandler != null) {
        fInstanceSaxHandler.startPrefixMapping(prefix, uri);
      }
    }

    /**
     * Text outside in subtrees, such as whitespace between header elements, is dropped.
     */
    @Override
    public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      if (fInstanceSaxHandler != null) {
        fInstanceSaxHandler.characters(pChar, pStart, pLength);
      }
    }
  }

  /**
   * Replays the original support document into fWriter. subInst wrappers are rewritten, and each
   * in element is either copied verbatim or replaced by the current instance. presc and subInstDef
   * are not copied, because xWriteData has already written them.
   */
  public class XInstDefCopySaxHandler extends DefaultHandler {

    protected IHXmlWriter fWriter = null;
    protected int fDepthSaxChild = 0;
    /**
     * A flag for each depth that is set once the element at that depth has a child or text. It
     * decides between a close tag and a self-closing end.
     */
    protected boolean[] fContentInTag = new boolean[10];
    protected String fUriSubInstToLoad = null;
    protected boolean fCopy = false;
    /**
     * Set once the current instance has been written in place of an original in element, so it is
     * not appended again at the end of support.
     */
    protected boolean fCurrentInstSerialized = false;

    public XInstDefCopySaxHandler(IHXmlWriter pWriter) {
      fWriter = pWriter;
    }

    /**
     * The array grows by 10 past the depth when needed, for example depth 10 with length 10 gives
     * a new length of 20. The first content at depth 2 or more closes the pending start tag with
     * hWriteEndOpenTag; depth 1 is skipped because the in tag was written with hWriteOpenTag.
     */
    protected void setContent(boolean pValue) throws Exception {
      if (fDepthSaxChild >= fContentInTag.length) {
        boolean[] vNew = new boolean[fDepthSaxChild + 10];
        System.arraycopy(fContentInTag, 0, vNew, 0, fContentInTag.length);
        fContentInTag = vNew;
      }
      boolean vHadContent = fContentInTag[fDepthSaxChild];
      fContentInTag[fDepthSaxChild] = pValue;
      if (pValue && !vHadContent && fDepthSaxChild > 1) {
        fWriter.hWriteEndOpenTag();
      }
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      try {
        if (fDepthSaxChild > 0) {
          if (fCopy) {
            // The parent is marked as non-empty before the depth rises. The new depth's flag is
            // then reset, because that slot may still hold the flag of an earlier sibling.
            setContent(true);
            fDepthSaxChild++;
            fWriter.hWriteStartTag(pQName);
            for (int i = 0; i < pAttributes.getLength(); i++) {
              fWriter.hWriteAttribut(pAttributes.getQName(i), pAttributes.getValue(i));
            }
            setContent(false);
          } else {
            // While the current instance replaces the original subtree, only the depth is tracked
            // and nothing is written.
            fDepthSaxChild++;
          }
        } else {
          // The wrapper is written at once with its uri. Its close tag is written in endElement.
          if (TAG_SUBINST.equals(pLocalName)) {
            fUriSubInstToLoad = pAttributes.getValue(TAG_SUBINST_ATT_URI);
            fWriter.hWriteStartTag(TAG_SUBINST);
            fWriter.hWriteAttribut(TAG_SUBINST_ATT_URI, fUriSubInstToLoad);
            fWriter.hWriteEndOpenTag();
          }
          // Pour sub instance, copier les instances non chargées ............................................................
          else {
            if ("in".equals(pLocalName)) {
              // With no loaded instance, every in element is copied. Otherwise the original is
              // replaced when both URIs are null or equal. Example: fUriSubInst "s_A" and a
              // subInst uri of "s_B" means copy, while "s_A" means replace.
              boolean vStartCopy = true;
              if (fInst != null) {
                if ((fUriSubInst == null) && (fUriSubInstToLoad == null)) {
                  vStartCopy = false;
                }
                if ((fUriSubInst != null) && (fUriSubInstToLoad != null) && (fUriSubInst.equals(fUriSubInstToLoad))) {
                  vStartCopy = false;
                }
              }
              if (vStartCopy) {
                fDepthSaxChild = 1;
                fCopy = true;
                fWriter.hWriteOpenTag(pQName);
                setContent(false);
              } else {
                // The instance is serialized in place. A depth of 1 with fCopy false then skips
                // the original subtree until its end.
                xSerializeInst(fWriter);
                fCurrentInstSerialized = true;
                fDepthSaxChild = 1;
                fCopy = false;
              }
            }
          }
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    @Override
    public void endElement(String uri, String pLocalName, String pQName) throws SAXException {
      try {
        if (fDepthSaxChild > 0) {
          if (fCopy) {
            // Example: a copied element with neither children nor text is closed as an empty tag.
            if (fContentInTag[fDepthSaxChild]) {
              fWriter.hWriteCloseTag(pQName);
            } else {
              fWriter.hWriteEndEmptyTag();
            }
          }
          fDepthSaxChild--;
          // Back at depth 0 the subInst URI is cleared, so a later unwrapped in element is not
          // taken for that sub-instance.
          if (fDepthSaxChild == 0) {
            fUriSubInstToLoad = null;
          }
        } else {
          if (TAG_SUBINST.equals(pLocalName)) {
            fWriter.hWriteCloseTag(TAG_SUBINST);
          } else if (pLocalName.equals(TAG_SUPPORT)) {
            // If no original in element matched, the instance is appended at the end of support,
            // inside a subInst wrapper when it has a URI. The support close tag itself is written
            // by xWriteData.
            if ((!fCurrentInstSerialized) && (fInst != null)) {
              if (fUriSubInst != null) {
                fWriter.hWriteStartTag(TAG_SUBINST);
                fWriter.hWriteAttribut(TAG_SUBINST_ATT_URI, fUriSubInst);
                fWriter.hWriteEndOpenTag();
                xSerializeInst(fWriter);
                fWriter.hWriteCloseTag(TAG_SUBINST);
              } else {
                xSerializeInst(fWriter);
              }
            }
          }
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }

    @Override
    public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
      try {
        // Text is written only while fCopy is set. The current element is marked non-empty first,
        // so its start tag is closed before the text.
        if (fCopy) {
          setContent(true);
          fWriter.hWriteText(pChar, pStart, pLength);
        }
      } catch (SAXException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }
  }

  /**
   * The id prefix picks the subclass: "D*x" gives HInstanceDefDataInItem and any other id gives
   * HInstanceDefNoData. A null id throws NullPointerException.
   */
  public static HInstanceDefBase createInstanceFromId(WInstancesMgrBdp pMgr, String pId) throws Exception {
    if (pId.startsWith("D*")) {
      return new HInstanceDefDataInItem(pMgr, pId);
    } else {
      return new HInstanceDefNoData(pMgr, pId);
    }
  }

  /**
   * Returns the part after the last underscore, for example "s_x_Z" gives "Z". With no underscore,
   * lastIndexOf gives -1 and the whole string is returned.
   */
  public static String getCdGenFromUriSubInst(String pUriSubInst) {
    return pUriSubInst != null ? pUriSubInst.substring(pUriSubInst.lastIndexOf('_') + 1) : null;
  }

  public HInstanceDefBase(WInstancesMgrBdp pInstancesMgr) {
    fInstancesMgr = pInstancesMgr;
  }

  /**
   * The abstract xSetIdInst runs inside this constructor, before the subclass's own field
   * initializers have run.
   */
  public HInstanceDefBase(WInstancesMgrBdp pInstancesMgr, String pIdInst) throws Exception {
    fInstancesMgr = pInstancesMgr;
    xSetIdInst(pIdInst);
  }

  @Override
  public final String[][] hGetActeursId() {
    return fActeursId == null ? sVide2 : fActeursId;
  }

  /**
   * Returns the actors of the first matching role, or an empty array when that column is missing
   * or null. It returns null for an unknown role or a null table. Example: roles {"a","b"} with
   * actors {{"u1"}} gives empty for "b" and null for "c".
   */
  @Override
  public final String[] hGetActeursIdByRole(String pRole) {
    if (fActeursId != null) {
      int vCol = -1;
      for (int i = 0; i < fRolesCodes.length; i++) {
        if (fRolesCodes[i].equals(pRole)) {
          vCol = i;
          if (vCol < fActeursId.length) {
            String[] vActeurs = fActeursId[vCol];
            return vActeurs == null ? sVide : vActeurs;
          } else {
            return sVide;
          }
        }
      }
    }
    return null;
  }

  @Override
  public final String hGetIcone() {
    return fIcone;
  }

  @Override
  public final String hGetID() throws Exception {
    return fIdInst;
  }

  @Override
  public final String hGetIntitule() {
    // Without an explicit title, the module gives one in the form "code : title".
    if ((fIntitule == null) && (fModuleGen != null)) {
      return fModuleGen.hGetCodeModule() + " : " + fModuleGen.hGetIntitule();
    }
    return fIntitule;
  }

  @Override
  public final String hGetPrescriptionId() {
    return null;
  }

  @Override
  public final String[] hGetRolesCodes() {
    return fRolesCodes == null ? sVide : fRolesCodes;
  }

  @Override
  public final IHModuleGenPresc hGetModuleGenPresc() {
    return fModuleGen;
  }

  @Override
  public final String hGetSpPresc() {
    return fSpPresc;
  }

  @Override
  public final String hGetCdPresc() {
    return fCdPresc;
  }

  /**
   * Collects the modules of the item type behind the prescription item definition. The list is
   * empty when the workspace, the item definition or the type is missing.
   */
  @Override
  public final List hListModuleGenPresc() throws Exception {
    List vResult = new ArrayList();
    if ((fWsp != null) && (fItemDefPresc != null)) {
      IHItemType vItemType = fWsp.hGetItemType(fItemDefPresc.hGetIdSs());
      if (vItemType != null) {
        vItemType.hListModulesByClass(vResult, IHModuleGenPresc.class);
      }
    }
    return vResult;
  }

  /**
   * True only when the account is among the actors of the role. A null account or an unknown role
   * gives false.
   */
  @Override
  public final boolean hIsUserRole(String pRole, String pAccount) {
    if (pAccount != null) {
      String[] vActeurs = hGetActeursIdByRole(pRole);
      for (int i = 0; vActeurs != null && i < vActeurs.length; i++) {
        if (pAccount.equals(vActeurs[i])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Renvoi l'instance.
   *
   * @return Instance
   * @throws Exception
   */
  @Override
  public final IWInstFormation hGetInstance() throws Exception {
    return fInst;
  }

  /**
   * This setter and the ones that follow call wDefinitionUpdated on fInst, so an instance must
   * already be loaded or reset.
   */
  @Override
  public final void wSetActeursId(String[][] pActeursId) throws Exception {
    fActeursId = pActeursId;
    fInst.wDefinitionUpdated(this);
  }

  @Override
  public final void wSetIcone(String pIcone) throws Exception {
    fIcone = pIcone;
    fInst.wDefinitionUpdated(this);
  }

  /**
   * Initialiser l'identifiant de l'instance.
   *
   * @param pIdInst
   * @throws Exception
   */
  protected abstract void xSetIdInst(String pIdInst) throws Exception;

  /**
   * Retourner un stream sur les données accédées.
   *
   * @return
   * @throws Exception
   */
  protected abstract InputStream xGetOriginalData() throws Exception;

  @Override
  public abstract void wSetPrescription(String pSp, String pCd, String pCdGen) throws Exception;

  @Override
  public final void wSetIntitule(String pIntitule) throws Exception {
    fIntitule = pIntitule;
    hGetInstance().wDefinitionUpdated(this);
  }

  @Override
  public final void wSetPrescriptionId(String pPrescriptionId) throws Exception {
    throw HLogMgr.hNewException("Méthode non implémentée pour cet InstanceDef de type " + getClass().getName());
  }

  @Override
  public final void wSetRolesCodes(String[] pRolesCodes) throws Exception {
    fRolesCodes = pRolesCodes;
    fInst.wDefinitionUpdated(this);
  }

  @Override
  public final String hGetUriSubInst() {
    return fUriSubInst;
  }

  /**
   * Default has nothing to save. Subclasses that persist data override it.
   */
  public void hSave(IHDialog pDialog) throws Exception {
    // NO OP
  }

  /**
   * Replaces the instance with a fresh one built on the current prescription, dropping any loaded
   * content.
   */
  @Override
  public final void hResetInstance() throws Exception {
    fInst = new WInstanceBdp(this, fPresc, true);
  }

  /**
   * Faire le nettoyage nécessaire quand le service n'a plus l'utilité d'être à jour.
   */
  protected void xUnload() {
    // no op
  }

  /**
   * Parses the support document and always closes the stream. The pooled parser is returned to its
   * pool even when parsing fails.
   */
  protected final void xLoadStream(InputStream pStream, boolean pLoadInstance) throws Exception {
    try {
      if (pStream != null) {
        InputSource vSource = new InputSource(pStream);
        XMLReader vParser = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        try {
          vParser.setContentHandler(new XInstDefSaxHandler(pLoadInstance));
          vParser.parse(vSource);
        } catch (SAXException e) {
          // The reference comparison accepts only the handler's own stop exception, and only in
          // no-load mode. Any other SAXException is rethrown.
          if (pLoadInstance || e.getMessage() != XInstDefSaxHandler.MESSAGE_STOP) {
            throw e;
          } else {
            fContentWithInstance = true;
          } // SAXException uniquement pour signaler d'arréter le parsing ...
        } finally {
          HPoolXmlReader.hGet().hFreeXmlReader(vParser);
        }
      }
      // In load mode an instance always exists afterwards, even when the stream was null or no in
      // element matched.
      if (pLoadInstance && (fInst == null)) {
        fInst = new WInstanceBdp(this, fPresc, true);
      }
    } catch (SAXException e) {
      // A wrapped cause is rethrown in place of the SAXException, with a message added. The
      // SAXException itself is first removed from the log manager.
      if ((e.getException() != null) && (e.getException() != e)) {
        HLogMgr.hRemoveException(e);
        throw (Exception) HLogMgr.hAddMessage(e.getException(), "Echec à la génération : " + e.getMessage());
      } else {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à la génération.");
      }
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la génération.");
    } finally {
      if (pStream != null) {
        try {
          pStream.close();
        } catch (Exception ee) {
          // NO OP
        }
      }
    }
  }

  /**
   * Hook for writing the current instance. Subclasses may change how it is serialized.
   */
  protected void xSerializeInst(IHXmlWriter pWriter) throws Exception {
    HInstanceSaxHandlerWsp.hSerialize(fInst, pWriter);
  }

  /**
   * Writes the support document as UTF-8 into pBuf: the header fields first, then the instance
   * content by one of three paths.
   */
  protected void xWriteData(HBufferStream pBuf) throws UnsupportedEncodingException, Exception, IOException, SAXException {
    OutputStreamWriter vBufWriter = new OutputStreamWriter(pBuf, "UTF-8");
    HXmlWriterIO vWriter = new HXmlWriterIO(vBufWriter);
    vWriter.hWriteHeaderXml("UTF-8");
    vWriter.hWriteStartTag(TAG_SUPPORT);
    if (fCdGenSupport != null) {
      vWriter.hWriteAttribut(TAG_XXX_ATT_CDGEN, fCdGenSupport);
    }
    vWriter.hWriteEndOpenTag();
    // The definition's own URI is listed only when an instance is loaded. The loop below skips
    // that URI so it is not listed twice.
    if ((fUriSubInst != null) && (fInst != null)) {
      vWriter.hWriteStartTag(TAG_SUBINSTDEF);
      vWriter.hWriteAttribut(TAG_SUBINST_ATT_URI, fUriSubInst);
      vWriter.hWriteEndEmptyTag();
    }
    if (fListSubInst != null) {
      for (int i = 0; i < fListSubInst.size(); i++) {
        String vUri = (String) fListSubInst.get(i);
        if ((fUriSubInst == null) || (!fUriSubInst.equals(vUri))) {
          vWriter.hWriteStartTag(TAG_SUBINSTDEF);
          vWriter.hWriteAttribut(TAG_SUBINST_ATT_URI, vUri);
          vWriter.hWriteEndEmptyTag();
        }
      }
    }
    // The presc element is written only when sp is known, and cd is optional. cdGen is not written
    // back.
    if (fSpPresc != null) {
      vWriter.hWriteStartTag(TAG_PRESC);
      if (fSpPresc != null) {
        vWriter.hWriteAttribut(TAG_PRESC_ATT_SP, fSpPresc);
      }
      if (fCdPresc != null) {
        vWriter.hWriteAttribut(TAG_PRESC_ATT_CD, fCdPresc);
      }
      vWriter.hWriteEndEmptyTag();
    }
    // When sub-instances are involved, the original is replayed so that the other sub-instances
    // survive unchanged.
    if ((fListSubInst != null) || ((fUriSubInst != null) && (fInst != null))) {
      InputStream vInput = xGetOriginalData();
      if (vInput != null) {
        InputSource vSource = new InputSource(vInput);
        XMLReader vParser = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        try {
          vParser.setContentHandler(new XInstDefCopySaxHandler(vWriter));
          vParser.parse(vSource);
        } finally {
          HPoolXmlReader.hGet().hFreeXmlReader(vParser);
        }
      }
      vWriter.hWriteCloseTag(TAG_SUPPORT);
    } else {
      if (fInst != null) {
        xSerializeInst(vWriter);
        vWriter.hWriteCloseTag(TAG_SUPPORT);
      } else {
        if (fContentWithInstance) {
          // The writer is flushed so that the header text already written reaches pBuf before raw
          // bytes are written there directly.
          vBufWriter.flush();
          byte[] vBufBytes = HPoolBuffer.get().hGetBytes4096();
          InputStream vInput = xGetOriginalData();
          try {
            if (vInput != null) {
              // Recopie brute des données originales à partir de la balise "<in"
              int vNbRead = vInput.read(vBufBytes);
              // vOffsOk counts how much of "<in" has been matched: '<' gives 1, 'i' after 1 gives
              // 2, and 'n' after 2 completes it. The count survives between reads, so a match
              // split across two buffers is still found.
              boolean vStartInOk = false;
              int vOffsOk = 0;
              while (vNbRead >= 0) {
                if (vStartInOk == false) {
                  for (int i = 0; i < vNbRead; i++) {
                    switch (vBufBytes[i]) {
                    case '<':
                      vOffsOk = 1;
                      break;
                    case 'i':
                      vOffsOk = vOffsOk == 1 ? 2 : 0;
                      break;
                    case 'n':
                      if (vOffsOk == 2) {
                        // From the match on, the rest of the buffer is copied. This includes the
                        // original support close tag, so none is added here.
                        pBuf.write('<');
                        pBuf.write('i');
                        pBuf.write('n');
                        vStartInOk = true;
                        if (++i < vNbRead) {
                          pBuf.write(vBufBytes, i, vNbRead - i);
                        }
                      } else {
                        vOffsOk = 0;
                      }
                      break;
                    default:
                      vOffsOk = 0;
                    }
                    if (vStartInOk) {
                      break;
                    }
                  }
                } else {
                  pBuf.write(vBufBytes, 0, vNbRead);
                }
                vNbRead = vInput.read(vBufBytes);
              }
              // No in element was found, so the support element still has to be closed.
              if (vStartInOk == false) {
                vWriter.hWriteCloseTag(TAG_SUPPORT);
              }
            } else {
              vWriter.hWriteCloseTag(TAG_SUPPORT);
            }
          } finally {
            if (vInput != null) {
              vInput.close();
            }
            // The pooled buffer is returned even if copying fails.
            HPoolBuffer.get().hFreeBytes(vBufBytes);
          }
        } else {
          vWriter.hWriteCloseTag(TAG_SUPPORT);
        }
      }
    }
    // The byte writer is closed first, then the XML writer.
    vBufWriter.close();
    vWriter.hClose();
  }

}
