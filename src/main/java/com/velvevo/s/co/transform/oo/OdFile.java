/*
 * Loads an OpenDocument package (a zip archive) into an in-memory map from package paths to
 * contents, lets callers add, remove or embed files, folders and whole sub-documents, and writes
 * the result back as a new zip. Loading first parses META-INF/manifest.xml with the nested SAX
 * handler to get media types. Each zip file entry is then wrapped as a source that is read on
 * demand, while folders keep only their media type. The opened zip files stay open in a list until
 * close, because the wrapped entries read from them during export. Export writes mimetype,
 * META-INF/, meta.xml and the remaining entries, then a regenerated manifest.
 */
package com.velvevo.s.co.transform.oo;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.helpers.base.SrcContentFileBase;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.xml.parser.PoolXmlReader;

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

/**
 * Permet de récupérer les fichiers d'un document OpenOffice sous forme de source. 
 */
public class OdFile {

  /**
   * None of these media type constants is used inside this class; they can be passed to
   * initEmptyFile or addEmptyFolder.
   */
  public static final String MIME_ODT = "application/vnd.oasis.opendocument.text";
  public static final String MIME_ODS = "application/vnd.oasis.opendocument.spreadsheet";
  public static final String MIME_ODP = "application/vnd.oasis.opendocument.presentation";
  public static final String MIME_ODG = "application/vnd.oasis.opendocument.graphics";
  public static final String MIME_ODF = "application/vnd.oasis.opendocument.formula";
  public static final String MIME_CONFIG_FOLDER = "application/vnd.sun.xml.ui.configuration";

  /**
   * Package paths are relative to the archive root and have no leading slash, the same form as the
   * keys of fEntries; folder paths end with '/'.
   */
  public static final String ODPATH_METAINF = "META-INF/";
  public static final String ODPATH_MANIFEST = ODPATH_METAINF + "manifest.xml";
  public static final String ODPATH_THUMBNAILS = "Thumbnails/";
  public static final String ODPATH_SETTINGS = "settings.xml";
  public static final String ODPATH_MIMETYPE = "mimetype";
  public static final String ODPATH_META = "meta.xml";

  /**
   * Collects a map from each file-entry's full-path to its media-type. Lookups use the path
   * exactly as the manifest writes it, so folder paths keep their trailing slash.
   */
  public static class ManifestSaxHandler extends DefaultHandler{
    HashMap fMap = new HashMap();

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement (String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // getValue with a namespace URI finds these attributes only when the SAX reader reports
      // namespaces; a prefix alone is not matched.
      final String vNs = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";
      // Matches on the local name only, so any element named file-entry counts, whatever its
      // namespace.
      if (pLocalName.equals("file-entry")){
        String vPath = pAtts.getValue(vNs, "full-path");
        String vMime = pAtts.getValue(vNs, "media-type");
        if ((vPath != null) && (vMime != null)){
          // Keeps an entry only when the path has at least two characters and the media type is
          // non-empty; a repeated path overwrites the earlier mime.
          if ((vPath.length() > 1) && (vMime.length() > 0))
            fMap.put(vPath, vMime);
        }
      }
    }
    /**
     * Returns null for a path the manifest did not list or the filter above dropped.
     */
    public String getMime(String pOdPath){
      return (String)fMap.get(pOdPath);
    }
  }

