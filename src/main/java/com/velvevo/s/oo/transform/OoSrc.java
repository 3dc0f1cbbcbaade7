package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.ExtraImgProps;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.sun.star.uri.XExternalUriReferenceTranslator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Source d'une transformation OpenOffice : le document à ouvrir, vu comme un fichier que le serveur
 * OpenOffice peut charger par son url.
 * <p>
 * La source peut être un {@link ISrcNode} (fichier, ou dossier contenant le fichier de même nom et
 * éventuellement imgProps.xml), un {@link ISrcContent}, un {@link File} (fichier ou dossier), un
 * {@link InputStream} ou un {@link String} (le contenu XML lui-même, ex. un MathML). Les fichiers
 * temporaires créés pour elle (copies, setNewTempFile) sont supprimés par close().
 * </p>
 */
public class OoSrc {

  /** Contenu d'origine (fichier). */
  protected ISrcContent fSource = null;

  /** Dossier de la source (contient le fichier de même nom et ses propriétés d'image). */
  protected ISrcNode fFolder = null;

  /** Fichier courant du document. */
  protected File fFile = null;

  /** Fichiers temporaires à supprimer à la fermeture. */
  protected List<File> fTempFiles = null;

  /**
   * @return pSrc si c'est déjà une OoSrc, sinon une nouvelle OoSrc sur pSrc.
   */
  public static OoSrc getOoSrc(Object pSrc) throws Exception {
    // An OoSrc is returned as is. Closing it, as TransformerExport does, also deletes the temp
    // files of the caller's object.
    if (pSrc instanceof OoSrc) return (OoSrc) pSrc;
    return new OoSrc(pSrc);
  }

