/*
 * Holds the shared behaviour of addressable sources: URI and name, alias resolver, stock space and
 * a usage timestamp. Its subclasses supply the storage primitives. It serves as an XSLT
 * URIResolver and a SAX entity resolver, locating referenced files relative to itself. It also
 * creates uniquely named files or folders, copies and moves whole trees, and tells whether content
 * changed since hSetUsed recorded its last-modified time.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HInputSource;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class HSource extends HSourceElem implements IHSource, Cloneable {
  /**
   * Relative internal URI; hGetSystemId exposes it with an "intern:/" prefix, and hGetName takes
   * its last segment.
   */
  protected String fUri = null;

  /**
   * Transient, so serialization does not carry it; resolve copies it onto each source it looks up.
   */
  protected transient IHAliasResolver fAliasResolver = null;

  protected IHStockSpace fStockSpace = null;

  /**
   * -1 means hSetUsed was never called; hClone sets 0.
   */
  protected long fTimeStamp = -1;

  public HSource() {
  }

  public HSource(IHStockSpace pEspace) {
    fStockSpace = pEspace;
  }

  @Override
  public String hNewRandomFile(final String pPrefixUri, final String pSuffix) throws Exception {
    // A prefix such as "tmp/x" splits at the last slash: the parent is hFindSource("tmp/") and the
    // name prefix is "x". A prefix with no slash stays in this source.
    IHSource vParent = this;
    String vPrefix = ""; //$NON-NLS-1$
    if (pPrefixUri != null) {
      final int vOffs = pPrefixUri.lastIndexOf('/');
      if (vOffs < 0) {
        vPrefix = pPrefixUri;
      } else {
        vParent = hFindSource(pPrefixUri.substring(0, vOffs + 1));
        vPrefix = pPrefixUri.substring(vOffs + 1);
      }
    }
    if (vParent == null)
      return null;
    boolean vOk = false;
    String vID = null;
    while (!vOk) {
      // Picks an id from 0 to 100000; with prefix "x" and suffix ".xml", an id of 4271 tries
      // "x4271.xml". The returned value is the id alone, not the full name.
      vID = Long.toString(Math.round(Math.random() * 100000));
      final IHSource vChild = vParent.hFindSource(new StringBuffer(vPrefix.length() + vID.length() + pSuffix.length()).append(vPrefix).append(vID).append(pSuffix).toString());
      if (vChild == null)
        return null;
      vOk = vChild.hNewFile();
      // -1 : not existing, so the failure is not a name collision
      if (!vOk && vChild.hGetStatus() == -1)
        return null;
    }
    return vID;
  }

  @Override
  public String hNewRandomFolder(final String pPrefixUri) throws Exception {
    // Works like hNewRandomFile but without a suffix, and creates a folder under the name prefix
    // plus the id.
    IHSource vParent = this;
    String vPrefix = ""; //$NON-NLS-1$
    if (pPrefixUri != null) {
      final int vOffs = pPrefixUri.lastIndexOf('/');
      if (vOffs < 0) {
        vPrefix = pPrefixUri;
      } else {
        vParent = hFindSource(pPrefixUri.substring(0, vOffs + 1));
        vPrefix = pPrefixUri.substring(vOffs + 1);
      }
    }
    if (vParent == null)
      return null;
    boolean vOk = false;
    String vID = null;
    while (!vOk) {
      vID = Long.toString(Math.round(Math.random() * 100000));
      final IHSource vChild = vParent.hFindSource(vPrefix.concat(vID));
      if (vChild == null)
        return null;
      vOk = vChild.hNewFolder();
      // -1 : not existing, so the failure is not a name collision
      if (!vOk && vChild.hGetStatus() == -1)
        return null;
    }
    return vID;
  }

  @Override
  public void hRefresh() throws Exception {
  }

  @Override
  public Source resolve(final String pHref, final String pBase) throws TransformerException {
    Source vResult = null;
    try {
      IHSource vFrom = this;
      if ((pBase != null) && (!vFrom.hGetSystemId().equals(pBase))) {
        try {
          vFrom = hFindSource(pBase);
          vFrom.hSetAliasResolver(fAliasResolver);
          if (vFrom == IHSource.NULL) {
            vFrom = this;
          }
        } catch (final Exception e) {
          // Unknown base: resolve relative to this source
          vFrom = this;
        }
      }
      final IHSource vResolver = vFrom.hFindSourceFromFile(pHref);
      vResolver.hSetAliasResolver(fAliasResolver);
      // 1 : file
      if (vResolver.hGetStatus() == 1) {
        // Only a plain file (status 1) is parsed. Its reader uses the resolved source as entity
        // resolver, so entities inside it resolve relative to that file.
        vResult = new SAXSource(xCreateXmlReader(), new HSaxInputSource(vResolver, vResolver.hGetSystemId()));
        ((SAXSource) vResult).getXMLReader().setEntityResolver(vResolver);
      } else {
        // A missing or folder target yields a one-element fileNotFound document carrying the href,
        // so the transform keeps running and can test for it.
        vResult = new StreamSource(new StringReader("<fileNotFound href=\"" + pHref + "\"/>"));
      }
      return vResult;
    } catch (final Exception e) {
      throw (TransformerException) HLogMgr.hAddMessage(new TransformerException(e), "La r\u00e9solution de l\'uri " + pHref + //$NON-NLS-1$
          " avec la base " + pBase + " a \u00e9chou\u00e9e."); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  @Override
  public InputSource resolveEntity(final String publicId, final String pSystemID) throws SAXException, IOException {
    InputStream vInput = null;
    InputSource vResult = null;
    try {
      // A colon after the first character marks a scheme such as "http:", which is opened as a
      // URL. Other ids, including one that starts with a colon, are looked up relative to this
      // source.
      if (pSystemID.indexOf(':') > 0) {
        vResult = new HInputSource(new URL(pSystemID));
        vResult.setSystemId(pSystemID);
      } else {
        final IHSource vRes = hFindSourceFromFile(pSystemID);
        vInput = vRes.hGetInputStream();
        // With no input stream the method returns null, which lets the SAX parser fall back to its
        // own resolution.
        if (vInput != null) {
          vResult = new InputSource(vInput);
          vResult.setSystemId(vRes.hGetUri());
        }
      }
      return vResult;
    } catch (final IOException e) {
      // IOException keeps its type with a message added; any other failure is logged and wrapped
      // in SAXException to fit this method's signature.
      throw (IOException) HLogMgr.hAddMessage(e, "La r\u00e9solution de l\'entit\u00e9 \'" + pSystemID + "\' a \u00e9chou\u00e9e.");
    } catch (final Exception e) {
      HLogMgr.hAddMessage(e, "La r\u00e9solution de l\'entit\u00e9 \'" + pSystemID + "\' a \u00e9chou\u00e9e.");
      throw (SAXException) HLogMgr.hAddMessage(new SAXException(e), HLogMgr.hGetMessage(e));
    }
  }

  protected XMLReader xCreateXmlReader() throws Exception {
    final XMLReader vResult = new SAXParser();
    // A new Xerces parser is built on every call, and it does not fetch external DTDs while
    // parsing without validation.
    vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
    return vResult;
  }

  @Override
  public int hListSourceChilds(final List pListToAppend, final IHSourceFilter pFilter) throws Exception {
    // A null filter delegates to the unfiltered listing. Otherwise all children are gathered in a
    // temporary list and only the accepted ones are appended, and this branch returns 0.
    if (pFilter == null)
      return hListSourceChilds(pListToAppend);
    final int vRes = 0;
    final List vList = new ArrayList();
    hListSourceChilds(vList);
    if (vList != null) {
      for (final Iterator vIt = vList.iterator(); vIt.hasNext();) {
        final IHSource vSource = (IHSource) vIt.next();
        if (pFilter.hIsAccepted(vSource)) {
          pListToAppend.add(vSource);
        }
      }
    }
    return vRes;
  }

  @Override
  public IHSource hClone() throws Exception {
    final HSource vClone = (HSource) clone();
    // With a timestamp of 0 the clone counts as used. hIsUpdated then gives -1 only when the
    // last-modified time is 0, gives 0 when it is -1, and gives 1 otherwise.
    vClone.fTimeStamp = 0;
    return vClone;
  }

  @Override
  public IHAliasResolver hGetAliasResolver() {
    return fAliasResolver;
  }

  @Override
  public IHStockSpace hGetStockSpace() {
    return fStockSpace;
  }

  @Override
  public String hGetUri() {
    return fUri;
  }

  @Override
  public String hGetSystemId() {
    // For example "a/b.xml" gives "intern:/a/b.xml"; resolve compares this value against the base
    // it is given.
    return (fUri != null) ? "intern:/".concat(fUri) : null; //$NON-NLS-1$
  }

  @Override
  public String hGetName() {
    if (fUri != null) {
      // "a/b.xml" gives "b.xml"; a URI with no slash is returned whole.
      final int vOffset = fUri.lastIndexOf('/');
      if (vOffset >= 0)
        return fUri.substring(vOffset + 1);
      return fUri;
    }
    return null;
  }

  // 0 : not used, -1 : up to date, 1 : outdated
  public int hIsUpdated() throws Exception {
    hRefresh();
    if (fTimeStamp < 0)
      return 0;
    final long vLastModif = hGetLastModifWithChilds();
    if (vLastModif == -1)
      return 0;
    return fTimeStamp == vLastModif ? -1 : 1;
  }

  @Override
  public void hSetAliasResolver(final IHAliasResolver pAliasResolver) {
    fAliasResolver = pAliasResolver;
  }

  public void hSetUsed() throws Exception {
    // Records the current last-modified time, which later hIsUpdated calls compare against.
    fTimeStamp = hGetLastModifWithChilds();
  }

  @Override
  public void hCopyFrom(final IHSource pFrom) throws Exception {
    final int vSrcStatus = pFrom.hGetStatus();
    // 2 : folder, 1 : file, -1 : not existing
    if (vSrcStatus == 2) {
      if (hGetStatus() != -1) {
        if (!hRemove())
          throw HLogMgr.hNewException("Echec lors de la suppression de la destination de la copie : " + hGetUri());
      }
      if (!hNewFolder())
        throw HLogMgr.hNewException("Echec lors de la cr\u00e9ation de la destination de la copie : " + hGetUri());
      final List vList = new ArrayList();
      pFrom.hListSourceChilds(vList);
      for (int i = 0; i < vList.size(); i++) {
        final IHSource vSrc = (IHSource) vList.get(i);
        // Each destination child is looked up by the source child's name under this folder, so the
        // tree keeps its shape.
        final IHSource vDst = hFindSource(vSrc.hGetName());
        vDst.hCopyFrom(vSrc);
      }
    } else if (vSrcStatus == 1) {
      if (hGetStatus() != -1) {
        if (!hRemove())
          throw HLogMgr.hNewException("Echec lors de la suppression de la destination de la copie : " + hGetUri());
      }
      final OutputStream vStream = hGetOutputStream();
      try {
        HStream.hWrite(pFrom.hGetInputStream(), vStream);
      } finally {
        // The output stream is closed even when the write throws.
        vStream.close();
      }
    }
  }

  public void hMoveFrom(final IHSource pFrom) throws Exception {
    // Only a destination that does not exist (status -1) is accepted. The source is removed only
    // after hCopyFrom returns without throwing.
    if (hGetStatus() != -1)
      throw HLogMgr.hNewException("L\'URI de destination \'" + hGetUri() + "\' n\'est pas vierge pour le renommage de " + pFrom);
    hCopyFrom(pFrom);
    pFrom.hRemove();
  }

  @Override
  public String toString() {
    return "<source uri=\"" + hGetUri() + "\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  public IHSourceElem hFindElemByUri(final String pUri) throws Exception {
    // URI lookup is path lookup here.
    return hFindElemByPath(pUri);
  }
}
