package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.clone.ECloneComparison;
import com.velvevo.src.feature.clone.ECloneOverride;
import com.velvevo.src.feature.clone.ECloneType;
import com.velvevo.src.feature.clone.ICloneAspect;
import com.velvevo.src.feature.clone.SrcFeatureClone;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.history.IRestorableNodeAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.TimestampObsoleteException;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.struct.IDeletePermanentlyAdapter;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueLinkAirWsp;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.ValueScIdAliases;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshotRoot;
import eu.velvevo.wspodb.struct.lib.prx.ECloneMode;
import eu.velvevo.wspodb.struct.lib.prx.ValueClone;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implémentation de la "sc-clé" d'une source.<br/>
 * Une source identifiée devient persistente (persistance dans l'OrientDB).
 * 
 */
public class StatelessSrcNodeId extends StatelessSrcNode implements IIdAspect, ISrcTaskHandler, IRestorableNodeAspect, ICloneAspect {

  /**
   * Met ce noeud dans l'air de son wsp (collection "air", voir OdbWspDefinition.addEntry) : il est détaché de son parent et lié
   * à la racine du wsp pWspRid par LINK_AIR_WSP. A appeler dans une transaction.
   */
  public void moveToAir(ORID pWspRid) {
    detachNodeFromParentContext(this);
    getMasterValue().getOrCreateExtension(WspOdbTypes.LINK_AIR_WSP).setLinkedId(pWspRid);
    save(true);
  }

  // Opération suite à un move, donc perte d'une identité,
  protected static void detachNodeFromParentContext(StatelessSrcNode pNode) {
    // Only a node that still has a parent is detached. A root node returns immediately.
    StatelessSrcNode vParent = (StatelessSrcNode) pNode.getNodeLnkParent();
    if (vParent == null)
      return;
    // A node whose parent is fake lives in the air space, attached through the LINK_AIR_WSP
    // extension and not through the parent's child map.
    if (vParent.fIsParentFake) {
      ValueLinkAirWsp vLinkAirWsp = pNode.getMasterValue().getExtension(WspOdbTypes.LINK_AIR_WSP);
      if (vLinkAirWsp != null) {
        // On supprime le lien air
        pNode.getMasterValue().deleteExtension(WspOdbTypes.LINK_AIR_WSP);
        // Sauvegarde du Node, pour être cohérent avec la sauvegarde du parent ci dessous
        pNode.save(true);
      }
    } else {
      // On supprime la source des enfants du parent. Il n'y a rien d'autre à faire car l'objet "this" reçoit la valeur Orient de pNodeFrom.
      vParent.getMasterValue().removeChild(pNode.getContentName());
      // The save is forced so the parent's child map is written without the moved node.
      vParent.save(true);
    }
  }

  /**
   * This iterator lazily turns task rev-link entries into annotation nodes, loading one task
   * record per call to hasNext.
   */
  protected class TaskIterator extends IteratorBufferedNextBase<ISrcTask> {
    protected Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> fSubIt;
    protected IDatabase fDb;

    public TaskIterator(Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> pSubIt, IDatabase pDb, Object... pOptions) {
      fSubIt = pSubIt;
      fDb = pDb;
    }

    @Override
    public boolean hasNext() {
      // A buffered element that has not been consumed yet is kept, so repeated calls to hasNext do
      // not advance the underlying iterator.
      if (fNext != null)
        return true;
      if (fSubIt.hasNext()) {
        Map.Entry<ValueRevLinkKeyAct, IValue<?>> vEntry = fSubIt.next();
        // Et oui, pas de gestion du sharding revlink en mode stateless :p
        IValueSrcContent<?> vTask = fDb.loadValue(vEntry.getKey().getRid());
        fNext = new StatelessSrcAnnot(vTask, StatelessSrcNodeId.this.getWspDef());
      }
      return fNext != null;
    }
  }

  public StatelessSrcNodeId(IValueSrcContent pValue, OdbWspDefinition pWspDef) {
    super(pValue, pWspDef);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if (pDefinition == IIdAspect.TYPE)
      return (T) this;
    if (pDefinition == ISrcTaskHandler.TYPE)
      return (T) this;
    // Reading responsibilities creates the RESPS extension, and the writable value, when they are
    // missing. So a read can create data.
    if (pDefinition == IRespAspect.TYPE)
      return (T)getWritableValue(true).getOrCreateExtension(WspOdbTypes.RESPS).initPublicResps(this);
    if (pDefinition == IRestorableNodeAspect.TYPE)
      return (T) this;
    if (pDefinition == ICloneAspect.TYPE)
      return (T) this;
    return super.getAspect(pDefinition);
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Passing false means no writable value is created. A node that does not exist, or has never
    // been saved, is reported as not removed.
    IValueSrcContent<?> vSrcValue = getWritableValue(false);
    if (vSrcValue == null || vSrcValue.getMainRecord().getIdentity().isNew())
      return false;
    // Removal is a soft delete: status -1 puts the node in the trash, and restoreNode can bring it
    // back.
    setStatus(-1);
    save(true);
    return true;
  }

  protected boolean removeSrcByDelete() throws Exception {
    // This is the physical removal from the parent class, kept apart from the overridden
    // removeSrc, which only moves the node to the trash.
    return super.removeSrc();
  }

  @Override
  public String getSrcId(boolean pCreateIfNone) {
    return SrcFeatureIds.buildSrcIdFromIdValue(getPublicScId(pCreateIfNone));
  }

  public String getPublicScId(boolean pCreateIfNone) {
    // newSrcId() exécuté, fMasterValue est forcément != null
    IValueSrcContentId<?> vMaster = (IValueSrcContentId<?>) getMasterValue();
    // The ScId is taken from the master value. getPhysicScId reads it from the writable value
    // instead, and the two can differ.
    String vScId = vMaster.getScId().getScIdIfExist();
    // TODO : Ne peut pas retourner null si pCreateIfNone : vérifier que dans le code on n'intialise jamais le fScId avec null
    if (pCreateIfNone && vScId == null) {
      vScId = vMaster.getScId().getScId();
      save(false);
    }
    return vScId;
  }

  public void setPublicScId(String pScId) {
    // newSrcId() exécuté, fMasterValue est forcément != null
    IValueSrcContentId<?> vMaster = (IValueSrcContentId<?>) getMasterValue();
    String vScId = vMaster.getScId().getScIdIfExist();
    // A public ScId can be set only once. Any second attempt throws, even with the same value.
    if (vScId != null)
      throw new ScException("ScId already setted.");
    vMaster.getScId().setScId(pScId);
    save(false);
  }

  public String getPhysicScId(boolean pCreateIfNone) {
    // With pCreateIfNone false and no writable value, this returns null without creating anything.
    IValueSrcContentId<?> vWritable = (IValueSrcContentId) getWritableValue(pCreateIfNone);
    if (vWritable == null)
      return null;
    String vScId = vWritable.getScId().getScIdIfExist();
    if (pCreateIfNone && vScId == null) {
      vScId = vWritable.getScId().getScId();
      save(false);
    }
    return vScId;
  }

  @Override
  public void fillField(IDatasCollector pFieldsToCollect, String pDataKey) throws Exception {
    // Hook pour ne pas collecter les champs de type et de comparaison de clone
    if (pDataKey == SrcFeatureClone.DATAKEY_CLN_TYPE || pDataKey == SrcFeatureClone.DATAKEY_CLN_COMPARE) {
        return;
    }
    
    super.fillField(pFieldsToCollect, pDataKey);

  }

  @Override
  public Appendable appendSrcIdAsSafeFsPath(Appendable pBufToAppend, String pSrcId, boolean pSplitInSubFolders) {
    return ScIdFactoryMgr.appendSrcIdAsSafeFsPath(pBufToAppend, pSrcId, pSplitInSubFolders);
  }

  @Override
  public ISrcNode restoreNode(Object... pOptions) throws Exception {
    IValueSrcContent<?> vSrcValue = getWritableValue(true);
    // Only trashed nodes (status -1) are restored. Any other status is left as is, and the node is
    // returned either way.
    if (vSrcValue.getContentStatus() == -1) {
      setStatus(getContentStatusInTrash());
      save(true);
    }
    return this;
  }

  @Override
  public void deletePermanentlyNode(Object... pOptions) {
    IValueSrcContent<?> vSrcValue = getWritableValue(false);
    if (vSrcValue == null)
      return;

    // Nœuds déjà supprimés
    if (vSrcValue.getExtension(WspOdbTypes.SCID).getScIdIfExist() == null)
      return;

    // Nœuds non encore créés
    if (vSrcValue.isPhantomNode())
      return;
    

    // Les snapshot ne sont pas supprimables
    if (vSrcValue.getExtension(WspOdbTypes.SNAPSHOT) != null)
      throw new ScException("Snapshot can not be deleted permanently : " + getSrcUri());

    // Suppression des enfants
    listChildrenNodesAll(new ListFilterBase<ISrcNode>() {
      @Override
      public boolean add(ISrcNode pEntry) {
        pEntry.getAspect(IRestorableNodeAspect.TYPE).deletePermanentlyNode(pOptions);
        return true;
      }
    });
    
    // Suppression du contenu : structures et extensions
    vSrcValue.resetContent();
    IValue<?>[] vExtList = vSrcValue.getExtensions();
    for (IValue<?> vExt : vExtList) {
      // Extensions that know how to purge themselves do it through the adapter. The others are
      // simply detached.
      IDeletePermanentlyAdapter vAdapter = vExt.getAdapted(IDeletePermanentlyAdapter.class);
      if (vAdapter != null) 
        vAdapter.deletePermanently();
      else
        vSrcValue.deleteExtension(vExt.getStruct());
    }
    // Status -2 marks a permanent deletion, unlike -1, which marks trash.
    vSrcValue.setContentStatus(-2);
    save(true);
  }

  // UserName à ajouter en options
  @Override
  public int countTasks(Object... pOptions) {
    // Counting walks the full iterator, so each task record is loaded. A null iterator, meaning no
    // writable value, counts as 0.
    Iterator<ISrcTask> vIt = scanTasks(pOptions);
    if (vIt == null)
      return 0;
    int vCount = 0;
    while (vIt.hasNext()) {
      vCount++;
      vIt.next();
    }
    return vCount;
  }

  // UserName à ajouter en options
  @Override
  public Iterator<ISrcTask> scanTasks(Object... pOptions) {
    IValueSrcContent<?> vSrc = getWritableValue(false);
    if (vSrc == null)
      return null;
    if (Options.isTrue(pOptions, "includeDescendants")) {

      String vAccount = (String) Options.get(pOptions, "involvedUser");
      if (vAccount != null) {
        // Each task found for the user is stored under its record id in the map. This removes
        // duplicates when several accounts or groups lead to the same task.
        return scanTaskForUser(vAccount, vSrc, new HashMap<ORID, ISrcTask>(), pOptions).values().iterator();
      }
      @SuppressWarnings("unchecked")
      Collection<String> vAccounts = (Collection<String>) Options.get(pOptions, "involvedUsers");
      if (vAccounts != null) {
        HashMap<ORID, ISrcTask> vResult = new HashMap<>();
        for (String vAcc : vAccounts) {
          scanTaskForUser(vAcc, vSrc, vResult, pOptions);
        }
        return vResult.values().iterator();
      }
      // TODO : mise en œuvre !
      throw new ScException("not implemented...");

    } else {
      // Without includeDescendants, only tasks linked directly to this node are listed, filtered
      // by the actStage option.
      ValueRevLinksAct vActs = vSrc.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_TASK);
      if (vActs != null) {
        ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = getActMap(vActs, pOptions);
        if (vMap != null)
          return new TaskIterator(vMap.getPojo().entrySet().iterator(), vSrc.getDb(), pOptions);
      }
      return Collections.<ISrcTask> emptyList().iterator();
    }
  }

  // TODO : Mise en œuvre en mode stateless !
  protected HashMap<ORID, ISrcTask> scanTaskForUser(String pAccount, IValueSrcContent<?> pSrc, HashMap<ORID, ISrcTask> pResult, Object... pOptions) {
    // Per-user lookup is supported only on the workspace root, whose URI is empty. Any other node
    // throws.
    if (getSrcUri().equals("")) {
      ORID vWspId = pSrc.getMainRecord().getIdentity();
      try {
        IUser vUser = ThreadUser.getUser();
        if (!vUser.getAccount().equals(pAccount))
          vUser = vUser.getAdapted(IUserMgr.class).getUser(pAccount);
        if (vUser == null)
          return pResult;
        IDatabase vDb = pSrc.getDb();

        // On cherche le chemin le plus court dès le départ
        if (Options.isTrue(pOptions, "involvedUserGroups")) {
          IUserGroupable vGroupable = vUser.getAdapted(IUserGroupable.class);
          if (vGroupable != null) {
            String[] vFlattenedGroups = vGroupable.getFlattenedGroups();
            // Groups are used only when the flattened list has more than one entry. Otherwise the
            // user's own rev-links are used below.
            if (vFlattenedGroups != null && vFlattenedGroups.length > 1) {
              IUserMgr vUserMgr = vUser.getAdapted(IUserMgr.class);
              for (String vAcc : vFlattenedGroups) {
                ORID vUserRid = vUserMgr.getUser(vAcc).getAdapted(IOdbUserAdapter.class).getRid();
                IRecordStruct<?> vUserRec = vDb.load(vUserRid);
                ValueRevLinksAct vRevLinks = vUserRec.getRevLinks(WspOdbTypes.REVLINKS_TASK);
                if (vRevLinks != null) {
                  ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = getActMap(vRevLinks, pOptions);
                  if (vRevLinks != null && vActs != null) {
                    for (ValueRevLinkKeyAct vKey : vActs.getPojo().keySet()) {
                      if (!pResult.containsKey(vKey.getRid())) {
                        IValueSrcContent<?> vTask = vDb.loadValue(vKey.getRid());
                        // Only tasks owned by this workspace are kept. A user's tasks can span
                        // several workspaces.
                        if (vTask.getExtension(WspOdbTypes.TASK).getWspOwner().getLinkedId().equals(vWspId))
                          pResult.put(vKey.getRid(), new StatelessSrcAnnot(vTask, getWspDef()));
                      }
                    }
                  }
                }
              }
              return pResult;
            }
          }
        }
        ORID vUserRid = vUser.getAdapted(IOdbUserAdapter.class).getRid();
        IRecordStruct<?> vUserRec = vDb.load(vUserRid);
        ValueRevLinksAct vRevLinks = vUserRec.getRevLinks(WspOdbTypes.REVLINKS_TASK);
        if (vRevLinks == null)
          return pResult;
        ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vActs = getActMap(vRevLinks, pOptions);
        if (vRevLinks == null || vActs == null)
          return pResult;
        for (ValueRevLinkKeyAct vKey : vActs.getPojo().keySet()) {
          if (!pResult.containsKey(vKey.getRid())) {
            IValueSrcContent<?> vTask = vDb.loadValue(vKey.getRid());
            if (vTask.getExtension(WspOdbTypes.TASK).getWspOwner().getLinkedId().equals(vWspId))
              pResult.put(vKey.getRid(), new StatelessSrcAnnot(vTask, getWspDef()));
          }
        }
        return pResult;

      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    } else {
      // TODO : Mise en œuvre !
      throw new ScException("not implemented...");
    }
  }

  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getActMap(ValueRevLinksAct pRevLinks, Object[] pOptions) {
    // When actStage is absent, pending acts are used. An unknown stage name makes valueOf throw
    // IllegalArgumentException.
    String vStage = (String) Options.get(pOptions, "actStage");
    if (vStage != null)
      switch (IAct.ActStage.valueOf(vStage)) {
      case pending:
        return pRevLinks.getPendingActs();
      case completed:
        return pRevLinks.getCompletedActs();
      case forthcoming:
        return pRevLinks.getForthcomingActs();
      }
    return pRevLinks.getPendingActs();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // 0.On remet à plat
    // Comme fMasterValue a été chargée avant le copier-coller,
    // il peut falloir la recharger pour éviter certaines exceptions ORecordStorage.loadIfVersionIsNotLatest updated.
    // Pour ce faire, on s'assure d'abord de la vider du cache.
    getMasterValue().getDb().getRetainedObjects().remove(pFrom.getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE));
    
    // 1. Opération avec une source bateau ?
    StatelessSrcNode vSrcFrom = pFrom.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE);
    if (vSrcFrom != null) {
      // TODO : Gérer l'opération avec une source create en mémoire !
      // Une source qui créée un NullValue ou un PhantomNodeId doit le retourner pour être réutilisé dans le new si nécessaire par la suite...

      // On doit bien remplacer une sourceId
      if (vSrcFrom instanceof StatelessSrcNodeId) {
        StatelessSrcNode vParentTarget = (StatelessSrcNode) getNodeLnkParent();
        //  IValueNode tag root ?
        if (vParentTarget != null) {
          // 2.A. Comportement conditionné par l'existence d'un nœud à remplacer
          int vTargetStatus = getContentStatus();
          // A target with status 0 or below (none, trashed or deleted) is always replaced without
          // asking the callback.
          SrcFeatureCopyMove.IfTargetExist vBehavior = vTargetStatus > 0 ? pIfTargetExist.onTargetExist(pFrom, this, vTargetStatus) : SrcFeatureCopyMove.IfTargetExist.replace;
          switch (vBehavior) {

          case changeTarget:
            // On redirige
            // TODO : savons nous qu'on va sauver le contenu ?...
            SrcFeatureCopyMove.move(pFrom, pIfTargetExist.getNewTarget(pFrom, this, vTargetStatus), pIfTargetExist, pOptions);
            return;

          case mergeChildren:
            // a) On merge les enfants, et on détache le nœud bateau
            if (vTargetStatus != 2) {
              // Si le status est mauvais, on doit le changer et donc récupérer une valeur Orient
              getMasterValue().resetContent(); // On vide le contenu choisi par le master
              // Si le statut était à 'supprimé', on supprime physiquement les enfants de ce node
              if (vTargetStatus == -1) {
                List<ISrcNode> vChildren = listChildrenNodes(null);
                if (vChildren != null)
                  for (ISrcNode vSrcNode : vChildren)
                    vSrcNode.removeSrc();
              }
              // On fixe le status valide
              setStatus(2);
            }
            List<ISrcNode> vFromChildren = vSrcFrom.listChildrenNodes(null);
            if (vFromChildren != null)
              for (ISrcNode vSrcNode : vFromChildren)
                SrcFeatureCopyMove.move(vSrcNode, findNodeChild(vSrcNode.getContentName()), pIfTargetExist, pOptions);
            detachNodeFromParentContext(vSrcFrom);
            // Here the source is merged into this node: this keeps its identity and absorbs the
            // source's ids and links.
            merge2Nodes((StatelessSrcNodeId) vSrcFrom, this);
            // this et l'enfant ne doivent plus être IdentityContentHandler
            ((StatelessSrcNodeId) vSrcFrom).resetSourceAfterMove();
            save(true);
            break;

          case replace:
            // a) On merge tout, et on détache le nœud bateau
            String vTargetName = getContentName();
            detachNodeFromParentContext(vSrcFrom);
            // In replace mode the roles are reversed: the old target is merged into the source,
            // and this node then takes over the source's value.
            merge2Nodes(this, (StatelessSrcNodeId) vSrcFrom);
            // On switch fMasterValue et vFromValue
            switchValues(vSrcFrom);
            // The moved value takes the target's name and is put in the parent's child map under
            // that name.
            getMasterValue().setContentName(vTargetName); // On garde l'ancien nom
            vParentTarget.getMasterValue().putChild(vTargetName, getMasterValue());
            save(true);
            // this doit remplacer sur le port l'objet précédent, pour être à jour, et contextualiser la nouvelle valeur et ne doit plus être IdentityContentHandler
            // l'objet précédent ne doit plus être IdentityContentHandler, au cas où il soit encore conservé
            ((StatelessSrcNodeId) vSrcFrom).resetSourceAfterMove();
            break;

          case skip:
            return;
          }
        } else {
          // Node Tag Root ?  
          SrcFeatureCopyMove.defaultMove(vSrcFrom, this, pIfTargetExist, pOptions);
        }
      } else
        SrcFeatureCopyMove.defaultMove(vSrcFrom, this, pIfTargetExist, pOptions);
    } else
      SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
  }

  //TODO : Enlever les DRV color-ref !
  @Override
  public StatelessSrcNode moveToAir() {
    // Moving a node that is already in the air only logs a warning and returns null. No change is
    // made.
    if (isAirNode()) {
      LogMgr.publishException("Already air node : " + this, ILogMsg.LogType.Warning);
      return null;
    }
    detachNodeFromParentContext(this);
    IValueSrcContent<?> vMasterValue = getMasterValue();
    ValueLinkAirWsp vLinkAirWsp = vMasterValue.getOrCreateExtension(WspOdbTypes.LINK_AIR_WSP);
    StatelessSrcNode vWspRoot = getWspRoot();
    IValueSrcContent<?> vWspValue = vWspRoot.getMasterValue();
    vLinkAirWsp.setLinked(vWspValue.getMainRecord());
    // The air URI is built from the ScId, which getScId generates if missing, so every air node
    // has an address.
    vWspRoot.forceSrcUri("/~air/".concat(vMasterValue.getExtension(WspOdbTypes.SCID).getScId()));
    setNodeLnkParent(vWspRoot);
    save(true);
    return this;
  }

  @Override
  public ECloneType getCloneType() {
    ValueClone vCl = getCloneProps();
    if (vCl == null)
      return null;
    // Every mode except automatic, including overriden and rejected, is reported as a manual
    // clone.
    return vCl.getCloneMode() == ECloneMode.automatic ? ECloneType.clnAuto : ECloneType.cln;
  }

  @Override
  public String getCloneLabel() {
    ValueClone vCl = getCloneProps();
    return vCl != null ? vCl.getCloneLabel() : null;
  }

  @Override
  public ECloneComparison getCloneComparison() {
    ValueClone vCl = getCloneProps();
    if (vCl == null)
      return null;
    // On a un premier cas particulier : des contenus non éligibles ne sont pas collectés dans le clone. On retourne null.
    IValueBlob vLastSynchBlob = vCl.getLastSynchContent();
    // A clone with no last-synced content was not collected, so no comparison is returned.
    if (vLastSynchBlob == null)
      return null;
    // On a un autre cas particulier : une resource n'a pas de contenu par défaut. 
    // Cela peut générer une erreur dans certains cas de clonage de resources, eg. cloneFolder avec updateOutOfParentNodes == true.
    // On le neutralise donc ici, en considérant qu'on retourne une comparaison indéterminée. 
    Object vBaseBlob = getCloneBaseBlob(vCl);
    if (vBaseBlob == null)
      return ECloneComparison.notAvailable;
    // Autre cas particulier : SrcFeatureClone.DATAKEY_CLN_IS_PROXY_COMPARABLE_CONTENT ... les content du proxy et du clone sont toujours différents
    if (vBaseBlob instanceof ECloneComparison)
      return (ECloneComparison) vBaseBlob;
    // Cas nominal : on considère la comparaison des valeurs de la base et du clone de la collect
    return ValueBlob.isBlobsEquals(vLastSynchBlob, (ValueBlob) vBaseBlob) ? ECloneComparison.identical : ECloneComparison.different;
    //
    // ========= ATTENTION !!
    // ========= L'opération de comparaison ci dessus est un flag de l'état du content dans le clone lors de la collection.
    // ========= Le compare est correct, SAUF si :
    //    ** des contrôles de dirty du content doivent intervenir par la suite !
    //    ** vLastSynchContent n'est pas bien réglé au moment de la collection

  }

  protected Object getCloneBaseBlob(ValueClone pClone) {
    IRecordStruct<IValueSrcContent<?>> vBaseValue = pClone.getBaseLink().getLinked();
    // When the base link is broken, a comparison marker is returned instead of a blob. Callers
    // tell the two apart with instanceof.
    if (vBaseValue == null)
      return ECloneComparison.notAvailable;
    StatelessSrcNode vBaseNode = StatelessFactory.createSrcContentFromValue(vBaseValue.getValue());
    return vBaseNode.getDefaultContentBody().getContent();
  }

  @Override
  public ECloneOverride getCloneOverride() {
    ValueClone vCl = getCloneProps();
    if (vCl == null)
      return null;
    switch (vCl.getCloneMode()) {
    case manual:
    case automatic:
      return ECloneOverride.notOverriden;
    case overriden:
      return ECloneOverride.overriden;
    case rejected:
      return ECloneOverride.lastRejected;
    default:
      return null;
    }
  }

  @Override
  public IBlob getCloneLastSynchContent() {
    ValueClone vCl = getCloneProps();
    if (vCl == null)
      return null;
    return vCl.getLastSynchContent();
  }

  @Override
  public IBlob getCloneBaseContent() {
    ValueClone vCl = getCloneProps();
    if (vCl == null)
      return null;
    IRecordStruct<IValueSrcContent<?>> vBaseValue = vCl.getBaseLink().getLinked();
    if (vBaseValue == null)
      return null;
    StatelessSrcNode vBaseNode = StatelessFactory.createSrcContentFromValue(vBaseValue.getValue());
    return vBaseNode.getDefaultContentBody().getContent();
  }

  @Override
  public void updateCloneType(ECloneType pNewType, Object... pOptions) {
    ValueClone vCl = getCloneProps();
    if (vCl == null)
      throw new ScException("Not a clone nor a proxy");
    ECloneType vCurrentType = getCloneType();
    if (vCurrentType == pNewType)
      return;
    // Switching between proxy and clone is refused. Only the auto/manual choice can change.
    if (vCurrentType.isProxy() != pNewType.isProxy())
      throw new ScException("Proxy / clone can not be switched");
    if (pNewType.isAuto()) {
      switch (vCl.getCloneMode()) {
      case overriden:
      case rejected:
        throw new ScException("Overriden clone can not be switched to automatic mode. Update clone content before.");
      default:
        vCl.setCloneMode(ECloneMode.automatic);
      }
    } else
      vCl.setCloneMode(ECloneMode.manual);
    // Feature à ajouter : le contenu doit être détruit lors d'un passage de auto à manuelle
    saveExtensions(false);
  }

  @Override
  public void updateCloneContent(ECloneOverride pOverride, String pBaseTimestamp, Object... pOptions) throws TimestampObsoleteException {
    ValueClone vCl = getCloneProps();
    if (vCl == null)
      throw new ScException("Not a clone nor a proxy");
    Object vBaseBlob = getCloneBaseBlob(vCl);
    if (vBaseBlob == null)
      throw new ScException("Content not found in base");
    if (vBaseBlob instanceof ECloneComparison)
      throw new ScException("No content in base : " + vBaseBlob);
    IValueBlob vBaseBlb = (IValueBlob) vBaseBlob;
    // If a timestamp is given, it must match the base blob's current one. This guards against
    // updating from a stale base.
    if (pBaseTimestamp != null && !pBaseTimestamp.equals(vBaseBlb.getTimestamp()))
      throw new TimestampObsoleteException();
    
    // TODO : Il reste la mise à jour de la valeur du contenu du clone
  }


  protected void switchValues(StatelessSrcNode pSrcFrom) {
    // En fait, on échange just le master
    setMasterValue(pSrcFrom.getMasterValue());
  }

  /**
   * This merges the node pSrcToDelete into pSrcToKeep: children, derived links, references, ids,
   * and then deletes the record of pSrcToDelete.
   */
  protected static void merge2Nodes(StatelessSrcNodeId pSrcToDelete, StatelessSrcNodeId pSrcToKeep) {

    IValueSrcContent<?> vValueToDelete = pSrcToDelete.getMasterValue();
    // If the value to delete has no ScId, or is a phantom node reached only through child links,
    // nothing can reference it. In that case it is deleted outright instead of merged.
    if (isScIdMustBeKept(vValueToDelete)) {

      IValueSrcContent<?> vValueToKeep = pSrcToKeep.getMasterValue();
      // 1.On parcourt les enfants à supprimer
      for (Map.Entry<String, IValueLink> vEntry : vValueToDelete.getChildrenLinkMap().entrySet()) {
        IRecordStruct<IValueSrcContent<?>> vChildToDelete = vEntry.getValue().getLinked();
        if (vChildToDelete != null) { // Les child de la map n'ont théoriquement jamais de référence null
          // 1A. On a trouvé un enfant au même nom qu'on garde
          IValueSrcContent<?> vValueChildToKeep = vValueToKeep.getChild(vEntry.getKey());
          if (vValueChildToKeep == null) {
            // On clean le lien vers le cloud
            vEntry.getValue().setLinkedId(null);
            vEntry.getValue().setLinkedIsSlaveForNextSave(false);
            // On ne peut pas canibaliser (mettre en child le valuetoremove) son parent, car il va être supprimé de fait
            vValueToKeep.putChild(vEntry.getKey(), vChildToDelete.getValue());
            // On supprime le status au passage
            if (vChildToDelete.getValue().getContentStatus() != -1)
              vChildToDelete.getValue().setContentStatus(-1);
          } else {
            // File l'idée, il faut fixer leur MasterValue !

            // 1B.On a un enfant à supprimer de pSrcToDelete et un sorurce de pSrcToKeep qu'on a gardé
            // On pose le clean du séparateur simulant le SaveParents pour à la fin supprimer sans conséquence le Master
            vEntry.getValue().setLinkedId(null);
            vEntry.getValue().setLinkedIsSlaveForNextSave(false);
            // On simule un SaveParents pour mettre fMasterValue à jour avec le cleanage du lien
            pSrcToDelete.save(false);
            // On récupère deux srcNodes
            // les toutes premières références à ces nœuds sont créés ci dessous, on ne peut pas utiliser getPort ou équivalent, sinon, la vraie source ne serait plus "identity"
            StatelessSrcNodeId vSrcChildToKeep = pSrcToKeep.createChildNode(vValueChildToKeep);
            StatelessSrcNodeId vSrcChildToDelete = pSrcToDelete.createChildNode(vChildToDelete.getValue());
            // The recursion merges subtrees child by child, wherever both sides have a child with
            // the same name.
            merge2Nodes(vSrcChildToDelete, vSrcChildToKeep);
          }
        } else
          LogMgr.publishTrace("Node child named '%s' in record %s not found.", ILogMsg.LogType.Warning, vEntry.getKey(), vValueToDelete.getOwnerRecord().getIdentity());
      }

      // Merge des dérivés à supprimer, s'il y en a
      ValueRevLinksNamed vRevLinksDrvToDelete = vValueToDelete.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if (vRevLinksDrvToDelete != null) {
        ValueRevLinksNamed vRevLinksDrvToKeep = vValueToKeep.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
        ArrayList<IRecordStruct<?>> vRecToSaveList = new ArrayList<>();
        // Attention : Le linkToDelete est supprimé pendant l'algo !
        List<ILink> vLinksToDelete = new ArrayList<>(vRevLinksDrvToDelete.getLinks());
        for (ILink vLinkToDelete : vLinksToDelete) {
          String vDrvAxis = vLinkToDelete.getAdapted(ILinkNamedAdapter.class).getLinkName();
          ILink vLinkToKeep = vRevLinksDrvToKeep != null ? vRevLinksDrvToKeep.getFirstLinkByName(vDrvAxis) : null;
          // On a pas de lien à premier conserver, on switch simplement
          if (vLinkToKeep == null) {
            // No derived link with this axis name exists on the kept node, so the linker is simply
            // repointed to the kept record.
            vLinkToDelete.getLinkValueInLinker().setLinked(vValueToKeep.getMainRecord());
            vRecToSaveList.add(vLinkToDelete.getLinker());
          }
          // Les deux existent, on trouve utile de merger !
          else {
            IValueSrcContent<?> vDrvValueToDelete = (IValueSrcContent<?>) vLinkToDelete.getLinker().getValue();
            IValueSrcContent<?> vDrvValueToKeep = (IValueSrcContent<?>) vLinkToKeep.getLinker().getValue();
            // Both nodes have a derived link on the same axis, so the two values are merged, and
            // the linker of the deleted side is merged into the linker of the kept side.
            merge2NodeValues(vDrvValueToDelete, vDrvValueToKeep, pSrcToKeep.getWspDef().getWspProvider());
            vRecToSaveList.add(vDrvValueToKeep.getMainRecord());
          }
        }
        // The linker records are saved only after the loop ends, so a save cannot modify the
        // rev-link collections while they are being walked.
        for (IRecordStruct<?> vRecordToSave : vRecToSaveList)
          vRecordToSave.save();
      }

      // Merge de la source et des références à supprimer tombées dans le filet, s'il y en a
      ValueRevLinksNamed vRevLinksDrfToDelete = vValueToDelete.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
      if (vRevLinksDrfToDelete != null) {
        ValueRevLinksNamed vRevLinksDrfToKeep = vValueToKeep.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
        ArrayList<IRecordStruct<?>> vRecToSaveList = new ArrayList<>();
        // Attention : Le linkToDelete est supprimé pendant l'algo !
        List<ILink> vLinksToDelete = new ArrayList<>(vRevLinksDrfToDelete.getLinks());
        for (ILink vLinkToDelete : vLinksToDelete) {
          String vDrfAxis = vLinkToDelete.getAdapted(ILinkNamedAdapter.class).getLinkName();
          ILink vLinkToKeep = vRevLinksDrfToKeep != null ? vRevLinksDrfToKeep.getFirstLinkByName(vDrfAxis) : null;
          // On a pas de lien à premier conserver, on switch simplement
          if (vLinkToKeep == null) {
            vLinkToDelete.getLinkValueInLinker().setLinked(vValueToKeep.getMainRecord());
            vRecToSaveList.add(vLinkToDelete.getLinker());
          }
          // Les deux existent, on trouve utile de merger !
          else {
            IValueSrcContent<?> vDrvValueToDelete = (IValueSrcContent<?>) vLinkToDelete.getLinker().getValue();
            IValueSrcContent<?> vDrvValueToKeep = (IValueSrcContent<?>) vLinkToKeep.getLinker().getValue();
            merge2NodeValues(vDrvValueToDelete, vDrvValueToKeep, pSrcToKeep.getWspDef().getWspProvider());
            vRecToSaveList.add(vDrvValueToKeep.getMainRecord());
          }
        }
        for (IRecordStruct<?> vRecordToSave : vRecToSaveList)
          vRecordToSave.save();
      }

      // Merge des valeurs à supprimer et conservées (les parents et les ids ont été éventuellement nettoyés plus haut)
      merge2NodeValues(vValueToDelete, vValueToKeep, pSrcToKeep.getWspDef().getWspProvider());
      vValueToKeep.getMainRecord().save();
    } else {
      vValueToDelete.getMainRecord().delete(); // Le lien enfant cloud parent a normalement été nettoyé
    }
  }

  /**
   * This returns false when there is no ScId, or when the node is a phantom referenced only by
   * child links. Otherwise it returns true.
   */
  protected static boolean isScIdMustBeKept(IValueSrcContent<?> pValueToDelete) {
    ValueScId vScId = pValueToDelete.getExtension(WspOdbTypes.SCID);
    if (vScId.getScIdIfExist() == null)
      return false;
    if (pValueToDelete.isPhantomNode()) {
      Collection<IValueRevLinks> vAllRevLinks = pValueToDelete.getMainRecord().getAllRevLinks();
      for (IValueRevLinks vRevLinks : vAllRevLinks) {
        // A phantom node has to be kept only if something other than a parent-child link points at
        // it, for example a task, a derived link or a reference.
        if (vRevLinks.getStruct() != WspOdbTypes.REVLINKS_SRC_HASCHILD)
          return true;
      }
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  public static void merge2NodeValues(IValueSrcContent<?> pValueToDelete, IValueSrcContent<?> pValueToKeep, OdbWspProvider pWspProv) {
    ValueScIdAliases vAliases = pValueToKeep.getOrCreateExtension(WspOdbTypes.SCID_ALIASES);
    ValueScId vOldId = (ValueScId) pValueToDelete.getExtension(WspOdbTypes.SCID).copy(vAliases, IValue.CopyObjective.forMove);
    // Every linker pointing at the deleted record is redirected to the kept one before the delete
    // below, so no link is left dangling. The old ScId is copied into the kept aliases first,
    // while the source value is still readable.
    LinkUtils.switchIdInAllLinkers(pValueToDelete.getMainRecord(), pValueToKeep.getMainRecord(), "wspProvider", pWspProv);
    ValueScIdAliases vDeletedAliases = pValueToDelete.<ValueScIdAliases> getExtension(WspOdbTypes.SCID_ALIASES);
    // The aliases of the deleted value were read just above, because after this delete its
    // extensions are no longer reliable sources.
    pValueToDelete.getMainRecord().delete();
    vAliases.add(vOldId);
    if (vDeletedAliases != null)
      for (ValueScId vAlias : vDeletedAliases)
        vAliases.add((ValueScId) vAlias.copy(vAliases, IValue.CopyObjective.forMove));
  }

  protected void resetSourceAfterMove() {
    IRecordStruct<IValue<?>> vRecord = (IRecordStruct<IValue<?>>) getMasterValue().getDb().newInstance();
    // This builds a fresh, unsaved record of the same struct and content name, detaching the node
    // from the merged or moved record.
    IValueSrcContent<?> vVal = (IValueSrcContent<?>) getMasterValue().getStruct().toValue(getContentName(), vRecord);
    vRecord.setValue(vVal);
    setMasterValue(vVal);
  }

  @Override
  protected StatelessSrcNodeId createChildNode(IValueSrcContent<?> pValue) {
    return new StatelessSrcNodeId(pValue, fWspDef);
  }

  @SuppressWarnings({"unchecked",
  "rawtypes"})
  @Override
  protected IValueSrcContent createNullValue() {
    return WspOdbTypes.SRC_CONTENT_ID.toValue("", null);
  }

  @Override
  protected void setStatus(int pStatus) {
    // Setting a positive status means the content was changed locally, so a clone that was not
    // overridden yet is marked overriden.
    if (pStatus > 0) {
      // clones
      ValueClone vClone = getCloneProps();
      if (vClone != null && vClone.getCloneMode() != ECloneMode.overriden)
        vClone.setCloneMode(ECloneMode.overriden);
    }
    super.setStatus(pStatus);
  }

  @Override
  protected void onBeforeSave(IValueSrcContent<?> pSrcValue, boolean pUpdateLastModifAndUser) {
    super.onBeforeSave(pSrcValue, pUpdateLastModifAndUser);
    // Tagger les snapshots racines s'il y en a
    ValueSnapshotRoot vSnpRoot = pSrcValue.getExtension(WspOdbTypes.SNAPSHOT_ROOT);
    if (vSnpRoot != null)
      vSnpRoot.setLiveDirty(true);
    // The touch stamp event fires on every save, whether or not the last-modified user is updated.
    pSrcValue.onEvent("updateTouchStamp", false, true, null);
  }

  protected ValueClone getCloneProps() {
    return getMasterValue().getExtension(WspOdbTypes.CLONE);
  }
}
