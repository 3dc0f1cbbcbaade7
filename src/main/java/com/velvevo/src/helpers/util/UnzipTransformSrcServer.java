/*
 * Exposes the entries of a zip source as a read-only tree without extracting the zip. A "zip"
 * transform of the source yields an XML map of entries; XZipMapParser reads it with SAX and builds
 * XSourceFolder and XSourceFile objects under a root folder. Each file's content comes from a
 * further transform of the zip with its "path" parameter. The tree is built lazily on the first
 * findContentByUri and rebuilt by refresh when the zip's modification time changes. The inner
 * classes share the outer fZipSrcNode, fTransformKey and fLastUpdate, so every node reports the
 * tree's load time.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.base.SrcContentFileBase;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Source exposant sous forme d'arborescence le contenu d'un zip, obtenu par transformation de la source du zip.
 */
public class UnzipTransformSrcServer implements ISrcServer, IRefreshAspect {

  /**
   * Sentinel meaning the tree has never been built, which makes findContentByUri load it on its
   * first call.
   */
  protected static final long NOT_LOADED = -99;

  /**
   * Clé de transformation du zip
   */
  protected String fTransformKey = "zip";

  /**
   * Source du zip
   */
  protected ISrcNode fZipSrcNode;

  /**
   * Racine de l'arborescence issue de la source zip
   */
  protected XSourceFolder fSrcRoot = null;

  /**
   * Derniere date de mise à jour
   */
  protected long fLastUpdate = NOT_LOADED;

  /**
   * fZipSrcNode stays null here; it must be set before findContentByUri or refresh, which both
   * dereference it.
   */
  public UnzipTransformSrcServer() {
    this(null);
  }

  public UnzipTransformSrcServer(ISrcNode pSrcToUnzip) {
    fZipSrcNode = pSrcToUnzip;
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition)  {
    if (pDefinition == IRefreshAspect.TYPE) {
      return this;
    }
    if (pDefinition == ISrcServer.TYPE) {
      return this;
    }
    // This definition gets Boolean.TRUE rather than an aspect object; any definition not tested
    // here gets null.
    if (pDefinition == SrcFeatureRefresh.REFIND_SRCCONTENT_FOR_REFRESH) {
      return Boolean.TRUE;
    }
    return null;
  }

  @Override
  public ISrcContent findContentByUri(String pUri)  {
    // Lazy first load, stamped with the zip source's current tree date.
    if (fLastUpdate == NOT_LOADED) {
      loadTree(fZipSrcNode.getTreeLastModif());
    }
    if (fSrcRoot != null) {
      // An empty uri designates the root folder itself.
      if (pUri.length() == 0) {
        return fSrcRoot;
      }
      // Matching starts at index 1, skipping the leading character: for "/a/b.txt" folder "a"
      // matches at 1, then "b.txt" is searched from index 3; pCreate is false, so a missing entry
      // yields NULL.
      return fSrcRoot.findUri(pUri, 1, false);
    }
    // The root is null when the zip source was not a file at the last load.
    return ISrcContent.NULL;
  }

  @Override
  public boolean refresh()  {
    // On ne rafraîchit que si la source du zip a pu être rafraîchie
    if (!SrcFeatureRefresh.refresh(fZipSrcNode)) {
      // When the zip source cannot be refreshed the current tree and date are kept as they are.
      return false;
    }

    // On check si le zip à été mis à jour
    long vNewLastModif = fZipSrcNode.getTreeLastModif();
    // An unchanged date keeps the existing tree; any other value, including a first refresh before
    // any lookup, rebuilds it.
    if (fLastUpdate == vNewLastModif) {
      return true;
    }
    loadTree(vNewLastModif);
    return true;
  }

  /**
   * If initRoot throws, neither fSrcRoot nor fLastUpdate is assigned, so the previous tree and
   * date remain and a never-loaded server retries on the next lookup.
   */
  protected void loadTree(long pNewLastModef)  {
    // L'arborescence n'est construite que si la source du zip est un fichier
    if (fZipSrcNode.getContentStatus() == 1) {
      // Status 1 means the zip source is a file; the new root gets a null name and is filled by
      // parsing the entry map.
      fSrcRoot = new XSourceFolder(null).initRoot();
    } else {
      fSrcRoot = null;
    }
    fLastUpdate = pNewLastModef;
  }

