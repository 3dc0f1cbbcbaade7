/*
 * Represents the top of the tree: path "/", an empty name, and status 2 so that it is handled as a
 * folder. Its only content is the list of repository workspaces, each wrapped as an HFileWsp.
 * Write, remove, copy, move and case change all return 403. It has no stream, item, type or
 * version.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HFileRoot implements IHFile {

  /**
   * Repository whose workspaces become the root's children.
   */
  protected IHRepository fRepos = null;

  public HFileRoot(IHRepository pRepos) {
    fRepos = pRepos;
  }

  @Override
  public int hGetStatus() throws Exception {
    return 2;
  }

  @Override
  public String hGetPath() throws Exception {
    return "/";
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
  public List hFindChilds(IHDialog pDialog) throws Exception {
    List vList = new ArrayList();
    // The repository fills the list with workspace names, which the loop then replaces in place
    // with file entries.
    fRepos.hListWorkspaces(vList);
    for(int i=0; i<vList.size(); i++) {
      String vElem = (String)vList.get(i);
      IHWorkspace vWsp = null;
      try {
        // A workspace that throws or comes back null is dropped. Decrementing i after the remove
        // keeps the shifted element from being skipped: names [a, b, c] with b failing end as
        // entries for a and c.
        vWsp = fRepos.hGetWorkspace(vElem, true);
      }
      catch(Exception e) {}
      if(vWsp != null) vList.set(i, new HFileWsp(vWsp));
      else vList.remove(i--);
    }
    return vList;
  }

  @Override
  public IHStream hReadStream(IHDialog pDialog) throws Exception {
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
    return 403;
  }

  @Override
  public int hMoveFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    return 403;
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
      // Paths are compared case-insensitively, so any IHFile whose path is "/" equals the root; an
      // exception gives false.
      return (pObj instanceof IHFile) && ((IHFile)pObj).hGetPath().equalsIgnoreCase(hGetPath());
    }
    catch(Exception e) {
      return false;
    }
  }

  @Override
  public String hGetName() throws Exception {
    return "";
  }

  @Override
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    return 403;
  }

  @Override
  public IHItemType hGetItemType() {
    return null;
  }

  @Override
  public String hGetUriRes() {
    return null;
  }

  @Override
  public IHItemDefVers hGetItemDefVers() {
    return null;
  }

}
