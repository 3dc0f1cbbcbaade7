package eu.velvevo.wspodb.wsp.prx;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecord;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksMUNamed;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.config.WspOdb_Perms;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.ValueScIdAliases;
import eu.velvevo.wspodb.struct.lib.prx.ECloneMode;
import eu.velvevo.wspodb.struct.lib.prx.ValueClone;
import eu.velvevo.wspodb.struct.lib.prx.ValueProxy;
import eu.velvevo.wspodb.wsp.IProxyController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbAirSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds or refreshes proxies in a target workspace for base sources. It handles the whole graph
 * of proxies they depend on and commits it in one or more transactions.
 */
public class NetProxyEngine implements IProxyController.INetProxyEngine {

  /**
   * With enhanced security, the caller must hold read_baseClone on the base node before any proxy
   * is looked up or built.
   */
  public static IValueSrcContentId<?> getOrCreateProxy(StatelessSrcNode pNodeBase, OdbWspDefinition pWspDefBase, IDatabase pDb, OdbWspDefinition pWspDefTarget) {
    if(ScSecurity.isEnhancedSecurity()) {
      pWspDefBase.getWspProvider().getExtPoints().checkPermission(WspOdb_Perms.read_baseClone, SrcFeatureRoles.getRoles(pNodeBase));
    }
    ProxyBuilder vPrxCtrl = new ProxyBuilder(pWspDefBase, ECloneMode.automatic);
    NetProxyEngine vNetEngine = new NetProxyEngine(pWspDefTarget, vPrxCtrl, pDb);
    IValueSrcContentId<?> vResult = (IValueSrcContentId<?>) vNetEngine.getOrCreateProxy((StatelessSrcNodeId) pNodeBase).getValue();
    return vResult;
  }

  /**
   * A unit of work for one proxy record. Tasks form a circular doubly linked list that build()
   * walks repeatedly. A status of 0 or more means "to save", and the number is how many blocker
   * tasks must be saved first; the negative constants are terminal or transitional states.
   */
  protected static class ProxyTask implements OIdentifiable {
    /**
     * The root starts in this state so that build() runs initTask inside its first transaction.
     */
    protected static final int TASK_NOTINITED = -99;
    protected static final int REC_TO_CHECK = -1;
    protected static final int REC_TO_SAVE = 0;
    protected static final int REC_TO_COMMIT = -2;
    protected static final int REC_TO_OMIT = -3;
    protected static final int REC_COMMITED = -4;

    protected ArrayList<ProxyTask> fBlockedTasks;
    protected StatelessSrcNodeId fBaseSrc;
    protected IRecordStruct<IValueSrcContentId<?>> fRecInTargetWsp;
    protected boolean fRecCreated;
    protected int fTaskStatus;
    protected Set<ProxyTask> fTmpBlockers;
    protected ProxyTask fNextTask;
    protected ProxyTask fPreviousTask;

    // Tache racine, fPreviousTask = fNextTask = this
    public ProxyTask(StatelessSrcNodeId pBaseNode, IRecordStruct<IValueSrcContentId<?>> pRecInTargetWsp, NetProxyEngine pEngine) {
      fBaseSrc = pBaseNode;
      fRecInTargetWsp = pRecInTargetWsp;
      fTaskStatus = TASK_NOTINITED;
      fNextTask = this;
      fPreviousTask = this;
    }

    // Tache interne
    public ProxyTask(StatelessSrcNodeId pBaseNode, IRecordStruct<IValueSrcContentId<?>> pRecInTargetWsp, ProxyTask pPreviousTask, NetProxyEngine pEngine) {
      fBaseSrc = pBaseNode;
      fRecInTargetWsp = pRecInTargetWsp;
      initTask(pEngine);

      // Ajoute la tache juste après la tache précédente qui cree cette tache
      fPreviousTask = pPreviousTask;
      fNextTask = pPreviousTask.fNextTask;
      pPreviousTask.fNextTask = this;
      fNextTask.fPreviousTask = this;
    }

