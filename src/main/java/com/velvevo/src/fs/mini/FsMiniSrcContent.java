/*
 * Represents one file-system entry as source content by extending File, so each query and stream
 * method works directly on the path it was built with. getAspect hands out this object itself for
 * the access-rights, streams, refresh, fields and content aspects, and the absolute path for the
 * file-path aspect. The write-side methods create missing parent folders and the file before
 * opening a stream, while the read-side ones return null when the path is not a readable file.
 * Static helpers delete a tree recursively with retries, and a recursive walk gives the newest
 * modification time of a tree.
 */
package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.streams.IStreamsAspect;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FsMiniSrcContent extends File implements ISrcContent, IAccessRightsAspect, IStreamsAspect, IRefreshAspect, IFieldsProviderAspect {

  protected FsMiniSrcContent(String pCanonicalPath) {
    super(pCanonicalPath);
  }
  
  protected FsMiniSrcContent(File pParent, String pPhysicalPath) {
    super(pParent, pPhysicalPath);
  }
  
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    // Definitions are compared by identity, so only the shared TYPE constants match and any other
    // definition gives null; subclasses check their own aspects first and then fall back to this
    // method.
    if(pDefinition == IAccessRightsAspect.TYPE) return this;
    else if(pDefinition == IStreamsAspect.TYPE) return this;
    else if(pDefinition == IRefreshAspect.TYPE) return this;
    else if(pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return getAbsolutePath();
    else if(pDefinition == IFieldsProviderAspect.TYPE) return this;
    else if(pDefinition == ISrcContent.TYPE) return this;
    return null;
  }
    
  // *****************************************************************************************************************
  // ISrcContent
  // *****************************************************************************************************************

  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcContent#createAsFile(java.lang.Object[])
   */
  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    // The parent folders must exist first, since createNewFile throws an IOException when they are
    // missing; the result is false when the path already exists.
    getParentFile().mkdirs();
    return createNewFile();
  }
  
  /* (non-Javadoc)
   * @see com.velvevo.src.ISrcContent#createAsFolder(java.lang.Object[])
   */
  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    return mkdirs();
  }

  @Override
  public String getContentName() {
    return getName();
  }
  
  @Override
  public long getContentSize() {
    return length();
  }
  
  @Override
  public int getContentStatus() {
    // Status 1 is a file, 2 a folder and -1 a path that does not exist or is neither.
    if (this.isFile())
      return 1;
    if (this.isDirectory())
      return 2;
    return -1;
  }
  
  @Override
  public String getContentType() {
    return null;
  }
  
  @Override
  public long getLastModif() {
    return lastModified();
  }
  
  @Override
  public long getTreeLastModif() {
    // The walk starts from 0 and keeps the largest time found, so a missing path gives 0 because
    // lastModified returns 0 for it.
    return xGetLastModifWithChilds(this,0);
  }
  
  @Override
  public List<String> listChildrenNames(List pListToAppend,int pStatusChildren) {
    List vResult = null;
    // A value of 0 lists every child name, 2 keeps only folders, and any other value keeps only
    // files. Null comes back when this is not a listable folder, and for 0 the list is the
    // fixed-size view from Arrays.asList.
    if(pStatusChildren == 0) {
      String[] vFiles = list();
      if(vFiles != null)vResult = Arrays.asList(vFiles); 
    } else {
      File[] vFiles = listFiles();
      if (vFiles != null) {
        vResult = new ArrayList(vFiles.length);
        if(pStatusChildren == 2) {
          for (int i = 0; i < vFiles.length; i++) {
            if (vFiles[i].isDirectory())
              vResult.add(vFiles[i].getName());
          }
        } else {
          for (int i = 0; i < vFiles.length; i++) {
            if (vFiles[i].isFile())
              vResult.add(vFiles[i].getName());
          }
        }
      }
    }
    return vResult;
  }
  
  // *****************************************************************************************************************
  // IStreamsAspect
  // *****************************************************************************************************************
  
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // Null, not an exception, signals a folder, a missing path or an unreadable file.
    if (isFile() && canRead()) {
      return pEnsureBuffered ? new BufferedInputStream(new FileInputStream(this)) : new FileInputStream(this);
    } else
      return null;
  }
  
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // Creation is attempted up to six times: each of the first five failures deletes whatever sits
    // at the path, waits 5 ms and retries, and the sixth failure throws with the path in the
    // message.
    int vCount = 0;
    while (true) {
      try {
        if (!isFile()) {
          getParentFile().mkdirs();
          createNewFile();
        }
        break;
      } catch (Exception e) {
        if (vCount < 5) {
          removeSrc();
          Thread.sleep(5);
        } else {
          throw LogMgr.addMessage(e, "Create file failed : "+getPath());
        }
        vCount++;
      }
    }
    // Opening with append false truncates any existing content.
    if(pEnsureBuffered) return new BufferedOutputStream(new FileOutputStream(this, false));
    else return new FileOutputStream(this, false);
  }
  
  @Override
  public boolean removeSrc() throws Exception {
    // Three retries mean up to four recursive delete passes.
    return tryDeleteFiles(this, 3);
  }

  @Override
  public OutputStream newOutputStreamAppend(boolean pEnsureBuffered) throws Exception {
    // Only a missing path is created; existing content is kept and the stream writes after it.
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    if(pEnsureBuffered) return new BufferedOutputStream(new FileOutputStream(this, true));
    else return new FileOutputStream(this, true);
  }
  
  @Override
  public Reader newReader(String pEncoding) throws Exception {
    if (isFile() && canRead()) {
      // A null encoding falls back to the platform default charset.
      if(pEncoding == null) return new InputStreamReader(new FileInputStream(this));
      else return new InputStreamReader(new FileInputStream(this),pEncoding);
    } else
      return null; 
  }

  @Override
  public Writer newWriter(String pEncoding) throws Exception {
    // Unlike newOutputStream there is no retry loop, and opening with append false truncates the
    // file.
    if(!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    if(pEncoding == null) return new OutputStreamWriter(new FileOutputStream(this, false));
    return new OutputStreamWriter(new FileOutputStream(this, false),pEncoding);
  }

  @Override
  public Writer newWriterAppend(String pEncoding) throws Exception {
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    if(pEncoding == null) return new OutputStreamWriter(new FileOutputStream(this, true));
    return new OutputStreamWriter(new FileOutputStream(this, true),pEncoding);
  }
  
  // *****************************************************************************************************************
  // IAccessRightsAspect
  // *****************************************************************************************************************
  
  @Override
  public int getRights() {
    // A path that exists but cannot be written gives 3; a writable path, or one not yet created,
    // gives 0777.
    return !canWrite() && exists() ? 3 : 0777;
  }
  
  // *****************************************************************************************************************
  // IRefreshAspect
  // *****************************************************************************************************************


  @Override
  public boolean refresh() {
    // Nothing is cached beyond the path, since each query reads the file system again, so there is
    // nothing to reload.
    return true;
  }
  
  //*****************************************************************************************************************
  // IFieldsProviderAspect
  //*****************************************************************************************************************


  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception {
    SrcFeatureAlternateUrl.fillFields(this, pFieldsToCollect);
  } 


  //*****************************************************************************************************************
  // static methods
  //*****************************************************************************************************************

  public static boolean deleteFiles(File pFile) {
    // Children are removed depth first and their results are ignored; the return is only the
    // result for pFile itself, which is false while any child remains, because a folder must be
    // empty to be deleted.
    if (pFile.isDirectory()) {
      File[] vFiles = pFile.listFiles();
      if (vFiles != null) {
        for (int i = 0; i < vFiles.length; i++) {
          deleteFiles(vFiles[i]);
        }
      }
      return pFile.delete();
    } else {
      return pFile.delete();
    }
  }

  public static boolean tryDeleteFiles(File pFile, int pNbTry) {
    int vCount = 0;
    // With pNbTry 3, failures at counts 0, 1 and 2 each sleep 10 ms and retry, and a fourth
    // failure returns false; an interrupt during the sleep is swallowed.
    while (!deleteFiles(pFile)) {
      if (vCount < pNbTry) {
        try {Thread.sleep(10);} catch (Exception e) {}
        vCount++;
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Folders named .svn are skipped whole and return the accumulator unchanged. Each child's own
   * time and then its subtree are folded in with Math.max, so a file at 200 beside a subfolder
   * whose only file is at 150 yields at least 200.
   */
  protected long xGetLastModifWithChilds(File pFile,long pMostRecentModif) {
    if(pFile.isDirectory()) {
      if(!pFile.getName().equals(".svn")) {
        pMostRecentModif = Math.max(pMostRecentModif, lastModified());
        File[] vFiles = pFile.listFiles();
        if (vFiles != null) {
          for (int i = 0; i < vFiles.length; i++) {
            pMostRecentModif = Math.max(pMostRecentModif, vFiles[i].lastModified());
            pMostRecentModif = xGetLastModifWithChilds(vFiles[i],pMostRecentModif);
          }
        }
      }
      return pMostRecentModif;
    } else {
      return Math.max(pMostRecentModif, pFile.lastModified());
    }
  }
}
