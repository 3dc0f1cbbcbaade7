/*
 * Presents an annotation, stored as a stateless node in the database, as a workspace source node
 * that answers the task, act, schedulable-act and responsibility aspects itself. Its URI has the
 * form /~annot/<scId>/<name>, and act data is read from the stateless annotation found through
 * getStatelessAnnot. That lookup checks the pending session, then the thread-local database's
 * retained-object map, then loads by scId and caches the result in the map. Each setter opens a
 * transaction, runs its change inside an optimistic update, rolls back and rethrows wrapped on any
 * failure, and commits otherwise; some also clear the retained-object map. Content writes go
 * through a stream wrapper whose close commits the new content the same way.
 */
package eu.velvevo.wspodb.wsp.act;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActSchedulable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class OdbWspSrcAnnot extends OdbWspSrcNodeAbstract implements ISrcTask, IActSchedulable {
  public static String extractScIdFromAnnotUri(String pSpecialSrcUri) {
    try {
      // Skips the leading slash and the first segment. For "/~annot/abc/name": indexOf('/', 1) is
      // 7, so vStart is 8; indexOf('/', 8) is 11, giving substring(8, 11) = "abc".
      int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
      // With no slash after the scId, vEnd is -1 and substring throws, which is rewrapped below
      // with the offending URI.
      int vEnd = pSpecialSrcUri.indexOf('/', vStart);
      return pSpecialSrcUri.substring(vStart, vEnd);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Uri for SrcAnnot not wellformed : " + pSpecialSrcUri);
    }
  }

  public static String buildSpecialSrcUriAnnot(IValueSrcContent<?> pAnnot) {
    // Builds "/~annot/<scId>/<contentName>", the same layout extractScIdFromAnnotUri reads back;
    // 42 is only the initial capacity.
    final StringBuilder vSb = new StringBuilder(42);
    vSb.append("/~annot/");
    vSb.append(pAnnot.getExtension(WspOdbTypes.SCID).getScId());
    vSb.append('/');
    vSb.append(pAnnot.getContentName());
    return vSb.toString();
  }

  protected final class ContentOutputStream extends FilterOutputStream {
    protected final StatelessSrcNode fStatelessSrcNode;
    
    protected ContentOutputStream(OutputStream pOut, StatelessSrcNode pStatelessSrcNode) {
      super(pOut);
      fStatelessSrcNode = pStatelessSrcNode; 
    }
    
    @Override
    public void write(byte[] pB) throws IOException {
      // Passes whole arrays straight to the wrapped stream; FilterOutputStream's inherited
      // versions would write them one byte at a time.
      out.write(pB);
    }
    
    @Override
    public void write(byte[] pB, int pOff, int pLen) throws IOException {
      out.write(pB, pOff, pLen);
    }
    
    @Override
    public void close() throws IOException {
      // Commits the written content in its own transaction; the wrapped stream is closed only from
      // inside the optimistic update.
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          ValueBlob fValueBlob = null;
          @Override
          protected void execute() throws Exception {
            // On the first execute the content blob of the writable value is captured and the
            // wrapped stream is closed. A later execute on the same updater does not close again
            // but writes the captured blob into the stateless node freshly resolved by
            // getStatelessNode.
            if(fValueBlob==null) {
              fValueBlob = fStatelessSrcNode.getWritableValue(true).getContent();
              ContentOutputStream.super.close();
            } else {
              getStatelessNode(ScSecurity.isEnhancedSecurity()).writeFrom(fValueBlob);
            }
          }
        }.run();
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // Clearing the map makes getStatelessAnnot miss its cached node and load it again on the
      // next read.
      vDb.getRetainedObjects().clear();
    }
  }

  public OdbWspSrcAnnot(OdbWspDefinition pWspDefinition, String pUri) {
    super(pWspDefinition, pUri);
  }

  public OdbWspSrcAnnot(OdbWspDefinition pWspDefinition, StatelessSrcAnnot pStatelessAnnot) {
    // The URI carries the stateless annotation's scId, so getSrcId and getStatelessAnnot can
    // recover it later without other state.
    super(pWspDefinition, buildSpecialSrcUriAnnot(pStatelessAnnot.getWritableValue(true)));
    // On conserve immédiatement l'objet stateless en mémoire pour éviter de relire la bd
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, pStatelessAnnot);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // This object answers the task, act, schedulable and responsibility aspects itself; any other
    // definition goes to the superclass.
    if (pDefinition == ISrcTask.TYPE || pDefinition == IAct.TYPE)
      return (T) this;
    if (pDefinition == IActSchedulable.TYPE)
      return (T) this;
    if (pDefinition == IRespAspect.TYPE)
      return (T) this;
    return super.getAspect(pDefinition);
  }

  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String getSrcId(boolean pCreateIfNone) {
    // Derived from the scId in the URI alone, with no database access; pCreateIfNone has no
    // effect.
    return SrcFeatureIds.buildSrcIdFromIdValue(extractScIdFromAnnotUri(fUri));
  }
  
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // The owner check follows ScSecurity.isEnhancedSecurity(), as in every call to
    // getStatelessAnnot here.
    StatelessSrcNode vStatelessSrcNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
    OutputStream vOut = vStatelessSrcNode.newOutputStream(pEnsureBuffered);
    // A null stream from the stateless node is returned as null; otherwise it is wrapped so that
    // close commits the content.
    return vOut == null ? null : new ContentOutputStream(vOut, vStatelessSrcNode);
  }
  
  @Override
  public boolean removeSrc() throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    OptimisticUpdateAbstract<Boolean> vResult;
    try {
      vDb.begin();
      // runThis returns the updater itself, so the boolean set in fResult can be read after
      // commit.
      vResult = new OptimisticUpdateAbstract<Boolean>(vDb) {
        @Override
        protected void execute() throws Exception {
          fResult = getStatelessAnnot(ScSecurity.isEnhancedSecurity()).removeSrc();
        }
      }.runThis();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // Cleared after commit so the removed node is not served from the retained-object map.
    vDb.getRetainedObjects().clear();
    return vResult.getResult().booleanValue();
  }
  
  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {    
    return getStatelessAnnot(pCheckWspOwner);
  }
  
  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    throw new ScException("Not implemented");
  }
  
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    throw new ScException("Not implemented");
  }
  
  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    throw new ScException("Not implemented");
  }
  
  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    throw new ScException("Not implemented");
  }

  @Override
  public String getActId() {
    // Each getter below reads straight from the stateless annotation, which is resolved and cached
    // on first use in this thread.
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getActId();
  }

  @Override
  public String getActTitle() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getActTitle();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getActStage();
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers() {
    Collection<IInvolvedUser> vSub = getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getInvolvedUsers();
    // Each entry is wrapped in OdbInvolvedUser so its responsibility changes run in a transaction;
    // the list is sized to the source collection.
    Collection<IInvolvedUser> vNewColl = new ArrayList<IInvolvedUser>(vSub.size());
    for (IInvolvedUser vInvolvedUser : vSub) {
      vNewColl.add(new OdbInvolvedUser(this, vInvolvedUser));
    }
    return vNewColl;
  }
  
  @Override
  public IInvolvedUser getInvolvedUser(String pAccount) {
    IInvolvedUser vInvolvedUser =  getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getInvolvedUser(pAccount);
    // A missing account yields null rather than a wrapper around null.
    return vInvolvedUser != null ? new OdbInvolvedUser(this, vInvolvedUser) : null;
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getActTouchedContents();
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pContentId) {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getActTouchedContent(pContentId);
  }

  @Override
  public long getActSortingDt() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getActSortingDt();
  }

  @Override
  public long getDeadline() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getDeadline();
  }

  @Override
  public long getCompletedDt() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getCompletedDt();
  }

  @Override
  public String getCompletedBy() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getCompletedBy();
  }

  @Override
  public long getScheduledDt() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).getScheduledDt();
  }

  @Override
  public boolean isScheduled() {
    return getStatelessAnnot(ScSecurity.isEnhancedSecurity()).isScheduled();
  }
  
  @Override
  public void setActStage(IAct.ActStage pStage) {
    // Begin, optimistic update, rollback and wrapped rethrow on any Throwable, then commit;
    // clearing retained objects afterwards makes the next read load the annotation again.
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).setActStage(pStage);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void setActTitle(String pTitle) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).setActTitle(pTitle);
        }        
      }.call();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }
  
  @Override
  public void setCompletedDt(final long pDt) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).setCompletedDt(pDt);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void setDeadline(final long pDt) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).setDeadline(pDt);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void setCompletedBy(final String pBy) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).setCompletedBy(pBy);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void setScheduled(final long pDt, final boolean pPutInScheduler) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).setScheduled(pDt, pPutInScheduler);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
    vDb.getRetainedObjects().clear();
  }

  @Override
  public void updateInvolvedUser(final IUser pUser, final String[] pRespToAdd, final String[] pRespToRemove) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<IInvolvedUser>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).updateInvolvedUser(pUser, pRespToAdd, pRespToRemove);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    // Here the retained-object map is left as it is after commit, so the cached stateless
    // annotation keeps serving later reads; the same holds for the three methods below.
    vDb.commit();
  }

  @Override
  public void removeInvolvedUser(final String pAccountUser) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).removeInvolvedUser(pAccountUser);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
  }

  @Override
  public void putActTouchedContent(final ISrcContent pContent) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).putActTouchedContent(pContent);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
  }

  @Override
  public void removeActTouchedContent(final String pContentId) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override   
        protected void execute() throws Exception {
          getStatelessAnnot(ScSecurity.isEnhancedSecurity()).removeActTouchedContent(pContentId);
        }        
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
  }

  @Override
  protected StatelessSrcNode newStatelessNodeNull() {
    // Built with no record, so getStatelessAnnot can return a node instead of null when lookup or
    // owner check yields nothing.
    return new StatelessSrcAnnot(null, fWspDefinition);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    // Keys are compared by reference, so only the constant instances match. Each branch loads the
    // stateless annotation only if the caller passed none, and returns it so the next key reuses
    // it: collecting title then stage loads the node once on the title call and passes it back in
    // for stage.
    if (pDataKey == IAct.DATAKEY_TITLE) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      // The cast assumes any node passed in is a StatelessSrcAnnot.
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActTitle());
    }
    else if (pDataKey == IAct.DATAKEY_STAGE) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActStage());
    }
    else if (pDataKey == IAct.DATAKEY_INVOLVED_USERS) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getInvolvedUsers());
    }
    else if (pDataKey == IAct.DATAKEY_TOUCHED_CONTENTS) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActTouchedContents());
    }
    else if (pDataKey == IAct.DATAKEY_ID) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getActId());
    }
    else if (pDataKey == ISrcTask.DATAKEY_DEADLINE) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getDeadline());
    }
    else if (pDataKey == ISrcTask.DATAKEY_COMPLETEDDT) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getCompletedDt());
    }
    else if (pDataKey == ISrcTask.DATAKEY_COMPLETEDBY) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getCompletedBy());
    }
    else if (pDataKey == IActSchedulable.DATAKEY_SCHEDULEDDT) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).getScheduledDt());
    }
    else if (pDataKey == IActSchedulable.DATAKEY_ISSCHEDULED) {
      if (pStatelessNode == null)
        pStatelessNode = getStatelessAnnot(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, ((StatelessSrcAnnot) pStatelessNode).isScheduled());
    }
    else {
      // Other keys go to the superclass, which receives and may return the same node.
      pStatelessNode = super.fillField(pFieldsToCollect, pDataKey, pStatelessNode);
    }
    return pStatelessNode;
  }

  /** 
   * Cherche l'objet stateless dans la session en attente, puis dans les objets retenus par la bd,
   * sinon le charge depuis son scId. Si pCheckWspOwner est à vrai, vérifie l'atelier propriétaire.
   * */
  protected StatelessSrcAnnot getStatelessAnnot(boolean pCheckWspOwner) {
    // A node in the pending session takes precedence over both the retained cache and the
    // database.
    StatelessSrcNode vResult = fWspDefinition.getPendingSession(this);
    if (vResult != null)
      return (StatelessSrcAnnot) vResult;    
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
    if (vResult != null)
      return (StatelessSrcAnnot) vResult;
    vResult = getStatelessNodeFromScId(extractScIdFromAnnotUri(fUri));
    if (pCheckWspOwner) {
      // The owner check may replace the loaded node, possibly with null, which the next step
      // handles.
      vResult = checkOwnerWsp(vResult, false);
    }
    if (vResult == null)
      vResult = newStatelessNodeNull();
    // Caches whatever was resolved, the empty node included, so later calls in this thread skip
    // the lookup until a method clears the retained-object map.
    vDb.getRetainedObjects().put(this, vResult);
    return (StatelessSrcAnnot) vResult;
  }
}
