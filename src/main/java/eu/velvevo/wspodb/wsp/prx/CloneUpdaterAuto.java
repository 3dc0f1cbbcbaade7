package eu.velvevo.wspodb.wsp.prx;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentAbstract;
import eu.velvevo.wspodb.struct.lib.prx.ECloneMode;
import eu.velvevo.wspodb.wsp.IProxyController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.Iterator;
import java.util.Map;

/**
 * Connecteur pour mettre à jour automatiquement un clone ou un proxy lorsque son original est mis à jour.<br>
 * Pour rappel, les propriétés du clone « liées » à l'original sont :
 * <ul>
 * <li>existence du clone (est-il dans la liste des clones automatiques ?)</li>
 * <li>contenu et attributs du contenu par défaut</li>
 * <li>état de la source (mode de contenu), s'il est à « children », copie des liens vers les enfants offspring si existants dans le clone</li>
 * <li>&quot;items&quot; : les records liés si ils sont également en clone automatique du cloné</li>
 * </ul>
 */
public class CloneUpdaterAuto extends ProxyBuilder {
  protected ORID fCloneOrProxyRootRid;

  public static void broadcastUpdatesAuto(StatelessSrcNode pBaseNode, int pDepthAdds) {
    StatelessSrcNodeId vBaseNode = (StatelessSrcNodeId) pBaseNode;

    // dï¿½clarer les ajouts avant la mise ï¿½ jour
    if (pDepthAdds > 0) {
      // Ancestors up to pDepthAdds levels are broadcast first, so that clones of parents exist
      // before this node's clones are updated.
      broadcastUpdatesAuto((StatelessSrcNodeId) vBaseNode.getNodeLnkParent(), pDepthAdds - 1);
    }

    // voir s'il existe des clones automatiques
    IValueSrcContent<?> vBaseValue = vBaseNode.getWritableValue(false);
    // A node without a writable value has nothing to propagate.
    if (vBaseValue == null) {
      return;
    }
    ValueRevLinksMUBsp<?> vAutoClones = vBaseValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_CLONEAUTO);
    if (vAutoClones == null) { return; }

    // ï¿½tablir les metadonnï¿½es du clone auquel on se limite
    OdbWspDefinition vBaseWspDef = vBaseNode.getWspDef();
    IDatabase vDb = vBaseWspDef.getDbDriver().getThreadLocalDatabase();
    for (Iterator<ILink> vIt = vAutoClones.getLinks().iterator(); vIt.hasNext();) {
      IRecordStruct<IValueSrcContentId<?>> vCloneRec = (IRecordStruct<IValueSrcContentId<?>>) vIt.next().getLinker();
      // Each clone is updated on its own: a failure is logged and the loop goes on with the next
      // clone.
      try {
        OdbWspDefinition vCloneWspDef = StatelessFactory.findWspDefFromContentValue(vCloneRec.getValue(), vBaseWspDef.getWspProvider());
        // The controller is bound to this clone's record id, so only that root is refilled;
        // proxies created along the way use automatic mode.
        CloneUpdaterAuto vCtrl = new CloneUpdaterAuto(vBaseNode.getWspDef(), vCloneRec.getIdentity(), ECloneMode.automatic);
        NetProxyEngine vEngine = new NetProxyEngine(vCloneWspDef, vCtrl, vDb);
        vEngine.updateCloneOrProxy(vCloneRec, vBaseNode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Automatic update clone failed for clone " + vCloneRec.getIdentity());
      }
    }
  }

  public CloneUpdaterAuto(OdbWspDefinition pBaseWspDef, ORID pCloneOrProxyRootRid, ECloneMode pCloneModeForCreatedProxies) {
    super(pBaseWspDef, pCloneModeForCreatedProxies);
    fCloneOrProxyRootRid = pCloneOrProxyRootRid;
  }