  /**
   * Inner class: its nodes read fZipSrcNode, fTransformKey and fLastUpdate from the enclosing
   * server.
   */
  public class XSourceFolder extends SrcContentFolderBase {

    protected String fContentName = null;

    /**
     * Holds XSourceFolder and XSourceFile objects mixed, in the order the parser or findUri added
     * them.
     */
    protected List fChilds = new ArrayList();

    public XSourceFolder(String pName) {
      fContentName = pName;
    }

    @Override
    public String getContentName() {
      return fContentName;
    }

    @Override
    public long getTreeLastModif() {
      return fLastUpdate;
    }

    /**
     * pListToAppend is ignored and a new list is always returned: 0 gives every child name, 1 only
     * file names, and any other value only folder names.
     */
    @Override
    public List listChildrenNames(List pListToAppend, int pStatusChilds) {
      ArrayList vResult = null;
      vResult = new ArrayList();
      if (pStatusChilds == 0) {
        for (int i = 0; i < fChilds.size(); i++) {
          Object vCh = fChilds.get(i);
          String vName = vCh instanceof XSourceFolder ? ((XSourceFolder) vCh).fContentName : ((XSourceFile) vCh).fContentName;
          vResult.add(vName);
        }
      } else if (pStatusChilds == 1) {
        for (int i = 0; i < fChilds.size(); i++) {
          Object vCh = fChilds.get(i);
          if (vCh instanceof XSourceFile) {
            String vName = ((XSourceFile) vCh).fContentName;
            vResult.add(vName);
          }
        }
      } else {
        for (int i = 0; i < fChilds.size(); i++) {
          Object vCh = fChilds.get(i);
          if (vCh instanceof XSourceFolder) {
            String vName = ((XSourceFolder) vCh).fContentName;
            vResult.add(vName);
          }
        }
      }
      return vResult;
    }

    protected XSourceFolder initRoot() {
      try {
        // Récupération de la liste des entrées du zip
        IByteStream vMapEntries = SrcFeatureTransform.transformContent(fZipSrcNode, TfmParams.newTfmParamsOfType(fTransformKey));
        InputStream vInputStream = vMapEntries.getInputStream(true);
        try {
          // The reader is handed back to the pool only after a successful parse.
          XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
          vXmlReader.setContentHandler(new XZipMapParser(this));
          vXmlReader.parse(new InputSource(vInputStream));
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        } finally {
          if (vInputStream != null) {
            vInputStream.close();
          }
        }
        return this;
      } catch (Exception e) {
        // Checked exceptions are wrapped so that loadTree and findContentByUri can propagate them
        // without declaring them.
        throw TunneledException.wrap(e);
      }

    }

    /**
     * Resolves the part of pUri that starts at pStart against this folder's children, recursing
     * one folder per segment, and optionally creates the missing folders.
     */
    protected ISrcContent findUri(String pUri, int pStart, boolean pCreate) {
      for (int i = 0; i < fChilds.size(); i++) {
        Object vCh = fChilds.get(i);
        if (vCh instanceof XSourceFolder) {
          String vName = (((XSourceFolder) vCh)).fContentName;
          // A folder name may match only a prefix, as "ab" inside "abc"; it is accepted only if
          // the uri ends there or a '/' follows, otherwise scanning continues.
          if (pUri.regionMatches(pStart, vName, 0, vName.length())) {
            int vEnd = pStart + vName.length();
            if (pUri.length() == vEnd) {
              return (ISrcContent) vCh;
            }
            if (pUri.charAt(vEnd) == '/') {
              return (((XSourceFolder) vCh)).findUri(pUri, vEnd + 1, pCreate);
            }
          }
        } else {
          String vName = ((XSourceFile) vCh).fContentName;
          // A file matches only when the remaining text is exactly its name, so a file is always
          // the last segment.
          if (pUri.length() == pStart + vName.length()) {
            if (pUri.regionMatches(pStart, vName, 0, vName.length())) {
              return (ISrcContent) vCh;
            }
          }
        }
      }
      // Comme on n'a pas trouvé, il faut créer une entrée
      if (pCreate) {
        // Creates the next segment as a folder and recurses: on an empty root, findUri("a/b", 0,
        // true) creates "a", then "b" inside it from index 2, and returns "b".
        int vIdx = pUri.indexOf('/', pStart);
        String vName = vIdx > 0 ? pUri.substring(pStart, vIdx) : pUri.substring(pStart);
        XSourceFolder vResult = new XSourceFolder(vName);
        fChilds.add(vResult);
        if (vIdx > 0) {
          return vResult.findUri(pUri, vIdx + 1, true);
        }
        return vResult;
      }
      return ISrcContent.NULL;
    }

  }

