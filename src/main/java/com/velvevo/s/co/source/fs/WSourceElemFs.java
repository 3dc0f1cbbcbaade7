/*
 * Wraps one java.io.File as a source element and as a server of elements below it. Status, size,
 * dates, children and content are read from the disk on each call, since the final fFile is the
 * only state. Reads open a FileInputStream, which is then wrapped as a reader, stream or object
 * reader. Writes create missing parent folders first. Transforms are deferred to a stream that
 * runs the default manager's transformer on the file when its content is written out.
 */
package com.velvevo.s.co.source.fs;

import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Elément de source sur le système de fichiers : un fichier (statut 1), un dossier (statut 2) ou un
 * chemin inexistant (statut -1), sur un java.io.File dont il reprend isFile, isDirectory, getPath et
 * getCanonicalPath. Ses enfants sont trouvés par uri relative (hFindElemByUri).
 */
public class WSourceElemFs implements IHSourceElem, IHSourceServer, java.io.Serializable {

  /**
   * Fixed at construction; nothing about the file is cached, so each query reflects the disk at
   * that moment.
   */
  protected final File fFile;

  public WSourceElemFs(String pPath) {
    fFile = new File(pPath);
  }

  /**
   * Elément d'uri pUri relative au dossier pRoot ("a/b.xml").
   */
  public WSourceElemFs(WSourceElemFs pRoot, String pUri) {
    // The uri is joined to the root's file as given: root /r with "a/b.xml" gives /r/a/b.xml.
    fFile = new File(pRoot.fFile, pUri);
  }

  public File getFile() {
    return fFile;
  }

  public boolean isFile() {
    return fFile.isFile();
  }

  public boolean isDirectory() {
    return fFile.isDirectory();
  }

  public String getPath() {
    return fFile.getPath();
  }

  public String getName() {
    return fFile.getName();
  }

  public String getCanonicalPath() throws IOException {
    return fFile.getCanonicalPath();
  }

  // -1 : inexistant, 1 : fichier, 2 : dossier
  public int hGetStatus() throws Exception {
    // A path that is neither a file nor a folder, including a missing one, gives -1.
    if (isFile()) return 1;
    if (isDirectory()) return 2;
    return -1;
  }

