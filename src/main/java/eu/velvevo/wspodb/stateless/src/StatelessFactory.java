/*
 * Builds StatelessSrcNode instances from stored source-content values and rebuilds their parent
 * chain up to the workspace root. It follows has-child reverse links and, when a node has no
 * hierarchical parent, falls back on air-workspace links and proxy workspace links.
 * createSrcContentFromValue only picks the node subclass, from the value's class or extensions,
 * without workspace context. createSrcNodeFromValue also resolves an OdbWspDefinition through the
 * provider and attaches parents. The find and lookFor helpers walk the same links upward to locate
 * the workspace root value.
 */
package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueLinkAirWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkActWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvWsp;
import eu.velvevo.wspodb.struct.lib.prx.ValueProxy;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

public class StatelessFactory {

  /**
   * Attention cette méthode ne fonctionne pas si le srcNode remonte dans un WSP, car le StatelessSrcNode n'a pas tout le contexte...
   * (sauf si contexte fourni lors de création).
   */
  public static StatelessSrcNode createSrcContentFromValue(IValueSrcContent<?> pValue) {
    // 1°) Cas particuliers
    if (pValue.getClass() == ValueDrvSrcContent.class) {
      ValueDrvSrcContent vDrv = (ValueDrvSrcContent) pValue;
      // The master link name serves as the axis. Among the master workspace's derived-workspace
      // reverse links, the first one with that same name gives the derived workspace record.
      String vAxis = vDrv.getMasterLnk().getLinkName();
      IValueSrcContent<?> vWspMaster = lookForWspFromMaster(vDrv.getMaster());
      IRecordStruct<IValueSrcContent<?>> vRecWspDrv = vWspMaster.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER).getFirstLinkByName(vAxis).getLinker();
      ValueDrvWsp vDrvWsp = vRecWspDrv.getValue().getExtension(WspOdbTypes.DRV_WSP);
      // The derived-workspace extension supplies the default find path for the drv node, which is
      // built with no workspace definition.
      return StatelessSrcNodeDrv.getDrvFromValue(vDrv, null, vAxis, vDrvWsp.getDefaultSrcFindPath());
    }
    if (pValue.getClass() == ValueDrfSrcContent.class) {
      ValueDrfSrcContent vDrf = (ValueDrfSrcContent) pValue;
      // The referenced source is built recursively through this same method, so its own class and
      // extensions decide its node type.
      return StatelessSrcNodeDrf.getDrfFromValue(vDrf, null, createSrcContentFromValue(vDrf.getSrcRef()));
    }
    // Tasks are checked before PROXY and SCID, so a value carrying both TASK and SCID becomes a
    // StatelessSrcAnnot.
    if (pValue.getExtension(WspOdbTypes.TASK) != null) {
      return new StatelessSrcAnnot(pValue, null);
    }

    // 2°) Cas standards liés à un wsp "connu"
    if (pValue.getExtension(WspOdbTypes.PROXY) != null) return StatelessSrcNodePrx.getProxyFromValue(pValue, null);
    // SCID is tested after PROXY, so a proxy that also has an SCID gets the Prx subclass rather
    // than a plain StatelessSrcNodeId.
    if (pValue.getExtension(WspOdbTypes.SCID) != null) {
      return new StatelessSrcNodeId(pValue, null);
    }

