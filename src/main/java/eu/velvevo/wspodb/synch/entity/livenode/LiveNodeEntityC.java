/*
 * Client side of synchronizing one node, identified by its scId, between the local workspace
 * database and a synch server. During an update, the server's data for the workspace root is
 * written locally, stamped with the server's stamp, and a workspace-definition event is
 * dispatched. During a commit, commitEntity snapshots the node's touch stamps and writes only the
 * parts not yet synched to this server. setNewServerStampAfterCommit then records the new server
 * stamp and uses those snapshots to keep any part edited in between synchDirty. fSessionDatas
 * links these two methods, so they must run in that order on one instance.
 */
package eu.velvevo.wspodb.synch.entity.livenode;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueServerStamp;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.IValueSrcContentStampable;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.client.ICSynchSessionCommit;
import eu.velvevo.wspodb.synch.client.ICSynchSessionUpdate;
import eu.velvevo.wspodb.synch.entity.EntityClientAbstract;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class LiveNodeEntityC extends EntityClientAbstract {

  protected String fSrcUri;
  protected String fWspCd;
  protected OdbWspProvider fWspProvider;
  /**
   * Rebuilt by updateWsp from the server input or by commitEntity from the local node.
   * setNewServerStampAfterCommit reads it again to know which parts were sent.
   */
  protected LiveNodeEntityDatas fSessionDatas;

  /**
   * Touch stamps snapshotted in commitEntity. Example: the root touch stamp is 7 at commit and
   * becomes 8 after a local edit; since 8 != 7, the root stays synchDirty.
   */
  protected long fPendingRootTouchStamp;
  protected long fPendingContentTouchStamp;
  protected long fPendingWspTouchStamp;

  public LiveNodeEntityC(String pScId, String pWspCd, String pSrcUri, OdbWspProvider pOdbWspProvider) {
    fObjectId = pScId;
    fWspCd = pWspCd;
    fSrcUri = pSrcUri;
    fWspProvider = pOdbWspProvider;
  }

  /**
   * Takes the workspace code and the provider from the workspace definition rather than as
   * separate arguments.
   */
  public LiveNodeEntityC(String pScId, String pSrcUri, OdbWspDefinition pOdbWspDef) {
    fObjectId = pScId;
    fSrcUri = pSrcUri;
    fWspCd = pOdbWspDef.getWspCode();
    fWspProvider = pOdbWspDef.getWspProvider();
  }

  @Override
  public String getTypeName() {
    return "liveNode";
  }

  @Override
  public void writeForUpdate(ISynchOutput pOutput, ICSynchSessionUpdate pSession) throws Exception {
    // The base call opens the element and writes objId and lastServerStamp. wspCd and srcUri are
    // added to that same element, which stays open on return.
    super.writeForUpdate(pOutput, pSession);
    pOutput.writeAttribute("wspCd", fWspCd);
    pOutput.writeAttribute("srcUri", fSrcUri);
  }

  @Override
  public void updateEntity(ISynchInput pInput, ICSynchSessionUpdate pSession) throws XMLStreamException {
    // Only the node whose scId equals the workspace code, the workspace root, is updated; for any
    // other node this method reads and writes nothing. XMLStreamException passes through
    // unchanged, and any other exception is wrapped in a TunneledException.
    try {
      if (fObjectId.equals(fWspCd)) {
        updateWsp(pInput, pSession);
      }
    } catch (XMLStreamException e) {
      throw e;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Creates or updates the root record in one transaction. If an Exception occurs, the transaction
   * is rolled back, the error is logged and the method returns without an event, so the caller
   * sees no failure.
   */
  protected void updateWsp(ISynchInput pRequest, ICSynchSessionUpdate pSession) throws Exception {
    fSessionDatas = new LiveNodeEntityDatas();
    fSessionDatas.readDatas(pRequest, false);
    IDatabase vDb = fWspProvider.getDbDriver().getThreadLocalDatabase();

    // On vérifie si le content est nouveau
    IValueSrcContentStampable<?> vSrcWsp = getSrc(fWspCd);
    // A null from getSrc means the index has no node for this code, so the workspace is new.
    boolean vIsNew = vSrcWsp == null;

    if (vIsNew) {
      // fObjectId equals fWspCd here, because updateEntity calls this method only for the root.
      IRecordStruct<IValueSrcContentId<?>> vRec = vDb.newRecord("roots");
      vSrcWsp = new ValueSrcContentId(fObjectId, vRec);
      vRec.setValue(vSrcWsp);
      vSrcWsp.getScId().setScId(fWspCd);
    } else {
      // On vérifie si le content est à jour
      if (vSrcWsp.getRootStamp().getTouchStamp() > fSessionDatas.fServerStamp) {
        // Example: with a local touch stamp of 12 and a server stamp of 10, 12 > 10, so the method
        // returns before any transaction and dispatches no event. Equal stamps, 10 and 10, still
        // apply the update.
        return;
      }
    }
    vDb.begin();
    try {
      // The workspace extension is created on first use, so new and existing roots both get one.
      ValueWsp vWsp = vSrcWsp.getOrCreateExtension(WspOdbTypes.WSP);
      // A node sent without its wsp block leaves the workspace fields as they are.
      if (fSessionDatas.isWspDatas()) {
        vWsp.setTitle(fSessionDatas.fWspTitle);
        vWsp.setDescription(fSessionDatas.fWspDesc);
        vWsp.getWspMeta().writeFrom((IBlob) fSessionDatas.fWspMeta, false);
      }

      if (vIsNew) {
        // A new root is created as a folder node; an existing root only has its extensions saved.
        new StatelessSrcNodeId(vSrcWsp, null).createAsFolder();
      } else {
        new StatelessSrcNodeId(vSrcWsp, null).saveExtensions(false);
      }
      // The server's stamp is recorded for this server, as after a commit: the next commit sends it as lastServerStamp.
      vSrcWsp.getRootStamp().getOrCreateServerStamp(getSynchServerId(pSession)).setServerStamp(fSessionDatas.fServerStamp);
      vDb.save(vSrcWsp.getMainRecord());

      vDb.commit();

    } catch (Exception e) {
      vDb.rollback();;
      LogMgr.publishException(e, "Import wsp failed.");
      return;
    } catch (Error e) {
      vDb.rollback();
      throw e;
    }

    // Notif du nouveau wsp
    if (vIsNew) {
      // A new workspace raises TYPE_NEW. An existing one raises TYPE_PROPERTIES_UPDATED, using the
      // open handler's definition refreshed from the saved root, or a fresh definition when
      // getWspHandler returns null.
      IWspDefinition vWspDef = new OdbWspDefinition(fWspProvider, vSrcWsp);
      fWspProvider.getWspDefEventManager().dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_NEW, vWspDef));
    } else {
      IWspHandler vWspHandler = fWspProvider.getRepository().getWspHandler(fWspCd, false);
      OdbWspDefinition vWspDef;
      if (vWspHandler != null) {
        vWspDef = (OdbWspDefinition) vWspHandler.getWspDefinition();
        vWspDef.refreshWsp(vSrcWsp);
      } else {
        vWspDef = new OdbWspDefinition(fWspProvider, vSrcWsp);
      }
      fWspProvider.getWspDefEventManager().dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, vWspDef));
    }
  }



  @Override
  public boolean retryValidateUpdate(ICSynchSessionUpdate pSession) {
    return true;
  }

  @Override
  public void commitEntity(ISynchOutput pOutput, ICSynchSessionCommit pSession) throws XMLStreamException {
    // vSrc is used without a null check, so the node must exist in ScIdIndex when a commit runs.
    IValueSrcContentStampable<?> vSrc = getSrc(fObjectId);
    int vSynchServerId = getSynchServerId(pSession);
    int vContentStatus = vSrc.getContentStatus();

    // Taken on every commit, because setNewServerStampAfterCommit always updates the root server
    // stamp.
    fPendingRootTouchStamp = vSrc.getRootStamp().getTouchStamp();

    fSessionDatas = new LiveNodeEntityDatas();
    // The stamp last recorded for this server, or Long.MIN_VALUE when there is none.
    fSessionDatas.fServerStamp = getLastServerStamp(pSession);
    fSessionDatas.fContentStatus = vContentStatus;
    fSessionDatas.fLastModif = vSrc.getLastModif();
    fSessionDatas.fLastUser = vSrc.getLastUser();

    // Content is considered only for content status 1. It is sent only when this server has no
    // content stamp yet or that stamp is synchDirty; otherwise fContent stays null and the content
    // stamp is not touched after the commit.
    if (vContentStatus == 1) {
      fPendingContentTouchStamp = vSrc.getContentStamp().getTouchStamp();
      IValueServerStamp vContentServerStamp = vSrc.getContentStamp().getServerStamp(vSynchServerId);
      if (vContentServerStamp == null || vContentServerStamp.isSynchDirty()) {
        fSessionDatas.fContent = vSrc.getContent();
      }
    }

    ValueWsp vWsp = vSrc.getExtension(WspOdbTypes.WSP);
    if (vWsp != null) {
      fPendingWspTouchStamp = vWsp.getStamp().getTouchStamp();

      IValueServerStamp vServerStamp = vWsp.getStamp().getServerStamp(vSynchServerId);
      // The workspace title, description and metadata follow the same rule: they are sent only
      // when unsynched or dirty for this server.
      if (vServerStamp == null || vServerStamp.isSynchDirty()) {
        fSessionDatas.fWspTitle = vWsp.getTitle();
        fSessionDatas.fWspDesc = vWsp.getDescription();
        fSessionDatas.fWspMeta = vWsp.getWspMeta();
      }
    }

    fSessionDatas.writeDatas(pOutput, fObjectId, fWspCd, fSrcUri, true);
  }



  @Override
  public void setNewServerStampAfterCommit(final long pNewSynchStamp, ISynchInput pInput, final ICSynchSessionUpdate pSession) {
    try {
      // The server's reply for this entity must end right away. Any other event raises
      // ScException, which is wrapped in a TunneledException like every failure here.
      if (pInput.next() != XMLStreamConstants.END_ELEMENT) {
        throw new ScException("Node not expected here : " + pInput.getEventDescription());
      }
      // The stamp updates run as execute() of an OptimisticUpdateAbstract over the thread-local
      // database. The node is loaded again inside it rather than reusing commitEntity's instance.
      new OptimisticUpdateAbstract<Void>(fWspProvider.getDbDriver().getThreadLocalDatabase()) {
        @Override
        protected void execute() throws Exception {
          // Un stamp modifié depuis le commit laisse la donnée marquée synchDirty
          IValueSrcContentStampable<?> vSrc = getSrc(fObjectId);
          int vSynchServerId = getSynchServerId(pSession);

          IValueServerStamp vRootServerStamp = vSrc.getRootStamp().getOrCreateServerStamp(vSynchServerId);
          vRootServerStamp.setServerStamp(pNewSynchStamp);
          // The new server stamp is always recorded. synchDirty is set only when the touch stamp
          // moved after commitEntity, so that the next commit sends the root data again.
          vRootServerStamp.setSynchDirty(vSrc.getRootStamp().getTouchStamp() != fPendingRootTouchStamp);

          // The content and workspace stamps are updated only when commitEntity actually wrote
          // that part.
          if (fSessionDatas.fContent != null) {
            IValueServerStamp vContentServerStamp = vSrc.getContentStamp().getOrCreateServerStamp(vSynchServerId);
            vContentServerStamp.setServerStamp(pNewSynchStamp);
            vContentServerStamp.setSynchDirty(vSrc.getContentStamp().getTouchStamp() != fPendingContentTouchStamp);
          }

          if (fSessionDatas.isWspDatas()) {
            ValueWsp vWsp = vSrc.getExtension(WspOdbTypes.WSP);
            IValueServerStamp vWspServerStamp = vWsp.getStamp().getOrCreateServerStamp(vSynchServerId);
            vWspServerStamp.setServerStamp(pNewSynchStamp);
            vWspServerStamp.setSynchDirty(vWsp.getStamp().getTouchStamp() != fPendingWspTouchStamp);
          }
          fDb.save(vSrc.getMainRecord());
        }
      }.run();

    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }


  @Override
  protected long getLastServerStamp(ICSynchSessionUpdate pSession) {
    // On récupère la valueSrc correspondante ...
    IValueSrcContentStampable<?> vSrc = getSrc(fObjectId);
    // Long.MIN_VALUE stands for a missing node or for no stamp from this server. It is the
    // lastServerStamp that writeForUpdate and commitEntity then send.
    if (vSrc == null)
      return Long.MIN_VALUE;
    // ... on récupère l'objet qui correspond au serveur courant
    IValueServerStamp vServer = vSrc.getRootStamp().getServerStamp(getSynchServerId(pSession));
    if (vServer == null)
      return Long.MIN_VALUE;
    // On retourne la valeur du timestamp du serveur pour ce root
    return vServer.getServerStamp();
  }

  /**
   * Maps the scId to a record id through the ScIdIndex manager of the thread-local database and
   * loads that record's value. updateWsp treats a null result as no such node.
   */
  protected IValueSrcContentStampable<?> getSrc(String pScId) {
    IDatabase vDb = fWspProvider.getDbDriver().getThreadLocalDatabase();
    IIndexMonoDbMgr<String, ORID> vIdx = vDb.getManager("ScIdIndex");
    return vDb.loadValue(vIdx.get(pScId));
  }

}