    // Initialisation d'une tache, à la création ou après un rollback (ou sur la racine)
    protected void initTask(NetProxyEngine pEngine) {
      fTaskStatus = REC_TO_CHECK;
      if(fRecInTargetWsp == null) {
        fRecInTargetWsp = pEngine.fPrxCtrl.newProxy(fBaseSrc, pEngine);
        fRecCreated = true;
        pEngine.fMapBaseProxyRid.put(fBaseSrc.getRidWritable(), this); // Le proxy n'est pas encore complet, donc on place la tache comme valeur de la map
      } else {
        pEngine.fMapBaseProxyRid.put(fBaseSrc.getRidWritable(), fRecInTargetWsp.getIdentity());
      }
    }

    // Réinitialisation de la racine en cas d'exception lors d'un commit
    protected void restartRootTask(NetProxyEngine pEngine) {
      pEngine.fMapBaseProxyRid.clear();
      // Recharge la src de la base
      if(fBaseSrc != null) {
        IRecordStruct<?> vRec = (IRecordStruct<?>) pEngine.fDb.load(fBaseSrc.getRidMaster());
        fBaseSrc = pEngine.fPrxCtrl.getBaseNodeFromBaseRec(vRec);
      }
      // Recharge le record
      if(!fRecCreated) {
        fRecInTargetWsp = (IRecordStruct<IValueSrcContentId<?>>) pEngine.fDb.load(fRecInTargetWsp.getIdentity());
      } else {
        fRecInTargetWsp = null;
      }
      initTask(pEngine);
      // Only the root survives a restart; tasks created inside the failed transaction are
      // discarded by relinking the root to itself.
      fPreviousTask = this;
      fNextTask = this;
      fTmpBlockers = null;
    }

    // Enregistre une tache bloquée par this
    public void addWaiter(ProxyTask pOtherTask) {
      if(fBlockedTasks == null) {
        fBlockedTasks = new ArrayList<ProxyTask>();
      }
      fBlockedTasks.add(pOtherTask);
    }

    // Ajoute une tache dont this dépend
    public void addBlocker(ProxyTask pSnapshot) {
      // Blockers can only be added to a task that is still waiting to be saved.
      assert fTaskStatus >= 0;
      if(fTmpBlockers == null) {
        fTmpBlockers = new HashSet<ProxyTask>();
      }
      if(fTmpBlockers.add(pSnapshot)) {
        pSnapshot.addWaiter(this);
        fTaskStatus++; // Une de plus à commiter avant moi
      }
    }