    // 3°) Cas standards sans wspDef
    return new StatelessSrcNode(pValue, null);
  }

  /**
   * Unlike createSrcContentFromValue, this resolves the workspace definition through pWspProvider
   * and attaches the parent chain. It throws ScException when the value is neither a drv nor a drf
   * and has no proxy, air link, task or SCID extension.
   */
  public static StatelessSrcNode createSrcNodeFromValue(IValueSrcContent<?> pValue, OdbWspProvider pWspProvider) {
    // 1°) Cas particuliers
    if (pValue.getClass() == ValueDrvSrcContent.class) {
      ValueDrvSrcContent vDrv = (ValueDrvSrcContent) pValue;
      String vAxis = vDrv.getMasterLnk().getLinkName();
      IValueSrcContent<?> vWspMaster = lookForWspFromMaster(vDrv.getMaster());
      IRecordStruct<IValueSrcContent<?>> vRecWspDrv = vWspMaster.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER).getFirstLinkByName(vAxis).getLinker();
      // Here the derived workspace record yields the definition, and that definition builds the
      // node, so the node carries its workspace context.
      OdbWspDefinition vWspDef = pWspProvider.createWspDefFromValue(vRecWspDrv.getValue());
      StatelessSrcNode vResult = vWspDef.createStatelessSrcContentFromValue(vDrv);
      vResult.setNodeLnkParent(createParentFromChild(vResult, vWspDef));
      return vResult;

    }
    if (pValue.getClass() == ValueDrfSrcContent.class) {
      ValueDrfSrcContent vDrf = (ValueDrfSrcContent) pValue;
      final IDatabase vDb = vDrf.getDb();
      // The drf axis is used as a key in the ScIdIndex manager to get the record id of the owning
      // workspace. That record is then loaded and its value turned into a definition.
      final IIndexMonoDbMgr<String, ORID> vIdx = (IIndexMonoDbMgr<String, ORID>) vDb.getManager("ScIdIndex");
      IRecordStruct<IValueSrcContent<?>> vWspRecDrf = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vDb.load(vIdx.get(vDrf.getDrfAxis()));
      OdbWspDefinition vWspDef = pWspProvider.createWspDefFromValue(vWspRecDrf.getValue());
      StatelessSrcNode vResult = vWspDef.createStatelessSrcContentFromValue(vDrf);
      vResult.setNodeLnkParent(createParentFromChild(vResult, vWspDef));
      return vResult;
    }
    if (pValue.getExtension(WspOdbTypes.PROXY) != null) {
      ValueProxy vProxy = pValue.getExtension(WspOdbTypes.PROXY);
      IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vProxy.getWspLink().getLinked();
      OdbWspDefinition vWspDef = pWspProvider.createWspDefFromValue(vWspRec.getValue());
      StatelessSrcNode vResult = StatelessSrcNodePrx.getProxyFromValue(pValue, vWspDef);
      final IValueRevLinks<?> vParent = pValue.getOwnerRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
      // A proxy that still has a hierarchical parent gets its chain from the has-child links. One
      // without a parent is put in the air, under a root whose URI is /~air/ plus the proxy's
      // public id; for example, public id abc gives /~air/abc.
      if (vParent != null && vParent.hasAtLeastOneRevLink()) {
        vResult.setNodeLnkParent(createParentFromChildMaster(vResult, pWspProvider));
      } else {
        StatelessSrcNode vWspRoot = new StatelessSrcNodeId(vWspRec.getValue(), vWspDef);
        vWspRoot.forceSrcUri("/~air/".concat(vProxy.getPublicScId()));
        vResult.setNodeLnkParent(vWspRoot);
      }
      return vResult;
    }
    if (pValue.getExtension(WspOdbTypes.LINK_AIR_WSP) != null) {
      ValueLinkAirWsp vAir = pValue.getExtension(WspOdbTypes.LINK_AIR_WSP);
      IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vAir.getLinked();
      OdbWspDefinition vWspDef = pWspProvider.createWspDefFromValue(vWspRec.getValue());
      StatelessSrcNode vResult = new StatelessSrcNodeId(pValue, vWspDef);
      StatelessSrcNode vWspRoot = new StatelessSrcNodeId(vWspRec.getValue(), vWspDef);
      // For an air node, the URI suffix is the node's own SCID, read from its SCID extension.
      vWspRoot.forceSrcUri("/~air/".concat(pValue.getExtension(WspOdbTypes.SCID).getScId()));
      vResult.setNodeLnkParent(vWspRoot);
      return vResult;
    }

    // 2°) Cas tasks
    if (pValue.getExtension(WspOdbTypes.TASK) != null) {
      // Tasks are only reached after the drv, drf, proxy and air cases, so a task carrying one of
      // those takes the earlier branch. The annot gets no workspace definition.
      return new StatelessSrcAnnot(pValue, null);
    }

    // 3°) Cas standards
    if (pValue.getExtension(WspOdbTypes.SCID) != null) {
      // The node is first built without context. The definition is set later by
      // createParentFromChildMaster, on whichever node in the chain has a master carrying the WSP
      // extension.
      final StatelessSrcNode vResult = createSrcContentFromValue(pValue);
      vResult.setNodeLnkParent(createParentFromChildMaster(vResult, pWspProvider));
      return vResult;
    }

    // 4°) Exception
    throw new ScException("Wsp context not found for " + pValue.getMainRecord());
  }

  /**
   * Recursively builds the ancestor chain with pWspDefContext. The first has-child reverse link
   * gives the parent, and that parent's own parent is built the same way; otherwise an air link or
   * a proxy gives a workspace root with a forced /~air/ URI. Returns null when the child's master
   * is itself the workspace or nothing leads upward.
   */
  public static StatelessSrcNode createParentFromChild(StatelessSrcNode pChild, OdbWspDefinition pWspDefContext) {
    IValueSrcContent<?> vChildMaster = pChild.getMasterValue();
    if (vChildMaster.getExtension(WspOdbTypes.WSP) != null) return null;
    final IValueRevLinks<?> vRevLinks = vChildMaster.getOwnerRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
    // Only the first reverse link is followed.
    final ILink vLink = vRevLinks != null ? vRevLinks.getFirstLink() : null;
    if (vLink != null) {
      final StatelessSrcNode vParent = pWspDefContext.createStatelessSrcContentFromMaster((IValueSrcContent<?>) vLink.getLinker().getValue());
      vParent.setNodeLnkParent(createParentFromChild(vParent, pWspDefContext));
      return vParent;
    }
    // Si dans l'air
    final ValueLinkAirWsp vAir = vChildMaster.getExtension(WspOdbTypes.LINK_AIR_WSP);
    if (vAir != null) {
      final StatelessSrcNode vWspRoot = pWspDefContext.createStatelessSrcContentFromMaster((IValueSrcContent<?>) vAir.getLinked().getValue());
      // The returned root gets no parent of its own, so the chain ends here.
      vWspRoot.forceSrcUri("/~air/".concat(vChildMaster.getExtension(WspOdbTypes.SCID).getScId()));
      return vWspRoot;
    }
    final ValueProxy vPrx = vChildMaster.getExtension(WspOdbTypes.PROXY);
    if (vPrx != null) {
      final StatelessSrcNode vWspRoot = pWspDefContext.createStatelessSrcContentFromMaster((IValueSrcContent<?>) vPrx.getWspLink().getLinked().getValue());
      vWspRoot.forceSrcUri("/~air/".concat(vPrx.getPublicScId()));
      return vWspRoot;
    }
    return null;
  }

  /**
   * The provider-driven variant. Nodes are built without context, and when the walk reaches a
   * master with the WSP extension, the definition is created and set on that node and null ends
   * the chain. Unlike createParentFromChild, it does not look at air or proxy links.
   */
  protected static StatelessSrcNode createParentFromChildMaster(StatelessSrcNode pChild, OdbWspProvider pWspProvider) {
    IValueSrcContent<?> vChildMaster = pChild.getMasterValue();
    if (vChildMaster.getExtension(WspOdbTypes.WSP) != null) {
      pChild.setWspDef(pWspProvider.createWspDefFromValue(vChildMaster));
      return null;
    }
    final IValueRevLinks<?> vRevLinks = vChildMaster.getOwnerRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
    if (vRevLinks == null) return null;
    final ILink vLink = vRevLinks.getFirstLink();
    if (vLink == null) return null;
    StatelessSrcNode vParent = createSrcContentFromValue((IValueSrcContent<?>) vLink.getLinker().getValue());
    vParent.setNodeLnkParent(createParentFromChildMaster(vParent, pWspProvider));
    return vParent;
  }

  /**
   * Climbs from pValue until it reaches a value with the WSP extension. At each step it takes the
   * has-child parent, else the air workspace link, else the proxy's workspace link. Returns null
   * when pValue is null.
   */
  protected static IValueSrcContent<?> lookForWspFromMaster(IValueSrcContent<?> pValue) {
    IValueSrcContent<?> vP = pValue;
    while (vP != null && vP.getExtension(WspOdbTypes.WSP) == null) {
      final ValueRevLinksUUBsp<?> vParentLink = vP.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
      IRecordStruct<IValueSrcContent<?>> vRecParent = vParentLink != null ? vParentLink.getLinker() : null;
      if (vRecParent == null) {
        final ValueLinkAirWsp vLinkAir = vP.getExtension(WspOdbTypes.LINK_AIR_WSP);
        if (vLinkAir != null) {
          vRecParent = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vLinkAir.getLinked();
        } else {
          final ValueProxy vPrx = vP.getExtension(WspOdbTypes.PROXY);
          if (vPrx != null) vRecParent = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vPrx.getWspLink().getLinked();
        }
      }
      vP = vRecParent.getValue();
    }
    return vP;
  }

  /**
   * The definition is looked up by the root's content name. Null when no root is found.
   */
  public static OdbWspDefinition findWspDefFromContentValue(IValueSrcContent<?> pValue, OdbWspProvider pWspProvider) {
    IValueSrcContent<?> vWspRoot = findWspRootFromContentValue(pValue);
    if (vWspRoot == null) {
      return null;
    }
    return pWspProvider.getWspDefinition(vWspRoot.getContentName());
  }


  /**
   * Returns the first value up the has-child links that carries WSP. When there is no parent link,
   * it takes a task's workspace owner, an air link or a proxy link, checked in that order.
   */
  public static IValueSrcContent<?> findWspRootFromContentValue(IValueSrcContent<?> pValue) {
    if (pValue == null) {
      return null;
    }
    // Est-ce le wsp root
    if (pValue.getExtension(WspOdbTypes.WSP) != null) {
      return pValue;
    }

    // Sinon remonter le chemin
    final IValueRevLinks<?> vRevLinks = pValue.getOwnerRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
    final ILink vLink = vRevLinks != null ? vRevLinks.getFirstLink() : null;
    if (vLink != null) {
      return findWspRootFromContentValue((IValueSrcContent<?>) vLink.getLinker().getValue());
    }

    // Gestion task (IOW annot): On prend le pere direct
    final ValueTask vTask = pValue.getExtension(WspOdbTypes.TASK);
    if (vTask != null) {
      final ValueLinkActWsp<?, ?> vLinkWsp = vTask.getWspOwner();
      // A task whose workspace owner link has no target gives null.
      if (vLinkWsp.getLinked() == null) {
        return null;
      }
      return (IValueSrcContent<?>) vLinkWsp.getLinked().getValue();
    }

    // Gestion Air : On prend l'air source
    final ValueLinkAirWsp vAir = pValue.getExtension(WspOdbTypes.LINK_AIR_WSP);
    if (vAir != null) {
      return (IValueSrcContent<?>) vAir.getLinked().getValue();
    }
      
    // Gestion Prx : On prend la source du wsp associé au prx
    final ValueProxy vPrx = pValue.getExtension(WspOdbTypes.PROXY);
    if (vPrx != null) {
      return (IValueSrcContent<?>) vPrx.getWspLink().getLinked().getValue();
    }

    // Si on est arrivé là, le root n'est pas trouvé
    return null;
  }
}
