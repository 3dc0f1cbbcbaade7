/*
 * Reads and writes ZIP archives, with three modes chosen from the parameters. When zipMethod
 * equals "deflated", the source is compressed into a ZIP result; the source is either a file or
 * directory, or a single stream. Otherwise, when path is given, the one entry with exactly that
 * name is copied out. When neither is given, the archive's entries are listed as an XML document.
 * hIsSrcAllowed and hIsResAllowed state which source and result types fit each mode, and
 * hGetMimeType and hGetFileExtension check the parameters in the same order to describe the
 * result.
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


  /**
   * Root element of the XML listing written by xFillMapEntries; each archive entry becomes an
   * empty TAG_ENTRY child carrying the name and size attributes below.
   */
  static final public String TAG_ZIP = "zip";
  

  static final public String TAG_ENTRY = "entry";
  

  static final public String TAG_ENTRY_ATT_NAME = "name";
  

  static final public String TAG_ENTRY_ATT_SIZE = "size";
  

  /**
   * Name of the entry to extract, compared exactly with the entry name including any folder
   * prefix, such as "dir/a.txt".
   */
  static final public String PARAM_PATH = "path";
  

  /**
   * Only the exact value METHOD_DEFLATED selects compression in hTransform. Any other non-null
   * value falls through to extraction or listing, yet it still makes hIsResAllowed refuse a Writer
   * and hGetMimeType report application/zip.
   */
  static final public String PARAM_ZIPMETHOD = "zipMethod";
  

  static final public String METHOD_DEFLATED = "deflated";
  

  /**
   * Top folder name inside the archive for a file source, or the single entry name for a stream
   * source, where it defaults to "content".
   */
  static final public String PARAM_ROOTNAME = "rootName";

  /**
   * Permet de positionner une mime type pour le résultat. (Optionnel) Sinon déterminé par le suffixe du path.
   */
  static final public String PARAM_MIME = "mime";

  /**
   * Permet de positionner une extension pour le résultat. (Optionnel) Sinon déterminé par le suffixe du path.
   */
  static final public String PARAM_EXT = "extension";

  @Override
  @SuppressWarnings("all")
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // A File or an InputStream is accepted in every mode; hTransform casts anything that is not a
    // File to InputStream.
    return File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }
  
  @Override
  @SuppressWarnings("all")
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    // Files and byte streams are valid results in every mode. A Writer only suits the XML listing,
    // the one branch that writes characters, so it is refused once path or zipMethod is set.
    if(File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes)){
      return true;
    } else if(pParams.hGetValueParam(PARAM_PATH)==null && pParams.hGetValueParam(PARAM_ZIPMETHOD)==null){
      return Writer.class.isAssignableFrom(pClassRes);
    } else {
      return false;
    }
  }
  
  /**
   * Dispatches on the parameters: compression first, then extraction by path, then listing. Files
   * opened here are closed here, while the compress branch leaves the caller's streams open.
   */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    String vMethod = pParams.hGetValueParam(PARAM_ZIPMETHOD);
    if(vMethod != null && vMethod.equals(METHOD_DEFLATED)){
      String vRootName =  pParams.hGetValueParam(PARAM_ROOTNAME);
      OutputStream vOut = null;
      if(pRes instanceof File){
        vOut = new FileOutputStream((File)pRes);
      } else {
        vOut = (OutputStream)pRes;
      }
      try {
        if(pSrc instanceof File){
          File vSrcFile = (File)pSrc;
          // A file source is handed to HZipper through an HSourceFs built on its canonical path,
          // so relative parts and links are resolved before zipping.
          IHSource vSrc = new HSourceFs(null, vSrcFile.getCanonicalPath());
          HZipper vZipper = new HZipper();
          if(vRootName!=null) vZipper.hSetRootFolderName(vRootName);
          vZipper.hZip(vSrc, null, vOut);
        } else {
          InputStream vIn = (InputStream)pSrc;
          // A stream has no name of its own, so it is stored as one entry called rootName, or
          // "content" when none is given.
          if(vRootName==null) vRootName = "content";
          ZipOutputStream vZipOutput = new ZipOutputStream(vOut);
          try{
            ZipEntry vEntry = new ZipEntry(vRootName);
            vEntry.setTime(System.currentTimeMillis());
            vZipOutput.putNextEntry(vEntry);
            HStream.hWrite(vIn, vZipOutput);
            vZipOutput.closeEntry();            
          } finally {
            // finish writes the archive's central directory without closing vOut, so a caller's
            // OutputStream stays open; it runs even if copying fails.
            vZipOutput.finish();
          }
        }
      } finally {
        // Only the stream opened here for a File result is closed; an OutputStream result stays
        // with the caller.
        if(pRes instanceof File) vOut.close();
      }
    } else {
      String vPath = pParams.hGetValueParam(PARAM_PATH);
      if(vPath==null){
        xFillMapEntries(pSrc, pRes);
      } else {
        ZipFile vZipFile = null;
        ZipInputStream vZipIn = null;
        try{
          InputStream vInputEntry = null;
          if(!(pSrc instanceof File)){
            InputStream vIn = (InputStream)pSrc;
            vZipIn = new ZipInputStream(vIn);
            ZipEntry vEntry = vZipIn.getNextEntry();
            // Entries are read in order until a name equals vPath; the ZipInputStream is then
            // positioned on that entry's data and itself serves as its input. If nothing matches,
            // vInputEntry stays null.
            while(vEntry != null){
              if(vEntry.getName().equals(vPath)){
                vInputEntry = vZipIn;
                break;
              }
              vEntry = vZipIn.getNextEntry();
            }
          } else {
            File vFile = (File)pSrc;
            vZipFile = new ZipFile(vFile);
            // A File source allows direct lookup by name without scanning; a missing entry leaves
            // vInputEntry null.
            ZipEntry vEntry = vZipFile.getEntry(vPath);
            if(vEntry!=null) vInputEntry = vZipFile.getInputStream(vEntry);
          }
          // When no entry matched, or the result is neither a File nor an OutputStream, nothing is
          // written and no output file is created.
          if(vInputEntry != null){
            if(pRes instanceof File){
              OutputStream vOut = new FileOutputStream((File)pRes);
              try{
                HStream.hWrite(vInputEntry, vOut);
              } finally {
                vOut.close();
              }
            } else if(pRes instanceof OutputStream){
              HStream.hWrite(vInputEntry, (OutputStream)pRes);
            }
          }
        } finally {
          // Closing the ZipInputStream also closes the caller's source stream that it wraps.
          if(vZipFile != null){
            vZipFile.close();
          } else if(vZipIn != null) {
            vZipIn.close();
          }
        }
      }
    }
  }
    
  /**
   * Writes the XML listing: a UTF-8 header, a zip root, and one empty entry element per archive
   * entry in archive order. For example, a folder "img/" and a 120-byte file "img/a.png" give one
   * entry with only name="img/", followed by one with name="img/a.png" size="120".
   */
  protected void xFillMapEntries(Object pSrc, Object pRes) throws Exception {
    Writer vW = null;
    if(pRes instanceof OutputStream){
      vW = new OutputStreamWriter((OutputStream)pRes,"UTF-8");
    }else if(pRes instanceof Writer){
      vW = (Writer)pRes;
    } else if(pRes instanceof File){
      vW = new OutputStreamWriter(new FileOutputStream((File)pRes), "UTF-8");
    } 
    try{
      HXmlWriterIO vXmlWriter = new HXmlWriterIO(vW);
      vXmlWriter.hWriteHeaderXml("UTF-8");
      vXmlWriter.hWriteOpenTag(TAG_ZIP);
      if(pSrc instanceof File){
        File vFile = (File)pSrc;
        ZipFile vZipFile = new ZipFile(vFile);
        try{
        Enumeration vEnum = vZipFile.entries();
        while(vEnum.hasMoreElements()){
          ZipEntry vEntry = (ZipEntry)vEnum.nextElement();
          vXmlWriter.hWriteStartTag(TAG_ENTRY);
          vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_NAME, vEntry.getName());
          // Names ending with a slash are folders and get no size. For files, getSize can be -1
          // when the size is unknown, which happens more often when reading a stream whose local
          // headers omit it.
          if(!vEntry.getName().endsWith("/")){
            vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_SIZE, Long.toString(vEntry.getSize()));
          }
          vXmlWriter.hWriteEndEmptyTag();
        }
        } finally {
          vZipFile.close();
        }
      } else {
        InputStream vIn = (InputStream)pSrc;
        ZipInputStream vZipIn = new ZipInputStream(vIn);
        ZipEntry vEntry = vZipIn.getNextEntry();
        while(vEntry != null){
          vXmlWriter.hWriteStartTag(TAG_ENTRY);
          vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_NAME, vEntry.getName());
          if(!vEntry.getName().endsWith("/")){
            vXmlWriter.hWriteAttribut(TAG_ENTRY_ATT_SIZE, Long.toString(vEntry.getSize()));
          }
          vXmlWriter.hWriteEndEmptyTag();
          vEntry = vZipIn.getNextEntry();
        }       
      }
      vXmlWriter.hWriteCloseTag(TAG_ZIP);
    } finally {
      // The writer is closed only when it was opened here on a File. A caller's stream or writer
      // is only flushed, so the buffered XML reaches it while it stays open.
      if(pRes instanceof File){
        vW.close();
      } else {
        vW.flush();
      }
    }
  }

  /**
   * An explicit mime parameter wins. After that the order follows hTransform's modes: compression
   * gives application/zip, extraction asks HMimeMgr about the entry path, and the listing gives
   * text/xml.
   */
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vMime = pParams.hGetValueParam(PARAM_MIME);
    if(vMime!=null){
      return vMime;
    }
    String vMethod = pParams.hGetValueParam(PARAM_ZIPMETHOD);
    if(vMethod != null){
      return "application/zip";
    }
    String vPath = pParams.hGetValueParam(PARAM_PATH);
    if(vPath != null){
      return HMimeMgr.hGetMimeMgr(null).hGetMimeFromUrl(vPath);
    }
    return "text/xml";
  }

  /**
   * Mirrors hGetMimeType: the extension parameter wins, then ".zip" for compression, the value
   * HMimeMgr gives for the path in extraction, and ".xml" for the listing.
   */
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_EXT);
    if(vExt!=null){
      return vExt;
    }
    String vMethod = pParams.hGetValueParam(PARAM_ZIPMETHOD);
    if(vMethod != null){
      return ".zip";
    }
    String vPath = pParams.hGetValueParam(PARAM_PATH);
    if(vPath != null){
      return HMimeMgr.hGetExtFromUrl(vPath);
    }
    return ".xml";
  }
}
