/*
 * Works with zip archives in three ways, chosen by transform parameters: it packs a file,
 * directory or stream into an archive, extracts one named entry, or lists every entry as XML.
 * Sources may be a File or an InputStream. Results may be a File or an OutputStream, and also a
 * Writer in listing mode. Outputs opened here from a File are closed here, while a caller's stream
 * or writer is only flushed or finished and stays open. hGetMimeType and hGetFileExtension follow
 * the same parameter precedence to describe the result.
 */
package com.velvevo.s.co.transform.zip;

import com.velvevo.s.co.source.HZipper;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.fs.HSourceFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class HTransformerZip extends HTransformer {

  public static final String TAG_ZIP = "zip";
  public static final String TAG_ENTRY = "entry";
  public static final String TAG_ENTRY_ATT_NAME = "name";
  public static final String TAG_ENTRY_ATT_SIZE = "size";

  /**
   * Paramètre du transformer donnant le nom du fichier a extraire de l'archive, ou null s'il s'agit d'une séquence Zip ou UnZip
   */
  public static final String PARAM_PATH = "path";

  /**
   * Paramètre de transformer séquence de dézippage/rézippage. Si ce paramètre est à deflated, il s'agit d'une séquence de dézippage/rézippage 
   */
  public static final String PARAM_ZIPMETHOD = "zipMethod";
  /**
   * Only this exact value makes hTransform pack the source.
   */
  public static final String METHOD_DEFLATED = "deflated";
  
  /**
   * Paramètre précisant un nom de répertoire à ajouter à la séquence de dézippage/rézippage, quand la racine n'est pas le répertoire meme
   */
  public static final String PARAM_ROOTNAME = "rootName";
  
  /**
   * Paramètre spécifiant le type Mime, spécifié explicitement. 
   */
  public static final String PARAM_MIME = "mime";
  
  /**
   * Paramètre spécifiant l'extension de fichier, spécifiée explicitement.
   */
  public static final String PARAM_EXT = "extension";

  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // Each Class object is looked up on first use and kept in the static fields below.
    return  (fileClass != null ? fileClass : (fileClass = classForName("java.io.File"))).isAssignableFrom(pClassSrc)
        || (inputStreamClass != null ? inputStreamClass : (inputStreamClass = classForName("java.io.InputStream"))).isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    if ((fileClass != null ? fileClass : (fileClass = classForName("java.io.File"))).isAssignableFrom(pClassRes) 
        || (outputStreamClass != null ? outputStreamClass : (outputStreamClass = classForName("java.io.OutputStream"))).isAssignableFrom(pClassRes)
        ) return true;
    // A Writer result is accepted only in listing mode, the one branch that writes characters.
    if (pParams.hGetValueParam(PARAM_PATH) != null || pParams.hGetValueParam(PARAM_ZIPMETHOD) != null) return false;
    return (writerClass != null ? writerClass : (writerClass = classForName("java.io.Writer"))).isAssignableFrom(pClassRes);
  }

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // 1- Param PARAM_ZIPMETHOD à deflated : zippage de la source.
    String vMethod = pParams.hGetValueParam(PARAM_ZIPMETHOD);
    // Any other zipMethod value falls through to the extraction or listing branch, although
    // hGetMimeType still reports a zip type for it.
    if (vMethod != null && vMethod.equals(METHOD_DEFLATED)) {
      String vRootName = pParams.hGetValueParam(PARAM_ROOTNAME);
      OutputStream vOut = null;
      if (pRes instanceof File) {
        vOut = new FileOutputStream((File)pRes);
      } else
        vOut = (OutputStream)pRes;
      try {
        if (pSrc instanceof File) {
          // Si la source est un fichier ou repertoire, on peut utiliser HZipper
          File vSrcFile = (File)pSrc;
          IHSource vSrc = new HSourceFs(null, vSrcFile.getCanonicalPath());
          HZipper vZipper = new HZipper();
          if (vRootName != null)
            vZipper.hSetRootFolderName(vRootName);
          // A File source, whether a file or a directory, is handed to HZipper as a file-system
          // source. The rootName, when given, is set as the archive's root folder name.
          vZipper.hZip(vSrc, null, vOut);
        } else {
          // Source en flux : on zippe le contenu dans une seule entrée, nommée rootName ou "content"
          InputStream vIn = (InputStream) pSrc;
          // A stream becomes a single entry named rootName, or content when rootName is absent,
          // stamped with the current time.
          if (vRootName == null)
            vRootName = "content";
          ZipOutputStream vZipOutput = new ZipOutputStream(vOut);
          try {
            ZipEntry vEntry = new ZipEntry(vRootName);
            vEntry.setTime(System.currentTimeMillis());
            vZipOutput.putNextEntry(vEntry);
            HStream.hWrite(vIn, vZipOutput);
            vZipOutput.closeEntry();
          } finally {
            // finish writes the archive's closing records without closing vOut, so a caller's
            // stream stays usable.
            vZipOutput.finish();
          }
        }
      } finally {
        // Only the stream opened here from a File is closed.
        if (pRes instanceof File)
          vOut.close();
      }
    } 
    else {
      String vPath = pParams.hGetValueParam(PARAM_PATH);
      if (vPath == null) {
        // 2- Sans PATH : liste des entrées de l'archive en XML
        xFillMapEntries(pSrc, pRes);
      } 
      // 3- Avec PATH : on prend un zip en entrée, pour en sortir le contenu de l'entry du zip
      else {
        ZipFile vZipFile = null;
        ZipInputStream vZipIn = null;
        try {
          InputStream vInputEntry = null;
          if (pSrc instanceof File) {
            File vFile = (File)pSrc;
            // A File allows a direct lookup of the entry by name; a missing entry leaves
            // vInputEntry null.
            vZipFile = new ZipFile(vFile);
            ZipEntry vEntry = vZipFile.getEntry(vPath);
            if (vEntry != null) {
              vInputEntry = vZipFile.getInputStream(vEntry);
            }
          } else {
            InputStream vIn = (InputStream) pSrc;
            vZipIn = new ZipInputStream(vIn);
            ZipEntry vEntry = vZipIn.getNextEntry();
            while (vEntry != null) {
              // Entries are scanned in order. On a match the ZipInputStream sits at that entry's
              // data, so reading it returns only that entry's bytes.
              if (vEntry.getName().equals(vPath)) {
                vInputEntry = vZipIn;
                break;
              }
              vEntry = vZipIn.getNextEntry();
            } 
          }
          // If no entry matches vPath, nothing is written and no result file is created.
          if (vInputEntry != null) {
            if (pRes instanceof File) {
              OutputStream vOut = new FileOutputStream((File)pRes);
              try {
                HStream.hWrite(vInputEntry, vOut);
              } finally {
                vOut.close(); 
              }
            } else if (pRes instanceof OutputStream) {
              HStream.hWrite(vInputEntry, (OutputStream)pRes);
            }
          }
        } finally {
          // Closing vZipIn also closes the caller's input stream that it wraps.
          if (vZipFile != null)
            vZipFile.close();
          else if (vZipIn != null)
            vZipIn.close();
        }
      }
    }
  }

  /**
   * Écrit en XML la liste des entrées de l'archive source.
   */
  protected void xFillMapEntries(Object pSrc, Object pRes) throws Exception {
    Writer vW = null;
    if (pRes instanceof OutputStream) {
      // Streams and files are written as UTF-8, matching the encoding declared in the header.
      vW = new OutputStreamWriter((OutputStream)pRes,"UTF-8");
    } else if (pRes instanceof Writer) {
      vW = (Writer)pRes;
    } else if (pRes instanceof File) {
      vW = new OutputStreamWriter(new FileOutputStream((File)pRes),"UTF-8");
    }
    try {
      HXmlWriterIO vXmlWriter = new HXmlWriterIO(vW);
      vXmlWriter.hWriteHeaderXml("UTF-8");
      vXmlWriter.hWriteOpenTag(TAG_ZIP);
      if (pSrc instanceof File) {
        File vFile = (File)pSrc;
        ZipFile vZipFile = new ZipFile(vFile);
        try {
          for (Enumeration vEnum = vZipFile.entries(); vEnum.hasMoreElements();) {
            ZipEntry vEntry = (ZipEntry)vEnum.nextElement();
            vXmlWriter.hWriteStartTag(TAG_ENTRY);
            vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_NAME, vEntry.getName());
            // Directory entries, whose names end with a slash, get no size attribute. For example,
            // docs/ gets only a name, while docs/a.txt also gets its size.
            if (!vEntry.getName().endsWith("/"))
              vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_SIZE, Long.toString(vEntry.getSize()));
            vXmlWriter.hWriteEndEmptyTag();
          }
        } finally {
          vZipFile.close();
        }
      } else {
        InputStream vIn = (InputStream) pSrc;
        try {
          ZipInputStream vZipIn = new ZipInputStream(vIn);
          ZipEntry vEntry = vZipIn.getNextEntry();
          while (vEntry != null) {
            vXmlWriter.hWriteStartTag(TAG_ENTRY);
            vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_NAME, vEntry.getName());
            // Here sizes come from each entry's local header, and ZipEntry.getSize returns -1 when
            // that header leaves the size unknown.
            if (!vEntry.getName().endsWith("/"))
              vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_SIZE, Long.toString(vEntry.getSize()));
            vXmlWriter.hWriteEndEmptyTag();
            vEntry = vZipIn.getNextEntry();
          } 
        } finally {
          // The caller's input stream is closed here once the scan is done.
          vIn.close(); 
        }
      }
      vXmlWriter.hWriteCloseTag(TAG_ZIP);
    } finally {
      // A writer opened here from a File is closed; a caller's stream or writer is only flushed.
      if (pRes instanceof File)
        vW.close();
      else vW.flush();
    }
  }
  
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    // Precedence: an explicit mime parameter, then any zipMethod value, then the type derived from
    // the path's name, and otherwise the XML listing type.
    String vMime = pParams.hGetValueParam(PARAM_MIME);
    if (vMime != null)
      return vMime;
    String vMethod = pParams.hGetValueParam(PARAM_ZIPMETHOD);
    if (vMethod != null)
      return "application/zip";
    String vPath = pParams.hGetValueParam(PARAM_PATH);
    if (vPath != null) {
      return HMimeMgr.hGetMimeMgr(null).hGetMimeFromUrl(vPath);
    }
    return "text/xml";
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    // Same precedence as hGetMimeType; the fixed values .zip and .xml carry a leading dot.
    String vExt = pParams.hGetValueParam(PARAM_EXT);
    if (vExt != null)
      return vExt;
    String vMethod = pParams.hGetValueParam(PARAM_ZIPMETHOD);
    if (vMethod != null)
      return ".zip";
    String vPath = pParams.hGetValueParam(PARAM_PATH);
    if (vPath != null)
      return HMimeMgr.hGetExtFromUrl(vPath);
    return ".xml";
  }
  
  
  /**
   * Filled on first use by hIsSrcAllowed and hIsResAllowed.
   */
  static Class fileClass = null;
  static Class inputStreamClass = null;
  static Class outputStreamClass = null;
  static Class writerClass = null;


  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
   * exception as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
