/*
 * Defines a derived workspace, built from a derived source-content value that links to a master
 * workspace and names a derivation axis and a default source find path. Stateless source nodes are
 * made either from derived values or from master sources along that axis. Iterating this
 * workspace's sources walks the master's sources and follows their reverse "has master" links
 * named by the axis. Property updates, creation and deletion keep other workspaces' caches
 * current: the master and the workspaces reached through the default source find path are asked to
 * refresh their list of workspaces to inform. The property element and the exported configuration
 * add the axis, the master code and the find path to what the parent class writes.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.feature.drv.SrcFeatureDrv;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrv;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvWsp;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class OdbWspDefinitionDrv extends OdbWspDefinition {
  public static final String WSPPROPS_ATT_DRV_MASTER_WSP = "drvMasterWsp";
  public static final String WSPPROPS_ATT_DRV_AXIS = "drvAxis";
  public static final String WSPPROPS_ATT_DRV_DEFAULTSRCFINDPATH = "drvDefaultSrcFindPath";
  /**
   * Serves both as the option key that getWspProperties reads and as the attribute name it writes.
   */
  public static final String WSPPROPS_ATT_DRVWSPUSEDBY = "drvWspUsedBy";

  /**
   * Axe de dériv de cette wsp dérivé
   */
  protected String fDrvAxis;

  /**
   * Chaine permettant de trouver a partir d'une source comment accéder à la source dérivé par défaut
   */
  protected String[] fDefaultSrcFindPath;

  /**
   * Rid de la wsp maitre
   */
  protected ORID fMasterWspRid;

  /**
   * Code de la wsp maitre
   */
  protected String fMasterWspCode;

  public OdbWspDefinitionDrv(OdbWspProvider pWspProvider, ValueDrvSrcContent pValueSrcContent) {
    fWspRid = pValueSrcContent.getMainRecord().getIdentity();
    fWspCode = pValueSrcContent.getExtension(WspOdbTypes.SCID).getScId();
    fWspProvider = pWspProvider;

    // The axis has to be set before refreshWsp runs below, because refreshWsp builds the title
    // from fDrvAxis.
    fDrvAxis = pValueSrcContent.getDrvAxis();
    IValueSrcContentId<?> vValueMaster = pValueSrcContent.getMaster();
    fMasterWspRid = vValueMaster.getMainRecord().getIdentity();
    fMasterWspCode = vValueMaster.getScId().getScId();

    // The root source node is created with an empty path.
    fSrcRootContent = new OdbWspSrcNode(this, "");
    //les propriétés sont lu à la volée dans les valeurs sources
    refreshWsp(pValueSrcContent);
    // The ext and air settings come from the master workspace's WSP extension, not from this
    // workspace's own value.
    refreshWspFromMaster(vValueMaster);
  }

  @Override
  public ORID getRootRidMaster() {
    // For a derived workspace, the root master is the master workspace's record.
    return fMasterWspRid;
  }

  @Override
  public StatelessSrcNode createStatelessSrcContentFromValue(IValueSrcContent<?> pValueSrc) {
    // Derived values become derived nodes bound to this workspace's axis and find path; any other
    // value type falls back to the parent-class node.
    if (pValueSrc instanceof ValueDrvSrcContent) {
      return StatelessSrcNodeDrv.getDrvFromValue((ValueDrvSrcContent) pValueSrc, this, fDrvAxis, fDefaultSrcFindPath);
    }
    return super.createStatelessSrcContentFromValue(pValueSrc);
  }

  @Override
  public StatelessSrcNode createStatelessSrcContentFromMaster(IValueSrcContent<?> pMasterSrc) {
    // Master sources that carry a TASK extension become annotation nodes instead of derived nodes.
    if (pMasterSrc.getExtension(WspOdbTypes.TASK) != null) {
      return new StatelessSrcAnnot(pMasterSrc, this);
    }
    return StatelessSrcNodeDrv.getDrvFromMaster(pMasterSrc, this, fDrvAxis, fDefaultSrcFindPath);
  }

  @Override
  public ORID getOrCreateWritableRidFromMaster(ORID pMasterRid, IDatabase pDb) {
    IValueSrcContent<?> vMaster = pDb.loadValue(pMasterRid);
    // Builds the derived node for this axis from the loaded master source.
    StatelessSrcNodeId vStateless = StatelessSrcNodeDrv.getDrvFromMaster(vMaster, this, fDrvAxis, fDefaultSrcFindPath);
    // getPhysicScId is called with true before the writable value is read; its return value is not
    // kept.
    vStateless.getPhysicScId(true);
    return vStateless.getWritableValue(false).getMainRecord().getIdentity();
  }

  @Override
  public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception {
    // On ne peut pas supprimer une wsp dérivé si cette wsp est utilisée comme source par une autre wsp dérivée
    IRecordStruct<IValueSrcContent<?>> vWspRec = getDbDriver().getThreadLocalDatabase().load(fWspRid);
    // These reverse links point from other derived workspaces that use this one as a default
    // source.
    IValueRevLinks<?> vRevLinks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRV_DEFAULTSRC);
    if (vRevLinks != null) {
      for (ILink vLink : vRevLinks.getLinks()) {
        IRecordStruct<IValueSrcContent<?>> vRec = vLink.getLinker();
        // Linkers with content status -1 are ignored. Any other status aborts the delete with
        // ScException before the parent-class delete runs.
        if (vRec.getValue().getContentStatus() != -1) {
          throw new ScException("Delete this wsp is not allowed : this wsp is used by an other derivated wsp.");
        }
      }
    }
    super.deleteWsp(pDeleteParams);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void updateWspProps(IValueSrcContent<?> pWspValue, Map<String, Object> pParams) {
    // on va essayer de trouvé la source dérivé par défaut à la main
    // si elle change alors il fraudra metre à jour le cache des autre WSPs
    List<String> vDrvDefaultSrcFindPath = (List<String>) pParams.get("drvDefaultSrcFindPath");
    ValueDrvWsp vDrvWsp = pWspValue.getOrCreateExtension(WspOdbTypes.DRV_WSP);
    List<IValueLink> vOldDefaultSrcFindWsps = vDrvWsp.getDefaultSrcFindWsps();
    // Records the main records of the previous default-source workspaces, so each one can be
    // matched against the new list.
    HashSet<IRecordStruct<IValueSrcContent<?>>> vWspChanges = null;
    if (vOldDefaultSrcFindWsps != null) {
      vWspChanges = new HashSet<IRecordStruct<IValueSrcContent<?>>>();
      for (IValueLink vLink : vOldDefaultSrcFindWsps) {
        vWspChanges.add(vLink.getLinked());
      }
    }
    // The new workspaces are resolved from the master workspace by following the given path. With
    // no path there is no list.
    List<IValueSrcContent<?>> vNewDefaultSrcFindWsps = vDrvDefaultSrcFindPath != null ? OdbWspProvider.findDrvDefaultSrcFindWsps(getMasterWsp(pWspValue.getMainRecord().getDb()), vDrvDefaultSrcFindPath) : null;
    vDrvWsp.setDefaultSrcFindWsps(vNewDefaultSrcFindWsps);
    // The parent-class update runs after the new list has been stored on the DRV_WSP extension.
    super.updateWspProps(pWspValue, pParams);
    // When there was no previous list, vWspChanges is null and every used wsp is treated as new.
    if (vNewDefaultSrcFindWsps != null) {
      // On met à jour les wsp nouvellement utilisées
      for (IValueSrcContent<?> vWspUsed : vNewDefaultSrcFindWsps) {
        // remove returns true only for a workspace that was already used, so such workspaces are
        // skipped here and drop out of the set. Example: old {A, B} and new [B, C]; B is removed
        // from the set, and C is refreshed as newly used.
        if (vWspChanges == null || !vWspChanges.remove(vWspUsed.getMainRecord())) {
          // c'est une nouvelle wsp utilisée
          IHWorkspace vWsp = fWspProvider.getWspIfAvailable(vWspUsed.getExtension(WspOdbTypes.SCID).getScId());
          if (vWsp != null) {
            ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspUsed);
          }
        }
      }
    }
    // On met à jour les wsp qui ne sont plus utilisées
    if (vWspChanges != null) {
      // Only the workspaces that are no longer used are left at this point (A in the example
      // above), and each gets its cache refreshed.
      for (IRecordStruct<IValueSrcContent<?>> vWspNotUsed : vWspChanges) {
        IHWorkspace vWsp = fWspProvider.getWspIfAvailable(vWspNotUsed.getValue().getExtension(WspOdbTypes.SCID).getScId());
        if (vWsp != null) {
          ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspNotUsed.getValue());
        }
      }
    }
  }

  public String getMasterWspCode() {
    return fMasterWspCode;
  }

  /**
   * Loads the master workspace value through the given database rather than the thread-local one.
   */
  protected IValueSrcContent<?> getMasterWsp(IDatabase pDb) {
    return pDb.loadValue(fMasterWspRid);
  }

  @Override
  public Element getWspProperties(Object... pOptions) {
    Element vResult = super.getWspProperties(pOptions);
    vResult.setAttribute(WSPPROPS_ATT_DRV_AXIS, fDrvAxis);
    vResult.setAttribute(WSPPROPS_ATT_DRV_MASTER_WSP, fMasterWspCode);
    // La wsp est elle utilisée par des wsp dérivées ?
    String vWspDrvUsedBy = (String) Options.get(pOptions, WSPPROPS_ATT_DRVWSPUSEDBY);
    if (vWspDrvUsedBy != null) {
      final StringBuilder vSb = PoolBuffers.popStringBuilder();
      final IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) getDbDriver().getThreadLocalDatabase().load(fWspRid);
      final IValueRevLinks<?> vRevLinks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRV_DEFAULTSRC);
      if (vRevLinks != null) {
        for (ILink vLink : vRevLinks.getLinks()) {
          final ValueDrvSrcContent vWspDrv = (ValueDrvSrcContent) vLink.getLinker().getValue();
          if (vWspDrvUsedBy.equals("all") || vWspDrv.getContentStatus() >= 0) {
            // Each axis is followed by a space. For axes "en" and "de" the buffer holds "en de ".
            vSb.append(vWspDrv.getDrvAxis()).append(' ');
          }
        }
      }
      // Si vSb n'est pas vide alors on retire le dernier espace, puis on ajoute l'attribut drvWspUsedBy
      if (vSb.length() > 0) {
        // Drops the trailing space, giving "en de".
        vSb.setLength(vSb.length() - 1);
        vResult.setAttribute(WSPPROPS_ATT_DRVWSPUSEDBY, PoolBuffers.getStringAndFreeStringBuilder(vSb));
      }
    }
    // Si le tableau n'est pas vide on l'ajoute
    if (fDefaultSrcFindPath != null && fDefaultSrcFindPath.length > 0) {
      final StringBuilder vSb = PoolBuffers.popStringBuilder();
      // Joins the path with single spaces and no trailing space. ["a", "b", "c"] gives "a b c".
      int vLastIndex = fDefaultSrcFindPath.length - 1;
      for (int i = 0; i < vLastIndex; i++) {
        vSb.append(fDefaultSrcFindPath[i]).append(' ');
      }
      vSb.append(fDefaultSrcFindPath[fDefaultSrcFindPath.length - 1]);
      vResult.setAttribute(WSPPROPS_ATT_DRV_DEFAULTSRCFINDPATH, PoolBuffers.getStringAndFreeStringBuilder(vSb));
    }
    return vResult;
  }

  @Override
  public void refreshWsp(IValueSrcContent<?> pValueSrcContent) {
    ValueWsp vWsp = pValueSrcContent.getExtension(WspOdbTypes.WSP);
    // The cast requires the value to be a ValueDrvSrcContent.
    ValueWsp vMasterWsp = ((ValueDrvSrcContent) pValueSrcContent).getMaster().getExtension(WspOdbTypes.WSP);

    //Si la wsp maitre a un titre, on l'ajoute devant l'axe de dérivation
    fWspTitle = vMasterWsp != null ? vMasterWsp.getTitle() + " - " + fDrvAxis : fDrvAxis;
    // The description comes from this workspace's own WSP extension, not from the master's.
    fWspDesc = vWsp != null ? vWsp.getDescription() : null;
    // The find path is read from the DRV_WSP extension, so this extension must be present on the
    // value.
    fDefaultSrcFindPath = pValueSrcContent.getExtension(WspOdbTypes.DRV_WSP).getDefaultSrcFindPath();
    initPublicWsp(vWsp);
  }

  /**
   * The given value is ignored, so this override always sets the flag to false.
   */
  @Override
  protected void initPublicWsp(ValueWsp pValueWsp) {
    // Une wsp driv ne peut jamais etre public
    fPublicWsp = false;
  }

  protected void refreshWspFromMaster(IValueSrcContentId<?> pValueMaster) {
    ValueWsp vValueWspMatser = pValueMaster.getExtension(WspOdbTypes.WSP);
    initExtIt(vValueWspMatser);
    initAirIt(vValueWspMatser);
  }

  @Override
  protected void onWspPropsParentUpdated(OdbWspDefinition pParentWsp, IValueSrcContentId<?> pValueSrcContent, boolean pDispatchEvent) {
    // Refreshes the master-derived settings before the parent-class handling runs.
    refreshWspFromMaster(pValueSrcContent);
    super.onWspPropsParentUpdated(pParentWsp, pValueSrcContent, pDispatchEvent);
  }

  @Override
  public boolean isFieldInStateless(String pDataKey) {
    // Beyond the keys the parent class accepts, the derivation state, forced state and
    // axis-default-content keys are stateless. They are compared with ==, so callers must pass the
    // constant instances themselves.
    if (super.isFieldInStateless(pDataKey)) return true;
    if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE) return true;
    if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE_FORCED) return true;
    if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_AXISDEFAULTCONTENT) return true;
    return false;
  }

  @Override
  protected void deletePermanentlySrcTree(IDatabase pDb, IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // Deletes the derived record of every master source that has one on this axis.
    Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = getWspSrcIt(pWspRec);
    while (vIt.hasNext()) {
      pDb.delete(vIt.next());
      // Once the current transaction holds more entries than the threshold, it is committed and a
      // new one begun, which keeps each transaction bounded during mass deletes.
      if (((Collection) pDb.getTransaction().getCurrentRecordEntries()).size() > sThresholdTransactionSizeOnMassiveOperations) {
        pDb.commit();
        pDb.begin();
      }
    }
  }

  @Override
  public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspSrcIt(IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // The derived sources are found from the master's source tree, because the derived workspace
    // has no tree of its own to walk.
    IValueSrcContent<?> vMaster = ((ValueDrvSrcContent) pWspRec.getValue()).getMaster();
    final Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = getWspMasterIt((IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vMaster.getMainRecord());
    return new IteratorBufferedNextBase<IRecordStruct<IValueSrcContent<?>>>() {
      @Override
      public boolean hasNext() {
        // fNext holds a record that has been found but not yet returned, so repeated hasNext calls
        // do not advance the master iterator.
        if (fNext != null) return true;
        // Skips null master entries and master sources that have no derived source named by this
        // axis.
        while (fNext == null && vIt.hasNext()) {
          IRecordStruct<IValueSrcContent<?>> vNext = vIt.next();
          // Pour chaque source maitre, on cherche la source dérivée sur l'axe de cette wsp
          if (vNext != null) {
            ValueRevLinksNamed vDrvs = vNext.getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
            if (vDrvs != null) {
              // Only the first reverse link named by the axis is taken.
              ILink vLink = vDrvs.getFirstLinkByName(fDrvAxis);
              if (vLink != null) {
                fNext = vLink.getLinker();
              }
            }
          }
        }
        return fNext != null;
      }
    };
  }

  @Override
  protected void xRefreshCacheWspDrvsToInform(IValueSrcContent<?> pValueSrcContent, List<String> pNewCache) {
    // Gathers the codes of derived workspaces that use this content as a default source, skipping
    // those with content status -1.
    ValueRevLinksMUBsp<?> vRevLinksDrv = pValueSrcContent.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_DEFAULTSRC);
    if (vRevLinksDrv != null) {
      for (ILink vLink : vRevLinksDrv.getLinks()) {
        try {
          IValueSrcContent<?> vDrv = (IValueSrcContent<?>) vLink.getLinker().getValue();
          if (vDrv.getContentStatus() != -1) {
            pNewCache.add(vDrv.getExtension(WspOdbTypes.SCID).getScId());
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  @Override
  protected void callLinkedWspForRefreshCacheOnCreateOrDelete() {
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    // The master is refreshed only if its workspace is currently available.
    IHWorkspace vWsp = fWspProvider.getWspIfAvailable(fMasterWspCode);
    if (vWsp != null) {
      IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) vDb.load(fMasterWspRid);
      ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspRec.getValue());
    }
    // The default-source workspaces are refreshed only when a find path is set. They are read from
    // the stored link list, not resolved again from the path.
    if (fDefaultSrcFindPath != null) {
      // rafraîchit le cache des wsp utilisées comme sources par défaut
      ValueDrvSrcContent vSrcWsp = (ValueDrvSrcContent) vDb.loadValue(fWspRid);
      ValueDrvWsp vDrvWsp = vSrcWsp.getExtension(WspOdbTypes.DRV_WSP);
      ValueList<IValueLink> vListDrvUsed = vDrvWsp.getDefaultSrcFindWsps();
      if (vListDrvUsed != null) {
        for (IValueLink vValueLink : vListDrvUsed) {
          IRecordStruct<IValueSrcContent<?>> vWspUsed = vValueLink.getLinked();
          // Reuses vWsp for each used workspace; unavailable ones are skipped.
          vWsp = fWspProvider.getWspIfAvailable(vWspUsed.getValue().getExtension(WspOdbTypes.SCID).getScId());
          if (vWsp != null) {
            ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspUsed.getValue());
          }
        }
      }
    }
  }

  @Override
  protected void exportConfigAttrParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    // The master is written as a placeholder. A master code of "docs" gives "${docs}".
    StringBuilder vSb = new StringBuilder(16).append("${").append(fMasterWspCode).append("}");
    pWriter.writeAttribute("wspMaster", vSb);
    pWriter.writeAttribute(WSPPROPS_ATT_DRV_AXIS, fDrvAxis);
  }

  @Override
  protected void exportConfigTagsParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    if (fDefaultSrcFindPath != null) {
      // Writes the find path as an array of strings under the drvDefaultSrcFindPath key.
      XonSerializer vXon = new XonSerializer(pWriter);
      vXon.key("drvDefaultSrcFindPath").startArray();
      for (String vAxis : fDefaultSrcFindPath) {
        vXon.valString(vAxis);
      }
      vXon.endArray();
    }
  }

  @Override
  public List<Object> listDependencies() {
    // With no find path, the only dependency is the master, returned as an immutable
    // single-element list.
    if (fDefaultSrcFindPath == null) return Collections.singletonList(fMasterWspCode);

    // The list is sized for the master plus one entry per path element, but it is filled from the
    // stored default-source links.
    final List<Object> vResult = new ArrayList<Object>(fDefaultSrcFindPath.length + 1);
    // les dépendances des dérivées sont la wsp de base (maitre) et les wsp sources de par défaut sur les différentes dérivations (ex index)
    vResult.add(fMasterWspCode);
    IValueSrcContent<?> vWspSrc = getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    @SuppressWarnings("unchecked")
    ValueList<IValueLink> vList = vWspSrc.getExtension(WspOdbTypes.DRV_WSP).getDefaultSrcFindWsps();
    if (vList != null) {
      for (int i = 0; i < vList.size(); i++) {
        IRecordStruct<ValueDrvSrcContent> vWspDrv = vList.get(i).getLinked();
        // Links with no linked record add no dependency.
        if (vWspDrv != null) {
          vResult.add(vWspDrv.getValue().getScId().getScId());
        }
      }
    }
    return vResult;
  }
}
