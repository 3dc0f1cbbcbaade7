/*
 * Resolves a URI across several sources, each mounted under a URI prefix, and returns a single
 * element. addOverlay appends entries. hFindElemByUri walks the entries from the last added to the
 * first, passes each matching entry the rest of the URI, and returns the first file it finds.
 * Folders found in several entries are nested into Folder2Sources wrappers, which report the union
 * of their child names.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;

import java.util.ArrayList;
import java.util.List;

public class ServerMultiSources implements IHSourceServer {
  
  /**
   * Liste de sources superposées. La dernière ajoutée est consultée en premier : un fichier trouvé est retourné directement,
   * les dossiers trouvés sont regroupés en un dossier qui réunit les noms de leurs enfants.
   */
  protected List fOverlays = new ArrayList();
  
  public ServerMultiSources() {
  }
  
  static public class SourceEntry {
    protected String fUri = null;
    protected IHSourceServer fSource = null;
    
    public SourceEntry(String pUri, IHSourceServer pSource) {
      fUri = pUri;
      fSource = pSource;
    }
  }
  
  static public class Folder2Sources extends HSourceElemFolder {
    protected IHSourceElem fBase = null;
    protected IHSourceElem fOverlay = null;
    
    public Folder2Sources(IHSourceElem pBase, IHSourceElem pOvelay) {
      fBase = pBase;
      fOverlay = pOvelay;
    }
    
    /**
     * Base names come first, then overlay names that are not in the base: base [a, b] and overlay
     * [b, c] give [a, b, c].
     */
    public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
      List vListBase = fBase.hGetNameChilds(pStatusChilds, pFilter);
      List vListOverlay = fOverlay.hGetNameChilds(pStatusChilds, pFilter);
      List vRes = new ArrayList(vListBase);
      for (int i = 0, vOverlaySize = vListOverlay.size(); i < vOverlaySize; i++) {
        String vName = (String) vListOverlay.get(i);
        if (vListBase.indexOf(vName) < 0) {
          vRes.add(vName);
        }
      }
      return vRes;
    }
    
    public long hGetLastModif() throws Exception {
      return Math.max(fBase.hGetLastModif(), fOverlay.hGetLastModif());
    }
    
    public long hGetLastModifWithChilds() throws Exception {
      return Math.max(fBase.hGetLastModifWithChilds(), fOverlay.hGetLastModifWithChilds());
    }
    
    /**
     * Fixed at 131, whatever the rights of the two wrapped folders are.
     */
    public int hGetRights() throws Exception {
      return 131;
    }
    
    public String hGetContentType() throws Exception {
      return fBase.hGetContentType();
    }
    
    public String hGetUrlFileFormat() throws Exception {
      return fBase.hGetUrlFileFormat();
    }
    
    public String hGetUrlHttpFormat() throws Exception {
      return fBase.hGetUrlHttpFormat();
    }
    
  }
  
  public void addOverlay(String pUri, IHSourceServer pSourceServer) {
    // A null prefix becomes the empty string, which reaches the empty URI and every URI starting
    // with '/'.
    if (pUri == null || pUri.length() == 0) pUri = "";
    fOverlays.add(new SourceEntry(pUri, pSourceServer));
  }
  
  /**
   * Retourne une HSource qui superpose toute les sources pour l'uri donnée.
   */
  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    IHSourceElem vFolderSource = null;
    IHSourceElem vFolderSourceNull = null;
    for (int i = fOverlays.size() - 1; i >= 0; i--) {
      SourceEntry vEntry = (SourceEntry) fOverlays.get(i);
      // The prefix must end the URI or be followed by '/'. With prefix "/lib", "/lib/x" reaches
      // the entry as "/x", but "/library" does not reach it.
      if (pUri.regionMatches(false, 0, vEntry.fUri, 0, vEntry.fUri.length())) {
        if (vEntry.fUri.length() == pUri.length() || pUri.charAt(vEntry.fUri.length()) == '/') {
          IHSourceElem vRes = vEntry.fSource.hFindElemByUri(pUri.substring(vEntry.fUri.length()));
          if (vRes != null) {
            int vStatus = vRes.hGetStatus();
            if (vStatus == 2) {
              if (vFolderSource == null) {
                vFolderSource = vRes;
              } else {
                // The element just found comes from an earlier-added entry, so it becomes the base
                // and the folders gathered so far become the overlay.
                vFolderSource = new Folder2Sources(vRes, vFolderSource);
              }
            } else if (vStatus == 1) {
              // A file is returned at once, even if folders from later-added entries were already
              // gathered.
              return vRes;
            } else {
              // Other statuses are kept as a fallback, and the backward loop leaves the one from
              // the earliest-added entry that gave one.
              vFolderSourceNull = vRes;
            }
          }
        }
      }
    }
    return (vFolderSource != null ? vFolderSource : (vFolderSourceNull != null ? vFolderSourceNull : IHSourceElem.NULL));
  }
  
  public void hRefresh() throws Exception {
  }
  
}
