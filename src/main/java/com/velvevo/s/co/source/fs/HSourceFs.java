package com.velvevo.s.co.source.fs;

import com.velvevo.s.co.source.HSource;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHStockSpace;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Source sur le système de fichiers. Construite sur un chemin : un dossier en est la racine, un
 * fichier a pour racine son dossier. Les uri des sources trouvées depuis elle ("a/b.xml", "/x.xsl",
 * "../c") sont relatives à cette racine ; on ne remonte pas au-dessus.
 */
public class HSourceFs extends HSource {

  private static final long serialVersionUID = 1L;

  protected static final String PREFIX_SYSTEMID = "intern:/";

  /** Dossier racine de l'arbre de sources. */
  protected File fRootFile = null;

  /** Elément de cette source (fRootFile + fUri). */
  protected WSourceElemFs fElem = null;

  /**
   * @param pEspace espace de stockage (peut être null)
   * @param pPath chemin absolu d'un dossier (racine) ou d'un fichier (de racine son dossier)
   */
  public HSourceFs(IHStockSpace pEspace, String pPath) {
    super(pEspace);
    File vFile = new File(pPath).getAbsoluteFile();
    // A path with no parent (a filesystem root) becomes the root itself with an empty uri, even if
    // isDirectory() is false.
    if (vFile.isDirectory() || vFile.getParentFile() == null) {
      fRootFile = vFile;
      fUri = "";
    } else {
      fRootFile = vFile.getParentFile();
      fUri = vFile.getName();
    }
    // Built from the full path, so it names the same file as fRootFile plus fUri.
    fElem = new WSourceElemFs(vFile.getPath());
  }

  protected HSourceFs(IHStockSpace pEspace, File pRootFile, String pUri) {
    super(pEspace);
    fRootFile = pRootFile;
    fUri = pUri;
    // An empty uri names the root folder itself. Otherwise the uri is resolved under the root
    // folder.
    fElem = pUri.length() == 0 ? new WSourceElemFs(pRootFile.getPath()) : new WSourceElemFs(new WSourceElemFs(pRootFile.getPath()), pUri);
  }

  /** Fichier de cette source. */
  public File hGetFile() {
    return fElem.getFile();
  }

  // ---------------------------------------------------------------------------
  // Navigation
  // ---------------------------------------------------------------------------

  public IHSource hFindSource(String pPath) throws Exception {
    return xFindSource(pPath, fUri);
  }

  public IHSource hFindSourceFromFile(String pPath) throws Exception {
    // From a file, relative paths resolve against its folder. Uri "a/b.xml" gives base "a", and
    // "b.xml" gives "".
    int vOffs = fUri.lastIndexOf('/');
    return xFindSource(pPath, vOffs < 0 ? "" : fUri.substring(0, vOffs));
  }

  public IHSource hFindRootSource(String pPath) throws Exception {
    IHSource vSrc = hFindSource(pPath);
    // Anything other than an HSourceFs is returned unchanged, such as IHSource.NULL for a path
    // above the root.
    if (!(vSrc instanceof HSourceFs)) return vSrc;
    HSourceFs vFound = (HSourceFs) vSrc;
    // Rebuilt from the absolute path, so a found folder becomes the new root with uri "", and a
    // found file gets its folder as root.
    HSourceFs vResult = new HSourceFs(fStockSpace, vFound.fElem.getPath());
    vResult.hSetAliasResolver(fAliasResolver);
    return vResult;
  }

  public IHSourceElem hFindElemByPath(String pPath) throws Exception {
    return hFindSource(pPath);
  }

  public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception {
    return hFindSourceFromFile(pPath);
  }