    // Vérifie les mises à jour et déclare les dépendances, puis remplit et sauve l'enregistrement s'il n'est plus bloqué
    public boolean tryToSave(NetProxyEngine pEngine) {
      boolean vUpdated = false;
      if(fTaskStatus == REC_TO_CHECK) {
        fTaskStatus = REC_TO_SAVE;
        // Si le scId public de la base a changé : fusionne dans le proxy existant du nouveau scId,
        // sinon renomme ce proxy et garde l'ancien scId en alias.

        ValueProxy vProxyVal = fRecInTargetWsp.getValue().getExtension(WspOdbTypes.PROXY);
        if(vProxyVal != null) {
          String vBaseMainScId = fBaseSrc.getPhysicScId(false);
          String vOldScId = vProxyVal.getPublicScId();
          // The public scId follows the base's current physical scId, and the old scId is kept as
          // an alias. If another proxy already uses the new scId, this one is merged into it and
          // omitted, so only one proxy remains per scId.
          if(vBaseMainScId != null && !vOldScId.equals(vBaseMainScId)) {
            IRecordStruct<IValueSrcContentId<?>> vMainProxy = pEngine.lookForProxyInTargetWsp(fBaseSrc.getPhysicScId(true));
            String vOldUri = OdbAirSrcNode.buildSpecialSrcUriAirNode(fRecInTargetWsp.getValue());
            if(vMainProxy != null) {
              // Merge les nouveautés du proxy vers le main-proxy
              StatelessSrcNodeId.merge2NodeValues(fRecInTargetWsp.getValue(), vMainProxy.getValue(), pEngine.getTargetWspDefinition().getWspProvider());
              // Ne garde pas le doublon de proxy mais simplement son scId dans les alias
              vMainProxy.getValue().getExtension(WspOdbTypes.PROXY).addPublicScIdAlias(vOldScId);
              pEngine.getDb().save(vMainProxy);
            } else {
              // Ancien scId devient alias
              vProxyVal.setPublicScId(vBaseMainScId);
              vProxyVal.addPublicScIdAlias(vOldScId);
            }

            // Signale le déplacement de l'ancien proxy vers le nouveau
            OdbWspSrcNodeAbstract vRootTargetWsp = pEngine.getTargetWspDefinition().getSrcRootContent();
            String vNewUri = OdbAirSrcNode.buildSpecialSrcUriAirNode(fRecInTargetWsp.getValue());
            pEngine.getTargetWspDefinition().dispatchSrcMoveIntraWsp( //
                (OdbWspSrcNodeAbstract) vRootTargetWsp.findNodeByUri(vOldUri), //
                (OdbWspSrcNodeAbstract) vRootTargetWsp.findNodeByUri(vNewUri), true);

            if(vMainProxy != null) {
              setStatusTask(REC_TO_OMIT, pEngine);
              return true;
            }
          }
        }
        // Fin de la gestion de scId pour proxys

        if(!pEngine.fPrxCtrl.checkUpdatesAndDeclareDep(fBaseSrc, fRecInTargetWsp, pEngine)) {
          setStatusTask(REC_TO_OMIT, pEngine);
        }
        // Blockers declared during the check are only needed for the duplicate test while
        // checking. Once they are counted, the set is dropped.
        fTmpBlockers = null;
        vUpdated = true;
      }
      if(fTaskStatus == REC_TO_SAVE) {
        pEngine.fPrxCtrl.fillCloneOrProxy(fBaseSrc, fRecInTargetWsp.getValue(), pEngine);
        // Le commit est réalisé à un niveau plus haut
        pEngine.getDb().save(fRecInTargetWsp);
        setStatusTask(REC_TO_COMMIT, pEngine);
        vUpdated = true;
      }
      return vUpdated;
    }

    /**
     * Committing or omitting a task unblocks its waiters and replaces the task entry in the map
     * with the proxy rid. Committed and omitted tasks are unlinked from the list. Their fNextTask
     * is kept, so a loop positioned on them can still move forward.
     */
    protected void setStatusTask(int pStatus, NetProxyEngine pEngine) {
      if(pStatus == REC_TO_COMMIT || pStatus == REC_TO_OMIT) {
        // Débloque les taches qui attendaient cette mise à jour
        if(fBlockedTasks != null) {
          for(ProxyTask vTask : fBlockedTasks) {
            vTask.decrementBlockers();
          }
          fBlockedTasks = null;
        }

        // Mappe le proxy si nouveau
        if(fRecCreated) {
          pEngine.fMapBaseProxyRid.put(fBaseSrc.getRidWritable(), fRecInTargetWsp.getIdentity());
        }
      }

      if(pStatus == REC_COMMITED || pStatus == REC_TO_OMIT) {
        // Sort la tache de la liste
        fPreviousTask.fNextTask = fNextTask;
        fNextTask.fPreviousTask = fPreviousTask;
        fPreviousTask = null;
      }
      fTaskStatus = pStatus;
    }

    public boolean isFinished() {
      return fTaskStatus == REC_TO_COMMIT || fTaskStatus == REC_TO_OMIT;
    }

    @Override
    public ORID getIdentity() {
      return fRecInTargetWsp.getIdentity();
    }

    public ORecord<?> getRecord() {
      return null;
    }

    /**
     * Equality and ordering rely on the target record rid only. The cast fails for anything other
     * than a ProxyTask.
     */
    @Override
    public boolean equals(Object pObj) {
      return fRecInTargetWsp.getIdentity().equals(((ProxyTask) pObj).getIdentity());
    }

    @Override
    public int compareTo(OIdentifiable pO) {
      return fRecInTargetWsp.getIdentity().compareTo(pO.getIdentity());
    }

    @Override
    public int compare(OIdentifiable pO1, OIdentifiable pO2) {
      return pO1.getIdentity().compareTo(pO2.getIdentity());
    }

