/*
 * Builds and fills proxy records that stand for a source node of a base workspace inside a target
 * workspace, working through an INetProxyEngine. newProxy creates the proxy record with a PROXY
 * extension that points at the base's writable record. checkUpdatesAndDeclareDep tells the engine
 * which base nodes have proxies that fillCloneOrProxy later looks up. fillCloneOrProxy copies
 * status, content or children, and live links, mapping each base RID to its proxy RID through the
 * engine. Every master-to-base RID mapping goes through getRidBaseFromMaster, which uses
 * fBaseWspDef when it is set.
 */
package eu.velvevo.wspodb.wsp.prx;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.ValueScIdAliases;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentAbstract;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.prx.ECloneMode;
import eu.velvevo.wspodb.struct.lib.prx.ValueProxy;
import eu.velvevo.wspodb.wsp.IProxyController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.Iterator;
import java.util.Map;

public class ProxyBuilder implements IProxyController {
  protected OdbWspDefinition   fBaseWspDef;
  /**
   * newProxy copies this onto each new proxy; the constructor always overwrites this initial
   * value.
   */
  protected ECloneMode         fCloneMode = ECloneMode.automatic;

  /**
   * @param pBaseWspDef wsp base utilisé pour réécrire les RIDs (si null, ils ne sont pas réécrit)
   */
  public ProxyBuilder(OdbWspDefinition pBaseWspDef, ECloneMode pCloneMode) {
    fBaseWspDef = pBaseWspDef;
    fCloneMode = pCloneMode;
  }
  
  public ECloneMode getCloneMode() {
    return fCloneMode;
  }
  