  public class XSourceFile extends SrcContentFileBase {
    /**
     * The constructor always replaces the -1 with the parsed size.
     */
    protected int fSize = -1;

    protected String fContentName = null;

    protected TfmParams fParams = null;

    /**
     * pZipName is the entry's full path inside the zip; it becomes the "path" parameter, and the
     * node's name is its last segment, so "dir/x.txt" gives "x.txt" and a name without '/' is kept
     * whole.
     */
    public XSourceFile(String pZipName, int pSize) throws Exception {
      fSize = pSize;
      fParams = TfmParams.newTfmParamsOfType(fTransformKey);
      fParams.putParam("path", pZipName);
      int vIdx = pZipName.lastIndexOf('/');
      fContentName = pZipName.substring(vIdx + 1);
    }

    @Override
    public String getContentName() {
      return fContentName;
    }

    @Override
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      // Each call runs the transform again on the zip source; a null transform result gives a null
      // stream.
      IByteStream vStream = SrcFeatureTransform.transformContent(fZipSrcNode, fParams);
      return vStream != null ? vStream.getInputStream(true) : null;
    }

    @Override
    public long getContentSize() {
      return fSize;
    }

    @Override
    public long getTreeLastModif() {
      return fLastUpdate;
    }

  }

  /**
   * 
   * Parseur du ZipFile renvoyé par la transformation.
   *
   *
   */
  public class XZipMapParser extends DefaultHandler {

    public static final String TAG_ENTRY = "entry";

    public static final String TAG_ENTRY_ATT_NAME = "name";

    public static final String TAG_ENTRY_ATT_SIZE = "size";

    protected XSourceFolder fFolderRootContent = null;

    public XZipMapParser(XSourceFolder pRoot) {
      fFolderRootContent = pRoot;
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      try {
        // Only "entry" elements are handled; every other element is ignored.
        if (pLocalName == TAG_ENTRY) {
          String vPathName = pAtts.getValue(TAG_ENTRY_ATT_NAME);
          // A path without a trailing '/' is a file entry.
          if (!vPathName.endsWith("/")) {
            long vSize = 0;
            try {
              // A missing or unparsable size leaves 0.
              vSize = Long.parseLong(pAtts.getValue(TAG_ENTRY_ATT_SIZE));
            } catch (Exception e) {}

            // On va chercher le parent
            XSourceFolder vParent = fFolderRootContent;
            int vIdx = vPathName.lastIndexOf('/');
            if (vIdx >= 0) {
              // Parent folders are created on demand from index 0, since entry paths carry no
              // leading '/': "a/b/c.txt" looks up or creates "a/b".
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            vParent.fChilds.add(new XSourceFile(vPathName, (int) vSize));
          } else {
            // le chemin se termine par un slash c'est un répertoire
            // donc on va le rajouter aux nodes
            String vName = vPathName;
            XSourceFolder vParent = fFolderRootContent;
            // For "a/b/", vEnd is 3, the previous '/' is at 1, the folder name is "b" and its
            // parent path is "a".
            int vEnd = vPathName.length() - 1;
            int vIdx = vPathName.lastIndexOf('/', vEnd - 1);
            vName = vPathName.substring(vIdx + 1, vEnd);
            if (vIdx >= 0) {
              vParent = (XSourceFolder) fFolderRootContent.findUri(vPathName.substring(0, vIdx), 0, true);
            }
            vParent.fChilds.add(new XSourceFolder(vName));
          }
        }
      } catch (Exception e) {
        // Logged, then rethrown as SAXException so the parse stops and initRoot wraps the failure.
        LogMgr.publishException(e);
        throw new SAXException(e);
      }
    }
  }
}