  /**
   * Sources acceptées par getOoSrc.
   */
  public static boolean isSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc)
        || OoSrc.class.isAssignableFrom(pClassSrc);
  }

  /**
   * Fichier temporaire dans le dossier temporaire du pool de connexions (partagé avec un serveur
   * OpenOffice distant) s'il est défini, sinon dans celui du système.
   */
  public static File createTempFile(String pPrefix, String pSuffix) throws Exception {
    return File.createTempFile(pPrefix, pSuffix, OoConnectionPool.get().getLocalTempDir());
  }

  protected OoSrc(Object pSrc) throws Exception {
    // ISrcNode is an ISrcContent, since xInitFromNode stores it in fSource. It must be tested
    // first to get the folder handling.
    if (pSrc instanceof ISrcNode) {
      xInitFromNode((ISrcNode) pSrc);
    } else if (pSrc instanceof ISrcContent) {
      fSource = (ISrcContent) pSrc;
    } else if (pSrc instanceof File) {
      File vFile = (File) pSrc;
      // A plain file is used in place: it is not copied, and close never deletes it.
      if (vFile.isDirectory()) xInitFromNode(FsMiniFactory.newNodeFromCanonicalFile(vFile.getCanonicalFile(), true));
      else fFile = vFile;
    } else if (pSrc instanceof InputStream) {
      // The stream is copied and closed. The temp file has no extension.
      fFile = xNewTempFile("ooSrc", "");
      xCopy((InputStream) pSrc, fFile);
    } else if (pSrc instanceof String) {
      // A String is written as UTF-8 to a .xml temp file.
      fFile = xNewTempFile("ooSrc", ".xml");
      Writer vWriter = new OutputStreamWriter(new FileOutputStream(fFile), "UTF-8");
      try {
        vWriter.write((String) pSrc);
      } finally {
        vWriter.close();
      }
    } else {
      throw HLogMgr.hNewException("Source non support\u00e9e pour une transformation OpenDocument : " + pSrc);
    }
  }

  protected void xInitFromNode(ISrcNode pNode) throws Exception {
    // 2 : dossier contenant le fichier de même nom
    if (pNode.getContentStatus() == 2) {
      fFolder = pNode;
      fSource = pNode.findNodeChild(pNode.getContentName());
    } else {
      fSource = pNode;
    }
  }

  /**
   * @return le fichier du document ; un contenu qui n'est pas un fichier est copié dans un fichier
   *         temporaire.
   */
  public File getAsFile() throws Exception {
    // Resolved once; later calls return the cached fFile.
    if (fFile == null && fSource != null) {
      // A content backed by an existing regular file is used directly. Anything else is copied to
      // a temp file that keeps the content name's extension.
      String vPath = SrcFeatureAlternateUrl.getFilePath(fSource);
      if (vPath != null && new File(vPath).isFile()) {
        fFile = new File(vPath);
      } else {
        InputStream vIn = fSource.newInputStream(false);
        if (vIn == null) throw HLogMgr.hNewException("Source OpenDocument introuvable : " + fSource);
        File vFile = xNewTempFile("ooSrc", xGetExtension(fSource.getContentName()));
        xCopy(vIn, vFile);
        fFile = vFile;
      }
    }
    return fFile;
  }

  /**
   * @return le contenu du fichier du document (source sur le système de fichiers).
   */
  public ISrcContent getAsSourceFs() throws Exception {
    return FsMiniFactory.newNodeFromCanonicalFile(getAsFile().getCanonicalFile(), true);
  }

  /**
   * @return le contenu d'origine, ou celui du fichier du document.
   */
  public ISrcContent getAsSource() throws Exception {
    // The original content is returned only until a file has been set or resolved.
    if (fSource != null && fFile == null) return fSource;
    return getAsSourceFs();
  }

  /**
   * @return le contenu imgProps.xml du dossier de la source, null si la source n'est pas un dossier.
   */
  public ISrcContent getImgProps() throws Exception {
    if (fFolder == null) return null;
    return fFolder.findNodeChild(ExtraImgProps.sPropsImgFileName);
  }

  /**
   * Le document est désormais pFile (fichier temporaire construit par la transformation), supprimé à
   * la fermeture.
   */
  public void setNewTempFile(File pFile) {
    // Earlier temp files stay listed and are still deleted by close.
    fFile = pFile;
    xAddTemp(pFile);
  }

  /**
   * @return l'url du document pour le serveur OpenOffice de pCon.
   */
  public String getInternalOoUri(OoConnection pCon) throws Exception {
    OoConnectionPool vPool = OoConnectionPool.get();
    return xGetInternalOoUri(pCon.isLocal(), pCon.getExternalUriReferenceTranslator(), vPool.getLocalTempDir(), vPool.getLocalToDistPathRegex(),
        vPool.getLocalToDistPathRepl());
  }

  /**
   * Pour un serveur distant, un fichier hors de l'espace partagé (que pRegex ne reconnaît pas) est
   * d'abord copié dans pTempDir.
   */
  protected String xGetInternalOoUri(boolean pLocal, XExternalUriReferenceTranslator pTranslator, File pTempDir, Pattern pRegex, String pRepl)
      throws Exception {
    File vFile = getAsFile();
    if (!pLocal && pRegex != null && !pRegex.matcher(vFile.getCanonicalPath()).find()) {
      // The copy keeps the extension and replaces fFile, so later calls reuse it. close deletes
      // it.
      File vShared = File.createTempFile("ooSrc", xGetExtension(vFile.getName()), pTempDir);
      xAddTemp(vShared);
      xCopy(new FileInputStream(vFile), vShared);
      fFile = vShared;
      vFile = vShared;
    }
    return toInternalOoUri(vFile, pLocal, pTranslator, pRegex, pRepl);
  }

  /**
   * Url OpenOffice d'un fichier local. Pour un serveur distant, le chemin local est traduit en chemin
   * vu du serveur (pRegex remplacé par pRepl).
   */
  public static String toInternalOoUri(File pFile, boolean pLocal, XExternalUriReferenceTranslator pTranslator, Pattern pRegex, String pRepl)
      throws Exception {
    String vUrl;
    if (!pLocal && pRegex != null) {
      // Only the first match is replaced, and pRepl follows Matcher replacement syntax, so $ and \
      // in it are special. For example, the regex ^/data/share/ with pRepl /mnt/share/ turns
      // /data/share/a.odt into /mnt/share/a.odt. Backslashes become slashes for Windows paths.
      String vDistPath = pRegex.matcher(pFile.getCanonicalPath()).replaceFirst(pRepl == null ? "" : pRepl).replace('\\', '/');
      if (!vDistPath.startsWith("/")) vDistPath = "/".concat(vDistPath);
      vUrl = new URI("file", "", vDistPath, null).toASCIIString();
    } else {
      vUrl = "file://".concat(pFile.getCanonicalFile().toURI().getRawPath());
    }
    String vInternal = pTranslator != null ? pTranslator.translateToInternal(vUrl) : null;
    // Une url que le serveur ne sait pas traduire est passée telle quelle.
    return (vInternal == null || vInternal.length() == 0) ? vUrl : vInternal;
  }

  /**
   * Supprime les fichiers temporaires.
   */
  public void close() {
    if (fTempFiles != null) {
      for (File vFile : fTempFiles) {
        try {
          // A file that cannot be deleted now is scheduled for deletion at JVM exit. An error on
          // one file is logged, and the others are still tried.
          if (vFile.exists() && !vFile.delete()) vFile.deleteOnExit();
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      // Clearing the list makes a second close do nothing.
      fTempFiles = null;
    }
  }

  protected File xNewTempFile(String pPrefix, String pSuffix) throws Exception {
    File vFile = createTempFile(pPrefix, pSuffix);
    xAddTemp(vFile);
    return vFile;
  }

  /** Copie pIn (fermé) dans pFile. */
  protected static void xCopy(InputStream pIn, File pFile) throws Exception {
    OutputStream vOut = new FileOutputStream(pFile);
    try {
      HStream.hWrite(pIn, vOut);
    } finally {
      vOut.close();
    }
  }

  protected void xAddTemp(File pFile) {
    if (fTempFiles == null) fTempFiles = new ArrayList<File>();
    // A file registered twice, for example through setNewTempFile, is listed once.
    if (!fTempFiles.contains(pFile)) fTempFiles.add(pFile);
  }

  protected static String xGetExtension(String pName) {
    if (pName == null) return "";
    int vIdx = pName.lastIndexOf('.');
    // vIdx > 0 keeps the dot, so "a.odt" gives ".odt", while "a" and ".xml" give "".
    return vIdx > 0 ? pName.substring(vIdx) : "";
  }

  @Override
  public String toString() {
    return "OoSrc[" + (fFile != null ? fFile.getPath() : String.valueOf(fSource)) + "]";
  }
}