    public void resetWaiters() {
      if(fBlockedTasks != null) {
        fBlockedTasks.clear();
      }
    }

    public void decrementBlockers() {
      assert fTaskStatus > 0;
      fTaskStatus--;
    }

    @Override
    public String toString() {
      if(fBaseSrc != null) {
        return "<proxyTask baseUri=\"" + fBaseSrc.getSrcUri() + "\"/>";
      }
      return "<proxyTask targetRid=\"" + fRecInTargetWsp.getIdentity() + "\"/>";
    }
  }


  protected OdbWspDefinition fTargetWsp;
  protected IProxyController fPrxCtrl;
  protected IDatabase fDb;
  /**
   * The value is either a ProxyTask, while the proxy is still being built, or the identity of a
   * finished proxy. willUseProxyOfBase tells the two apart by class.
   */
  protected Map<ORID, OIdentifiable> fMapBaseProxyRid = new HashMap<ORID, OIdentifiable>();
  /**
   * Each existing proxy is checked for updates at most once per build attempt, which prevents endless
   * re-checking through cyclic references.
   */
  protected Set<ORID> fProxyRidChecked = new HashSet<ORID>();

  protected IRecordStruct<IValueSrcContentId<?>> fTargetWspRec;

  protected ProxyTask fRootTask;
  protected ProxyTask fCurrentTask;


  public NetProxyEngine(OdbWspDefinition pTargetWsp, IProxyController pPrxCtrl, IDatabase pDb) {
    fTargetWsp = pTargetWsp;
    fPrxCtrl = pPrxCtrl;
    fDb = pDb;
  }

  public IRecordStruct<IValueSrcContentId<?>> getOrCreateProxy(StatelessSrcNodeId pBase) {
    IRecordStruct<IValueSrcContentId<?>> vProxyRec = lookForProxyInTargetWsp(pBase.getPhysicScId(false));
    ProxyTask vRootTask = new ProxyTask(pBase, vProxyRec, this);
    fRootTask = vRootTask;
    fCurrentTask = vRootTask;
    build();
    return vRootTask.fRecInTargetWsp;
  }

  public void updateCloneOrProxy(IRecordStruct<IValueSrcContentId<?>> pCloneOrProxy, StatelessSrcNodeId pBaseNode) {
    if(pBaseNode == null) {
      ValueClone vClone = pCloneOrProxy.getValue().getExtension(WspOdbTypes.PROXY);
      if(vClone == null) {
        vClone = pCloneOrProxy.getValue().getExtension(WspOdbTypes.CLONE);
      }
      if(vClone == null) {
        return;
      }
      pBaseNode = (StatelessSrcNodeId) StatelessFactory.createSrcNodeFromValue((IValueSrcContent) vClone.getBase().getValue(), fTargetWsp.getWspProvider());
    }
    ProxyTask vRootTask = new ProxyTask(pBaseNode, pCloneOrProxy, this);
    fRootTask = vRootTask;
    fCurrentTask = vRootTask;
    build();
  }

