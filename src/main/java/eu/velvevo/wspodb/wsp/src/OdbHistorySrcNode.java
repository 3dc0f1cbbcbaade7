/*
 * A read-only, leaf source node that shows one historized version of a content, addressed by a
 * special URI of the form /~history/<startRid>/<histoRid>[/suffix], where each RID is a cluster
 * and a position joined by '_'. The static helpers parse and build that URI. getStatelessDatas
 * resolves it into a pair made of a history node and a live target node, and caches that pair in
 * the thread-local database's retained objects, keyed on this instance. The role methods,
 * fillField, getStatelessNode and getLiveNode all read through that cache. restoreNode and
 * deletePermanentlyNode each run an optimistic update inside a transaction, and roll it back on
 * any Throwable.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IRestorableNodeAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

public class OdbHistorySrcNode extends OdbReadOnlySrcNode implements IRestorableNodeAspect{

  /**
   * Extrait du pSpecialSrcUri le RID du point de départ de la navigation dans l'historique.
   * 
   * @param pSpecialSrcUri l'uri sous la forme /~history/(c_pStartPoint)/(c_pHistoElt)[/sufixHistoUri]
   * @return le RID du point de départ de la navigation dans l'historique (c_pStartPoint)
   */
  public static ORID extractStartPointRidFromHistoUri(String pSpecialSrcUri) {
    // indexOf('/', 1) skips the leading slash and finds the slash that ends "~history". For
    // example, with "/~history/12_34/15_7//b" this gives vStart=10, vSep=12 and vEnd=15, so the
    // result is cluster 12, position 34. A trailing '/' after the RID is required, or substring
    // receives -1.
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    int vSep = pSpecialSrcUri.indexOf('_', vStart);
    int vEnd = pSpecialSrcUri.indexOf('/', vSep+1);
    return new ORecordId(Integer.parseInt(pSpecialSrcUri.substring(vStart, vSep)), Long.parseLong(pSpecialSrcUri.substring(vSep+1, vEnd)));    
  }
  
  /**
   * Extrait du pSpecialSrcUri le RID de l'entrée histo.
   * 
   * @param pSpecialSrcUri l'uri sous la forme /~history/(c_pStartPoint)/(c_pHistoElt)[/sufixHistoUri]
   * @return le RID de l'entrée histo (c_pHistoElt)
   */
  public static ORID extractHistoRidFromHistoUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    // A second search moves past the start-point segment. In the same example vStart becomes 16,
    // vSep is 18 and vEnd is 20, so the result is cluster 15, position 7. The '/' after the
    // history RID is required, which buildSpecialSrcUriHisto always writes.
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    int vSep = pSpecialSrcUri.indexOf('_', vStart);
    int vEnd = pSpecialSrcUri.indexOf('/', vSep+1);
    return new ORecordId(Integer.parseInt(pSpecialSrcUri.substring(vStart, vSep)), Long.parseLong(pSpecialSrcUri.substring(vSep+1, vEnd)));    
  }  
  
  /**
   * Extrait du pSpecialSrcUri la sub-uri demandée.
   * 
   * @param pSpecialSrcUri l'uri sous la forme /~history/(c_pStartPoint)/(c_pHistoElt)[/sufixHistoUri]
   * @return la sub-uri (uri vide si il n'y en a pas)
   */
  public static String extractSubUriFromHistoUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    // After three searches vStart points just past the third slash, and the fourth search returns
    // everything from the next slash on. For "/~history/12_34/15_7//b" that is "/b". For
    // "/~history/12_34/15_7/" the search returns -1, so the result is the empty string.
    vStart =  pSpecialSrcUri.indexOf('/', vStart);
    return vStart > 0 ? pSpecialSrcUri.substring(vStart) : "";
  }  
  
  /**
   * Inverse of the three extract methods: the RIDs of the live start point and of the history
   * entry, each followed by '/', then the suffix. A suffix that starts with '/' produces "//", and
   * the sub-uri is then read from the second slash.
   */
  protected static String buildSpecialSrcUriHisto(StatelessSrcNode pLiveStartPoint, IValueSrcContent<?> pHistoNode, String pSuffixHistoUri) {
    StringBuilder vSb = new StringBuilder(64);
    vSb.append("/~history/");
    appendRidToUri(vSb, pLiveStartPoint.getWritableValue(true).getOwnerRecord().getIdentity());
    vSb.append('/');
    appendRidToUri(vSb, pHistoNode.getOwnerRecord().getIdentity());
    vSb.append('/');
    vSb.append(pSuffixHistoUri);
    return vSb.toString();
  }
  
  /** OdbHistorySrcNode est un noeud read only et une feuille. */
  @Override
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pField, StatelessSrcNode pNodeCommittable) throws Exception {
    // Identity comparison, so this branch is taken only when the caller passes the DATAKEY_LIVEURI
    // constant itself; the value returned is the URI of the resolved target node.
    if (pField == SrcFeatureHistory.DATAKEY_LIVEURI) {
      pFieldsToCollect.setData(pField, getLiveNode(ScSecurity.isEnhancedSecurity()).getSrcUri());
    } else {
      // Remonter à l'implémentation de niveau supérieure pour bénéficier des autres comportements de cette méthode
      pNodeCommittable = super.fillField(pFieldsToCollect, pField, pNodeCommittable);
    }
    return pNodeCommittable;
  }  
  
  /**
   * Holds the resolved history/live pair that is cached per node instance. The no-argument
   * constructor is used by getStatelessDatas, which fills the fields only after resolution
   * succeeds.
   */
  protected static class StatelessDatas{
    protected StatelessSrcNode fHistoNode;
    protected StatelessSrcNode fLiveNode;
    
    public StatelessDatas(){
    }
    
    public StatelessDatas(StatelessSrcNode pHistoNode, StatelessSrcNode pLiveNode){
      fHistoNode = pHistoNode;
      fLiveNode = pLiveNode;
    }
  }
  
  public OdbHistorySrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }  
  
  public OdbHistorySrcNode(OdbWspDefinition pWspDef, String pUri, StatelessSrcNode pHistoNode, StatelessSrcNode pLiveNode) {
    super(pWspDef, pUri);
    // Pre-seeds the cache with nodes already resolved, so a later getStatelessDatas returns them
    // without parsing the URI and without the ownership check.
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, new StatelessDatas(pHistoNode, pLiveNode));
  }
  
  /**
   * A history node exposes itself as restorable but has no id aspect and no lifecycle aspect,
   * consistent with getSrcId returning null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if(pDefinition == IRestorableNodeAspect.TYPE) {
      return (T)this;
    }

    if(pDefinition == IIdAspect.TYPE) {
      return null;
    }    
    
    if(pDefinition == ILifeCycleAspect.TYPE) {
      return null;
    }
    
    return super.getAspect(pDefinition);
  }
  
  @Override
  public ISrcNode restoreNode(Object... pOptions) throws Exception {
    final IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();    
    vDb.begin();
    OptimisticUpdateAbstract<StatelessSrcNode> vResult;
    try {
      vResult = new OptimisticUpdateAbstract<StatelessSrcNode>(vDb) {
        @Override
        protected void execute() throws Exception {
          StatelessSrcNode vStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());

          // faire la récupération
          IValueLink vLinkSrcLive = vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_LIVESRC);
          // Follows the history entry's LINK_LIVESRC to reach the live content that the entry
          // belongs to.
          IValueSrcContent<?> vValueLiveSrc = (IValueSrcContent<?>) vLinkSrcLive.getLinked().getValue();

          StatelessSrcNode vLiveSrc = fWspDefinition.createStatelessSrcContentFromValue(vValueLiveSrc);
          // complete it with parent description...
          vLiveSrc.setNodeLnkParent(StatelessFactory.createParentFromChild(vLiveSrc, fWspDefinition));
          // Overwrites the live node with the historized content.
          vLiveSrc.writeFrom(vStatelessNode.getWritableValue(true).getContent());
                   
          fResult = vLiveSrc;
        }
      };        
      vResult.runThis();
    } catch(Throwable e) {vDb.rollback(); throw TunneledException.wrap(e);}
    vDb.commit();
    // The retained-objects map is shared by the thread's database, so clearing it drops every
    // cached StatelessDatas, and later calls resolve again against the committed state.
    vDb.getRetainedObjects().clear();
    
    // l'node restauré vient remplacer le node historisé
    fWspDefinition.dispatchSrcContentChanged(createWspSrcNode(vResult.getResult().getSrcUri()), vResult, true);
    
    return vResult.getResult();
  }

  @Override
  public void deletePermanentlyNode(Object... pOptions) {
    final IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();    
    vDb.begin();    
    try {
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          StatelessSrcNode vStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
          
          // History entries form a singly linked list. The live content's HISTO_ROOT older entry
          // is the head, and each entry's LINK_OLDER_HISTO points to the next older one. Removing
          // an entry means redirecting whatever points at it to vNextRidToLink.
          ORID vRidToRemove = vStatelessNode.getRidWritable();
          IValueLink vOlderLink = vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_OLDER_HISTO);
          ORID vNextRidToLink = vOlderLink != null ? vOlderLink.getLinkedId() : null;
          if(vNextRidToLink != null){
              vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_OLDER_HISTO).setLinkedIsSlaveForNextSave(false);
          }
          
          IValueSrcContent<?> vValueLiveSrc = (IValueSrcContent<?>) vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_LIVESRC).getLinked().getValue();
          // Case where the removed entry is the head. For root→A→B, removing A repoints the root
          // to B.
          if(vValueLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT).getOlderEntry().getLinkedId().equals(vRidToRemove)){             
            vValueLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT).getOlderEntry().setLinkedId(vNextRidToLink);
            vValueLiveSrc.getMainRecord().save();
            return;
          }
          IRecordStruct<IValueSrcContent<?>> vPrevious = vValueLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT).getOlderEntry().getLinked();
          // Otherwise the walk goes from the head toward older entries. For root→A→B→C, removing B
          // finds A's older link pointing to B, sets it to C and saves A.
          while(vPrevious != null){
            vOlderLink = vPrevious.getValue().getExtension(WspOdbTypes.LINK_OLDER_HISTO);
            if(vOlderLink.getLinkedId().equals(vRidToRemove)){
              vOlderLink.setLinkedId(vNextRidToLink);
              vOlderLink.getMainRecord().save();
              return;
            }
            vPrevious = vOlderLink.getLinked();
          }          
        }
      }.run();
    } catch(Throwable e) {vDb.rollback(); throw TunneledException.wrap(e);}
    vDb.commit();
  }

  @Override
  public String getSrcId(boolean pCreateIfNone) {
    // History nodes carry no source id.
    return null;
  }

  /**
   * Retourne le node live associé
   * 
   * @return le noeud live 
   */
  protected StatelessSrcNode getLiveNode(boolean pCheckWspOwner) {
    return getStatelessDatas(pCheckWspOwner).fLiveNode;
  }
  
  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
    // Roles are read from and written to the resolved live target, so a history node shares the
    // live node's roles.
    SrcFeatureRoles.overrideRoles(getLiveNode(ScSecurity.isEnhancedSecurity()), pSetToUpdate);
  }
    
  @Override
  public RolesSet getInheritedRoles() {    
    return SrcFeatureRoles.getInheritedRoles(getLiveNode(ScSecurity.isEnhancedSecurity()));
  }
  
  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    return getStatelessDatas(pCheckWspOwner).fHistoNode;
  }
  
  protected StatelessDatas getStatelessDatas(boolean pCheckWspOwner){
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // Returns the cached pair for this instance whatever pCheckWspOwner is; the ownership check
    // runs only when the pair is first resolved.
    StatelessDatas vResult = (StatelessDatas)vDb.getRetainedObjects().get(this);
    if(vResult != null){
      return vResult;
    }
    
    vResult = new StatelessDatas();
        
    ORID vEntryHistoRid = extractHistoRidFromHistoUri(fUri);    
    IValueSrcContent<?> vEntryHistoValueSrc = (IValueSrcContent<?>)vDb.loadValue(vEntryHistoRid);    

    IValueSrcContent<?> vLiveHistoValueSrc =  (IValueSrcContent<?>)vEntryHistoValueSrc.getExtension(WspOdbTypes.LINK_LIVESRC).getLinked().getValue();
    StatelessSrcNode vLiveHistoNode = fWspDefinition.createStatelessSrcContentFromValue(vLiveHistoValueSrc);
    // complete it with parent description...
    vLiveHistoNode.setNodeLnkParent(StatelessFactory.createParentFromChild(vLiveHistoNode, fWspDefinition));

    // checkOwnerWsp returning null means that the live source does not belong to this workspace.
    if(pCheckWspOwner && checkOwnerWsp(vLiveHistoNode, false) == null) {
      throw new ScSecurityError("History node not from this wsp");
    }    
    
    // remonte les parents du live jusqu'au point de départ désigné dans l'uri
    ORID vStartPointRid = extractStartPointRidFromHistoUri(fUri);
    StatelessSrcNode vStartPointNode = vLiveHistoNode;
    // Climbs parent links from the entry's live node until it reaches the node whose RID is the
    // start point named in the URI.
    while(!vStartPointNode.getRidWritable().equals(vStartPointRid)){
      vStartPointNode = (StatelessSrcNode)vStartPointNode.getNodeLnkParent();
    }

    //recherche le noeud désigné par l'historique    
    boolean vContinueSearch = true;
    StatelessSrcNode vTargetNode = null;
    StatelessSrcNode vEntryHistoNode = null;
    String vTargetUri = vStartPointNode.getSrcUri() + extractSubUriFromHistoUri(fUri);
    // When the URI targets the entry's own live node, the loaded entry is the version to show, and
    // no date search is needed.
    if(vTargetUri.equals(vLiveHistoNode.getSrcUri())){
      vContinueSearch = false; // la cible est le live de l'entrée histo, on arrête notre recherche immédiatement
      vEntryHistoNode = new StatelessSrcNode(vEntryHistoValueSrc, fWspDefinition);
      vTargetNode = vLiveHistoNode;
    }else{
      if(vTargetUri.equals(vStartPointNode.getSrcUri())){
        vTargetNode = vStartPointNode;
      }else{
        vTargetNode = (StatelessSrcNode)vStartPointNode.findNodeByUri(vTargetUri);
      }

      // When the target's content status is 2, the target itself serves as the history node and no
      // date search is done.
      if(vTargetNode.getContentStatus() == 2){
        vEntryHistoNode = vTargetNode;  
        vContinueSearch = false;
      }
    }


    if(vContinueSearch){
      //navigue jusqu'à la première version antérieure ou égale à vSearchBefore
      long vSearchBefore = vEntryHistoValueSrc.getLastModif();    

      // A target not modified after that moment is shown as it currently is.
      if(!(vTargetNode.getLastModif() > vSearchBefore)){
        //la version originale
        vEntryHistoNode = vTargetNode;
      }else{
        ValueHistoRoot vHistoRoot = vTargetNode.getWritableValue(false).getExtension(WspOdbTypes.HISTO_ROOT);

        if(vHistoRoot != null){
          IValueLink vOlder = vHistoRoot.getOlderEntry();
          // Walks the target's history from newest to oldest. It takes the first entry whose
          // modification time is at or before vSearchBefore, or the oldest entry if none
          // qualifies. For example, with the entry at 100 and target versions at 250, 150 and 80,
          // the walk picks 80; if the chain stops at 150, it picks 150.
          while(vOlder != null && vOlder.getLinked() != null){
            IValueSrcContent<?> vHistoEntry = (IValueSrcContent<?>) vOlder.getLinked().getValue();   
            if(vHistoEntry == null){
              break;
            }

            vOlder = vHistoEntry.getExtension(WspOdbTypes.LINK_OLDER_HISTO);      
            Long vHistoEntryLastModif = vHistoEntry.getLastModif();      
            if(vHistoEntryLastModif <= vSearchBefore || vOlder == null){
              // première entrée antérieure à la date cherchée, ou la plus ancienne
              vEntryHistoNode = fWspDefinition.createStatelessSrcContentFromValue(vHistoEntry);
              break;
            }
          }                 
        }

        // With no history root or an empty chain, the target itself is used.
        if(vEntryHistoNode == null){
          vEntryHistoNode = vTargetNode;
        }
      }        
    }
    
    vResult.fHistoNode = vEntryHistoNode;
    // The live node stored here is the target reached through the sub-uri, not necessarily the
    // live source of the history entry.
    vResult.fLiveNode = vTargetNode;
    
    vDb.getRetainedObjects().put(this, vResult); 
    
    return vResult;
    
  }  

}
