/*
 * Exposes one workspace source node, identified by its URI, that is stored in the database, and
 * adds versioning, drv and drf aspects on top of a writable node. Most operations first resolve
 * the node's stateless counterpart through getStatelessNode. That method tries a pending session
 * first, then the thread-local database's retained-object map, and otherwise rebuilds the node
 * from the workspace master root and caches it in that map. Each mutating operation opens a
 * transaction, runs an optimistic update, and on failure rolls back and rethrows. On success it
 * commits and dispatches change events to the workspace definition.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.drf.IDrfAspect;
import com.velvevo.src.feature.drf.SrcFeatureDrf;
import com.velvevo.src.feature.drf.EDrfState;
import com.velvevo.src.feature.drv.IDrvAspect;
import com.velvevo.src.feature.drv.SrcFeatureDrv;
import com.velvevo.src.feature.drv.EDrvState;
import com.velvevo.src.feature.search.ISearchAspect;
import com.velvevo.src.feature.versions.IVersionableNodeAspect;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrf;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrv;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoMeta;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshotRoot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspDefinitionDrf;
import eu.velvevo.wspodb.wsp.OdbWspDefinitionDrv;
import eu.velvevo.wspodb.wsp.vers.NetVersionEngine;

import java.util.ArrayList;
import java.util.List;

public class OdbWspSrcNode extends OdbWritableSrcNode implements IVersionableNodeAspect, IDrvAspect, IDrfAspect {
  /**
   * Event types for meta changes to drv and drf state: markOverrideDone dispatches the drv one and
   * commitDraft the drf one.
   */
  public static final UriEventType URIEVENTTYPE_DRV = new UriEventType.UriEventTypeMeta(SrcFeatureDrv.DATAKEY_DRV_STATE);
  public static final UriEventType URIEVENTTYPE_DRF = new UriEventType.UriEventTypeMeta(SrcFeatureDrf.DATAKEY_DRF_STATE);

  public OdbWspSrcNode(OdbWspDefinition pWspDefinition, String pUri) {
    super(pWspDefinition, pUri);
  }
  
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // The versionable aspect is always this node. The drv and drf aspects are this node only when
    // the workspace definition has the matching subtype, which is what the casts in the drv and
    // drf methods below rely on. Search is answered by the workspace definition itself.
    if(pDefinition == IVersionableNodeAspect.TYPE) {
      return (T)this;
    }
    if(pDefinition == IDrvAspect.TYPE && fWspDefinition instanceof OdbWspDefinitionDrv) {
      return (T)this;
    }
    if(pDefinition == IDrfAspect.TYPE && fWspDefinition instanceof OdbWspDefinitionDrf) {
      return (T)this;
    }
    if(pDefinition == ISearchAspect.TYPE) {
      return (T) fWspDefinition;
    }
    return super.getAspect(pDefinition);
  }

  @Override
  public void createNetVersion(Object... pOptions) throws Exception {
    // Retained objects are cleared after the version is created, so the next getStatelessNode call
    // reloads from the database instead of returning a cached stateless node.
    new NetVersionEngine().createVersion(getStatelessNode(), fWspDefinition, pOptions);
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().clear();
  }

  @Override
  public List<ISrcNode> getNetVersionNodes() throws Exception {
    // Walks the snapshot chain from the newest snapshot through each snapshot's older link, so the
    // list is newest first. The walk stops at a null link or an unresolvable target, and only
    // snapshots carrying a VERSION extension become nodes.
    ArrayList<ISrcNode> vResult = new ArrayList<>();
    StatelessSrcNode vStatelessNode = getStatelessNode();
    ValueSnapshotRoot vSnpRoot = vStatelessNode.getWritableValue(true).getExtension(WspOdbTypes.SNAPSHOT_ROOT);
    if (vSnpRoot != null) {
      IValueSrcContent<?> vSnpSrcContent;
      // The update step reads vSnpSrcContent from the body; it is never null there, because the
      // body breaks out first when it is.
      for (IValueLink vLink = vSnpRoot.getLastSnpLnk(); vLink != null; vLink = vSnpSrcContent.getExtension(WspOdbTypes.SNAPSHOT).getOlderSnpLnk()) {
        IRecordStruct<IValueSrcContent<?>> vNext = vLink.getLinked();
        vSnpSrcContent = vNext != null ? vNext.getValue() : null;
        if (vSnpSrcContent == null) {
          break;
        }
        ValueVersion vVers = vSnpSrcContent.getExtension(WspOdbTypes.VERSION);
        if (vVers != null) {
          vResult.add(new OdbVersionSrcNode(fWspDefinition, OdbVersionSrcNode.buildSpecialSrcUriSnapshot(vSnpSrcContent), fWspDefinition.createStatelessSrcContentFromValue(vSnpSrcContent), vStatelessNode));
        }
      }
    }
    return vResult;
  }

  @Override
  public EDrvState getDrvState(boolean pForceToCompute) throws Exception {
    // The cast holds only for drv workspaces, matching the condition under which getAspect exposes
    // IDrvAspect.
    return ((StatelessSrcNodeDrv) getStatelessNode()).getDrvState(pForceToCompute);
  }

  @Override
  public String getDefaultContentAxis() throws Exception {
    return ((StatelessSrcNodeDrv) getStatelessNode()).getDefaultContentAxis();
  }

  @Override
  public boolean deleteOverridenContent(Object... pOptions) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    OptimisticUpdateAbstract<Boolean> vOpUpdt;
    try {
      vDb.begin();
      vOpUpdt = new OptimisticUpdateAbstract<Boolean>(vDb) {
        protected Boolean fResult;
        @Override
        protected void execute() throws Exception {
          StatelessSrcNodeDrv vStateless = (StatelessSrcNodeDrv)getStatelessNode();
          fResult = deleteOverriden(vStateless);
        }

        // If this node deletes nothing itself and its content status is 2, the method recurses
        // into its children and ORs their results together. When the node does delete something,
        // its children are not visited.
        protected boolean deleteOverriden(StatelessSrcNodeDrv pStateless) throws Exception {
          boolean vAtLeastOneDelete = pStateless.deleteOverridenContent(pOptions);
          if(!vAtLeastOneDelete) {
            if(pStateless.getContentStatus()==2) {
              @SuppressWarnings("unchecked")
              List<StatelessSrcNodeDrv> vChildren = (List<StatelessSrcNodeDrv>) (List) pStateless.listChildrenNodes(null);
              for(StatelessSrcNodeDrv vCh : vChildren) {
                vAtLeastOneDelete |= deleteOverriden(vCh);
              }
            }
          } else {
            // After a deletion on this node, pushes its content into history with the
            // delete-current-content option set.
            new OpUpdtPushContentInHisto(fDb).setDeleteCurrentContent(true).execute(pStateless);
          }
          return vAtLeastOneDelete;
        }

        @Override
        public Boolean getResult() {
          return fResult;
        }
      };
      vOpUpdt.call();
    } catch (Exception e) {
      vDb.rollback();
      throw e;
    }
    // Commit is reached only when the update did not throw. Clearing retained objects afterwards
    // drops stateless nodes cached before the change.
    vDb.commit();
    vDb.getRetainedObjects().clear();
    // A content-changed event is sent only when at least one node deleted something.
    if(vOpUpdt.getResult()) {
      fWspDefinition.dispatchSrcContentChanged(this, null, true);
    }
    return vOpUpdt.getResult();
  }

  @Override
  public EDrvState markOverrideDone(Object... pOptions) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    EDrvState vResult;
    try {
      vDb.begin();
      // The state returned is read again after marking, so the caller gets the post-mark drv
      // state.
      vResult = new OptimisticUpdateAbstract<EDrvState>(vDb) {
        @Override
        protected void execute() throws Exception {
          StatelessSrcNodeDrv vNode = (StatelessSrcNodeDrv) getStatelessNode();
          vNode.markOverrideDone(null, pOptions);
          // Etat du noeud une fois marqué
          fResult = vNode.getDrvState(false);
        }
      }.call();
    } catch (Exception e) {
      vDb.rollback();
      throw e;
    }
    vDb.commit();
    vDb.getRetainedObjects().clear();
    // Dispatched on every successful call, whether or not the state actually changed.
    fWspDefinition.dispatchSrcMetaChanged(this, URIEVENTTYPE_DRV);
    return vResult;
  }

  @Override
  public EDrfState getDrfState(boolean pForceToCompute) {
    return ((StatelessSrcNodeDrf) getStatelessNode()).getDrfState(pForceToCompute);
  }


  @Override
  public boolean commitDraft(Object... pOptions) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    OptimisticUpdateAbstract<Boolean> vOpUpdt;
    try {
      vDb.begin();
      vOpUpdt = new OptimisticUpdateAbstract<Boolean>(vDb) {
        protected Boolean fResult;

        @Override
        protected void execute() throws Exception {
          StatelessSrcNodeDrf vNode = (StatelessSrcNodeDrf) getStatelessNode();
          EDrfState vSt = vNode.getDrfState(false);
          // Only overriden, erased and created drafts can be committed; any other state returns
          // false, and no event is sent.
          if(vSt == EDrfState.overriden || vSt == EDrfState.erased || vSt == EDrfState.created) {
            OdbWspDefinition vWspDefRef = ((OdbWspDefinitionDrf)fWspDefinition).getWspDefRef();
            // Finds the node with the same URI in the reference workspace; the cast assumes that
            // node exists and is writable.
            OdbWritableSrcNode vRefNode = (OdbWritableSrcNode)vWspDefRef.getSrcRootContent().findNodeByUri(getSrcUri());
            switch(vSt) {
            case overriden:
            case created:
              ValueBlob vBlob = vNode.getWritableValue(true).getContent();
              // A draft with existing blob content first pushes the reference's current content
              // into history, then overwrites the reference with the draft blob. A draft without
              // content becomes a folder in the reference.
              if(vBlob!=null && vBlob.isExist()) {
                vRefNode.newOpUpdtPushContentInHisto(fDb).execute();
                vRefNode.getStatelessNode(ScSecurity.isEnhancedSecurity()).writeFrom(vBlob);
                ValueHistoMeta vMeta = vNode.getWritableValue(true).getExtension(WspOdbTypes.HISTO_META);
                if(vMeta != null && vMeta.isFilled()) {
                  // On dépile l'historique qui vient d'être commité
                  newOpUpdtPushContentInHisto(fDb).setDeleteCurrentContent(true).execute();
                }
              } else {
                vRefNode.createAsFolder();
              }
              // Reverting the draft after copying takes this node out of the overriden or created
              // state.
              vNode.revertDraft();
              break;

            case erased:
              vRefNode.removeSrc();
              vNode.revertDraft();
              break;
            }
            fResult = true;
          } else {
            fResult = false;
          }
        }

        @Override
        public Boolean getResult() {
          return fResult;
        }
      };
      vOpUpdt.call();
    } catch (Exception e) {
      vDb.rollback();
      // Exceptions are wrapped in TunneledException here, whereas deleteOverridenContent and
      // markOverrideDone rethrow them unchanged.
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // A successful commit notifies both the draft workspace (drf meta) and the reference workspace
    // (content).
    if(vOpUpdt.getResult()) {
      fWspDefinition.dispatchSrcMetaChanged(this, URIEVENTTYPE_DRF);
      ((OdbWspDefinitionDrf)fWspDefinition).getWspDefRef().dispatchSrcContentChanged(this, null, true);
    }
    return vOpUpdt.getResult();
  }

  @Override
  public boolean revertDraft(Object... pOptions) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    OptimisticUpdateAbstract<Boolean> vOpUpdt;
    try {
      vDb.begin();
      vOpUpdt = new OptimisticUpdateAbstract<Boolean>(vDb) {
        protected Boolean fResult;

        @Override
        protected void execute() throws Exception {
          StatelessSrcNodeDrf vNode = (StatelessSrcNodeDrf) getStatelessNode();
          EDrfState vSt = vNode.getDrfState(false);
          if(vSt == EDrfState.overriden || vSt == EDrfState.erased || vSt == EDrfState.created) {
            fResult = vNode.revertDraft(pOptions);
            // The history push with the delete-current-content option runs only when the revert
            // succeeded and the state was overriden, not erased or created.
            if(fResult && vSt == EDrfState.overriden) {
              new OpUpdtPushContentInHisto(fDb).setDeleteCurrentContent(true).execute();
            }
          } else {
            fResult = false;
          }
        }

        @Override
        public Boolean getResult() {
          return fResult;
        }
      };
      vOpUpdt.call();
    } catch (Exception e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    if(vOpUpdt.getResult()) {
      fWspDefinition.dispatchSrcContentChanged(this, null, true);
    }
    return vOpUpdt.getResult();
  }

  protected StatelessSrcNode getStatelessNode() {
    return getStatelessNode(ScSecurity.isEnhancedSecurity());
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pEnhancedSecurity) {
    // Lookup order: pending session, then the per-database retained map keyed by this node, then a
    // fresh load. Only a fresh load is stored in the map.
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    if(vResult != null) return vResult;
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
    if(vResult != null) return vResult;
    IValueSrcContent<?> vWspValue = (IValueSrcContent) vDb.loadValue(fWspDefinition.getRootRidMaster());
    // Builds the stateless tree from the master root record, detaches it from any parent link, and
    // looks up this node's URI.
    vResult = (StatelessSrcNode) fWspDefinition.createStatelessSrcContentFromMaster(vWspValue).setNodeLnkParent(null).findNodeByUri(fUri);
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

  @Override
  protected void appendHistoEntries(StatelessSrcNode pLiveStartPoint, StatelessSrcNode pLiveNode, String pSuffixHistoUri, List<ISrcNode> pListToAppend) {
    IValueSrcContent<?> vLiveSrc = pLiveNode.getWritableValue(false);
    if(vLiveSrc==null) return;
    ValueHistoRoot vHistoRoot = vLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT);
    if(vHistoRoot==null) return;
    IValueLink vLink = vHistoRoot.getOlderEntry();
    if(vLink==null || vLink.getLinked()==null) {
      return;
    }
    while(vLink != null && vLink.getLinked() != null) {
      IValueSrcContent<?> vHistoEntry = (IValueSrcContent<?>) vLink.getLinked().getValue();
      if(vHistoEntry!=null) {
        pListToAppend.add(new OdbHistorySrcNode(fWspDefinition, OdbHistorySrcNode.buildSpecialSrcUriHisto(pLiveStartPoint, vHistoEntry, pSuffixHistoUri), new StatelessSrcNode(vHistoEntry, fWspDefinition), pLiveNode));
        vLink = vHistoEntry.getExtension(WspOdbTypes.LINK_OLDER_HISTO);
      } else {
        // An unresolved entry ends the walk rather than skipping to further entries.
        vLink = null;
      }
    }
  }

}