  @Override
  public void willUseProxyOfBase(ORID pBaseRid, boolean pCheckUpdatesIfProxyExist) {
    assert pBaseRid.isValid();
    OIdentifiable vProxy = fMapBaseProxyRid.get(pBaseRid);
    // S'il s'agit d'une tache, bloque la tache courante sur cette tache
    if(vProxy == null) {
      IRecordStruct<IValueSrcContentId<?>> vBaseRec = (IRecordStruct<IValueSrcContentId<?>>) fDb.load(pBaseRid);
      if(vBaseRec == null) {
        throw new ScException("Source for proxy task " + fCurrentTask + " refer an unknown record : " + pBaseRid);
      }
      IRecordStruct<IValueSrcContentId<?>> vProxyRec = lookForProxyInTargetWsp(vBaseRec.getValue().getScId().getScId());

      // The search by the base's current scId comes first. On a match by alias, the proxy is
      // renamed to the current scId and the alias is kept.
      aliasLoop: if(vProxyRec == null) {
        // Cherche aussi avec les alias, et s'il y en a un alors normalise le nom du proxy trouvé
        ValueScIdAliases vAliases = vBaseRec.getValue().getExtension(WspOdbTypes.SCID_ALIASES);
        if(vAliases != null) {
          for(ValueScId vValueScId : vAliases) {
            vProxyRec = lookForProxyInTargetWsp(vValueScId.getScId());
            if(vProxyRec == null) {
              continue;
            }
            // - note: on ne change pas le nom de la base.
            ValueProxy vProxyValue = vProxyRec.getValue().getExtension(WspOdbTypes.PROXY);
            vProxyValue.setPublicScId(vBaseRec.getValue().getScId().getScId());
            vProxyValue.addPublicScIdAlias(vValueScId.getScId());
            fDb.save(vProxyRec);
            break aliasLoop;
          }
        }
      }

      if(vProxyRec == null) {
        // Aucun proxy : crée une tache qui bloque la tache courante
        StatelessSrcNodeId vBaseNode = fPrxCtrl.getBaseNodeFromBaseRec(vBaseRec);
        // The new task is inserted right after the current one, so this pass of the list reaches
        // it soon.
        ProxyTask vNewTask = new ProxyTask(vBaseNode, null, fCurrentTask, this);
        fCurrentTask.addBlocker(vNewTask);
      } else if(pCheckUpdatesIfProxyExist && fProxyRidChecked.add(vProxyRec.getIdentity())) {
        // Proxy existant : crée une tache de vérification de ses mises à jour
        StatelessSrcNodeId vBaseNode = fPrxCtrl.getBaseNodeFromBaseRec(vBaseRec);
        // Existing proxies do not block the current task, because their rid is already usable.
        new ProxyTask(vBaseNode, vProxyRec, fCurrentTask, this);
      } else {
        fMapBaseProxyRid.put(pBaseRid, vProxyRec.getIdentity());
      }
    } else if(vProxy.getClass() == ProxyTask.class) {
      fCurrentTask.addBlocker((ProxyTask) vProxy);
    }
  }

  @Override
  public void checkUpdates(ORID pRidInTargetWsp) {
    if(fProxyRidChecked.add(pRidInTargetWsp)) {
      IRecordStruct<IValueSrcContentId<?>> vRecInTargetWsp = (IRecordStruct<IValueSrcContentId<?>>) fDb.load(pRidInTargetWsp);
      if(vRecInTargetWsp == null) {
        throw new ScException("Proxy in task" + fCurrentTask + " refer an unknown record : " + pRidInTargetWsp);
      }
      new ProxyTask(null, vRecInTargetWsp, fCurrentTask, this);
    }
  }

  @Override
  public ORID getProxyRidFromBase(ORID pBaseRid) {
    // This fails if the base has not first gone through willUseProxyOfBase or initTask.
    return fMapBaseProxyRid.get(pBaseRid).getIdentity();
  }

  @Override
  public OdbWspDefinition getTargetWspDefinition() {
    return fTargetWsp;
  }

  @Override
  public IRecordStruct<IValueSrcContentId<?>> getTargetWspRec() {
    if(fTargetWspRec == null) {
      fTargetWspRec = (IRecordStruct<IValueSrcContentId<?>>) fDb.load(fTargetWsp.getRootRidMaster());
    }
    return fTargetWspRec;
  }

  @Override
  public IDatabase getDb() {
    return fDb;
  }

  public IRecordStruct<IValueSrcContentId<?>> lookForProxyInTargetWsp(String pScId) {
    if(pScId == null) {
      return null;
    }
    ValueRevLinksMUNamed vProxies = getTargetWspRec().getRevLinks(WspOdbTypes.REVLINKS_PROXY_WSP);
    ORID vPrx = vProxies != null ? vProxies.getPojo().get(pScId) : null;
    if(vPrx == null) {
      return null;
    }
    return (IRecordStruct<IValueSrcContentId<?>>) fDb.load(vPrx);
  }

