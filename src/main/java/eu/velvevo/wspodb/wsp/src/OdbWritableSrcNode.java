/*
 * Performs the write operations on a workspace source node (create as file or folder, remove,
 * copy, move, content writing) inside the thread-local database transaction. Each runs as an
 * optimistic update against a freshly fetched stateless node. The common order is: begin, run the
 * update, roll back and rethrow wrapped on any failure, commit, dispatch the change to the
 * workspace definition, and in most cases clear the database's retained objects. The node also
 * serves as its own trash, history and file-to-folder aspect. History entries form a chain from
 * the live content's history root through older links: OpUpdtPushContentInHisto prepends to it and
 * appendHistoEntries walks it. Content writes go through ContentOutputStream, whose close pushes
 * the previous content into history and then commits the new content.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.drf.EDrfState;
import com.velvevo.src.feature.history.IHistoryNodeAspect;
import com.velvevo.src.feature.history.ITrashedNodesAspect;
import com.velvevo.src.helpers.base.SrcContentWrapper;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrf;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.wsp.IHistoController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspDefinitionDrf;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class OdbWritableSrcNode extends OdbWspSrcNodeAbstract implements ITrashedNodesAspect, IHistoryNodeAspect, SrcFeatureCopyMove.ITransformFileToFolderAspect {
  
  public OdbWritableSrcNode(OdbWspDefinition pWspDefinition, String pUri) {
    super(pWspDefinition, pUri);
  }
  
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Aspect types are compared by identity; the three aspects this class implements resolve to
    // the node itself, and every other type is left to the superclass.
    if(pDefinition == ITrashedNodesAspect.TYPE) return (T)this;
    else if(pDefinition == IHistoryNodeAspect.TYPE) return (T)this;
    else if(pDefinition == SrcFeatureCopyMove.ITransformFileToFolderAspect.TYPE) return (T)this;
    return super.getAspect(pDefinition);
  }
  
  /**
   * Creates the current ISrcNode as a file.
   * @param pOptions options to apply to this creation.
   * @return true if it was created as a file.
   * @throws Exception en cas d'erreur technique
   */
  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    // The transaction is begun before the update so that its work and the commit form one unit.
    // fResult holds the stateless node, which is handed to the dispatch, so the creation flag
    // travels in the separate fCreated field.
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    class OptimisticCreateAsFile extends OptimisticUpdateAbstract<StatelessSrcNode> {
      public boolean fCreated;
      public OptimisticCreateAsFile(IDatabase pDb) {
        super(pDb);
      }
      @Override
      protected void execute() throws Exception {
        // The stateless node is fetched inside execute so that each optimistic pass works on
        // current database state rather than on a node from an earlier pass.
        this.fResult = getStatelessNode(ScSecurity.isEnhancedSecurity());
        fCreated = fResult.createAsFile();
      }
    }
    OptimisticCreateAsFile vResult;
    try {
      vResult = new OptimisticCreateAsFile(vDb);
      vResult.call();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    // The commit happens only when the update succeeded. Listeners receive the update object, not
    // the boolean, and retained objects are cleared only after the dispatch.
    vDb.commit();
    fWspDefinition.dispatchSrcContentChanged(this, vResult, false);
    vDb.getRetainedObjects().clear();
    return vResult.fCreated;
  }
  
  /**
   * Creates the current ISrcNode as a folder.
   * @param pOptions options to apply to this creation.
   * @return true if it was created as a folder.
   * @throws Exception en cas d'erreur technique
   */
  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    // Same sequence as createAsFile, with the stateless node's createAsFolder as the step inside
    // the update.
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    class OptimisticCreateAsFolder extends OptimisticUpdateAbstract<StatelessSrcNode> {
      public boolean fCreated;
      public OptimisticCreateAsFolder(IDatabase pDb) {
        super(pDb);
      }
      @Override
      protected void execute() throws Exception {
        this.fResult = getStatelessNode(ScSecurity.isEnhancedSecurity());
        fCreated = fResult.createAsFolder();
      }
    }
    OptimisticCreateAsFolder vResult;
    try {
      vResult = new OptimisticCreateAsFolder(vDb);
      vResult.call();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    fWspDefinition.dispatchSrcContentChanged(this, vResult, false);
    vDb.getRetainedObjects().clear();
    return vResult.fCreated;
  }
  
  /**
   * Removes the source represented by this ISrcNode.
   * @return the result of the removal.
   * @throws Exception en cas d'erreur technique
   */
  @Override
  public boolean removeSrc() throws Exception {
    // Unlike the create methods, begin is inside the try, so a failure while beginning also leads
    // to a rollback. The dispatch receives null instead of the update, and retained objects are
    // not cleared afterwards.
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // Lancement de l'update optimiste dans la transaction
    OptimisticUpdateAbstract<Boolean> vUpdt;
    try {
      vDb.begin();
      vUpdt = new OptimisticUpdateAbstract<Boolean>(vDb) {
        @Override
        protected void execute() throws Exception {
          // Les DRFs ont un historique
          if(fWspDefinition instanceof OdbWspDefinitionDrf) {
            StatelessSrcNodeDrf vNode = (StatelessSrcNodeDrf)getStatelessNode(ScSecurity.isEnhancedSecurity());
            // The DRF state is read before removeSrc so that it reflects the node as it was before
            // the removal.
            EDrfState vSt = vNode.getDrfState(false);
            this.fResult = vNode.removeSrc();
            // Si on a bien eu le suppr et qu'on avait une version overriden => faire une version histo de la version overriden
            if(this.fResult) {
              if(vSt == EDrfState.overriden) {
                // The history push shares this update's database and is executed directly within
                // the current pass. With deleteCurrentContent set, the overridden content is
                // snapshotted into history and then reset on the live record.
                new OpUpdtPushContentInHisto(this.fDb).setDeleteCurrentContent(true).execute();
              }
            }
          } else {
            this.fResult = getStatelessNode(ScSecurity.isEnhancedSecurity()).removeSrc();
          }
        }
      }.runThis();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    fWspDefinition.dispatchSrcContentChanged(this, null, false);
    return vUpdt.getResult();
  }
  
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    StatelessSrcNode vStatelessSrcNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
    OutputStream vOut = vStatelessSrcNode.newOutputStream(pEnsureBuffered);
    // A null stream from the stateless node is passed through as null; otherwise the wrapper makes
    // close perform the transactional commit and notification.
    return vOut == null ? null : new ContentOutputStream(vOut, vStatelessSrcNode);
  }
  
  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    OptimisticUpdateAbstract<StatelessSrcNode> vResult;
    try {
      // callThis returns the update object itself, which the dispatch below receives; the copy is
      // performed by the stateless node.
      vResult = new OptimisticUpdateAbstract<StatelessSrcNode>(vDb) {
        @Override
        protected void execute() throws Exception {
          this.fResult = getStatelessNode(ScSecurity.isEnhancedSecurity());
          this.fResult.copyFrom(pFrom, pIfTargetExist, pOptions);
        }
      }.callThis();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    fWspDefinition.dispatchSrcContentChanged(this, vResult, false);
    vDb.getRetainedObjects().clear();
  }
  
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // pFrom doit être un node ODB
    OdbWspSrcNodeAbstract vFrom = pFrom.getAspect(ODBWSPSRCNODE_ASPECT_TYPE);
    // un noeud d'atelier (WspSrcNodeItem...) enveloppe le node ODB : c'est lui qui est déplacé
    for (ISrcContent vSub = pFrom; vFrom == null && vSub instanceof SrcContentWrapper; vFrom = vSub.getAspect(ODBWSPSRCNODE_ASPECT_TYPE)) vSub = ((SrcContentWrapper) vSub).getSubSrcNode();
    // The loop above unwraps SrcContentWrapper layers until one of them exposes the ODB node
    // aspect; when no layer does, vFrom stays null.
    final OdbWspSrcNodeAbstract vOdbFrom = vFrom;
    // Checked only when assertions are enabled: source and target must share the same workspace
    // code.
    assert vFrom.fWspDefinition.getWspCode().equals(fWspDefinition.getWspCode()) : "Move nodes must be intra-Wsp.";
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    try {
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          StatelessSrcNode vStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
          // The source's name is captured before the move, so it can be compared with this node's
          // name once the move has run.
          String vOldName = vOdbFrom.getContentName();
          vStatelessNode.moveFrom(vOdbFrom, pIfTargetExist, pOptions);
          getDb().getRetainedObjects().clear();
          // Traiter le cas particulier de la zone item qui déclenche du sub-renaming (statut 2 : noeud parent)
          if(vStatelessNode.getContentStatus() == 2 &&
             !vOldName.equals(getContentName()) &&
             WspSrcUtil.getWspNodeType(getSrcUri()) == IWspSrc.WspNodeType.item) {
            // récupérer l'ancien flux principal
            StatelessSrcNode vOldMainStream = (StatelessSrcNode)vStatelessNode.findNodeChild(vOldName);
            // For an item node with status 2 whose name changed, the child named after the old
            // name is the main stream. For example, a move from "x" to "y" moves child "x" onto
            // child "y", cancelling if the target exists.
            if(vOldMainStream != null) {
              StatelessSrcNode vNewMainStream = (StatelessSrcNode)vStatelessNode.findNodeChild(getContentName());
              vNewMainStream.moveFrom(vOldMainStream, SrcFeatureCopyMove.ITEB_CANCEL_MOVE, pOptions);
              getDb().getRetainedObjects().clear();
            }
          }
        }
      }.run();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // Listeners are given the unwrapped ODB source node, not the possibly wrapped pFrom.
    fWspDefinition.dispatchSrcMoveIntraWsp(vFrom, this, true);
    vDb.getRetainedObjects().clear();
  }
  
  /************************************* Implémentation aspect TRASH *****************************************************/
  @Override
  public ISrcNode getTrashedNode(String pRefUri) throws Exception {
    // No lookup is done: the node is built straight from the reference URI.
    return createWspSrcNode(pRefUri);
  }
  
  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    final List<ISrcNode> vList = new ArrayList<ISrcNode>();
    // The stateless node pushes each trashed entry into this filter, which turns it into a node
    // with a special trash URI. add returns true for every entry, so no entry is rejected.
    getStatelessNode(ScSecurity.isEnhancedSecurity()).getTrashedNodes(new ListFilterBase<StatelessSrcNode>() {
      @Override
      public boolean add(StatelessSrcNode pEntry) {
        vList.add(createWspSrcNode(OdbTrashedSrcNode.buildSpecialSrcUriTrash(pEntry)));
        return true;
      }
    });
    return vList;
  }
  
  
  /***************************** Implémentation aspect HISTO *************************************************************************************/
  @Override
  public ISrcNode getHistoryNode(String pRefUri) throws Exception {
    return createWspSrcNode(pRefUri);
  }
  
  @Override
  public List<ISrcNode> getHistoryNodes() throws Exception {
    // For a parent node (status 2), history is gathered from every content node (status 1) reached
    // by the iterator. Otherwise it is the node's own chain.
    final StatelessSrcNode vStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
    final List<ISrcNode> vResult = new ArrayList<ISrcNode>(32);
    if(vStatelessNode.getContentStatus() == 2) {
      SrcIteratorNode<StatelessSrcNode> vIt = new SrcIteratorNode<StatelessSrcNode>(vStatelessNode);
      // The offset strips the parent's URI plus its separator. For example, a parent "/a" gives
      // offset 3, so child "/a/b/c" gets the suffix "b/c".
      int vOffsetParent = vStatelessNode.getNodeLnkParent() == null ? 0 : vStatelessNode.getNodeLnkParent().getSrcUri().length() + 1;
      // Parcourir les enfants de ce noeud, si on trouve une version en un point, calculer ses versions histo
      for(StatelessSrcNode vCh=vIt.nextNode(); vCh!=null; vCh=vIt.nextNode()) {
        // Versions des noeuds avec contenu (statut 1)
        if(vCh.getContentStatus()==1) {
          appendHistoEntries(vStatelessNode, vCh, vCh.getSrcUri().substring(vOffsetParent), vResult);
        }
      }
      // Entries from several children are sorted by last modification first, and the live node is
      // inserted at index 0 afterwards so the sort cannot move it.
      Collections.sort(vResult, COMPARATOR_LASTMODIF);
      // Ajouter le live à la première position, après tout
      vResult.add(0, this);
    } else {
      // For a single node, the live node comes first, followed by its chain in link order, which
      // is newest to oldest because each push puts the new entry at the root.
      vResult.add(this);
      appendHistoEntries(vStatelessNode, vStatelessNode, vStatelessNode.getContentName(), vResult);
    }
    return vResult;
  }
  
