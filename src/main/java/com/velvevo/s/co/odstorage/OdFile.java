/*
 * Builds, loads, merges and writes OpenDocument zip packages held in memory. fEntries maps package
 * paths without a leading slash to a mime String for folders, whose keys end with '/', or to an
 * IHSourceElem for files. A package is filled from an existing zip by initFromOdFile, by the add
 * methods, or by includeOd, which nests another package under a folder path. Export then writes
 * mimetype, META-INF/ and meta.xml first, the other entries next, and a regenerated manifest last.
 * Zip files opened while loading are kept until close(), because FileFromOdZip entries read from
 * them lazily, so close must follow export.
 */
package com.velvevo.s.co.odstorage;

import com.bluecast.xml.Piccolo;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OdFile {

  // TODO A rajouter dans HMIME
  public static final String MIME_ODT = "application/vnd.oasis.opendocument.text";
  public static final String MIME_ODS = "application/vnd.oasis.opendocument.spreadsheet";
  public static final String MIME_ODP = "application/vnd.oasis.opendocument.presentation";
  public static final String MIME_ODG = "application/vnd.oasis.opendocument.graphics";
  public static final String MIME_ODF = "application/vnd.oasis.opendocument.formula";
  public static final String MIME_CONFIG_FOLDER = "application/vnd.sun.xml.ui.configuration";
  /**
   * Package paths carry no leading slash; folder paths such as META-INF/ end with '/', which is
   * how export and getSourceEntry tell folders from files.
   */
  public static final String ODPATH_METAINF = "META-INF/";
  public static final String ODPATH_MANIFEST = "META-INF/manifest.xml";
  public static final String ODPATH_THUMBNAILS = "Thumbnails/";
  public static final String ODPATH_MIMETYPE = "mimetype";
  public static final String ODPATH_META = "meta.xml";
  public static final String ODPATH_SETTINGS = "settings.xml";
  
  /**
   * CRC-32 of zero bytes; STORED zip entries need their size and CRC set before putNextEntry, so
   * empty folder entries use this value.
   */
  private static final long EMPTY_CRC = 0L;

  /**
   * Collects full-path to media-type pairs from manifest file-entry elements, matched by local
   * name and namespace. Pairs with a missing attribute, an empty type or a one-character path are
   * skipped, so the root "/" is never kept and getMime("/") returns null.
   */
  static public class ManifestSaxHandler extends DefaultHandler {
    HashMap fMap = new HashMap();

    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      final String vNs = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";
      if (pLocalName.equals("file-entry")) {
        final String vPath = pAtts.getValue(vNs, "full-path");
        final String vMime = pAtts.getValue(vNs, "media-type");
        if (vPath != null && vMime != null && vPath.length() > 1 && vMime.length() > 0) fMap.put(vPath, vMime);
      }
    }

    public String getMime(String pOdPath) {
      return (String)fMap.get(pOdPath);
    }

  }

  /**
   * Exposes one entry of an open ZipFile as a source element; the stream is opened only when read,
   * so the ZipFile must still be open then.
   */
  static public class FileFromOdZip extends HSourceElemFile {
    protected ZipFile fZipFile = null;
    protected ZipEntry fZipEntry = null;
    protected String fMimeType = null;

    public FileFromOdZip(ZipFile pZipFile, ZipEntry pZipEntry, String pMimeType) {
      super();
      fZipFile = pZipFile;
      fZipEntry = pZipEntry;
      fMimeType = pMimeType;
    }

    public InputStream hGetInputStream() throws Exception {
      return fZipFile.getInputStream(fZipEntry);
    }

    public int hGetSize() throws Exception {
      // ZipEntry.getSize returns -1 when the size is unknown, and the long is narrowed to int.
      return (int)fZipEntry.getSize();
    }

    public String hGetContentType() throws Exception {
      return fMimeType;
    }

  }

  protected String fMainMime = null;
  /**
   * Maps a path to a folder mime String or a file IHSourceElem; a later put on the same path
   * replaces the earlier entry.
   */
  protected HashMap fEntries = new HashMap();
  /**
   * Created on first use by getZipFile and set back to null by close.
   */
  protected List fZipFilesToClose = null;

  /**
   * close runs first so previous entries are dropped and their zip files released.
   */
  public void initEmptyFile(String pMimeType) throws Exception {
    close();
    fMainMime = pMimeType;
  }

  public void initFromOdFile(IHSourceElem pSource) throws Exception {
    close();
    // Status 1 is the value addFileOrFolder treats as a plain file; any other status leaves the
    // package empty after close.
    if (pSource.hGetStatus() == 1) {
      ZipFile vZipFile = getZipFile(pSource);
      initFromZip(vZipFile);
    }
  }

  public void initFromOdFile(File pSource) throws Exception {
    close();
    if (pSource.isFile()) {
      ZipFile vZipFile = getZipFile(pSource);
      initFromZip(vZipFile);
    }
  }

  protected void initFromZip(ZipFile pZipFile) throws IOException, SAXException, Exception, UnsupportedEncodingException {
    // The manifest is parsed before the entries are walked so each entry can be given its media
    // type.
    ManifestSaxHandler vManifest = getManifest(pZipFile);
    fMainMime = vManifest.getMime("/");

    Enumeration vEnum = pZipFile.entries();
    while (vEnum.hasMoreElements()) {
      ZipEntry vEntry = (ZipEntry)vEnum.nextElement();
      String vOdPath = vEntry.getName();
      // Strips a leading slash so keys match manifest full-path values and the paths export
      // writes.
      if (vOdPath.charAt(0) == '/') vOdPath = vOdPath.substring(1);
      // The manifest is rebuilt by export, and thumbnails are left out.
      if (vOdPath.equals(ODPATH_MANIFEST) || vOdPath.startsWith(ODPATH_THUMBNAILS)) continue;
      if (vOdPath.equals(ODPATH_MIMETYPE)) {
        // The mimetype entry is not stored; its UTF-8 text becomes the main type when the manifest
        // gave none, which is the usual case since the handler never records the root.
        if (fMainMime == null || fMainMime.length() == 0) fMainMime = HStream.hGetString(new InputStreamReader(pZipFile.getInputStream(vEntry), "UTF-8"), 50);
      }
      else if (vOdPath.charAt(vOdPath.length() - 1) == '/') {
        // Folder entries keep their manifest type, which may be null.
        String vMime = vManifest.getMime(vOdPath);
        fEntries.put(vOdPath, vMime);
      }
      else {
        String vMime = vManifest.getMime(vOdPath);
        // File entries read lazily from the zip, which getZipFile keeps open until close.
        fEntries.put(vOdPath, new FileFromOdZip(pZipFile, vEntry, vMime));
      }
    }
  }
  
  /**
   * La Zipfile doit être fermée via la méthode close()
   */
  protected ZipFile getZipFile(IHSourceElem pSource) throws IOException, Exception {
    // Each opened zip is registered so close can release it.
    ZipFile vZipFile = new ZipFile(pSource.hGetUrlFileFormat());
    if (fZipFilesToClose == null) fZipFilesToClose = new ArrayList();
    fZipFilesToClose.add(vZipFile);
    return vZipFile;
  }

  protected ZipFile getZipFile(File pSource) throws IOException, Exception {
    ZipFile vZipFile = new ZipFile(pSource.getPath());
    if (fZipFilesToClose == null) fZipFilesToClose = new ArrayList();
    fZipFilesToClose.add(vZipFile);
    return vZipFile;
  }

  protected ManifestSaxHandler getManifest(ZipFile pZipFile) throws IOException, SAXException {
    ManifestSaxHandler vManifest = new ManifestSaxHandler();
    // With no manifest the handler stays empty and every lookup returns null.
    ZipEntry vManifestEntry = pZipFile.getEntry(ODPATH_MANIFEST);
    if (vManifestEntry != null) {
      XMLReader vXmlReader = new Piccolo();
      // External general and parameter entities, the latter covering the external DTD subset, are
      // not loaded, so the Manifest.dtd named in the DOCTYPE need not be present.
      vXmlReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
      vXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      vXmlReader.setContentHandler(vManifest);
      vXmlReader.parse(new InputSource(pZipFile.getInputStream(vManifestEntry)));
    }
    return vManifest;
  }

  public void addFile(String pOdPath, IHSourceElem pFile) throws Exception {
    // Drops a leading slash to match the stored keys; an existing entry on that path is replaced.
    if (pOdPath.startsWith("/")) pOdPath = pOdPath.substring(1);
    fEntries.put(pOdPath, pFile);
  }

  /**
   * Adds a folder tree or a file. Example: "/Pictures" on a folder holding a.png stores
   * "Pictures/" with type "" and "Pictures/a.png" as a file; an empty path adds only the children,
   * at the top level.
   */
  public void addFileOrFolder(String pOdPath, IHSource pFile, String pMimeType) throws Exception {
    if (pOdPath.startsWith("/")) pOdPath = pOdPath.substring(1);
    int vStatus = pFile.hGetStatus();
    // Status 2 is handled as a folder and status 1 as a file; other statuses add nothing.
    if (vStatus == 2) {
      if (pOdPath.length() > 0) {
        if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
        fEntries.put(pOdPath, pMimeType == null ? "" : pMimeType);
      }
      ArrayList vChilds = new ArrayList();
      pFile.hListSourceChilds(vChilds);
      for (int i = 0; i < vChilds.size(); i++) {
        IHSource vCh = (IHSource)vChilds.get(i);
        // Children are added with a null type, which is stored as an empty string.
        addFileOrFolder(pOdPath.concat(vCh.hGetName()), vCh, null);
      }
    }
    else if (vStatus == 1) {
      // A file key must not end with '/', or export and getSourceEntry would take it for a folder.
      if (pOdPath.endsWith("/")) pOdPath = pOdPath.substring(0, pOdPath.length() - 1);
      fEntries.put(pOdPath, pFile);
    }
  }

  public void addEmptyFolder(String pOdPath, String pMimeType) throws Exception {
    // The trailing slash marks the key as a folder; a leading slash is left as given.
    if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
    fEntries.put(pOdPath, pMimeType == null ? "" : pMimeType);
  }

  public void includeOd(String pOdPath, IHSourceElem pSource) throws Exception {
    includeOd(pOdPath, pSource, false);
  }

  /**
   * As includeOd(String, IHSourceElem), settings.xml of the embedded document being dropped when
   * pRemoveSettings is set.
   */
  public void includeOd(String pOdPath, IHSourceElem pSource, boolean pRemoveSettings) throws Exception {
    if (pSource.hGetStatus() == 1) {
      if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
      // The sub-document zip is registered for close; its entries go under pOdPath, so "Object 1/"
      // plus "content.xml" gives "Object 1/content.xml".
      ZipFile vZipFile = getZipFile(pSource);
      ManifestSaxHandler vManifest = getManifest(vZipFile);
      String vMainMime = vManifest.getMime("/");

      Enumeration vEnum = vZipFile.entries();
      while (vEnum.hasMoreElements()) {
        ZipEntry vEntry = (ZipEntry)vEnum.nextElement();
        String vOdPath = vEntry.getName();
        if (vOdPath.charAt(0) == '/') vOdPath = vOdPath.substring(1);
        // All of META-INF, the thumbnails and, when asked, settings.xml are skipped; the
        // parent-folder walk below still runs for them.
        if (!vOdPath.startsWith(ODPATH_METAINF) && !vOdPath.startsWith(ODPATH_THUMBNAILS) && !(pRemoveSettings && vOdPath.startsWith(ODPATH_SETTINGS))) {
          if (vOdPath.equals(ODPATH_MIMETYPE)) {
            // The mimetype entry is not copied; its text gives the nested folder's type when the
            // manifest has none.
            if (vMainMime == null || vMainMime.length() == 0) vMainMime = HStream.hGetString(new InputStreamReader(vZipFile.getInputStream(vEntry), "UTF-8"), 50);
          }
          else if (vOdPath.charAt(vOdPath.length() - 1) == '/') {
            String vMime = vManifest.getMime(vOdPath);
            fEntries.put(pOdPath.concat(vOdPath), vMime);
          }
          else {
            String vMime = vManifest.getMime(vOdPath);
            fEntries.put(pOdPath.concat(vOdPath), new FileFromOdZip(vZipFile, vEntry, vMime));
          }
          
        }
        // Rajout des dossiers (dossiers vides ou dossiers intermédiaires)
        while (vOdPath.indexOf('/') > 0) {
          // Each pass moves up to the parent folder and adds it only if the manifest types it.
          // Example: "Pictures/a/b.png" yields "Pictures/a/", then "Pictures/", then "", which
          // ends the loop.
          if (vOdPath.charAt(vOdPath.length() - 1) == '/') {
            String vMime = vManifest.getMime(vOdPath);
            if (vMime != null) fEntries.put(pOdPath.concat(vOdPath), vMime);
            vOdPath = vOdPath.substring(0, vOdPath.substring(0, vOdPath.length() - 1).lastIndexOf('/') + 1);
          }
          else {
            vOdPath = vOdPath.substring(0, vOdPath.lastIndexOf('/') + 1);
          }
        }
      }
      // The nested root becomes a folder entry carrying the sub-document's type; with no type
      // found it is not added here.
      if (vMainMime != null) fEntries.put(pOdPath, vMainMime);
    }
  }

  /**
   * Embeds all the entries of another OdFile under pOdPath (shared, not copied: pSubOd must stay
   * open until this one is exported); its META-INF and thumbnails are skipped, and settings.xml
   * when pRemoveSettings is set.
   */
  public void includeOd(String pOdPath, OdFile pSubOd, boolean pRemoveSettings) throws Exception {
    if (pSubOd != null) {
      if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
      String vMainMime = pSubOd.getMainMime();
      Iterator vEnum = pSubOd.fEntries.entrySet().iterator();
      while (vEnum.hasNext()) {
        Map.Entry vEntry = (Map.Entry)vEnum.next();
        String vOdPath = (String)vEntry.getKey();
        if (vOdPath.startsWith(ODPATH_METAINF) || vOdPath.startsWith(ODPATH_THUMBNAILS) || (pRemoveSettings && vOdPath.startsWith(ODPATH_SETTINGS))) continue;
        if (vOdPath.equals(ODPATH_MIMETYPE)) {
          // Only reached when a mimetype file was added by path, since initFromZip does not store
          // one.
          if (vMainMime == null || vMainMime.length() == 0) vMainMime = HStream.hGetString(new InputStreamReader(((IHSourceElem)vEntry.getValue()).hGetInputStream(), "UTF-8"), 50);
        }
        else {
          // Folder Strings and file sources go in under the prefixed path as they are.
          fEntries.put(pOdPath.concat(vOdPath), vEntry.getValue());
        }
      }
      // As for a zip source, the nested root becomes a folder entry with the sub-document's type.
      if (vMainMime != null) fEntries.put(pOdPath, vMainMime);
    }
  }

  /**
   * @return the entry at pOdPath, null for a folder or a missing entry.
   */
  public IHSourceElem getSourceEntry(String pOdPath) {
    if (pOdPath.startsWith("/")) pOdPath = pOdPath.substring(1);
    // Folder keys end with '/' and hold Strings, so such a path returns null before the cast.
    if (pOdPath.endsWith("/")) return null;
    return (IHSourceElem)fEntries.get(pOdPath);
  }

  public String getMainMime() {
    return fMainMime;
  }

  public void export(File pDest) throws Exception {
    ZipOutputStream vOut = null;
    try {
      vOut = new ZipOutputStream(new FileOutputStream(pDest));
      export(vOut);
    }
    finally {
      if (vOut != null) vOut.close();
    }
  }

  public void export(IHSourceElem pDest) throws Exception {
    ZipOutputStream vOut = null;
    try {
      vOut = new ZipOutputStream(pDest.hGetOutputStream());
      export(vOut);
    }
    finally {
      vOut.close();
    }
  }
  
  public void export(OutputStream pDest) throws Exception {
    ZipOutputStream vOut = null;
    try {
      vOut = new ZipOutputStream(pDest);
      export(vOut);
    }
    finally {
      vOut.close();
    }
  }

  /**
   * Closes pOut in its finally block, so the caller's stream is finished once this returns. The
   * manifest is written into a memory buffer while entries go out and is added last, because it
   * must list every path.
   */
  public void export(ZipOutputStream pOut) throws Exception {
    try {
      long vTime = System.currentTimeMillis();
      // Création du manifest
      HBufferStream vManifestBuffer = new HBufferStream();
      IHXmlWriter vManifestWriter = new HXmlWriterIO(new OutputStreamWriter(vManifestBuffer, "UTF-8"));
      vManifestWriter.hWriteHeaderXml("UTF-8");
      vManifestWriter.hWriteXmlFragment("<!DOCTYPE manifest:manifest PUBLIC \"-//OpenOffice.org//DTD Manifest 1.0//EN\" \"Manifest.dtd\">\n");
      vManifestWriter.hWriteStartTag("manifest:manifest");
      vManifestWriter.hWriteAttribut("xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
      vManifestWriter.hWriteEndOpenTag();
      
      // Puis l'entrée racine du manifest
      fEntries.remove(ODPATH_MANIFEST);
      // A loaded or added manifest was just dropped so only the regenerated one is written; the
      // root line carries the main type.
      addManifestEntryInDst(vManifestWriter, "/", fMainMime);

      // Puis le fichier mimetype (stocké et non compressé)
      fEntries.remove(ODPATH_MIMETYPE);
      // mimetype is the first entry, stored uncompressed; STORED needs size and CRC up front, so
      // the bytes are read once for the CRC and then reset. fMainMime must be set, as getBytes is
      // called on it.
      byte[] vMimeBytes = fMainMime.getBytes();
      InputStream vMimeStream = new ByteArrayInputStream(vMimeBytes);
      vMimeStream.mark(vMimeBytes.length);
      long vCrc = getCrc(vMimeStream);
      vMimeStream.reset();
      addFileStoredInDstZip(pOut, ODPATH_MIMETYPE, vMimeStream, vMimeBytes.length, vTime, vCrc);

      // On sauvegarde le dossier META-INF
      fEntries.remove(ODPATH_METAINF);
      // META-INF/ is written as a folder entry but is not listed in the manifest.
      addFolderInDstZip(pOut, ODPATH_METAINF, vTime);

      // Puis le fichier meta (stocké et non compressé)
      addManifestEntryInDst(vManifestWriter, ODPATH_META, "text/xml");
      // meta.xml is listed in the manifest whether or not a source for it exists.
      IHSourceElem vMetaSrc = (IHSourceElem)fEntries.remove(ODPATH_META);
      if (vMetaSrc != null) {
        InputStream vMetaStream = vMetaSrc.hGetInputStream();
        try {
          int vSize = vMetaSrc.hGetSize();
          // A buffer one byte larger than the size keeps the mark valid while the whole stream is
          // read for the CRC; 1200 bytes, for example, use a 1201-byte buffer and a mark limit of
          // 1200.
          if (!vMetaStream.markSupported()) vMetaStream = new BufferedInputStream(vMetaStream, vSize + 1);
          vMetaStream.mark(vSize);
          vCrc = getCrc(vMetaStream);
          vMetaStream.reset();
          addFileStoredInDstZip(pOut, ODPATH_META, vMetaStream, vSize, vTime, vCrc);
        }
        finally{
          vMetaStream.close();
        }
      }
      
      // Ensuite tous les fichiers et dossiers!
      Iterator vIt = fEntries.entrySet().iterator();
      // Remaining entries come out in HashMap iteration order, which is unspecified.
      while (vIt.hasNext()) {
        Map.Entry vMapEntry = (Map.Entry)vIt.next();
        String vOdPath = (String)vMapEntry.getKey();
        
        // Folders get a manifest line with their stored type and an empty stored zip entry.
        if (vOdPath.charAt(vOdPath.length() - 1) == '/') {
          addManifestEntryInDst(vManifestWriter, vOdPath, (String)vMapEntry.getValue());
          addFolderInDstZip(pOut, vOdPath, vTime);
        }
        else {
          IHSourceElem vSrc = (IHSourceElem)vMapEntry.getValue();
          // The type comes from the source's content type, falling back to one guessed from the
          // path.
          String vMime = HMimeMgr.hGetMimeFromContentType(vSrc.hGetContentType());
          if (vMime == null || vMime.length() == 0) {
            vMime = HMimeMgr.hGetMimeMgr(null).hGetMimeFromUrl(vOdPath);
          }
          addManifestEntryInDst(vManifestWriter, vOdPath, vMime);
          // Other files use the stream's default method, deflate.
          addFileInDstZip(pOut, vOdPath, vSrc.hGetInputStream(), vTime);
        }
      }

      // Fermeture du manifest
      vManifestWriter.hWriteCloseTag("manifest:manifest");
      // Closing the writer flushes it into the buffer before that buffer is read back.
      vManifestWriter.hClose();
      addFileInDstZip(pOut, ODPATH_MANIFEST, vManifestBuffer.hGetInputStream(false), vTime);
    }
    finally {
      pOut.close();
    }
  }
  
  /**
   * Zero size and EMPTY_CRC are required for a STORED entry; the next putNextEntry closes this
   * one.
   */
  protected void addFolderInDstZip(ZipOutputStream pOut, String pOdPath, long pTime) throws Exception {
    ZipEntry vEntry = new ZipEntry(pOdPath);
    vEntry.setTime(pTime);
    vEntry.setSize(0);
    vEntry.setMethod(ZipEntry.STORED);
    vEntry.setCrc(EMPTY_CRC);
    pOut.putNextEntry(vEntry);
  }
  
  protected void addManifestEntryInDst(IHXmlWriter pManifestWriter, String pOdPath, String pMimeType) throws Exception {
    pManifestWriter.hWriteStartTag("manifest:file-entry");
    // A null type is written as an empty attribute.
    pManifestWriter.hWriteAttribut("manifest:media-type", pMimeType==null?"":pMimeType);
    pManifestWriter.hWriteAttribut("manifest:full-path", pOdPath);
    pManifestWriter.hWriteEndEmptyTag();  
  }
  
  /**
   * Writes a deflated entry; the source is closed whether writing succeeds or fails.
   */
  protected void addFileInDstZip(ZipOutputStream pOut, String pOdPath, InputStream pSource, long pTime) throws Exception {
    try {
      ZipEntry vEntry = new ZipEntry(pOdPath);
      vEntry.setTime(pTime);
      pOut.putNextEntry(vEntry);
      HStream.hWrite(pSource, pOut);
      pOut.closeEntry();
    }
    finally {
      pSource.close();
    }
  }

  /**
   * The caller supplies a size and CRC that match the data; the source is closed here only on
   * failure, and otherwise by the caller, as export does for meta.xml.
   */
  protected void addFileStoredInDstZip(ZipOutputStream pOut, String pOdPath,  InputStream pSource, long pSize, long pTime, long pCrc) throws Exception, IOException {
    try {
      ZipEntry vEntry = new ZipEntry(pOdPath);
      vEntry.setTime(pTime);
      vEntry.setMethod(ZipEntry.STORED);
      vEntry.setSize(pSize);
      vEntry.setCrc(pCrc);
      pOut.putNextEntry(vEntry);
      HStream.hWrite(pSource, pOut);
      pOut.closeEntry();
    }
    catch (Exception e){
      pSource.close();
      throw e;
    }
  }
  
  /**
   * Reads pIn to its end in 4096-byte chunks from a pooled buffer, which is returned in the
   * finally block; a zero-length read loops again and -1 ends the loop. The stream is consumed, so
   * callers mark and reset it.
   */
  protected long getCrc(InputStream pIn) throws Exception {
    CRC32 vCrc = new CRC32();
    byte[] vBuf = HPoolBuffer.get().hGetBytes4096();
    try {
      int vRead;
      while (true) {
        vRead = pIn.read(vBuf, 0, 4096);
        if (vRead > 0) vCrc.update(vBuf, 0, vRead);
        else if (vRead < 0) break;
      }
    } finally {
      HPoolBuffer.get().hFreeBytes(vBuf);
    }
    return vCrc.getValue();
  }
  
  /**
   * Entries are cleared first because file entries from a zip become unreadable once it closes;
   * entries shared into another OdFile by includeOd are affected too.
   */
  public void close() throws Exception {
    fEntries.clear();
    if (fZipFilesToClose != null) {
      for (int i = 0; i < fZipFilesToClose.size(); i++) {
        ZipFile vZip = (ZipFile)fZipFilesToClose.get(i);
        vZip.close();
      }
      fZipFilesToClose = null;
    }
  }
}
