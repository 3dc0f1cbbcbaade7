/*
 * Stands for a path that cannot be resolved to a usable entry. It keeps only the URI, reports
 * status -2 and one error level, and exposes no content, children, date, version or item data. It
 * refuses every change: 403 for write and remove, 409 for copy, move and case change. Name and
 * equality are derived only from the stored URI.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class HFileConflict implements IHFile {

  /**
   * URI given at construction and the only state; it feeds path, name and equality.
   */
  protected String fUri = null;

  public HFileConflict(String pUri) {
    fUri = pUri;
  }

  @Override
  public int hGetStatus() throws Exception {
    // Status -2 is neither 1 nor 2, so code that branches on those values treats this entry as
    // neither a file nor a folder.
    return -2;
  }

  @Override
  public String hGetPath() throws Exception {
    return fUri;
  }

  @Override
  public Date hGetModifDate() throws Exception {
    return null;
  }

  @Override
  public long hGetContentLength() throws Exception {
    return 0;
  }

  @Override
  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    return null;
  }

  @Override
  public List hFindChilds(IHDialog pDialog) throws Exception {
    return null;
  }

  @Override
  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    return 403;
  }

  @Override
  public int hRemove(WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    return 403;
  }

  @Override
  public int hCopyFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    return 409;
  }

  @Override
  public int hMoveFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    return 409;
  }

  @Override
  public int hGetLevelErrors() throws Exception {
    return 1;
  }

  @Override
  public String hGetVersion() throws Exception {
    return null;
  }

  @Override
  public boolean equals(Object pObj) {
    try {
      // Paths are compared case-insensitively, so "/A/b" equals "/a/B". Any exception while
      // reading the other path gives false instead of propagating.
      return (pObj instanceof IHFile) && ((IHFile)pObj).hGetPath().equalsIgnoreCase(hGetPath());
    }
    catch(Exception e) {
      return false;
    }
  }

  @Override
  public String hGetName() throws Exception {
    // The name is the text after the last slash: "/ws/doc.txt" gives "doc.txt", "/ws/" gives an
    // empty string, and a URI with no slash is returned whole.
    int vOffs = fUri.lastIndexOf('/');
    return vOffs >= 0 ? fUri.substring(vOffs+1) : fUri;
  }

  @Override
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    return 409;
  }

  @Override
  public IHItemDefVers hGetItemDefVers() {
    return null;
  }

  @Override
  public IHItemType hGetItemType() {
    return null;
  }

  @Override
  public String hGetUriRes() {
    return null;
  }
}