  /**
   * @param pPath ".." le parent, "xxx" un descendant, "/xxx" ou "intern:/xxx" depuis la racine
   * @param pBaseUri uri du dossier à partir duquel un chemin relatif est résolu
   */
  protected IHSource xFindSource(String pPath, String pBaseUri) throws Exception {
    if (pPath == null || pPath.length() == 0) return this;
    // Backslashes count as separators, so "a\\b" and "a/b" resolve alike.
    String vPath = pPath.replace('\\', '/');
    String vFull;
    // "intern:/x" and "/x" are both taken from the root. The base uri is ignored.
    if (vPath.startsWith(PREFIX_SYSTEMID)) vFull = vPath.substring(PREFIX_SYSTEMID.length());
    else if (vPath.charAt(0) == '/') vFull = vPath.substring(1);
    else vFull = pBaseUri.length() == 0 ? vPath : pBaseUri + '/' + vPath;
    String vUri = xNormalize(vFull);
    // Climbing above the root gives IHSource.NULL, never a null reference.
    if (vUri == null) return IHSource.NULL;
    HSourceFs vResult = new HSourceFs(fStockSpace, fRootFile, vUri);
    vResult.fAliasResolver = fAliasResolver;
    return vResult;
  }

  /** Retire les segments vides, "." et "..". @return null si le chemin remonte au-dessus de la racine. */
  protected static String xNormalize(String pUri) {
    // Example: "a/./b//../c" gives "a/c", "a/.." gives "" (the root), and "../x" gives null.
    List<String> vSegments = new ArrayList<String>();
    for (String vSeg : pUri.split("/")) {
      if (vSeg.length() == 0 || vSeg.equals(".")) continue;
      if (vSeg.equals("..")) {
        if (vSegments.isEmpty()) return null;
        vSegments.remove(vSegments.size() - 1);
      } else {
        vSegments.add(vSeg);
      }
    }
    // The result is never longer than the input, so pUri.length() is enough capacity.
    StringBuilder vBuf = new StringBuilder(pUri.length());
    for (int i = 0; i < vSegments.size(); i++) {
      if (i > 0) vBuf.append('/');
      vBuf.append(vSegments.get(i));
    }
    return vBuf.toString();
  }

  public int hListSourceChilds(List pListToAppend) throws Exception {
    // -1 means no child list (a file or a missing path). Otherwise it returns the number appended,
    // possibly 0.
    if (!fElem.isDirectory()) return -1;
    String[] vNames = fElem.getFile().list();
    int vCount = 0;
    // File.list() returns null when the folder cannot be read; that counts as 0 children.
    if (vNames != null) {
      for (int i = 0; i < vNames.length; i++) {
        // At the root (uri "") the child uri is the bare name, with no leading '/'.
        HSourceFs vChild = new HSourceFs(fStockSpace, fRootFile, fUri.length() == 0 ? vNames[i] : fUri + '/' + vNames[i]);
        vChild.fAliasResolver = fAliasResolver;
        pListToAppend.add(vChild);
        vCount++;
      }
    }
    return vCount;
  }

  @Override
  public String hGetName() {
    return fElem.getName();
  }

  // ---------------------------------------------------------------------------
  // Elément : délégué au fichier
  // ---------------------------------------------------------------------------

  public int hGetStatus() throws Exception {
    return fElem.hGetStatus();
  }

  public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    return fElem.hGetNameChilds(pStatusChilds, pFilter);
  }

  @Override
  public long hGetLastModif() throws Exception {
    return fElem.hGetLastModif();
  }

  public long hGetLastModifWithChilds() throws Exception {
    return fElem.hGetLastModifWithChilds();
  }

  public int hGetSize() throws Exception {
    return fElem.hGetSize();
  }

  @Override
  public String hGetContentType() throws Exception {
    return fElem.hGetContentType();
  }

  public InputStream hGetInputStream() throws Exception {
    return fElem.hGetInputStream();
  }

  public OutputStream hGetOutputStream() throws Exception {
    return fElem.hGetOutputStream();
  }

  public OutputStream hGetOutputStreamAppend() throws Exception {
    return fElem.hGetOutputStreamAppend();
  }

  public IHStream hTransform(HTransformParams pTransform) throws Exception {
    return fElem.hTransform(pTransform);
  }

  public String hGetUrlFileFormat() throws Exception {
    return fElem.hGetUrlFileFormat();
  }

  public String hGetUrlHttpFormat() throws Exception {
    return fElem.hGetUrlHttpFormat();
  }

  public boolean hNewFile() throws Exception {
    return fElem.hNewFile();
  }

  public boolean hNewFolder() throws Exception {
    return fElem.hNewFolder();
  }

  public boolean hRemove() throws Exception {
    return fElem.hRemove();
  }
}