  public ProxyBuilder setCloneMode(ECloneMode pCloneMode) {
    fCloneMode = pCloneMode;
    return this;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public IRecordStruct<IValueSrcContentId<?>> newProxy(StatelessSrcNodeId pBaseSrc, INetProxyEngine pNetPrxEngine) {
    // The new record lives in the engine's database; the constructor and setValue below link the
    // record and its content value in both directions.
    IRecordStruct<IValueSrcContentId<?>> vRec = pNetPrxEngine.getDb().newRecord(null);
    ValueSrcContentId vNewSrc = new ValueSrcContentId(pBaseSrc.getContentName(), vRec);
    vRec.setValue(vNewSrc);
    // The base's physical sc:id becomes the proxy's public sc:id, and each sc:id alias of the base
    // becomes a public alias of the proxy below.
    String vPrxPublicScId = pBaseSrc.getPhysicScId(true);
    ValueProxy vPrx = vNewSrc.getOrCreateExtension(WspOdbTypes.PROXY);
    vPrx.setWspOner(pNetPrxEngine.getTargetWspRec());
    vPrx.setPublicScId(vPrxPublicScId);
    vPrx.setCloneMode(fCloneMode);
    IValueSrcContentId<?> vBaseValue = (IValueSrcContentId<?>) pBaseSrc.getWritableValue(false);
    // The base is recorded by the identity of its writable value's main record, the same kind of
    // RID that getProxyRidFromBase receives for live links in fillCloneOrProxy.
    vPrx.setBase(vBaseValue.getMainRecord().getIdentity());
    ValueScIdAliases vAliases = vBaseValue.getExtension(WspOdbTypes.SCID_ALIASES);
    if(vAliases != null) {
      for(ValueScId vValueScId : vAliases) {
        vPrx.addPublicScIdAlias(vValueScId.getPojo());
      }
    }
    return vRec;    
  }
  
  @Override
  public boolean checkUpdatesAndDeclareDep(StatelessSrcNodeId pBaseSrc, IRecordStruct<IValueSrcContentId<?>> pProxyOrClone, INetProxyEngine pNetPrxEngine) {
    // A proxy or clone that is already persisted is left alone and false is returned; only a new
    // record has its dependencies declared.
    if(!pProxyOrClone.getIdentity().isNew()) return false;
    declareDepFromBase(pBaseSrc, pProxyOrClone, pNetPrxEngine);
    return true;
  }
  
  /** Déclare les proxys de la base qui seront utilisés lors de la création du proxy / clone : <ul>
   * <li> liens hybride maître (enfants)
   * <li> liens vivants
   * </ul>
   */
  protected void declareDepFromBase(StatelessSrcNode pBaseSrc, IRecordStruct<IValueSrcContentId<?>> pProxyOrClone, INetProxyEngine pNetPrxEngine) {
    // déclaration des liens maître
    for(Iterator<Map.Entry<String, IValueLink>> vIt = pBaseSrc.getMasterValue().getChildrenLinkMap().entrySet().iterator(); vIt.hasNext();) {
      Map.Entry<String, IValueLink> vLink = vIt.next();
      // Each child RID is mapped from master to base before it is declared, the same mapping
      // fillCloneOrProxy applies to children.
      ORID vBaseRid = getRidBaseFromMaster(vLink.getValue().getLinkedId(), pNetPrxEngine);
      pNetPrxEngine.willUseProxyOfBase(vBaseRid, false);
    }
    // déclaration des liens vivants
    ValueItemLinks vBaseLinks = pBaseSrc.getDefaultContentBody().getExtension(WspOdbTypes.ITEM_LINKS);
    // A default body without the ITEM_LINKS extension declares no live-link dependencies.
    if(vBaseLinks != null) {
      for(IValueLink vLiveLink : vBaseLinks) {
        ORID vBaseRid = getRidBaseFromMaster(vLiveLink.getLinkedId(), pNetPrxEngine);
        pNetPrxEngine.willUseProxyOfBase(vBaseRid, false);
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public void fillCloneOrProxy(StatelessSrcNode pBaseSrc, IValueSrcContent<?> pProxyToFill, INetProxyEngine pNetPrxEngine) {
    StatelessSrcNodeId vBase = (StatelessSrcNodeId) pBaseSrc;
    IValueSrcContent<?> vDefaultContent = vBase.getDefaultContentBody(); 
    // Status decides what is copied: 1 copies the stream content, 2 rebuilds the children map, and
    // any other value copies no content, while dates, user and live links are still copied.
    int vSt = vBase.getContentStatus();
    pProxyToFill.setContentStatus(vSt);
    pProxyToFill.setLastModif(vBase.getLastModif());
    pProxyToFill.setLastUser(vBase.getLastUser());
    switch(vSt) {
      case 1: // flux
        pProxyToFill.getOrCreateContent().writeFrom(vDefaultContent.getContent(), false);
        break;
      case 2: // groupe
        for(Iterator<Map.Entry<String, IValueLink>> vIt = pBaseSrc.getMasterValue().getChildrenLinkMap().entrySet().iterator(); vIt.hasNext();) {
          Map.Entry<String, IValueLink> vLink = vIt.next();
          ORID vBaseRid = getRidBaseFromMaster(vLink.getValue().getLinkedId(), pNetPrxEngine);
          // The child keeps its name but links to the proxy RID of the base child instead of the
          // base child itself.
          ORID vSnpId = pNetPrxEngine.getProxyRidFromBase(vBaseRid);
          ((ValueSrcContentAbstract<?>) pProxyToFill).putChild(vLink.getKey(), vSnpId);
        }
        break;
    }
    ValueItemLinks vLiveLinks = vDefaultContent.getExtension(WspOdbTypes.ITEM_LINKS);
    if(vLiveLinks != null && vLiveLinks.size() > 0) {
      ValueItemLinks vSnpLinks = pProxyToFill.getOrCreateExtension(WspOdbTypes.ITEM_LINKS);
      // Si la WspDefinition de base n'est pas exactement OdbWspDefinition, les flux devront être renommés ;
      // sinon on le détecte au premier lien vivant dont le sc:id public diffère du sc:id physique
      boolean vNeedRenameStream = fBaseWspDef == null || fBaseWspDef.getClass() != OdbWspDefinition.class;
      for(IValueLink vBaseLink : vLiveLinks) {
        ORID vSnpId;
        // While the flag is false, each linked record is loaded and checked, and its RID is taken
        // from the writable value. The first link whose public and physical sc:id differ sets the
        // flag, and every later link then takes the else branch.
        if(!vNeedRenameStream) {
          StatelessSrcNodeId vLinkedNode = getBaseNodeFromBaseRec((IRecordStruct<?>) pNetPrxEngine.getDb().load(vBaseLink.getLinkedId()));
          if(!vLinkedNode.getPublicScId(false).equals(vLinkedNode.getPhysicScId(false))) vNeedRenameStream = true;
          vSnpId = pNetPrxEngine.getProxyRidFromBase(vLinkedNode.getWritableValue(false).getMainRecord().getIdentity());
        } else {
          ORID vBaseRid = getRidBaseFromMaster(vBaseLink.getLinkedId(), pNetPrxEngine);
          vSnpId = pNetPrxEngine.getProxyRidFromBase(vBaseRid);
        }
        // The base link is duplicated into the proxy's ITEM_LINKS, and only its target is
        // redirected to the proxy RID.
        IValueLink vSnpLink = (IValueLink) vBaseLink.copy(vSnpLinks, IValue.CopyObjective.forDuplicate);
        vSnpLink.setLinkedId(vSnpId);
        vSnpLinks.add(vSnpLink);
      }
      // Stored after the loop, so the value records whether the base definition or any link
      // required renaming.
      vSnpLinks.setNeedRenameStream(vNeedRenameStream);
    }
    pProxyToFill.onEvent("updateTouchStamp", false, true, null);
  }

  @Override
  public StatelessSrcNodeId getBaseNodeFromBaseRec(IRecordStruct<?> pBaseRec) {
    // Without a base definition the node is built with no definition. Otherwise the base
    // definition builds it, and the result must be a StatelessSrcNodeId for the cast to hold.
    if(fBaseWspDef == null) {
      return new StatelessSrcNodeId((IValueSrcContent<?>) pBaseRec.getValue(), null);
    } else {
      return (StatelessSrcNodeId) fBaseWspDef.createStatelessSrcContentFromValue((IValueSrcContent<?>) pBaseRec.getValue());
    }
  }
  
  public ORID getRidBaseFromMaster(ORID pRIdMaster, INetProxyEngine pNetPrxEngine) {
    // With no base definition, master and base RIDs are the same. Otherwise the base definition
    // maps the master RID to a writable RID in the engine's database.
    if(fBaseWspDef == null) return pRIdMaster;
    return fBaseWspDef.getOrCreateWritableRidFromMaster(pRIdMaster, pNetPrxEngine.getDb());
  }
  
}
