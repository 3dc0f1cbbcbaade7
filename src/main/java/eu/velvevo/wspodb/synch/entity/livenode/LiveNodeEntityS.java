/*
 * Handles a live node on the server during synchronisation. On import, a node whose id equals its
 * workspace code is the workspace root: importWsp reads the sent data, rejects it on a stamp
 * conflict, creates or updates the root record and its wsp extension in one transaction, then
 * publishes the new stamp and a workspace-definition event. For any other node, only the existence
 * of its workspace root is checked, and an error is published when it is absent. On export, the
 * entity writes its stamp, status and author, plus its content and workspace fields when they
 * changed after the last synch stamp.
 */
package eu.velvevo.wspodb.synch.entity.livenode;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.IValueSrcContentStampable;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.entity.EntityServerAbstract;
import eu.velvevo.wspodb.synch.server.ISSynchSessionCommit;
import eu.velvevo.wspodb.synch.server.ISSynchSessionUpdate;
import eu.velvevo.wspodb.synch.vocab.MsgInstruction;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class LiveNodeEntityS extends EntityServerAbstract {
  protected OdbWspProvider fWspProvider;
  protected String fWspCd;
  protected String fSrcUri;
  /**
   * Filled by importWsp from the incoming stream.
   */
  protected LiveNodeEntityDatas fSessionDatas;

  public LiveNodeEntityS(String pScId, String pWspCode, String pSrcUri, OdbWspProvider pOdbWspProvider) {
    fObjectId = pScId;
    fWspCd = pWspCode;
    fSrcUri = pSrcUri;
    fWspProvider = pOdbWspProvider;
  }

  @Override
  public String getTypeName() {
    return LiveNodeEntityDatas.liveNode;
  }

  @Override
  public void importEntity(ISynchInput pInput, ISSynchSessionCommit pSession) throws XMLStreamException {
    try {
      // Equal object id and workspace code mark the workspace root itself.
      if(fObjectId.equals(fWspCd)) {
        importWsp(pInput, pSession);
        return;
      }
      
      getSrc(fObjectId);
      
      // La source du wsp doit exister
      IValueSrcContentId<?> vSrcWsp = getSrc(fWspCd);
      if(vSrcWsp != null) {
        return;
      }
      
      // Impossible de synchroniser car l'atelier n'existe pas sur le serveur distant
      pSession.publishObjectInError(this, MsgInstruction.objectSynchError
      , "L'atelier de la source '%s' n'existe pas sur le serveur. Synchronisation impossible.", fSrcUri);
    } catch (XMLStreamException e) {
      // Stream errors pass through unchanged; any other exception is wrapped in TunneledException
      // so the method keeps its declared throws clause.
      throw e;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void importWsp(ISynchInput pInput, ISSynchSessionCommit pSession) throws Exception {
    fSessionDatas = new LiveNodeEntityDatas();
    // True because the data comes from the client, so the lastServerStamp attribute is read.
    fSessionDatas.readDatas(pInput, true);
    
    IDatabase vDb = fWspProvider.getDbDriver().getThreadLocalDatabase();

    IValueSrcContentStampable<?> vSrcWsp = getSrc(fWspCd);
    // New when the index has no record for the workspace code.
    boolean vIsNew = vSrcWsp == null;
    if(vIsNew) {
      // The new root record gets fObjectId as its id and fWspCd as its ScId; for a root the two
      // are equal.
      IRecordStruct<IValueSrcContentId<?>> vRec = vDb.newRecord("roots");
      vSrcWsp = new ValueSrcContentId(fObjectId, vRec);
      vRec.setValue(vSrcWsp);
      vSrcWsp.getScId().setScId(fWspCd);
    } else if(vSrcWsp.getRootStamp().getTouchStamp() > fSessionDatas.fServerStamp) {
      pSession.publishRejectedConflict();
      return;
    }

    vDb.begin();
    try {
      ValueWsp vWsp = vSrcWsp.getOrCreateExtension(WspOdbTypes.WSP);
      // A node sent without its wsp block leaves the workspace fields as they are.
      if (fSessionDatas.isWspDatas()) {
        vWsp.setTitle(fSessionDatas.fWspTitle);
        vWsp.setDescription(fSessionDatas.fWspDesc);
        vWsp.getWspMeta().writeFrom(((IBlob)fSessionDatas.fWspMeta), false);
      }
      if(vIsNew) {
        // A new root is created as a folder; an existing one only saves its extensions.
        new StatelessSrcNodeId(vSrcWsp, null).createAsFolder();
      } else {
        new StatelessSrcNodeId(vSrcWsp, null).saveExtensions(false);
      }
      vDb.commit();
    } catch (Throwable e) {
      vDb.rollback();
      pSession.publishObjectInError(this, MsgInstruction.objectSynchError, "L'import dans le serveur de cet atelier a échoué pour une raison indéterminée.");
      LogMgr.publishException(e, "Import wsp failed.");
      return;
    }

    // Déclencher mises à jour du cache côté serveur
    pSession.publishNewServerStamp(vSrcWsp.getRootStamp().getTouchStamp());
    if(vIsNew) {
      IWspDefinition vWspDef = new OdbWspDefinition(fWspProvider, vSrcWsp);
      fWspProvider.getWspDefEventManager().dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_NEW, vWspDef));
    } else {
      // If the workspace handler is loaded, its cached definition is refreshed; otherwise a new
      // definition is built. Both paths dispatch a properties-updated event.
      IWspHandler vWspHandler = fWspProvider.getRepository().getWspHandler(fWspCd, false);
      if(vWspHandler != null) {
        OdbWspDefinition vWspDef = (OdbWspDefinition) vWspHandler.getWspDefinition();
        vWspDef.refreshWsp(vSrcWsp);
        fWspProvider.getWspDefEventManager().dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, vWspDef));
      } else {
        IWspDefinition vWspDef = new OdbWspDefinition(fWspProvider, vSrcWsp);
        fWspProvider.getWspDefEventManager().dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, vWspDef));
      }
    }
  }

  @Override
  public boolean retryValidateImport(ISSynchSessionCommit pSession) {
    // Import of this entity is always allowed to be retried.
    return true;
  }

  @Override
  public void exportEntity(ISynchInput pInput, ISynchOutput pOutput, ISSynchSessionUpdate pSession, long pLastSynchStamp) throws XMLStreamException {
    try {
      IValueSrcContentStampable<?> vSrc ;
      
      // A non-null input is a client request for an isolated update of this node; a null input
      // exports the node found by its own id.
      if(pInput != null) {
        OdbWspDefinition vWspDefinition = fWspProvider.getWspDefinition(fWspCd);
        if(vWspDefinition == null) {
          pSession.publishObjectInError(this, MsgInstruction.objectSynchError, "Cet atelier n'existe pas sur le serveur. Mise à jour impossible.");
          return;
        }
        
        ISrcNode vTarget = vWspDefinition.getSrcRootContent().findNodeByUri(fSrcUri);
        StatelessSrcNodeId vSrcNode = (StatelessSrcNodeId) vTarget.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE);
        String vTargetId = vSrcNode != null ? vSrcNode.getPhysicScId(false) : null;
        // The node now found at the URI must still have this entity's physical id; if it resolves
        // to another id or none, only a full workspace update can proceed.
        if(vTargetId == null || !vTargetId.equals(fObjectId)) {
          pSession.publishObjectInError(this, MsgInstruction.objectSynchError
          , "Des modifications ne permettent pas une mise à jour isolée de cette ressource. Une mise à jour complète de l'atelier est requise.");
          return;
        }
        
        // The request element must carry no children.
        if((pInput.nextTag()) != XMLStreamConstants.END_ELEMENT) {
          throw new ScException("Node not expected here : " + pInput.getEventDescription());
        }
        
        vSrc = (IValueSrcContentStampable<?>) vSrcNode.getWritableValue(false);
        // Unchanged since the client's stamp: the object is marked done and nothing is written.
        if(vSrc.getRootStamp().getTouchStamp() == pLastSynchStamp) {
          pSession.publishObjectDone(this);
          return;
        }
      } else {
        vSrc = getSrc(fObjectId);
      }

      int vContentStatus = vSrc.getContentStatus();
      LiveNodeEntityDatas vDatas = new LiveNodeEntityDatas();
      vDatas.fServerStamp = vSrc.getRootStamp().getTouchStamp();
      vDatas.fContentStatus = vContentStatus;
      vDatas.fLastModif = vSrc.getLastModif();
      vDatas.fLastUser = vSrc.getLastUser();
      // Content is sent only for status 1 and when its stamp is newer than the last synch, e.g.
      // content stamp 50 against last synch 40 sends it, while 40 against 40 leaves fContent null.
      if((vContentStatus == 1) && ((vSrc.getContentStamp().getTouchStamp() > pLastSynchStamp))) {
        vDatas.fContent = vSrc.getContent();
      }
      
      ValueWsp vWsp = vSrc.getExtension(WspOdbTypes.WSP);
      // The workspace fields are sent only when the wsp extension changed after the last synch,
      // which keeps isWspDatas false otherwise.
      if((vWsp != null) && ((vWsp.getStamp().getTouchStamp() > pLastSynchStamp))) {
        vDatas.fWspTitle =vWsp.getTitle();
        vDatas.fWspDesc = vWsp.getDescription(); 
        vDatas.fWspMeta = vWsp.getWspMeta();
      }
      // False makes the stamp go out as newServerStamp.
      vDatas.writeDatas(pOutput, fObjectId, fWspCd, fSrcUri, false);
    } catch (XMLStreamException e) {
      throw e;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  protected IValueSrcContentStampable<?> getSrc(String pScId) {
    IDatabase vDb = fWspProvider.getDbDriver().getThreadLocalDatabase();
    // The index maps a ScId to a record id, which is then loaded from the thread-local database;
    // callers treat a null result as an absent source.
    IIndexMonoDbMgr<String, ORID> vIdx = (IIndexMonoDbMgr) vDb.getManager("ScIdIndex");
    return (IValueSrcContentStampable<?>) vDb.loadValue(vIdx.get(pScId));
  }
}