  public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    List vResult = new ArrayList();
    String[] vNames = fFile.list();
    // list() returns null for a file, a missing path or an unreadable folder, so these give an
    // empty list rather than an error.
    if (vNames == null) return vResult;
    for (int i = 0; i < vNames.length; i++) {
      // 0 skips building child Files; 1 keeps files, 2 keeps folders, and any other value keeps
      // every child.
      if (pStatusChilds != 0) {
        File vChild = new File(fFile, vNames[i]);
        if (pStatusChilds == 1 && !vChild.isFile()) continue;
        if (pStatusChilds == 2 && !vChild.isDirectory()) continue;
      }
      // The filter sees only names that passed the status test, with this element as parent.
      if (pFilter == null || pFilter.hIsAccepted(this, vNames[i])) vResult.add(vNames[i]);
    }
    return vResult;
  }

  public long hGetLastModif() throws Exception {
    // -1 marks a missing path.
    return fFile.exists() ? fFile.lastModified() : -1;
  }

  /** Date la plus récente de l'élément et de toute sa descendance. */
  public long hGetLastModifWithChilds() throws Exception {
    return xLastModifWithChilds(fFile);
  }

  /**
   * Returns the maximum over the whole subtree: folder 100, child 250, grandchild 180 gives 250. A
   * missing entry gives -1, which never beats an existing date.
   */
  protected static long xLastModifWithChilds(File pFile) {
    if (!pFile.exists()) return -1;
    long vResult = pFile.lastModified();
    File[] vChilds = pFile.listFiles();
    if (vChilds != null) {
      for (int i = 0; i < vChilds.length; i++) {
        long vChild = xLastModifWithChilds(vChilds[i]);
        if (vChild > vResult) vResult = vChild;
      }
    }
    return vResult;
  }

  public int hGetSize() throws Exception {
    // Folders and missing paths report 0; the long length is cast to int.
    return isFile() ? (int) fFile.length() : 0;
  }

  public String hGetContentType() throws Exception {
    if (!isFile()) return null;
    // The extension taken from the name is looked up in the mime manager obtained with a null
    // argument.
    return HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(HMimeMgr.hGetExtFromUrl(getName()));
  }

  // Tous les droits
  public int hGetRights() throws Exception {
    // 255 sets all eight right bits, 1 through 0x80.
    return 255;
  }

  public boolean hIsAllowed(int pRights) throws Exception {
    // True only if every requested bit is granted: 0x05 & ~0xFF is 0, so true; 0x100 leaves a bit,
    // so false.
    return (pRights & ~hGetRights()) == 0;
  }

  public InputStream hGetInputStream() throws Exception {
    // Null for a folder or a missing path; the caller owns and must close the stream.
    return isFile() ? new FileInputStream(fFile) : null;
  }

  public Reader hGetReader() throws Exception {
    InputStream vInput = hGetInputStream();
    // Without an encoding, the platform default charset is used.
    return (vInput != null) ? new InputStreamReader(vInput) : null;
  }

  public Reader hGetReader(String pEncoding) throws Exception {
    InputStream vInput = hGetInputStream();
    return (vInput != null) ? new InputStreamReader(vInput, pEncoding) : null;
  }

  public IHStream hGetStream() throws Exception {
    InputStream vInput = hGetInputStream();
    return (vInput != null) ? new HVirtualStream(vInput) : null;
  }

  /** Crée les dossiers parents manquants ; null si l'élément est un dossier. */
  public OutputStream hGetOutputStream() throws Exception {
    // A missing path is created as a file, and its folders are created first.
    if (isDirectory()) return null;
    xMkParentDirs();
    return new FileOutputStream(fFile);
  }

  public OutputStream hGetOutputStreamAppend() throws Exception {
    if (isDirectory()) return null;
    xMkParentDirs();
    // The true flag appends to existing content instead of truncating it.
    return new FileOutputStream(fFile, true);
  }

  public Writer hGetWriter() throws Exception {
    OutputStream vStream = hGetOutputStream();
    return (vStream != null) ? new OutputStreamWriter(vStream) : null;
  }

  public Writer hGetWriter(String pEncoding) throws Exception {
    OutputStream vStream = hGetOutputStream();
    return (vStream != null) ? new OutputStreamWriter(vStream, pEncoding) : null;
  }

  public Writer hGetWriterAppend() throws Exception {
    OutputStream vStream = hGetOutputStreamAppend();
    return (vStream != null) ? new OutputStreamWriter(vStream) : null;
  }

  public Writer hGetWriterAppend(String pEncoding) throws Exception {
    OutputStream vStream = hGetOutputStreamAppend();
    return (vStream != null) ? new OutputStreamWriter(vStream, pEncoding) : null;
  }

  public Object hReadObject() throws Exception {
    InputStream vInput = hGetInputStream();
    if (vInput == null) return null;
    // Closing vStream in finally also closes the file stream. A readObject failure is rethrown
    // with the path attached.
    ObjectInputStream vStream = new ObjectInputStream(vInput);
    try {
      return vStream.readObject();
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec lors de la r\u00e9cup\u00e9ration de l'objet s\u00e9rialis\u00e9 : " + getPath());
    } finally {
      vStream.close();
    }
  }

  public void hWriteObject(Object pObject) throws Exception {
    OutputStream vOutput = hGetOutputStream();
    // Null here means the element is a folder.
    if (vOutput == null) throw HLogMgr.hNewException("Impossible d'obtenir un acc\u00e8s en \u00e9criture : " + getPath());
    ObjectOutputStream vStream = new ObjectOutputStream(vOutput);
    try {
      vStream.writeObject(pObject);
    } finally {
      vStream.close();
    }
  }

  /**
   * Transforme le fichier avec le transformeur que le gestionnaire par défaut associe à pTransform. Le
   * contenu est produit à la lecture du flux retourné.
   *
   * @return null si ce n'est pas un fichier, s'il n'y a pas de transformeur ou s'il n'accepte pas un
   *         fichier en source
   */
  public IHStream hTransform(final HTransformParams pTransform) throws Exception {
    if (!isFile()) return null;
    IHTransformMgr vMgr = HTransformerMgr.hGetTransformerMgr(null);
    if (vMgr == null) return null;
    final IHTransformer vTransformer = vMgr.hGetTransformer(pTransform);
    // hWriteIn passes fFile and an OutputStream, so the transformer must accept both classes.
    if (vTransformer == null || !vTransformer.hIsSrcAllowed(File.class, pTransform) || !vTransformer.hIsResAllowed(OutputStream.class, pTransform)) return null;
    // Nothing is transformed yet; the work happens when content is written out. If fBuffer is set,
    // it is replayed instead of transforming again.
    return new HVirtualStream() {
      @Override
      public void hWriteIn(OutputStream pStream) throws Exception {
        if (fBuffer != null) fBuffer.hWriteIn(pStream);
        else vTransformer.hTransform(fFile, pStream, pTransform);
      }
    };
  }

  /** @return le chemin du fichier, au format du système (ZipFile, FileInputStream...). */
  public String hGetUrlFileFormat() throws Exception {
    // Absolute even if the element was built from a relative path.
    return fFile.getAbsolutePath();
  }

  public String hGetUrlHttpFormat() throws Exception {
    // Filesystem elements have no http form.
    return null;
  }

  public boolean hNewFile() throws Exception {
    xMkParentDirs();
    // False if the file already exists.
    return fFile.createNewFile();
  }

  public boolean hNewFolder() throws Exception {
    // Also creates missing parents; false if the folder already exists.
    return fFile.mkdirs();
  }

  /** Supprime le fichier, ou le dossier et tout son contenu. */
  public boolean hRemove() throws Exception {
    return xRemove(fFile);
  }

  /**
   * Children are deleted depth first so the folder is empty before its own delete. Child results
   * are ignored, so one undeletable child makes the final result false.
   */
  protected static boolean xRemove(File pFile) {
    File[] vChilds = pFile.listFiles();
    if (vChilds != null) {
      for (int i = 0; i < vChilds.length; i++) {
        xRemove(vChilds[i]);
      }
    }
    return pFile.delete();
  }

  /** @return l'élément d'uri pUri relative à celui-ci ("" : lui-même). */
  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    // Null or empty returns this same instance.
    if (pUri == null || pUri.length() == 0) return this;
    return new WSourceElemFs(this, pUri);
  }

  /**
   * Nothing is cached, so there is nothing to reload.
   */
  public void hRefresh() throws Exception {
  }

  protected void xMkParentDirs() {
    File vParent = fFile.getParentFile();
    // The mkdirs result is ignored; a failure shows up when the file is opened or created.
    if (vParent != null && !vParent.exists()) vParent.mkdirs();
  }

  @Override
  public String toString() {
    // The path as given at construction, not made absolute.
    return fFile.getPath();
  }
}
