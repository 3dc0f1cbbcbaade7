/*
 * Builds snapshot and version records of a live source node for a versioning engine.
 * prepareSnapshot announces to the engine every child and item-link target of the node, and the
 * check and fill methods later look up those targets' snapshot rids through getSnapshotRidFor.
 * findPreviousSnapshot and checkLinksForPreviousSnapshot decide whether the last saved snapshot
 * still matches the live node. If it does not, a record is created in the "versions" cluster,
 * filled with copied properties and links rewritten to snapshot rids, and saveSnapshot puts it at
 * the head of the live node's snapshot chain. Driver nodes list children through
 * listChildrenNodes; other nodes read them from the master value's child link map.
 */
package eu.velvevo.wspodb.wsp.vers;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrv;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentAbstract;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshotRoot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.wsp.IVersionController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.Iterator;
import java.util.Map;

public class VersionController implements IVersionController {

  @Override
  public void prepareSnapshot(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, INetVersionEngine pNetVersMgr, Object... pOptions) {
    // Les snapshots de l'eventuels enfants
    prepareSnpChildren(pLiveSrc, pNetVersMgr);
    // Les snapshots des liens itemlink
    prepareSnpItemLinks(pLiveSrc, pNetVersMgr);
  }

  /**
   * For driver nodes the filter callback returns true for every item, so enumeration runs to the
   * end; checked exceptions from the listing are rethrown wrapped in TunneledException.
   */
  protected void prepareSnpChildren(StatelessSrcNode pLiveSrc, final INetVersionEngine pNetVersMgr) {
    if (pLiveSrc instanceof StatelessSrcNodeDrv) {
      try {
        pLiveSrc.listChildrenNodes(new ListFilterBase<ISrcNode>() {
          @Override
          public boolean add(ISrcNode pItem) {
            // Each listed child is cast to StatelessSrcNode, and the engine is given its master
            // rid rather than a content rid.
            pNetVersMgr.willNeedSnapshotFor(((StatelessSrcNode) pItem).getRidMaster());
            return true;
          }
        });
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    } else {
      // Non-driver nodes keep children as content name to link entries in the master value; only
      // each link's target rid is announced.
      Iterator<Map.Entry<String, IValueLink>> vIt = pLiveSrc.getMasterValue().getChildrenLinkMap().entrySet().iterator();
      while (vIt.hasNext()) {
        Map.Entry<String, IValueLink> vLink = vIt.next();
        pNetVersMgr.willNeedSnapshotFor(vLink.getValue().getLinkedId());
      }
    }
  }

  protected void prepareSnpItemLinks(StatelessSrcNode pLiveSrc, INetVersionEngine pNetVersMgr) {
    // Item links are read from the default content body, not from the master value; with no
    // ITEM_LINKS extension nothing is announced.
    ValueItemLinks vLiveLinks = pLiveSrc.getDefaultContentBody().getExtension(WspOdbTypes.ITEM_LINKS);
    if (vLiveLinks != null) {
      for (IValueLink vLiveLink : vLiveLinks) {
        pNetVersMgr.willNeedSnapshotFor(vLiveLink.getLinkedId());
      }
    }
  }

  @Override
  public StatelessSrcNode createVersionnableFromLiveRecord(IRecordStruct<?> pLiveToVersion, OdbWspDefinition pWspDef, Object... pOptions) {
    return pWspDef.createStatelessNodeFromMaster((IValueSrcContent<?>) pLiveToVersion.getValue());
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public IRecordStruct<IValueSrcContent<?>> findPreviousSnapshot(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, Object... pOptions) {
    // Returns null, meaning no reusable snapshot, in four cases: the node has no snapshot root,
    // the root is marked live-dirty, the root has no last snapshot, or the content comparison
    // fails.
    ValueSnapshotRoot vSnpRoot = pLiveSrc.getWritableValue(true).getExtension(WspOdbTypes.SNAPSHOT_ROOT);
    if (vSnpRoot == null) {
      return null;
    }
    // Il faut que le live ne soit pas dirty
    if (vSnpRoot.isLiveDirty()) {
      return null;
    }

    IValueSrcContent<?> vLastSnp = vSnpRoot.getLastSnapshot();

    if (vLastSnp == null) {
      return null;
    }
    // Le contenu du dernier snapshot doit être identique
    if (!isContentEqual(pLiveSrc, vLastSnp, pWspDef, pOptions)) {
      return null;
    }

    // Double cast through the raw type only changes the generic parameter of the record holding
    // the last snapshot.
    return (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vLastSnp.getMainRecord();
  }

  /**
   * Only driver nodes are compared; for any other node kind this returns true without inspecting
   * properties.
   */
  protected boolean isContentEqual(StatelessSrcNode pLiveSrc, IValueSrcContent<?> pLastSnp, OdbWspDefinition pWspDef, Object[] pOptions) {
    if (pLiveSrc instanceof StatelessSrcNodeDrv) {
      if (!pLiveSrc.getMasterValue().getContentName().equals(pLastSnp.getContentName())) {
        return false;
      }
      IValueSrcContent<?> vDefaultContent = pLiveSrc.getDefaultContentBody();
      // This is a reference comparison: when the default content body is the very object returned
      // by getWritableValue(true), status, date, user and blob are not compared.
      if (vDefaultContent != pLiveSrc.getWritableValue(true)) {
        if (vDefaultContent.getContentStatus() != pLastSnp.getContentStatus()) {
          return false;
        }
        if (vDefaultContent.getLastModif() != pLastSnp.getLastModif()) {
          return false;
        }
        // Null-safe user comparison: two nulls count as equal, while one null and one value
        // differ.
        String vUser1 = vDefaultContent.getLastUser();
        String vUser2 = pLastSnp.getLastUser();
        if (vUser1 == null && vUser2 != null) {
          return false;
        }
        if (vUser2 == null && vUser1 != null) {
          return false;
        }
        if (vUser1 != null && vUser2 != null && !vUser1.equals(vUser2)) {
          return false;
        }

        ValueBlob vBlob1 = vDefaultContent.getContent();
        ValueBlob vBlob2 = pLastSnp.getContent();
        if (vBlob1 == null && vBlob2 != null) {
          return false;
        }
        if (vBlob2 == null && vBlob1 != null) {
          return false;
        }
        // Blobs are compared by getPath() only; their bytes are never read here.
        if (vBlob1 != null && vBlob2 != null && !vBlob1.getPath().equals(vBlob2.getPath())) {
          return false;
        }

      }
    }
    return true;
  }

  @Override
  public boolean checkLinksForPreviousSnapshot(StatelessSrcNode pLiveSrc, IRecordStruct<IValueSrcContent<?>> pSnapshot, OdbWspDefinition pWspDef,
      INetVersionEngine pNetVersMgr, Object... pOptions) {
    // Verifier que les liens des enfants snp vers eux soient les mêmes que les
    // liens live etant tous pointés vers leur dernier snp
    if (!checkLinksChildren(pLiveSrc, pSnapshot, pNetVersMgr)) {
      return false;
    }

    // Verifier que les liens itemlinks snp soient les mêmes que les liens
    // live etant tous pointés vers leur dernier snp
    return checkLinksItemLinks(pLiveSrc, pSnapshot, pNetVersMgr);

  }

  /**
   * Succeeds only if every live child has a snapshot link under the same name pointing at the
   * snapshot rid the engine reports for that child.
   */
  protected boolean checkLinksChildren(StatelessSrcNode pLiveSrc, IRecordStruct<IValueSrcContent<?>> pSnapshot, final INetVersionEngine pNetVersMgr) {
    final Map<String, IValueLink> vSnpChLinks = pSnapshot.getValue().getChildrenLinkMap();
    if (pLiveSrc instanceof StatelessSrcNodeDrv) {
      try {
        // Driver branch: a mismatch throws STOP_APPEND_LIST to abort the listing, which the catch
        // below turns into false; counts are not compared in this branch.
        pLiveSrc.listChildrenNodes(new ListFilterBase<ISrcNode>() {
          @Override
          public boolean add(ISrcNode pItem) {
            IValueLink vSnpLink = vSnpChLinks.get(pItem.getContentName());
            if (vSnpLink == null) {
              throw ListFilterBase.STOP_APPEND_LIST;
            }
            if (!pNetVersMgr.getSnapshotRidFor(((StatelessSrcNode) pItem).getRidMaster()).equals(vSnpLink.getLinkedId())) {
              throw ListFilterBase.STOP_APPEND_LIST;
            }
            return true;
          }
        });
      } catch (ListFilterBase.StopAppendListException e) {
        return false;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    } else {
      Map<String, IValueLink> vLiveChLinks = pLiveSrc.getMasterValue().getChildrenLinkMap();
      // Equal sizes plus a successful lookup of every live key means both maps have the same
      // names; for example, live {a,b} against snapshot {a,c} passes the size test and fails on b.
      if (vSnpChLinks.size() != vLiveChLinks.size()) {
        return false;
      }
      Iterator<Map.Entry<String, IValueLink>> vIt = vLiveChLinks.entrySet().iterator();
      while (vIt.hasNext()) {
        Map.Entry<String, IValueLink> vLink = vIt.next();
        IValueLink vSnpLink = vSnpChLinks.get(vLink.getKey());
        if (vSnpLink == null) {
          return false;
        }
        if (!pNetVersMgr.getSnapshotRidFor(vLink.getValue().getLinkedId()).equals(vSnpLink.getLinkedId())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Both extensions absent counts as a match, exactly one absent as a mismatch, and both present
   * are compared position by position, so order matters: live [X,Y] matches snapshot [sX,sY] but
   * not [sY,sX].
   */
  protected boolean checkLinksItemLinks(StatelessSrcNode pLiveSrc, IRecordStruct<IValueSrcContent<?>> pSnapshot, INetVersionEngine pNetVersMgr) {
    ValueItemLinks vSnpItemsLinks = pSnapshot.getValue().getExtension(WspOdbTypes.ITEM_LINKS);
    ValueItemLinks vLiveItemsLinks = pLiveSrc.getDefaultContentBody().getExtension(WspOdbTypes.ITEM_LINKS);

    if (vSnpItemsLinks != null && vLiveItemsLinks != null) {
      if (vSnpItemsLinks.size() != vLiveItemsLinks.size()) {
        return false;
      }
      for (int i = 0, l = vSnpItemsLinks.size(); i < l; i++) {
        if (!pNetVersMgr.getSnapshotRidFor(vLiveItemsLinks.get(i).getLinkedId()).equals(vSnpItemsLinks.get(i).getLinkedId())) {
          return false;
        }
      }
    } else if (vSnpItemsLinks != null || vLiveItemsLinks != null) {
      return false;
    }
    return true;
  }

  @Override
  public IRecordStruct<IValueSrcContent<?>> newSnapshot(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, Object... pOptions) {
    // Il y a une seule famille de snapshot et versions. Elle est placée dans
    // le cluster 'versions'
    IRecordStruct<IValueSrcContent<?>> vNewRec = pLiveSrc.getMasterValue().getDb().newRecord("versions");
    // The new record only receives a content value carrying the live content name; properties,
    // links and extensions are added later by fillAsSnapshot or fillAsVersion.
    vNewRec.setValue(WspOdbTypes.SRC_CONTENT_ID.toValue(pLiveSrc.getContentName(), vNewRec));
    return vNewRec;
  }

  @Override
  public void fillAsSnapshot(StatelessSrcNode pLiveSrc, IValueSrcContent<?> pSnapshotToFill, OdbWspDefinition pWspDef, INetVersionEngine pNetVersMgr,
      Object... pOptions) {
    // Properties and links are copied first, then the SNAPSHOT extension is created or reused on
    // the filled value.
    IValueSrcContent<?> vResult = fillPropsSrcContent(pLiveSrc, pSnapshotToFill, pNetVersMgr);
    ValueSnapshot vSnpValue = vResult.getOrCreateExtension(WspOdbTypes.SNAPSHOT);

    // Calcul de la version du snapshot
    IValueSrcContent<?> vLastSnp = getLastSnapshot(pLiveSrc);
    if (vLastSnp != null) {
      // The revision comes from the last snapshot still linked in the root, since saveSnapshot has
      // not yet relinked it; a last revision of 4 gives 5, and no root or no last snapshot gives
      // 1.
      vSnpValue.setRevision(vLastSnp.<ValueSnapshot> getExtension(WspOdbTypes.SNAPSHOT).getRevision() + 1);
    } else {
      vSnpValue.setRevision(1);
    }

    // Mémorisation du scid de la source live
    vSnpValue.setLiveScId(pLiveSrc.getWritableValue(true).getExtension(WspOdbTypes.SCID).getScId());
    // L'uri d'origine dans la base live
    vSnpValue.setLiveSrcUri(pLiveSrc.getSrcUri());
  }

  @Override
  public void fillAsVersion(StatelessSrcNode pLiveSrc, IValueSrcContent<?> pVersionToFill, OdbWspDefinition pWspDef, INetVersionEngine pNetVersMgr,
      Object... pOptions) {
    // A version is a full snapshot plus a VERSION extension, so every snapshot property is also
    // set here.
    fillAsSnapshot(pLiveSrc, pVersionToFill, pWspDef, pNetVersMgr, pOptions);
    ValueVersion vVersionValue = pVersionToFill.getOrCreateExtension(WspOdbTypes.VERSION);
    // Les propriétes spécifiques à la version
    // 1. Calcul du label
    // 2. Calcul de la date
    // 3. Calcul du user qui versionne (le user en cours),
    // 4. Copie du contenu du live vers la version
    computeVersionLabel(pLiveSrc, vVersionValue, pOptions);
    // The comment is taken from the varargs options under the key "comment"; without it the
    // comment stays unset.
    String vComment = (String) Options.get(pOptions, "comment");
    if (vComment != null) {
      vVersionValue.setComment(vComment);
    }

    // The versioning user is the account of the thread's current user; without one versBy stays
    // unset, while versDate is always stamped with the current time in milliseconds.
    IUser vUser = ThreadUser.getUser();
    if (vUser != null) {
      vVersionValue.setVersBy(vUser.getAccount());
    }
    vVersionValue.setVersDate(System.currentTimeMillis());

    @SuppressWarnings("unchecked")
    IRecordStruct<IValue<?>> vWspRecord = (IRecordStruct<IValue<?>>) pLiveSrc.getMasterValue().getDb().load(pWspDef.getWspRid());
    ValueWsp vWspValue = ((IValueSrcContent<?>) vWspRecord.getValue()).getExtension(WspOdbTypes.WSP);

    pVersionToFill.putExtension(vWspValue.copyForVersion(pVersionToFill, pNetVersMgr, pOptions));
  }

  @Override
  public void saveSnapshot(StatelessSrcNode pLiveSrc, IRecordStruct<IValueSrcContent<?>> pSnapshot, OdbWspDefinition pWspDef, Object... pOptions) {
    // Prepends the snapshot to the chain: its older link receives the id the root previously held
    // as last, and the root's last link then points to the new snapshot, e.g. root→S2→S1 becomes
    // root→S3→S2→S1.
    IValueSrcContent<?> vValueSrc = pLiveSrc.getWritableValue(true);
    ValueSnapshotRoot vSnpRoot = vValueSrc.getOrCreateExtension(WspOdbTypes.SNAPSHOT_ROOT);
    // Le precedent 'last' devient le older du nouveau dernier snp
    IValueLink vLiveLnk = vSnpRoot.getOrCreateLastSnpLnk();
    ORID vPrevSnp = vLiveLnk.getLinkedId();
    IValueLink vSnpLnk = pSnapshot.getValue().<ValueSnapshot> getExtension(WspOdbTypes.SNAPSHOT).getOrCreateOlderSnpLnk();
    vSnpLnk.setLinkedId(vPrevSnp);
    vLiveLnk.setLinked(pSnapshot);
    // Clearing the dirty flag lets findPreviousSnapshot consider this snapshot for reuse next
    // time.
    vSnpRoot.setLiveDirty(false);
    // Save du snapshot
    pSnapshot.save();
    // Save du live
    vValueSrc.getMainRecord().save();
  }

  /**
   * Worked labels: no earlier version gives "1"; last version "3" from the same live scid gives
   * "4"; "2/5" from the same scid gives "3/5"; last version "3" from a different scid gives "1/3".
   * The part before any '/' must parse as an integer.
   */
  protected void computeVersionLabel(StatelessSrcNode pLiveSrc, ValueVersion pVersionValue, Object... pOptions) {
    // Called from fillAsVersion before saveSnapshot, so the version being filled is not yet in the
    // chain being searched.
    IValueSrcContent<?> vLastV = getLastVersion(pLiveSrc);
    if (vLastV != null) {
      String vLastLabel = vLastV.<ValueVersion> getExtension(WspOdbTypes.VERSION).getLabel();
      // Si le snapshot précédent est celui du live, on passe au numéro suivant
      if (vLastV.<ValueSnapshot> getExtension(WspOdbTypes.SNAPSHOT).getLiveScId().equals(pLiveSrc.getWritableValue(true).getExtension(WspOdbTypes.SCID).getScId())) {
        int vSlashOffset = vLastLabel.indexOf('/');
        if (vSlashOffset < 0) {
          int vLastNum = Integer.parseInt(vLastLabel);
          pVersionValue.setLabel(Integer.toString((vLastNum + 1)));
        } else {
          int vLastNum = Integer.parseInt(vLastLabel.substring(0, vSlashOffset));
          pVersionValue.setLabel(Integer.toString((vLastNum + 1)) + vLastLabel.substring(vSlashOffset));
        }
      } else {
        pVersionValue.setLabel("1/" + vLastLabel);
      }
    } else {
      pVersionValue.setLabel("1");
    }
  }

  protected IValueSrcContent<?> getLastSnapshot(StatelessSrcNode pLiveSrc) {
    ValueSnapshotRoot vSnpRoot = pLiveSrc.getWritableValue(true).getExtension(WspOdbTypes.SNAPSHOT_ROOT);
    if (vSnpRoot == null) {
      return null;
    }
    return vSnpRoot.getLastSnapshot();
  }

  /**
   * Walks back from the last snapshot, following each snapshot's own getLastSnapshot link, until
   * one carries a VERSION extension; null when the chain ends without one.
   */
  protected IValueSrcContent<?> getLastVersion(StatelessSrcNode pLiveSrc) {
    IValueSrcContent<?> vLastSnp = getLastSnapshot(pLiveSrc);
    while (vLastSnp != null) {
      if (vLastSnp.getExtension(WspOdbTypes.VERSION) != null) {
        return vLastSnp;
      }
      vLastSnp = vLastSnp.<ValueSnapshot> getExtension(WspOdbTypes.SNAPSHOT).getLastSnapshot();
    }
    return null;

  }

  protected IValueSrcContent<?> fillPropsSrcContent(final StatelessSrcNode pLiveSrc, final IValueSrcContent<?> pSnapshotToFill,
      final INetVersionEngine pNetVersMgr) {
    // The content name comes from the master value, while status, last modification, last user and
    // blob come from the default content body.
    IValueSrcContent<?> vMaster = pLiveSrc.getMasterValue();
    IValueSrcContent<?> vDefaultContent = pLiveSrc.getDefaultContentBody();
    pSnapshotToFill.setContentName(vMaster.getContentName());
    pSnapshotToFill.setContentStatus(vDefaultContent.getContentStatus());
    pSnapshotToFill.setLastModif(vDefaultContent.getLastModif());
    pSnapshotToFill.setLastUser(vDefaultContent.getLastUser());
    ValueBlob vBlob = vDefaultContent.getContent();
    // The blob is copied only when it exists; otherwise the snapshot gets no content.
    if (vBlob != null && vBlob.isExist()) {
      pSnapshotToFill.getOrCreateContent().writeFrom(vBlob, false);
    }
    if (pLiveSrc instanceof StatelessSrcNodeDrv) {
      try {
        pLiveSrc.listChildrenNodes(new ListFilterBase<ISrcNode>() {
          @Override
          public boolean add(ISrcNode pItem) {
            ORID vSnpId = pNetVersMgr.getSnapshotRidFor(((StatelessSrcNode) pItem).getRidMaster());
            ((ValueSrcContentAbstract) pSnapshotToFill).putChildLn(pItem.getContentName(), vSnpId);
            return true;
          }
        });
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    } else {
      Iterator<Map.Entry<String, IValueLink>> vIt = vMaster.getChildrenLinkMap().entrySet().iterator();
      while (vIt.hasNext()) {
        Map.Entry<String, IValueLink> vLink = vIt.next();
        ORID vSnpId = pNetVersMgr.getSnapshotRidFor(vLink.getValue().getLinkedId());
        ((ValueSrcContentAbstract) pSnapshotToFill).putChildLn(vLink.getKey(), vSnpId);
      }
    }

    ValueItemLinks vLiveLinks = vDefaultContent.getExtension(WspOdbTypes.ITEM_LINKS);
    if (vLiveLinks != null) {
      ValueItemLinks vSnpLinks = pSnapshotToFill.getOrCreateExtension(WspOdbTypes.ITEM_LINKS);
      for (IValueLink vLiveLink : vLiveLinks) {
        ORID vSnpId = pNetVersMgr.getSnapshotRidFor(vLiveLink.getLinkedId());
        // Each item link is copied with its other attributes, its target is replaced by the
        // snapshot rid, and links are added in live order, which checkLinksItemLinks relies on
        // when comparing positions.
        IValueLink vSnpLink = (IValueLink) vLiveLink.copy(vSnpLinks, IValue.CopyObjective.forDuplicate);
        vSnpLink.setLinkedId(vSnpId);
        vSnpLinks.add(vSnpLink);
      }
    }

    return pSnapshotToFill;
  }
}