  /**
   * The list is cycled until a full pass makes no progress. If tasks remain after the commit, they
   * are waiting on each other in a cycle: their rids are fixed and then all of them are filled
   * together. Any commit retry restarts the whole loop from the root.
   */
  protected void build() {
    buildLoop: while(true) {
      beginTrans();
      try {
        // Initialise la tache racine si n'a jamais été initialisée
        if(fRootTask.fTaskStatus == ProxyTask.TASK_NOTINITED) {
          fRootTask.initTask(this);
        }

        boolean vTaskListUpdated = false;
        do {
          vTaskListUpdated = false;
          ProxyTask vStartTask = fCurrentTask;
          do {
            // Sauvegarde si possible
            if(fCurrentTask.tryToSave(this)) {
              // Commit intermédiaire si la transaction devient trop grosse
              if(((Collection<?>) fDb.getTransaction().getCurrentRecordEntries()).size() > 256) {
                if(!commitTrans()) {
                  continue buildLoop;
                }
                beginTrans();
              }
              vTaskListUpdated = true;
            }
            fCurrentTask = fCurrentTask.fNextTask;
          } while(vStartTask != fCurrentTask && vStartTask.fPreviousTask != null);
        } while(vTaskListUpdated);
        if(!commitTrans())
          continue;
        // A task linked to itself is the only one left, so all work is done.
        if(fCurrentTask == fCurrentTask.fNextTask) {
          return;
        }

        // Les taches restantes se bloquent mutuellement : fixe d'abord les rid des nouveaux enregistrements
        beginTrans();
        ProxyTask vStartTask = fCurrentTask;
        // Every rid must be fixed before any record in the cycle is filled, so that cross-links
        // point to final identities.
        do {
          if(fCurrentTask.fRecInTargetWsp.getIdentity().isNew()) {
            fDb.enforceRid(fCurrentTask.fRecInTargetWsp);
          }
          fCurrentTask = fCurrentTask.fNextTask;
        } while(vStartTask != fCurrentTask);

        // Dernière passe : remplit et sauve toutes les taches restantes
        do {
          assert fCurrentTask.fTaskStatus >= 0;
          fPrxCtrl.fillCloneOrProxy(fCurrentTask.fBaseSrc, fCurrentTask.fRecInTargetWsp.getValue(), this);
          fDb.save(fCurrentTask.fRecInTargetWsp);

          fCurrentTask.fTaskStatus = ProxyTask.REC_TO_COMMIT;
          fCurrentTask = fCurrentTask.fNextTask;
        } while(vStartTask != fCurrentTask);
      } catch(Throwable t) {
        fDb.rollback();
        throw TunneledException.wrap(t);
      }

      if(commitTrans()) {
        return;
      }
    }
  }

  protected void beginTrans() {
    fDb.begin();
  }

  /**
   * Returns false after a retry exception, once the root task has been reset and the cached
   * workspace record dropped. Otherwise it notifies change events only for records that really
   * committed, then unlinks those tasks.
   */
  protected boolean commitTrans() {
    try {
      fDb.commit();
    } catch(ONeedRetryException retry) {
      // Relance tout depuis la tache racine
      fRootTask.restartRootTask(this);
      fCurrentTask = fRootTask;
      fTargetWspRec = null;
      fProxyRidChecked.clear();
      return false;
    }
    ProxyTask vStartTask = fCurrentTask;
    do {
      if(fCurrentTask.fTaskStatus == ProxyTask.REC_TO_COMMIT) {
        // Maintenant que le record est commité, notifie le changement
        String vUri = OdbAirSrcNode.buildSpecialSrcUriAirNode(fCurrentTask.fRecInTargetWsp.getValue());
        fTargetWsp.dispatchSrcContentChanged((OdbWspSrcNodeAbstract) fTargetWsp.getSrcRootContent().findNodeByUri(vUri), null, true);
        fCurrentTask.setStatusTask(ProxyTask.REC_COMMITED, this);
      }
      // A task out of the list cannot end the walk: the next linked task becomes the start
      if(fCurrentTask.fPreviousTask == null) {
        if(vStartTask == fCurrentTask) {
          vStartTask = null;
        }
      } else if(vStartTask == null) {
        vStartTask = fCurrentTask;
      }
      if(fCurrentTask.fNextTask == fCurrentTask) {
        break;
      }
      fCurrentTask = fCurrentTask.fNextTask;
    } while(vStartTask != fCurrentTask);
    return true;
  }
}
