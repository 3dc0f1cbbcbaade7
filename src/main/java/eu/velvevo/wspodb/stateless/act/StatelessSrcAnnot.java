/*
 * Presents a stateless source node as a task and a schedulable act, keeping all task data in the
 * TASK extension of the master value. Getters read through getValueTask and return -1, null or
 * false when no task exists. Setters go through getOrCreateValueTask and then call save(true).
 * Involved users and touched contents are lists of links, each identified by a reference id: an
 * account or a scid. Two fields cache wrapper objects over these lists. The add and remove methods
 * update a cache only when it has already been built, and they rely on each cache index matching
 * its list index.
 */
package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActSchedulable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.wspodb.auth.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.resp.ValueResps;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StatelessSrcAnnot extends StatelessSrcNodeId implements ISrcTask, IActSchedulable{
  /**
   * Holds wrappers over the task's user links and stays null until getInvolvedUsers first runs.
   * Its order mirrors the link list so that removeInvolvedUser can drop the same index from both.
   */
  protected List<IInvolvedUser> fInvolvedUsers;
  /**
   * Holds wrappers over the task's content links, built lazily and aligned index by index with the
   * content list, like fInvolvedUsers.
   */
  protected List<IActTouchedContent> fTouchedContents;

  public StatelessSrcAnnot(IValueSrcContent pValue, OdbWspDefinition pWspDef){
    super(pValue, pWspDef);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition){
    // This object is itself both the task aspect and the schedulable aspect; any other definition
    // is resolved by the parent class.
    if(pDefinition == ISrcTask.TYPE) return (T)this;
    if(pDefinition == IActSchedulable.TYPE) return (T)this;
    return super.getAspect(pDefinition);
  }

  public <T> T getAdapted(Class<T> pInterface){
    return null;
  }

  @Override
  public boolean removeSrc() throws Exception{
    return removeSrcByDelete();
  }

  @Override
  public String getActId(){
    // The act id is the string form of the identity of the master value's main record.
    return getMasterValue().getMainRecord().getIdentity().toString();
  }

  @Override
  public String getActTitle(){
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getActTitle() : null;
  }

  @Override
  public IAct.ActStage getActStage(){
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getActStage() : null;
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers(){
    // Once built, the cache is returned as is. Building it goes through getOrCreateValueTask, so
    // the task extension and user list are created if they are missing.
    if(fInvolvedUsers != null) return fInvolvedUsers;
    List<ValueLinkAct<ValueArrayString, ?>> vLinks = getOrCreateValueTask().getOrCreateUsers();
    fInvolvedUsers = new ArrayList<IInvolvedUser>(vLinks.size());
    for(ValueLinkAct<ValueArrayString, ?> vValueLinkAct : vLinks){
      fInvolvedUsers.add(new StatelessInvolvedUser(vValueLinkAct));
    }
    return fInvolvedUsers;
  }

  @Override
  public IInvolvedUser getInvolvedUser(String pAccount){
    // This is a linear scan by account, and it returns a new wrapper on each call rather than the
    // cached instance.
    List<ValueLinkAct<ValueArrayString, ?>> vLinks = getOrCreateValueTask().getOrCreateUsers();
    for(ValueLinkAct<ValueArrayString, ?> vValueLinkAct : vLinks){
      if(vValueLinkAct.getLinkedRefId().equals(pAccount)) return new StatelessInvolvedUser(vValueLinkAct);
    }
    return null;
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents(){
    if(fTouchedContents != null) return fTouchedContents;
    List<ValueLinkAct<?, ?>> vLinks = getOrCreateValueTask().getOrCreateContents();
    fTouchedContents = new ArrayList<>(vLinks.size());
    for(ValueLinkAct<?, ?> vValueLinkAct : vLinks){
      fTouchedContents.add(new StatelessTouchedContent(vValueLinkAct));
    }
    return fTouchedContents;
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pSrcId){
    // The source id is reduced to its id value because the stored reference ids hold bare scids.
    ValueLinkAct<?, ?> vValue = getValueTouchedContentByScId(SrcFeatureIds.extractIdValueFromSrcId(pSrcId));
    return vValue != null ? new StatelessTouchedContent(vValue) : null;
  }

  protected ValueLinkAct<?, ?> getValueTouchedContentByScId(String pScId){
    List<ValueLinkAct<?, ?>> vLinks = getOrCreateValueTask().getOrCreateContents();
    for(ValueLinkAct<?, ?> vValueLinkAct : vLinks){
      if(vValueLinkAct.getLinkedRefId().equals(pScId)) return vValueLinkAct;
    }
    return null;
  }

  @Override
  public long getActSortingDt(){
    ValueTask vValueTask = getValueTask();
    // -1 stands for "no value" when the node has no task data; the other long getters below follow
    // the same convention.
    return vValueTask != null ? vValueTask.getActSortingDt() : -1;
  }

  @Override
  public long getDeadline(){
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getDeadline() : -1;
  }

  @Override
  public long getCompletedDt(){
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getCompletedDt() : -1;
  }

  @Override
  public String getCompletedBy(){
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getCompletedBy() : null;
  }

  @Override
  public long getScheduledDt(){
    ValueTask vValueTask = getValueTask();
    if(vValueTask == null) return -1;
    ValueLong vDt = vValueTask.getScheduledDt();
    // The result is -1 both when there is no task and when the task has no scheduled date.
    return vDt != null ? vDt.getPojo().longValue() : -1;
  }

  @Override
  public boolean isScheduled(){
    ValueTask vValueTask = getValueTask();
    if(vValueTask == null) return false;
    return vValueTask.isScheduled();
  }

  @Override
  public void setActStage(IAct.ActStage pStage){
    getOrCreateValueTask().setActStage(pStage);
    save(true);
  }

  @Override
  public void setActTitle(String pTitle){
    getOrCreateValueTask().setActTitle(pTitle);
    save(true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove){
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<ValueArrayString, ?>> vList = vTask.getOrCreateUsers();
    ValueLinkAct<ValueArrayString, ?> vNewLink = null;
    // A known user gets their responsibilities merged. An unknown user is added only if there is
    // at least one responsibility to add, so a call with nothing to add creates nothing.
    IInvolvedUser vInvolvedUser = getInvolvedUser(pUser.getAccount());
    if(vInvolvedUser != null){ // Mise à jours des responsabilités
      vNewLink = ((StatelessInvolvedUser)vInvolvedUser).fValueLinkAct;
      // The add and remove arrays are applied to the link's current responsibility array.
      List<String> vNewResps = ValueResps.updateRespList(vNewLink.getLinkProperties().getPojo(), pRespToAdd, pRespToRemove);
      if(vNewResps.size() > 0){ // Mise à jours des responsabilités
        // A link whose linked id is not valid is repaired with the user's record id, obtained
        // through the IOdbUserAdapter adaptation.
        if(!vNewLink.getLinkedId().isValid()){
          vNewLink.setLinkedId(pUser.getAdapted(IOdbUserAdapter.class).getRid());
        }
        vNewLink.setLinkProperties(new ValueArrayString(vNewResps.toArray(new String[vNewResps.size()])));
        save(true);
      }else{ // Plus de responsabilités, on supprime
        // When the merge leaves no responsibilities, the whole user link is dropped;
        // removeInvolvedUser also saves and trims the cache.
        removeInvolvedUser(pUser.getAccount());
      }
    }else if(pRespToAdd != null && pRespToAdd.length > 0){
      // The new link is created from the LINK_TASK type with the user list as its container and is
      // appended before its fields are set.
      vNewLink = (ValueLinkAct<ValueArrayString, ?>)WspOdbTypes.LINK_TASK.toValue(null, vList);
      vList.add(vNewLink);
      vNewLink.setLinkedId(pUser.getAdapted(IOdbUserAdapter.class).getRid());
      vNewLink.setLinkedRefId(pUser.getAccount());
      vInvolvedUser = new StatelessInvolvedUser(vNewLink);
      vNewLink.setLinkProperties(new ValueArrayString(pRespToAdd));
      save(true);
      // The cache is appended only if it already exists. Otherwise the next getInvolvedUsers
      // builds it from the list, which now includes this link.
      if(fInvolvedUsers != null) fInvolvedUsers.add(vInvolvedUser);
    }
  }

  @Override
  public void removeInvolvedUser(String pAccountUser){
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<ValueArrayString, ?>> vList = vTask.getOrCreateUsers();
    int i;
    int vSize = vList.size();
    // i lives outside the loop so that afterwards i < vSize means a match was found at index i.
    // Only the first match is removed.
    for(i = 0; i < vSize; i++){
      ValueLinkAct<?, ?> vValueLinkAct = vList.get(i);
      if(vValueLinkAct.getLinkedRefId().equals(pAccountUser)){
        vList.remove(i);
        break;
      }
    }
    if(i < vSize){
      // For example, if the third link matches, index 2 is removed from both the list and the
      // cache, which keeps them aligned.
      if(fInvolvedUsers != null) fInvolvedUsers.remove(i);
      save(true);
    }
  }

  @Override
  public void putActTouchedContent(ISrcContent pContent){
    try{
      // The content's writable value is reached through the stateless node aspect, and its scid
      // through the SCID extension.
      IValueSrcContent<?> vSrcContent = pContent.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE).getWritableValue(true);
      String vStrScId = vSrcContent.getExtension(WspOdbTypes.SCID).getScId();
      ValueTask vTask = getOrCreateValueTask();
      ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateContents();
      ValueLinkAct<?, ?> vNewLink = getValueTouchedContentByScId(vStrScId);
      // No duplicate is added for a scid. An existing link is only relinked to the content's main
      // record when its linked id is invalid; otherwise nothing changes and nothing is saved.
      if(vNewLink == null){
        vNewLink = WspOdbTypes.LINK_TASK.toValue(null, vList);
        vList.add(vNewLink);
        vNewLink.setLinked(vSrcContent.getMainRecord());
        vNewLink.setLinkedRefId(vStrScId);
        save(true);
        StatelessTouchedContent vTouchedContent = new StatelessTouchedContent(vNewLink);
        if(fTouchedContents != null) fTouchedContents.add(vTouchedContent);
      }else if(!vNewLink.getLinkedId().isValid()){
        vNewLink.setLinked(vSrcContent.getMainRecord());
        save(true);
      }
    }catch(Exception e){
      // Any exception is rethrown wrapped by TunneledException, because this method declares no
      // checked exceptions.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void removeActTouchedContent(String pSrcId){
    // The source id is reduced to a scid, then matched and removed the same way removeInvolvedUser
    // does it, including keeping the cache aligned by index.
    String vScId = SrcFeatureIds.extractIdValueFromSrcId(pSrcId);
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateContents();
    int i = 0;
    int vSize = vList.size();
    for(; i < vSize; i++){
      ValueLinkAct<?, ?> vValueLinkAct = vList.get(i);
      if(vValueLinkAct.getLinkedRefId().equals(vScId)){
        vList.remove(i);
        break;
      }
    }
    if(i < vSize){
      if(fTouchedContents != null) fTouchedContents.remove(i);
      save(true);
    }
  }

  @Override
  public void setDeadline(long pDt){
    getOrCreateValueTask().setDeadline(pDt);
    save(true);
  }

  @Override
  public void setCompletedDt(long pDt){
    getOrCreateValueTask().setCompletedDt(pDt);
    save(true);
  }

  @Override
  public void setCompletedBy(String pBy){
    getOrCreateValueTask().setCompletedBy(pBy);
    save(true);
  }

  @Override
  public void setScheduled(long pDt, boolean pPutInScheduler){
    ValueTask vTask = getOrCreateValueTask();
    // Both the date and the scheduler flag are handed to the task unchanged, and the change is
    // then saved.
    vTask.setScheduled(pDt, pPutInScheduler);
    save(true);
  }
  
  public ValueTask getValueTask(){
    // This may return null when the node has no task extension, which is why the getters above
    // test for null.
    return fMasterValue.getExtension(WspOdbTypes.TASK);
  }
  
  public ValueTask getOrCreateValueTask(){
    return fMasterValue.getOrCreateExtension(WspOdbTypes.TASK);
  }

}