  /**
   * Seule la racine du clone (ou un nouveau record) est autorisï¿½e.
   */
  @Override
  public boolean checkUpdatesAndDeclareDep(StatelessSrcNodeId pBaseSrc, IRecordStruct<IValueSrcContentId<?>> pProxyOrClone,
      IProxyController.INetProxyEngine pNetPrxEngine) {
    ORID vProxyRid = pProxyOrClone.getIdentity();
    // New records are always accepted, since they are created during this update; any other
    // existing record than the clone root is refused.
    if (!vProxyRid.isNew() && !pProxyOrClone.getIdentity().equals(fCloneOrProxyRootRid)) { return false; }
    super.declareDepFromBase(pBaseSrc, pProxyOrClone, pNetPrxEngine);
    return true;
  }

  /**
   * Traitement spï¿½cifique pour la racine du clone, les autres noeuds sont dï¿½lï¿½guï¿½s au parent.
   */
  @Override
  public void fillCloneOrProxy(StatelessSrcNode pBaseSrc, IValueSrcContent<?> pProxyOrClone, IProxyController.INetProxyEngine pNetPrxEngine) {
    ORID vProxyRid = pProxyOrClone.getMainRecord().getIdentity();
    // Only the clone root receives the automatic copy of status, content, children and links;
    // every other node follows the normal proxy path.
    if (!vProxyRid.equals(fCloneOrProxyRootRid)) {
      super.fillCloneOrProxy(pBaseSrc, pProxyOrClone, pNetPrxEngine);
      return;
    }

    // ï¿½tablir les proprietï¿½s automatiques
    StatelessSrcNodeId vBase = (StatelessSrcNodeId) pBaseSrc;

    // pas initialisï¿½ via le pattern prx, le recopier en brut
    IValueSrcContent<?> vDefaultContent = vBase.getDefaultContentBody();
    // rï¿½cupï¿½rer le stockage, les attributs de contenu les attributs de source
    int vSt = vBase.getContentStatus();
    // Status, last modification and last user are copied before the content so the clone mirrors
    // the base even when no content or children are copied.
    pProxyOrClone.setContentStatus(vSt);
    pProxyOrClone.setLastModif(vBase.getLastModif());
    pProxyOrClone.setLastUser(vBase.getLastUser());

    // rï¿½cupï¿½rer le contenu ou les liens filiaux selon le mode
    switch (vSt) {
    // Status 1 copies the default content body into the clone.
    case 1:// contenu : recopier le contenu par dï¿½faut
      pProxyOrClone.getOrCreateContent().writeFrom(vDefaultContent.getContent(), false);
      break;
    // Status 2 maps each base child to the clone's proxy of that child, keyed by the same child
    // name.
    case 2:// rï¿½pï¿½rtoire fils
      Map<String, IValueLink> vBaseChildMap = pBaseSrc.getMasterValue().getChildrenLinkMap();
      if (vBaseChildMap != null) {
        Map<String, IValueLink> vCloneChildMap = pProxyOrClone.getChildrenLinkMap();
        for (Iterator<Map.Entry<String, IValueLink>> vIt = vBaseChildMap.entrySet().iterator(); vIt.hasNext();) {
          Map.Entry<String, IValueLink> vBaseChildEntry = vIt.next();
          ORID vBaseRid = getRidBaseFromMaster(vBaseChildEntry.getValue().getLinkedId(), pNetPrxEngine);
          ORID vProxyId = pNetPrxEngine.getProxyRidFromBase(vBaseRid);
          if (vCloneChildMap != null) {
            IValueLink vCloneChildLink = vCloneChildMap.get(vBaseChildEntry.getKey());
            if (vCloneChildLink != null) {
              // A different existing child is replaced by the proxy id; the record it pointed to
              // is left in place and only reported as a warning.
              if (!vCloneChildLink.getLinkedId().equals(vProxyId)) {
                ((ValueSrcContentAbstract) pProxyOrClone).putChild(vBaseChildEntry.getKey(), vProxyId);
                LogMgr.publishException("TODO cleanup record in conflict loosed after update clone/proxy auto: " + vCloneChildLink.getLinkedId(),
                    ILogMsg.LogType.Warning);
              }
            } else {
              ((ValueSrcContentAbstract) pProxyOrClone).putChild(vBaseChildEntry.getKey(), vProxyId);
            }
          } else {
            ((ValueSrcContentAbstract) pProxyOrClone).putChild(vBaseChildEntry.getKey(), vProxyId);
          }
        }
      }
      break;
    default :
    }

    // rï¿½cupï¿½rer les liens vers les autres noeuds
    ValueItemLinks vLiveLinks = vDefaultContent.getExtension(WspOdbTypes.ITEM_LINKS);
    ValueItemLinks vCloneLinks = pProxyOrClone.getExtension(WspOdbTypes.ITEM_LINKS);
    if (vLiveLinks != null && vLiveLinks.size() > 0) {// il y a des liens
      // Sized before new links are appended, so it records only the old entries; null means the
      // clone had no link list to reconcile.
      boolean[] vOldEntriesFound = vCloneLinks != null ? new boolean[vCloneLinks.size()] : null;
      if (vCloneLinks == null) {
        vCloneLinks = pProxyOrClone.getOrCreateExtension(WspOdbTypes.ITEM_LINKS);
      }
      // Only a base workspace of exactly the OdbWspDefinition class can skip the stream rename; a
      // null definition or any subclass forces it.
      boolean vNeedRenameStream = (fBaseWspDef == null || fBaseWspDef.getClass() != OdbWspDefinition.class);
      iLink: for (IValueLink vBaseLink : vLiveLinks) {
        ORID vBaseRid = getRidBaseFromMaster(vBaseLink.getLinkedId(), pNetPrxEngine);
        ORID vCloneId = pNetPrxEngine.getProxyRidFromBase(vBaseRid);
        if (vOldEntriesFound != null) {// il y avait des liens existants
          // The flags cover only the links present before this update; links appended below sit
          // past this range, so a new link never matches another new link and old links are each
          // recycled at most once.
          for (int i = 0; i < vOldEntriesFound.length; i++) {
            IValueLink vCloneLnk = vCloneLinks.get(i);
            if (vCloneLnk.getLinkedId().equals(vCloneId)) { // celui-ci est recyclï¿½
              vOldEntriesFound[i] = true;
              // Properties are copied only when they differ, which avoids writing an unchanged
              // link.
              if (!vCloneLnk.getLinkProperties().equals(vBaseLink.getLinkProperties())) {
                vCloneLnk.setLinkProperties(vBaseLink.getLinkProperties().copy(vCloneLnk, IValue.CopyObjective.forDuplicate));
              }
              continue iLink;
            }
          }
        }
        // Once a rename is known to be needed, the remaining links are not loaded again to check
        // their identifiers.
        if (!vNeedRenameStream) {
          // Verifier si le rename doit ï¿½tre fait
          StatelessSrcNodeId vLinkedNode = getBaseNodeFromBaseRec((IRecordStruct<IValueSrcContentId<?>>) pNetPrxEngine.getDb()
              .load(vBaseLink.getLinkedId()));
          if (!vLinkedNode.getPublicScId(false).equals(vLinkedNode.getPhysicScId(false))) {
            vNeedRenameStream = true;
          }
        }
        // s'il n'ï¿½tait pas dans le clone, le crï¿½er
        IValueLink vSnpLink = (IValueLink) vBaseLink.copy(vCloneLinks, IValue.CopyObjective.forDuplicate);
        // recalculer l'id vers le proxy
        vSnpLink.setLinkedId(vCloneId);
        vCloneLinks.add(vSnpLink); // ajout dans la liste de clonage
      }
      vCloneLinks.setNeedRenameStream(vNeedRenameStream);

      // supprimer dans la liste des clones tous les anciens liens, non recyclï¿½s, qui nï¿½ï¿½taient plus lï¿½s
      if (vOldEntriesFound != null) {
        // Removing shifts later entries down, so iClone tracks the current position of old entry
        // i: it advances only when an entry is kept. Example: flags [true,false,true] removes
        // index 1 once, then keeps the entry now at index 1.
        int iClone = 0;
        for (int i = 0; i < vOldEntriesFound.length; i++) {
          if (!vOldEntriesFound[i]) {
            vCloneLinks.remove(iClone);
          } else {
            iClone++;
          }
        }
      }
    } else if (vCloneLinks != null) {
      // The base has no links, so all links of the clone are dropped.
      vCloneLinks.clear();
    }
    // mettre ï¿½ jour le lastUpdateStamp
    pProxyOrClone.onEvent("updateTouchStamp", false, true, null);
  }

}