  /**
   * Exposes one zip entry as a source. It holds the ZipFile, so the entry can be read only while
   * that ZipFile is open, which OdFile keeps it until close.
   */
  public static class FileFromOdZip extends SrcContentFileBase{
    protected ZipFile fZipFile = null;
    protected ZipEntry fZipEntry = null;
    protected String fMimeType = null;
    public FileFromOdZip(ZipFile pZipFile, ZipEntry pZipEntry, String pMimeType){
      fZipFile = pZipFile;
      fZipEntry = pZipEntry;
      fMimeType = pMimeType;
    }
    @Override
    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
      // Opens a fresh stream on each call and ignores the buffering flag; the caller closes the
      // stream.
      return fZipFile.getInputStream(fZipEntry);
    }
    @Override
    public String getContentName() {
      String vPath = fZipEntry.getName();
      // A trailing slash is excluded from the search and the result. Example: 'a/b/' gives vEnd 3,
      // lastIndexOf('/', 2) is 1, and substring(2, 3) returns 'b'. For 'Pictures/img.png', it
      // returns 'img.png'.
      int vEnd = (vPath.charAt(vPath.length()-1)=='/') ? vPath.length()-1 : vPath.length();  
      int vIndex = fZipEntry.getName().lastIndexOf('/', vEnd-1);
      return (vIndex<0) ? fZipEntry.getName() : fZipEntry.getName().substring(vIndex+1, vEnd);
    }
    @Override
    public long getContentSize() {
      // ZipEntry reports -1 here when the uncompressed size is unknown.
      return (int)fZipEntry.getSize();
    }
    @Override
    public String getContentType() {
      return fMimeType;
    }
  }

  /**
   * Media type of the whole document, written as the mimetype entry and as the manifest's root
   * entry. Export needs it to be non-null.
   */
  protected String fMainMime = null;
  /**
   * Keys ending in '/' are folders, and their value is a media type String, possibly empty or
   * null. Other keys are files, and their value is an ISrcContent.
   */
  protected HashMap fEntries = new HashMap();
  /**
   * Every ZipFile opened by getZipFile, closed together by close because FileFromOdZip values keep
   * reading from them until then.
   */
  protected List fZipFilesToClose = null;

  /**
   * Crée un nouvel odfile vide.
   */
  public void initEmptyFile(String pMimeType)  throws Exception{
    // Closing first drops entries and zips from any earlier load, so the object starts with no
    // entries and only the given main media type.
    close();
    fMainMime = pMimeType;
  }

  /**
   * Crée un nouvel odfile à partir d'un document OD stocké dans un fichier.
   */
  public void initFromOdFile(ISrcContent pSource) throws Exception{
    close();
    // Status 1 marks a file; any other status leaves the object with no entries after the close
    // above.
    if (pSource.getContentStatus() == 1 /* fichier */){
      ZipFile vZipFile = getZipFile(pSource);
      initFromZip(vZipFile);
    }
  }

  /**
   * Crée un nouvel odfile à partir d'un document OD stocké dans un fichier.
   */
  public void initFromOdFile(File pSource) throws Exception{
    close();
    // A missing path or a directory leaves the object with no entries.
    if (pSource.isFile()){
      ZipFile vZipFile = getZipFile(pSource);
      initFromZip(vZipFile);
    }
  }

  /**
   * Crée un nouvel odfile à partir du ZipFile indiqué.
   */
  protected void initFromZip(ZipFile pZipFile) throws IOException, SAXException, Exception, UnsupportedEncodingException {
    // The manifest is read before the entries are walked, so each entry can be given its media
    // type.
    ManifestSaxHandler vManifest = getManifest(pZipFile);
    // When this yields null or an empty string, the mimetype entry read below fills fMainMime.
    fMainMime = vManifest.getMime("/");
    Enumeration vEnum = pZipFile.entries();
    while (vEnum.hasMoreElements()){
      ZipEntry vEntry = (ZipEntry)vEnum.nextElement();
      String vOdPath = vEntry.getName();
      // Zip names are normalised to have no leading slash, the form used for all fEntries keys.
      if (vOdPath.charAt(0)=='/') vOdPath = vOdPath.substring(1);
      // The manifest is rebuilt at export and thumbnails are not carried over, so neither is kept.
      if (vOdPath.equals(ODPATH_MANIFEST) || vOdPath.startsWith(ODPATH_THUMBNAILS)) continue;
      else if (vOdPath.equals(ODPATH_MIMETYPE)){
        // The mimetype entry is not stored in fEntries; its UTF-8 text becomes the main mime only
        // when none was found yet.
        if ((fMainMime == null) || (fMainMime.length() == 0))
          fMainMime = StreamUtils.buildString(new InputStreamReader(pZipFile.getInputStream(vEntry), "UTF-8"), 50).toString();
      }else{
        // Folders keep only their manifest mime, which may be null. Files are wrapped and read
        // later from the still-open zip.
        if (vOdPath.charAt(vOdPath.length()-1)=='/'){
          String vMime = vManifest.getMime(vOdPath);
          fEntries.put(vOdPath, vMime);
        }else{
          String vMime = vManifest.getMime(vOdPath);
          fEntries.put(vOdPath, new FileFromOdZip(pZipFile, vEntry, vMime));
        }
      }
    }
  }

  /**
   * Opens the source's file path as a zip and records it for close; the ZipFile must stay open
   * while its entries are in use.
   */
  protected ZipFile getZipFile(ISrcContent pSource) throws IOException, Exception{
    ZipFile vZipFile = new ZipFile(SrcFeatureAlternateUrl.getFilePath(pSource));
    if (fZipFilesToClose == null)
      fZipFilesToClose = new ArrayList();
    fZipFilesToClose.add(vZipFile);
    return vZipFile;
  }
  
  /**
   * Same as the overload above, for a plain File path.
   */
  protected ZipFile getZipFile(File pSource) throws IOException, Exception{
    ZipFile vZipFile = new ZipFile(pSource.getPath());
    if (fZipFilesToClose == null)
      fZipFilesToClose = new ArrayList();
    fZipFilesToClose.add(vZipFile);
    return vZipFile;
  }
  
  /**
   * Returns an empty handler when the package has no manifest, so every lookup then yields null.
   */
  protected ManifestSaxHandler getManifest(ZipFile pZipFile) throws Exception{
    ManifestSaxHandler vManifest = new ManifestSaxHandler();
    ZipEntry vManifestEntry = pZipFile.getEntry("META-INF/manifest.xml");
    if (vManifestEntry != null){
      XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
      vXmlReader.setContentHandler(vManifest);
      // The manifest's DOCTYPE names "Manifest.dtd", which no package holds: it is read as empty.
      vXmlReader.setEntityResolver((pPublicId, pSystemId) -> new InputSource(new java.io.StringReader("")));
      // The manifest is given as bytes with no encoding, so the parser takes the encoding from the
      // XML declaration.
      vXmlReader.parse(new InputSource(pZipFile.getInputStream(vManifestEntry)));
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
    }
    return vManifest;
  }

  /**
   * Supprime le fichier du document OD.
   */
  public void removeFile(String pOdPath)  throws Exception{
    // Removes only the exact key. A folder key needs its trailing slash, and the folder's contents
    // stay.
    if (pOdPath.startsWith("/")) pOdPath = pOdPath.substring(1);
    fEntries.remove(pOdPath);
  }

  /**
   * Supprime le dossier du document OD et son contenu (fichiers et sous dossiers).
   */
  public void removeFolder(String pOdPath)  throws Exception{
    // The path is normalised to 'dir/', so the prefix test below cannot match siblings. Example:
    // 'Pictures' becomes 'Pictures/', which removes 'Pictures/' and 'Pictures/a.png' but not
    // 'Pictures2/x'.
    if (pOdPath.startsWith("/")) pOdPath = pOdPath.substring(1);
    if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
    fEntries.remove(pOdPath);
    // Removing through the iterator lets the map change while it is being walked.
    Iterator vIt = fEntries.keySet().iterator();
    while (vIt.hasNext()){
      String vPath = (String)vIt.next();
      if (vPath.startsWith(pOdPath)){
        vIt.remove();
      }
    }
  }

  /**
   * Ajoute un fichier au document OD.
   */
  public void addFile(String pOdPath, ISrcContent pFile)  throws Exception{
    if (pOdPath.startsWith("/")) pOdPath = pOdPath.substring(1);
    // Replaces any entry already stored at this path.
    fEntries.put(pOdPath, pFile);
  }

  /**
   * Ajoute un fichier ou un dossier au document OD.
   */
  public void addFileOrFolder(String pOdPath, ISrcNode pFile, String pMimeType)  throws Exception{
    // Status 2 is a folder and is walked recursively; status 1 is a file; any other status adds
    // nothing.
    if (pOdPath.startsWith("/")) pOdPath = pOdPath.substring(1);
    int vStatus = pFile.getContentStatus();
    if (vStatus == 2 /* dossier */){
      // With an empty path, the children go to the package root and no root folder entry is added.
      if (pOdPath.length() > 0){
        if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
        fEntries.put(pOdPath, (pMimeType == null) ? "" : pMimeType);
      }
      ArrayList vChilds = new ArrayList();
      pFile.listChildrenNodes(vChilds);
      for (int i=0;i<vChilds.size();i++){
        ISrcNode vCh = (ISrcNode)vChilds.get(i);
        // Children are given a null mime, so nested folders are stored with an empty media type.
        // Example: folder 'Pictures' holding 'a.png' gives the keys 'Pictures/' and
        // 'Pictures/a.png'.
        addFileOrFolder(pOdPath.concat(vCh.getContentName()), vCh, null);
      }
    }else if (vStatus == 1 /* fichier */){
      // The trailing slash is dropped so a file never gets a folder key.
      if (pOdPath.endsWith("/")) pOdPath = pOdPath.substring(0, pOdPath.length()-1);
      fEntries.put(pOdPath, pFile);
    }
  }

  /**
   * Ajoute un dossier vide au document OD.
   */
  public void addEmptyFolder(String pOdPath, String pMimeType)  throws Exception{
    if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
    // A null mime is stored as an empty string, which export writes as an empty media-type.
    fEntries.put(pOdPath, (pMimeType == null) ? "" : pMimeType);
  }

  /**
   * Inclus la totalité du document OD indiqué dans l'objet courant.
   */
  public void includeOd(String pOdPath, ISrcContent pSource, boolean pRemoveSettings)  throws Exception{
    // Only a file source is read. Its zip is recorded for close because its entries are added as
    // sources that read from it.
    if (pSource.getContentStatus() == 1 /* fichier */){
      // Every included path gets pOdPath as its prefix, normalised to end with '/'.
      if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
      ZipFile vZipFile = getZipFile(pSource);
      ManifestSaxHandler vManifest = getManifest(vZipFile);
      String vMainMime = vManifest.getMime("/");
      Enumeration vEnum = vZipFile.entries();
      while (vEnum.hasMoreElements()){
        ZipEntry vEntry = (ZipEntry)vEnum.nextElement();
        String vOdPath = vEntry.getName();
        if (vOdPath.charAt(0)=='/') vOdPath = vOdPath.substring(1);
        // The sub-document's META-INF, its thumbnails and, when asked, settings.xml are left out;
        // its manifest is used only for media types.
        if (!vOdPath.startsWith(ODPATH_METAINF) && !vOdPath.startsWith(ODPATH_THUMBNAILS) && !(pRemoveSettings && vOdPath.startsWith(ODPATH_SETTINGS))){
          if (vOdPath.equals(ODPATH_MIMETYPE)){
            if ((vMainMime == null) || (vMainMime.length() == 0))
              vMainMime = StreamUtils.buildString(new InputStreamReader(vZipFile.getInputStream(vEntry), "UTF-8"), 50).toString();
          }else{
            if (vOdPath.charAt(vOdPath.length()-1)=='/'){
              String vMime = vManifest.getMime(vOdPath);
              fEntries.put(pOdPath.concat(vOdPath), vMime);
            }else{
              String vMime = vManifest.getMime(vOdPath);
              fEntries.put(pOdPath.concat(vOdPath), new FileFromOdZip(vZipFile, vEntry, vMime));
            }
          }
        }
        // Déclare les dossiers parents connus du manifest
        while (vOdPath.indexOf('/') > 0){
          // Walks up one folder level per pass, for every entry, including the ones skipped above.
          // Example: 'Pictures/a/img.png' becomes 'Pictures/a/', then 'Pictures/', then '', which
          // ends the loop. Each folder step is added under the prefix only when the manifest gives
          // it a mime.
          if (vOdPath.charAt(vOdPath.length()-1)=='/'){
            String vMime = vManifest.getMime(vOdPath);
            if (vMime != null)
              fEntries.put(pOdPath.concat(vOdPath), vMime);
            // The trailing slash is stripped before the search so lastIndexOf finds the parent's
            // slash; with no parent, the result is empty.
            vOdPath = vOdPath.substring(0, vOdPath.substring(0, vOdPath.length()-1).lastIndexOf('/')+1);
          }else
            vOdPath = vOdPath.substring(0, vOdPath.lastIndexOf('/')+1);
        }
      }
      // The prefix folder itself gets the sub-document's mime, so the manifest lists the embedded
      // document as a folder entry with that media type.
      if (vMainMime != null)
      fEntries.put(pOdPath, vMainMime);
    }
  }

  /**
   * Inclus la totalité du document OD indiqué dans l'objet courant.
   */
  public void includeOd(String pOdPath, OdFile pSubOd, boolean pRemoveSettings)  throws Exception{
    // Values are shared, not reopened: FileFromOdZip sources still read from pSubOd's zips, so
    // pSubOd must not be closed before this object is exported. A null sub-document adds nothing.
    if (pSubOd != null){
      if (!pOdPath.endsWith("/")) pOdPath = pOdPath.concat("/");
      String vMainMime = pSubOd.getMainMime();
      Iterator vEnum = pSubOd.fEntries.entrySet().iterator();
      while (vEnum.hasNext()){
        Map.Entry vEntry = (Map.Entry)vEnum.next();
        String vOdPath = (String)vEntry.getKey();
        // Keys in pSubOd already have no leading slash, so the same prefix filters apply directly.
        if (vOdPath.startsWith(ODPATH_METAINF) || vOdPath.startsWith(ODPATH_THUMBNAILS) || (pRemoveSettings && vOdPath.startsWith(ODPATH_SETTINGS)))
          continue;
        else if (vOdPath.equals(ODPATH_MIMETYPE)){
          // The sub-document's stored mimetype entry is read only when it has no main mime.
          if ((vMainMime == null) || (vMainMime.length() == 0)){
            ISrcContent vEntryContent = (ISrcContent)vEntry.getValue();
            vMainMime = StreamUtils.buildString(new InputStreamReader(vEntryContent.newInputStream(false), "UTF-8"), 50).toString();
          }
        }else{
          if (vOdPath.charAt(vOdPath.length()-1)=='/'){
              fEntries.put(pOdPath.concat(vOdPath), vEntry.getValue());
          }else{
            fEntries.put(pOdPath.concat(vOdPath), vEntry.getValue());
          }
        }
      }
      if (vMainMime != null)
      fEntries.put(pOdPath, vMainMime);
    }
  }

  /**
   * Récupère une source inclue dans le document OD.
   */
  public ISrcContent getSourceEntry(String pOdPath){
    if (pOdPath.startsWith("/"))
      pOdPath = pOdPath.substring(1);
    // Folder keys hold media type strings, not sources, so folder paths return null.
    if (pOdPath.endsWith("/")) return null;
    return (ISrcContent)fEntries.get(pOdPath);
  }

  /**
   * Récupère le mime du document OD.
   */
  public String getMainMime(){
    return fMainMime;
  }

  /**
   * Exporte le document dans un fichier.
   */
  public void export(ISrcContent pDest)  throws Exception{
    ZipOutputStream vOut = null;
    try{
      // Closing the ZipOutputStream also closes the destination's stream.
      vOut = new ZipOutputStream(pDest.newOutputStream(false));
      export(vOut);
    }finally{
      if (vOut != null) vOut.close();
    }
  }

  /**
   * Exporte le document dans un fichier.
   */
  public void export(File pDest)  throws Exception{
    ZipOutputStream vOut = null;
    try{
      vOut = new ZipOutputStream(new FileOutputStream(pDest));
      export(vOut);
    }finally{
      if (vOut != null) vOut.close();
    }
  }

  /**
   * Exporte le document dans un stream.
   */
  public void export(OutputStream pDest)  throws Exception{
    ZipOutputStream vOut = null;
    try{
      // pDest is closed as well, because closing a ZipOutputStream closes the stream it wraps.
      vOut = new ZipOutputStream(pDest);
      export(vOut);
    }finally{
      if (vOut != null) vOut.close();
    }
  }

  /**
   * Exporte le document dans un ZipOutputStream.
   */
  public void export(ZipOutputStream pOut) throws Exception{
    // Order matters. mimetype comes first, stored uncompressed, then META-INF/, then meta.xml, then
    // the other entries, and the manifest comes last. The manifest is buffered in memory because
    // it must list every entry written before it. This export removes those special keys from
    // fEntries, so a second export lacks them.
    try{
      // One timestamp is shared by every entry of this export.
      long vTime = System.currentTimeMillis();
      // The manifest is built in memory as UTF-8 and added as the final zip entry.
      OutputStreamBlob vManifestBuffer = new OutputStreamBlob();
      IXmlWriter vManifestWriter = new XmlWriterAppendable(new OutputStreamWriter(vManifestBuffer, "UTF-8"));

      vManifestWriter.writeHeaderXml("UTF-8");
      vManifestWriter.writeXmlFragment("<!DOCTYPE manifest:manifest PUBLIC \"-//OpenOffice.org//DTD Manifest 1.0//EN\" \"Manifest.dtd\">\n");
      vManifestWriter.writeStartTag("manifest:manifest");
      vManifestWriter.writeAttribute("xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
      vManifestWriter.writeEndOpenTag();

      // Copie META-INF/manifest.xml (en fin d'export)
      fEntries.remove(ODPATH_MANIFEST);

      // Ajoute mimetype en premier fichier
      addManifestEntryInDst(vManifestWriter, "/", fMainMime);
      // Any stored mimetype entry is dropped; the written content comes from fMainMime.
      fEntries.remove(ODPATH_MIMETYPE);
      // A stored entry needs its size and CRC before putNextEntry. The bytes are read once for the
      // CRC, then a fresh stream over the same bytes is written.
      byte[] vMimeBytes = fMainMime.getBytes();
      InputStream vMimeStream = new ByteArrayInputStream(vMimeBytes);
      long vCrc = getCrc(vMimeStream);
      vMimeStream = new ByteArrayInputStream(vMimeBytes);
      addFileStoredInDstZip(pOut, ODPATH_MIMETYPE, vMimeStream, vMimeBytes.length, vTime, vCrc);

      // Copie META-INF/
      fEntries.remove(ODPATH_METAINF);
      // The folder gets no manifest line. A META-INF/ key in fEntries was removed above so the
      // loop below cannot write it a second time.
      addFolderInDstZip(pOut, ODPATH_METAINF, vTime);

      // Copie les autres fichiers/dossiers
      addManifestEntryInDst(vManifestWriter, ODPATH_META, "text/xml");
      // meta.xml is taken out of the map so the loop below skips it; its manifest line is already
      // written whether or not a source exists.
      ISrcContent vMetaSrc = (ISrcContent)fEntries.remove(ODPATH_META);
      if (vMetaSrc != null){
        InputStream vMetaStream = vMetaSrc.newInputStream(false);
        try{
          addFileInDstZip(pOut, ODPATH_META, vMetaStream, vTime);
        }finally{
          vMetaStream.close();
        }
      }

      // The remaining entries come in HashMap order, so their order is unspecified and a folder
      // may come after its files.
      Iterator vIt = fEntries.entrySet().iterator();
      while (vIt.hasNext()){
        Map.Entry vMapEntry = (Map.Entry)vIt.next();
        String vOdPath = (String)vMapEntry.getKey();
        // The key's last character picks the kind: folder values are mime strings, file values are
        // sources.
        if (vOdPath.charAt(vOdPath.length() - 1) == '/'){
          addManifestEntryInDst(vManifestWriter, vOdPath, (String)vMapEntry.getValue());
          addFolderInDstZip(pOut, vOdPath, vTime);
        }else{
          ISrcContent vSrc  = (ISrcContent)vMapEntry.getValue();
          // The mime from the source's content type is used first; when that is null or empty, it
          // is looked up from the path.
          String vMime = MimeMgr.extractMimeFromContentType(vSrc.getContentType());
          if ((vMime == null) || (vMime.length() == 0)){
            vMime = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vOdPath);
          }
          addManifestEntryInDst(vManifestWriter, vOdPath, vMime);
          InputStream vSrcStream = vSrc.newInputStream(false);
          try{
            addFileInDstZip(pOut, vOdPath, vSrcStream, vTime);
          }finally{
            vSrcStream.close();
          }
        }
      }

      vManifestWriter.writeCloseTag("manifest:manifest");
      vManifestWriter.close();

      // Written after every other entry has added its file-entry line.
      addFileInDstZip(pOut, ODPATH_MANIFEST, vManifestBuffer.getInputStream(false), vTime);
    }finally{
      // pOut is closed here even on failure, so callers cannot add entries after export.
      pOut.close();
    }
  }

  /**
   * A stored entry with size 0 and CRC 0 meets ZipOutputStream's rule that stored entries declare
   * both up front. No data is written, and the next putNextEntry closes the entry.
   */
  protected void addFolderInDstZip(ZipOutputStream pOut, String pOdPath, long pTime)  throws Exception{
    ZipEntry vEntry = new ZipEntry(pOdPath);
    vEntry.setTime(pTime);
    vEntry.setSize(0);
    vEntry.setMethod(ZipEntry.STORED);
    vEntry.setCrc(EMPTY_CRC);
    pOut.putNextEntry(vEntry);
  }

  /**
   * A null mime is written as an empty media-type. Example: ('Pictures/', null) yields media-type
   * "" with full-path 'Pictures/'.
   */
  protected void addManifestEntryInDst(IXmlWriter pManifestWriter, String pOdPath, String pMimeType)  throws Exception{
    pManifestWriter.writeStartTag("manifest:file-entry");
    pManifestWriter.writeAttribute("manifest:media-type", (pMimeType == null) ? "" : pMimeType);
    pManifestWriter.writeAttribute("manifest:full-path", pOdPath);
    pManifestWriter.writeEndEmptyTag();
  }

  /**
   * The entry is deflated by default, so ZipOutputStream computes its size and CRC. On failure the
   * source is closed and the error is rethrown.
   */
  protected void addFileInDstZip(ZipOutputStream pOut, String pOdPath, InputStream pSource, long pTime)  throws Exception{
    try{
      ZipEntry vEntry = new ZipEntry(pOdPath);
      vEntry.setTime(pTime);
      pOut.putNextEntry(vEntry);
      StreamUtils.write(pSource, pOut);
      pOut.closeEntry();
    }catch (Exception e){
      pSource.close();
      throw e;
    }
  }

  /**
   * pSize and pCrc must match the bytes in pSource, or ZipOutputStream throws when the entry is
   * closed.
   */
  protected void addFileStoredInDstZip(ZipOutputStream pOut, String pOdPath, InputStream pSource, long pSize, long pTime, long pCrc)  throws Exception, IOException{
    try{
      ZipEntry vEntry = new ZipEntry(pOdPath);
      vEntry.setTime(pTime);
      vEntry.setMethod(ZipEntry.STORED);
      vEntry.setSize(pSize);
      vEntry.setCrc(pCrc);
      pOut.putNextEntry(vEntry);
      StreamUtils.write(pSource, pOut);
      pOut.closeEntry();
    }catch (Exception e){
      pSource.close();
      throw e;
    }
  }

  /**
   * CRC given to every folder entry, which carries no data.
   */
  private final static long EMPTY_CRC = 0l;
  /**
   * Consumes pIn to its end, so the caller must open a new stream to read the bytes again. The
   * pooled buffer is returned even on failure.
   */
  protected long getCrc(InputStream pIn) throws Exception {
    CRC32 vCrc = new CRC32();
    byte[] vBuf = PoolBuffers.popBytes4096();
    try{
      int vRead = 0;
      // Loops until read returns -1; a zero-byte read adds nothing and reading goes on.
      while ((vRead = pIn.read(vBuf, 0, 4096)) >= 0) 
        if (vRead > 0) vCrc.update(vBuf, 0, vRead);
    }finally{
      PoolBuffers.freeBytes(vBuf);
    }
    return vCrc.getValue();
  }
  
  /**
   * Each init method calls this first. The zip list is reset to null so later getZipFile calls
   * start a new list; fMainMime is left as it is.
   */
  public void close()  throws Exception{
    fEntries.clear();
    if (fZipFilesToClose != null){
      for (int i=0; i<fZipFilesToClose.size();i++){
        ZipFile vZip = (ZipFile)fZipFilesToClose.get(i);
        // Once its zip is closed, any FileFromOdZip that still refers to it can no longer be read.
        vZip.close();
      }
      fZipFilesToClose = null;
    }
  }
}