///****************************** Implémentation aspect CONVERT FILE TO FOLDER **************************************/
  @Override
  public void transformFileToFolder(String pFileNameInFolder) throws Exception {
    // TODO transformFileToFolder
    throw new ScException("transformFileToFolder: Not implmented in ODB");
  }
  
  /***************************** Implémentation des historiques ************************************************************************************/
  protected void appendHistoEntries(final StatelessSrcNode pLiveStartPoint, final StatelessSrcNode pLiveNode, String pSuffixHistoUri, List<ISrcNode> pListToAppend) {
    // Nothing is appended when there is no live value, no history root or no linked older entry.
    // Otherwise the chain is followed through each entry's LINK_OLDER_HISTO until a link is
    // missing, unlinked or has no value.
    IValueSrcContent<?> vLiveSrc = pLiveNode.getWritableValue(false);
    if(vLiveSrc==null) return;
    ValueHistoRoot vHistoRoot = vLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT);
    if(vHistoRoot == null) return;
    IValueLink vLink = vHistoRoot.getOlderEntry();
    if(vLink == null || vLink.getLinked() == null) return;
    while(vLink!=null && vLink.getLinked()!=null) {
      IValueSrcContent<?> vHistoEntry = (IValueSrcContent<?>) vLink.getLinked().getValue();
      if(vHistoEntry != null) {
        // Each entry becomes a history node whose URI combines the start point, the entry and the
        // suffix, backed by its own stateless node and tied to the live node.
        pListToAppend.add(new OdbHistorySrcNode(fWspDefinition, OdbHistorySrcNode.buildSpecialSrcUriHisto(pLiveStartPoint, vHistoEntry, pSuffixHistoUri), new StatelessSrcNode(vHistoEntry, fWspDefinition), pLiveNode));
        vLink = (IValueLink)vHistoEntry.getExtension(WspOdbTypes.LINK_OLDER_HISTO);
      } else {
        vLink = null;
      }
    }
  }
  
  /**
   * Protected so that a subclass can supply a different controller; by default it is the workspace
   * definition's.
   */
  protected IHistoController getHistoController() {
    return fWspDefinition.getHistoController();
  }
  
  protected OpUpdtPushContentInHisto newOpUpdtPushContentInHisto(IDatabase pDb) {
    return new OpUpdtPushContentInHisto(pDb);
  }
  
  /**
   * Optimistic update that snapshots the live content into a new history record and makes that
   * record the newest entry of the live node's history chain.
   */
  protected final class OpUpdtPushContentInHisto extends OptimisticUpdateAbstract<Void> {
    
    /**
     * When true, the live content is reset after the snapshot; removeSrc sets it for an overridden
     * DRF.
     */
    protected boolean fDeleteCurrentContent = false;
    
    protected OpUpdtPushContentInHisto(IDatabase pDb) {
      super(pDb);
    }
    
    public OpUpdtPushContentInHisto setDeleteCurrentContent(boolean pDeleteCurrentContent) {
      fDeleteCurrentContent = pDeleteCurrentContent;
      return this;
    }
    
    @Override
    protected void execute() throws Exception {
      // The live node is re-fetched on each pass before the snapshot logic runs.
      execute(getStatelessNode(ScSecurity.isEnhancedSecurity()));
    }
    
    /**
     * Exécution de l'update optimiste
     * @param pStatelessSrcNode noeud source live
     * @throws Exception en cas d'erreur technique
     */
    protected void execute(StatelessSrcNode pStatelessSrcNode) throws Exception {
      IHistoController vHistoController = getHistoController();
      // Nothing is recorded when the controller declines or when the live content is absent or
      // does not exist, so an empty file never produces a history entry.
      if(!vHistoController.isHistoEntryWanted(pStatelessSrcNode)) return;
      IValueSrcContent<?> vValueLiveSrc = pStatelessSrcNode.getWritableValue(true);
      if(vValueLiveSrc.getContent() == null || !vValueLiveSrc.getContent().isExist()) return;
      
      // The new record gets a LINK_LIVESRC extension pointing back to the live node's main record.
      IRecordStruct<IValueSrcContent<?>> vHistoRecord = vHistoController.newHistoEntry(pStatelessSrcNode, fWspDefinition);
      IValueSrcContent vValueHistoSrc = vHistoRecord.getValue();
      
      
      IValueLink vLiveSrcLink = (IValueLink)vValueHistoSrc.getOrCreateExtension(WspOdbTypes.LINK_LIVESRC);
      vLiveSrcLink.setLinked(vValueLiveSrc.getMainRecord());
      
      ValueHistoRoot vHistoRoot = vValueLiveSrc.getOrCreateExtension(WspOdbTypes.HISTO_ROOT);
      IValueLink vLiveOldHistoLink = vHistoRoot.getOlderEntry();
      // When the root already points to an entry, the new record takes over that id as its older
      // link. For example, root→H1 becomes root→H2→H1.
      if(vLiveOldHistoLink != null && vLiveOldHistoLink.getLinkedId() != null) {
        IValueLink vOldHistoLink = (IValueLink)vValueHistoSrc.getOrCreateExtension(WspOdbTypes.LINK_OLDER_HISTO);
        // L'ancienne version histo est rattachée à la nouvelle : le lien live ne la traite plus comme esclave au prochain save
        vLiveOldHistoLink.setLinkedIsSlaveForNextSave(false);
        vOldHistoLink.setLinkedId(vLiveOldHistoLink.getLinkedId());
      }
      // The first push for a node creates the root's older-entry link.
      if(vLiveOldHistoLink == null) vLiveOldHistoLink = vHistoRoot.getOrCreateOlderEntry();
      vLiveOldHistoLink.setLinked(vHistoRecord);
      vHistoRoot.incrementCountEntries();
      if(fDeleteCurrentContent) vValueLiveSrc.resetContent();
      // The history record is saved before the live owner record, whose root now references it.
      vHistoRecord.save();
      vValueLiveSrc.getOwnerRecord().save();
    }
  }
  
  /**
   * Writes are forwarded unchanged to the wrapped stream; the array overloads are overridden
   * because FilterOutputStream would otherwise write one byte at a time. All database work happens
   * in close.
   */
  protected final class ContentOutputStream extends FilterOutputStream {
    protected final StatelessSrcNode fStatelessSrcNode;
    
    protected ContentOutputStream(OutputStream pOut, StatelessSrcNode pStatelessSrcNode) {
      super(pOut);
      fStatelessSrcNode = pStatelessSrcNode;
    }
    
    @Override
    public void write(byte[] pB) throws IOException {
      out.write(pB);
    }
    
    @Override
    public void write(byte[] pB, int pOff, int pLen) throws IOException {
      out.write(pB, pOff, pLen);
    }
    
    @Override
    public void close() throws IOException {
      // The previous content is pushed into history before the wrapped stream is closed, while the
      // destination still holds it. On the first pass the update closes the wrapped stream and
      // keeps the written blob. Any further pass writes that kept blob into a re-fetched node,
      // because the stream can only be closed once.
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      OptimisticUpdateAbstract<StatelessSrcNode> vStatelessCreated;
      try {
        // On peut avoir besoin de faire plusieurs passes pour l'optimisticUpdates, ainsi, les write sont bufferisés mais pas les close
        
        // - Lorsqu'une version histo est souhaitée, la créer à ce niveau. Le fichier de destination n'a pas été écrasé.
        {
            ValueBlob vPreviousContent = fStatelessSrcNode.getWritableValue(true).getContent();
            if(vPreviousContent != null && vPreviousContent.isExist()) {
              // call() runs the push as its own optimistic update, inside the same transaction
              // that the content update uses.
              new OpUpdtPushContentInHisto(vDb).call();
            }
        }
        vStatelessCreated = new OptimisticUpdateAbstract<StatelessSrcNode>(vDb) {
          ValueBlob fValueBlob = null;
          
          @Override
          protected void execute() throws Exception {
            if(fValueBlob==null) {
              this.fResult = fStatelessSrcNode;
              this.fValueBlob = this.fResult.getWritableValue(true).getContent();
              ContentOutputStream.super.close();
            } else {
              this.fResult = getStatelessNode(ScSecurity.isEnhancedSecurity());
              this.fResult.writeFrom(fValueBlob);
            }
          }
        }.callThis();
      } catch (IOException e) {
        // IOException is rethrown unchanged so that close keeps the OutputStream contract; any
        // other failure is wrapped.
        vDb.rollback();
        throw e;
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // The outer node is reported as changed, together with the update object that carries the
      // stateless node.
      fWspDefinition.dispatchSrcContentChanged(OdbWritableSrcNode.this, vStatelessCreated, false);
    }
  }
  
}
