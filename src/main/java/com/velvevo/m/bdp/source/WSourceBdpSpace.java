/*
 * Exposes a whole workspace (fSpace null) or one space path inside it as a navigable source node.
 * Children are built as new space or item sources that share the same params, workspace, alias
 * resolver and stock space, with this node as parent. A child name without a dot is a sub-space
 * joined with '/', and a dotted name is an item that may carry ';' options naming a facet and a
 * '#' sub-item id. Status is looked up in the workspace on first use and cached until hRefresh
 * clears it. A space has no content, so stream, transform, size and modification queries return
 * null, 0 or -1.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.sourcerel.IWSourceRel;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEnd;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Le status a une signification différente de celle de la source associée à ce space.
 * Les status suivants sont retournés :
 * Status = -99 : pas d'information sur le status
 * Status = -1 : Entrée supprimé
 * Status = 2 : entrée de space existante.
 */
public class WSourceBdpSpace extends WSourceBdp {
  /**
   * Marks that hGetStatus must ask the workspace before answering.
   */
  protected static final int STATUS_UNKNOWN = -99;

  // Propriétés liées au space
  /**
   * Le space accédé par cette source. Si null, alors l'accès est au niveau du workspace.
   */
  protected String fSpace = null;

  /**
   * Constructors set 2 when existence is already known, otherwise the lookup is deferred.
   */
  protected int fStatus = STATUS_UNKNOWN;

  /**
   * Workspace-level node: no space path, and status is 2 without any lookup.
   */
  public WSourceBdpSpace(XSourceBdpParams pParams, IHWorkspace pWsp, IHAliasResolver pAlias) {
    super(pParams, pAlias);
    fWsp = pWsp;
    fSpace = null;
    fStatus = 2;
  }

  /**
   * When pSpaceExist is false the status stays unknown until the first hGetStatus.
   */
  public WSourceBdpSpace(XSourceBdpParams pParams, IHWorkspace pWsp, String pSpace, boolean pSpaceExist, IHAliasResolver pAlias) {
    super(pParams, pAlias);
    fWsp = pWsp;
    fSpace = pSpace;
    if (pSpaceExist) fStatus = 2;
  }

  public final void hRefresh() {
    // Only space nodes are re-checked; the workspace root keeps status 2.
    if (fSpace != null) fStatus = STATUS_UNKNOWN;
  }

  protected final IWSourceRel wGetChild(String pName) throws Exception {
    if (pName.indexOf('.') < 0) {
      // The child path is the parent path plus '/' plus the name, so "a/b" and "c" give "a/b/c";
      // its existence is left to be checked later.
      if (fSpace != null) return new WSourceBdpSpace(fParams, fWsp, new StringBuilder(fSpace.length() + 1 + pName.length()).append(fSpace).append('/').append(pName).toString(), false, fAliasResolver).wInit(fStockSpace, this);
      return new WSourceBdpSpace(fParams, fWsp, pName, false, fAliasResolver).wInit(fStockSpace, this);
    } else {
      // Dotted names are items, which are resolved only inside a space; at workspace level the
      // child is IWSourceRel.NULL.
      if (fSpace != null) {
        int vOptsIdx = pName.indexOf(';');
        if (vOptsIdx < 0) {
          // Without options the whole name is the item code.
          return new WSourceBdpItem(fParams, fWsp, fSpace, pName, null, fAliasResolver).wInit(fStockSpace, this);
        } else {
          // Un item ou sous-item avec des paramètres dans l'URI
          HTransformParams vParams;
          // For "doc.xml;facet=pdf#s1" the code is "doc.xml", the parsed query is "facet=pdf" and
          // the sub-item id is "s1".
          int vSubItemIdx = pName.indexOf('#');
          String vIdSubItem = null;
          if (vSubItemIdx > 0) {
            vIdSubItem = pName.substring(vSubItemIdx + 1);
            vParams = HTransformParams.hNewParamsTransformByQueryString(pName.substring(vOptsIdx + 1, vSubItemIdx), "UTF-8", "facet");
          } else {
            vParams = HTransformParams.hNewParamsTransformByQueryString(pName.substring(vOptsIdx + 1), "UTF-8", "facet");
          }
          String vFacet = vParams.hGetValueParam("facet");
          // A facet option is required, and a missing or empty one raises an exception.
          if (vFacet == null || vFacet.length() == 0) throw HLogMgr.hNewException("Facet is not defined in name : " + pName);
          String vCode = pName.substring(0, vOptsIdx);
          IHItem vItem = fWsp.hGetItem(fSpace, vCode, null);
          // The facet module is looked up on the item type with the sub-item signature when a
          // sub-item is given, else with the item signature.
          IHModule vModuleFacet = vItem.hGetItemType().hGetSgnModule(vFacet, vIdSubItem != null ? vItem.hGetSubItemSgn(vIdSubItem) : vItem.hGetSignature());
          // A missing module, or one that is not a facet, yields NULL rather than an error.
          if (vModuleFacet == null || !(vModuleFacet instanceof IFacet)) return IWSourceRel.NULL;
          IHSource vSrc = ((IFacet) vModuleFacet).getFacet(vItem, vIdSubItem, vParams);
          // The facet's own source is wrapped and keyed by that source's URI.
          return new WSourceRelFrontEnd(vSrc, vSrc.hGetUri()).wInit(fStockSpace, this);
        }
      } else return IWSourceRel.NULL;
    }
  }

  protected final String wGetName() {
    if (fSpace == null) return fWsp.hGetCodeWorkspace();
    // The last path segment is the name, so "a/b/c" gives "c"; a slash at position 0 is not
    // treated as a separator.
    int vOffs = fSpace.lastIndexOf('/');
    return vOffs > 0 ? fSpace.substring(vOffs + 1) : fSpace;
  }

  // serialisation 
  protected final Object writeReplace() throws ObjectStreamException {
    // Serialization writes whatever the stock space supplies for this URI and timestamp, or null
    // when there is no stock space.
    if (fStockSpace != null) return fStockSpace.wWriteReplace(fUri, fTimeStamp);
    return null;
  }

  /**
   * Appends sub-spaces and then items to the caller's list and returns how many were appended, or
   * -1 when nothing was found and the space itself is deleted.
   */
  public final int hListSourceChilds(List pListToAppend) throws Exception {
    // Itération sur les space
    List vList = new ArrayList();
    int vRes = 0;
    // The return value is used as the number of space paths added, and each one is created as an
    // existing space.
    vRes = fWsp.hListSpaces(vList, fSpace, null);
    for (int i = 0; i < vRes; i++) {
      String vSpace = (String) vList.get(i);
      pListToAppend.add(new WSourceBdpSpace(fParams, fWsp, vSpace, true, fAliasResolver).wInit(fStockSpace, this));
    }
    // The same list is reused to receive the item definitions.
    vList.clear();
    // Itération sur les items
    IHReqItemBySpace vReq = (IHReqItemBySpace) fWsp.hGetRepository().hCreateReqItem(IHReqItemBySpace.class);
    vReq.hSetValues(fSpace, false);
    fWsp.hListItemDefVers(vList, vReq, null);
    for (int i = 0; i < vList.size(); i++) {
      HItemDefVers vItemDef = (HItemDefVers) vList.get(i);
      IWSourceRel vFils = new WSourceBdpItem(fParams, fWsp, vItemDef.fSpace, vItemDef.fCode, null, vItemDef, fAliasResolver).wInit(fStockSpace, this);
      // Deleted items are neither appended nor counted.
      if (vFils.hGetStatus() == -1) continue;
      pListToAppend.add(vFils);
      vRes++;
    }
    if (vRes == 0 && hGetStatus() == -1) vRes = -1;
    return vRes;
  }

  @Override
  public final InputStream hGetInputStream() throws Exception {
    return null;
  }

  /**
   * pStatusChilds 0 keeps any child that is not deleted, and other values keep only children with
   * that exact status; sub-spaces are listed only for 0 or 2. Returns null when nothing is kept
   * and the space is deleted.
   */
  public final List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    List vList = new ArrayList();
    // Recherche sur les space
    if (pStatusChilds == 0 || pStatusChilds == 2) {
      fWsp.hListSpaces(vList, fSpace, null);
      if ((fSpace != null && fSpace.length() > 0) || pFilter != null) {
        // Space paths come back in full, so the parent prefix and '/' are stripped: in space "a",
        // "a/b" becomes "b".
        int vOffs = (fSpace != null && fSpace.length() > 0) ? fSpace.length() + 1 : 0;
        if (pFilter == null) {
          for (int i = 0; i < vList.size(); i++) {
            vList.set(i, ((String) vList.get(i)).substring(vOffs));
          }
        } else {
          // Accepted names are compacted to the front in place, then the rejected tail is removed.
          int vIdx = 0;
          for (int i = 0; i < vList.size(); i++) {
            String vName = ((String) vList.get(i)).substring(vOffs);
            if (pFilter.hIsAccepted(this, vName)) vList.set(vIdx++, vName);
          }
          while (vList.size() > vIdx) {
            vList.remove(vIdx);
          }
        }
      }
    }
    // Recherche sur les items
    IHReqItemBySpace vReq = (IHReqItemBySpace) fWsp.hGetRepository().hCreateReqItem(IHReqItemBySpace.class);
    vReq.hSetValues(fSpace, false);
    int vNb = fWsp.hListItemDefVers(vList, vReq, null);
    // Item entries are appended after the space names; i advances only when an entry is kept,
    // because a removal shifts the next entry into slot i.
    for (int i = vList.size() - vNb; i < vList.size();) {
      HItemDefVers vItemDef = (HItemDefVers) vList.get(i);
      WSourceBdpItem vFils = (WSourceBdpItem) new WSourceBdpItem(fParams, fWsp, vItemDef.fSpace, vItemDef.fCode, null, vItemDef, fAliasResolver).wInit(fStockSpace, this);
      int vStatus = vFils.hGetStatus();
      String vName = vFils.wGetName();
      // With pStatusChilds 0, a status of 2 is kept and -1 removed; with pStatusChilds 2, only
      // status 2 is kept.
      if (vStatus != pStatusChilds && (pStatusChilds != 0 || vStatus == -1)) {
        vList.remove(i);
      } else if (pFilter == null || pFilter.hIsAccepted(this, vName)) {
        vList.set(i, vName);
        i++;
      } else vList.remove(i);
    }
    if (vList.size() == 0 && hGetStatus() == -1) vList = null;
    return vList;
  }

  @Override
  public final long hGetLastModifWithChilds() throws Exception {
    return -1L;
  }

  @Override
  public final int hGetSize() throws Exception {
    return 0;
  }

  @Override
  public final int hGetStatus() throws Exception {
    if (fStatus == STATUS_UNKNOWN) {
      // The result of the declared-space check is cached until hRefresh.
      if (fWsp.hIsSpaceDeclared(fSpace, null)) fStatus = 2;
      else fStatus = -1;
    }
    return fStatus;
  }

  @Override
  public final IHStream hTransform(HTransformParams pTransform) throws Exception {
    return null;
  }
}
