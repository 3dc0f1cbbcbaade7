/*
 * Presents one workspace tree node whose state lives in a single database-backed source-content
 * value (fMasterValue), and exposes it through the linked-node API and the copy/move, life-cycle
 * and roles aspects. Child nodes are built on demand from the master value's children and get this
 * node's workspace definition. Content status is -1 for absent or trashed, 1 for a file and 2 for
 * a folder, and a node reads as absent when any linked ancestor's stored status is -1. Writes go
 * through getWritableValue, then setStatus, which may turn deleted ancestors into folders, then
 * save, which stamps the value and calls saveMaster in a database transaction. saveMaster inserts
 * new records under their parent and forwards the save up the parent chain.
 */
package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueRolesSpecifier;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * getWritableValue, getDefaultContentStatus and getDefaultContentBody are separate overridable
 * getters, but in this class all three return fMasterValue.
 */
public class StatelessSrcNode extends SrcNodeLnkBase implements ICopyMoveAspect, ILifeCycleAspect, IUserRoles{
  /**
   * Aspect technique.
   */
  public static final ISrcAspectDef<StatelessSrcNode> STATELESSSRCNODE_ASPECT_TYPE = new SrcAspectDef<>(StatelessSrcNode.class);

  /**
   * Le value read only vers le node maitre s'il existe
   */
  protected IValueSrcContent<?> fMasterValue;

  /**
   * Définition du wsp auquel appartient ce node
   */
  protected OdbWspDefinition fWspDef;

  /**
   * Est ce que le node a été ajouté à l'arborescence master du wsp odb au moins une fois
   */
  protected boolean fAddedInParent;

  /**
   * Vrai si l'URI de ce node a été forcée
   */
  protected boolean fIsParentFake;

  /**
   * A null value is replaced by an empty SRC_CONTENT value, so fMasterValue is not null after
   * construction. pWspDef may be null, in which case getWspDef falls back to the parent chain.
   */
  public StatelessSrcNode(IValueSrcContent pValue, OdbWspDefinition pWspDef){
    setMasterValue(pValue==null? createNullValue() : pValue);
    fWspDef= pWspDef;
  }

  /**
   * Filtre spécial pour optimiser le calcul du treeLastModif() dans un listChildren()
   */
  protected final class ScanLastModif extends ListFilterBase<ISrcNode>{
    /**
     * Starts from this node's own last modif, so the result is the maximum over the node and every
     * child seen. Example: node 100 with children at 150 and 120 gives 150.
     */
    protected long fLast;

    protected ScanLastModif(){
      fLast= StatelessSrcNode.this.getLastModif();
    }

    /**
     * Returns true so every entry is accepted while the maximum is updated.
     */
    @Override
    public boolean add(ISrcNode pEntry){
      fLast= Math.max(fLast, pEntry.getTreeLastModif());
      return true;
    }

    public long getLastModif(){
      return fLast;
    }

  }

  /**
   * Definitions are compared by identity. A ROLESSPECIFIER request builds a new RolesSpecifier on
   * each call, and that constructor creates the roles extension on the value if it is absent.
   * EXTPOINTS reads fWspDef directly rather than through getWspDef. Unknown definitions go to the
   * superclass.
   */
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition){
    // USERROLES_ASPECT pour IUserRoles
    if(pDefinition==SrcFeatureRoles.USERROLES_ASPECT) return (T)this;
    // FILEPATH_ASPECT
    if(pDefinition==SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) return (T)getFilePathContent();
    // STATELESSSRCNODE_ASPECT pour accéder à ce node actuel
    if(pDefinition==STATELESSSRCNODE_ASPECT_TYPE) return (T)this;
    // COPYMOVE_ASPECT
    if(pDefinition==ICopyMoveAspect.TYPE) return (T)this;
    // ROLESSPECIFIER_ASPECT pour accéder aux RolesSpecifier
    if(pDefinition==SrcFeatureRoles.ROLESSPECIFIER_ASPECT) return (T)new RolesSpecifier();
    // LIFECYCLE_ASPECT pour accéder aux information de cycle de vie
    if(pDefinition == ILifeCycleAspect.TYPE) return (T)this;
    // EXTPOINTS_ASPECT pour accéder aux points d'extension du provider
    if(pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT)
      return (T)fWspDef.getWspProvider().getExtPoints();
    return super.getAspect(pDefinition);
  }

  @Override
  protected ISrcNodeLnk findChild(String pChildName){
    // If the child value is missing, a fresh record is built in the master's database, so a child
    // node is returned even for a name that was never stored. Its record stays new until
    // saveMaster inserts it under this node.
    IValueSrcContent<?> vVal= getMasterValue().getChild(pChildName);
    if(vVal==null){
      IRecordStruct<IValue<?>> vRecord= (IRecordStruct)getMasterValue().getDb().newInstance();// Utiliser la Db du master pour que le setValue fonctionne!
      vVal= (IValueSrcContent)getMasterValue().getStruct().toValue(pChildName, vRecord);
      vRecord.setValue(vVal);
    }
    // Linking the parent lets status, roles and save propagation walk up from the child.
    return createChildNode(vVal).setNodeLnkParent(this);
  }

  /**
   * Transmet l'instance du wspDef au SrcNode fils
   */
  protected StatelessSrcNode createChildNode(IValueSrcContent<?> pValue){
    // The new node is not linked to a parent here. Callers that need the chain call
    // setNodeLnkParent themselves.
    return new StatelessSrcNode(pValue, fWspDef);
  }

  /**
   * Crée une valeur vide, utilisée lorsque le node n'a pas de valeur master
   */
  protected IValueSrcContent createNullValue(){
    // Empty name and null record.
    return WspOdbTypes.SRC_CONTENT.toValue("", null);
  }

  @Override
  protected String getOriginalContentName(){
    return getMasterValue().getContentName();
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception{
    // Returns false without creating when the node already exists. Under a deleted ancestor it
    // proceeds: setStatus(1) turns the ancestors into folders, and resetContent then clears any
    // old body. Living children are removed because a trashed folder can still hold children.
    // save(true) stamps the modification time and user.
    IValueSrcContent<?> vSrcValue= getWritableValue(true);
    if(getContentStatus()!=-1) return false;
    setStatus(1);
    vSrcValue.resetContent();
    // On parcourt les nodes fils vivants pour les effacer.
    Iterator<IValueSrcContent<?>> vIt= getMasterValue().getChildrenIterator();
    while(vIt.hasNext()){
      IValueSrcContent<?> vValueNode= vIt.next();
      if(vValueNode.getContentStatus()!=-1){
        // Si le node est déjà dans la poubelle, inutile d'appliquer le traitement il y reste
        createChildNode(vValueNode).removeSrc();
      }
    }
    save(true);
    return true;
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception{
    // Same existence guard as createAsFile. initAsFolder(null) removes every living child, and
    // roles are copied only when the options carry a moveFrom source.
    if(getContentStatus()!=-1) return false;
    initAsFolder(null);
    copyPropsOnCreateFolder(pOptions);
    save(true);
    return true;
  }

  /**
   * setStatus(2) runs first, so this node's own deleted ancestors are recursively turned into
   * folders. The excluded child is matched by source URI and is the node whose creation triggered
   * this call. Each removal failure is logged and skipped, so one child cannot stop the others.
   */
  protected void initAsFolder(StatelessSrcNode pChildToExclude){
    setStatus(2);
    IValueSrcContent<?> vSrcValue= getMasterValue();
    vSrcValue.resetContent();
    // On parcourt les nodes fils vivants pour les effacer, sauf le fils exclu.
    Iterator<IValueSrcContent<?>> vIt= vSrcValue.getChildrenIterator();
    while(vIt.hasNext()){
      IValueSrcContent<?> vValueNode= vIt.next();
      if(vValueNode.getContentStatus()!=-1){
        // Si le node est déjà dans la poubelle, inutile d'appliquer le traitement il y reste
        try{
          StatelessSrcNode vChild= createChildNode(vValueNode);
          if(pChildToExclude==null || !pChildToExclude.getSrcUri().equals(vChild.getSrcUri())){
            vChild.removeSrc();
          }
        }catch(Exception e){
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * Reads the moveFrom option and copies only the roles-specifier extension, with the forDuplicate
   * objective, creating the target extension if needed. Any null along the chain (source not a
   * StatelessSrcNode, no value, no roles) leaves the target unchanged.
   */
  protected void copyPropsOnCreateFolder(Object[] pOptions){
    ISrcNode vMoveFrom= Options.get(pOptions, "moveFrom");
    if(vMoveFrom!=null){
      StatelessSrcNode vSrcFrom= vMoveFrom.getAspect(STATELESSSRCNODE_ASPECT_TYPE);
      if(vSrcFrom!=null){
        IValueSrcContent<?> vValueSrcFrom= vSrcFrom.getWritableValue(false);
        if(vValueSrcFrom!=null){
          IValue<ValueRolesSpecifier> vRolesFrom= vValueSrcFrom.getExtension(WspOdbTypes.ROLES_SPECIFIER);
          if(vRolesFrom!=null){
            IValue<ValueRolesSpecifier> vRolesTo= getWritableValue(true).getOrCreateExtension(WspOdbTypes.ROLES_SPECIFIER);
            vRolesTo.copyFrom(vRolesFrom, IValue.CopyObjective.forDuplicate);
          }
        }
      }
    }
  }

  @Override
  public long getContentSize(){
    // Returns 0 when there is no blob. The blob's isExist flag is not checked here.
    ValueBlob vBlob= getDefaultContentBody().getContent();
    if(vBlob==null) return 0;
    return vBlob.getLength();
  }

  @Override
  public int getContentStatus(){
    // A single pass up the link chain, reading only each ancestor's stored status. Example: a file
    // (1) under a folder (2) under a deleted folder (-1) returns -1.
    int vStatus= getDefaultContentStatus().getContentStatus();
    if(vStatus==-1) return -1;
    /* Si un node parent n'existe pas, ce node n'existe pas non plus */
    StatelessSrcNode vParent= (StatelessSrcNode)getNodeLnkParent();
    while(vParent!=null){
      if(vParent.getDefaultContentStatus().getContentStatus()==-1) return -1; // Le node actuel doit aussi être effacé donc inutile d'aller plus haut
      vParent= (StatelessSrcNode)vParent.getNodeLnkParent();
    }
    return vStatus;
  }

  public int getContentStatusInTrash(){
    // The meaning is inverted relative to getContentStatus: -1 here means "not in the trash". A
    // trashed node gives 1 when its blob exists, otherwise 2.
    int vStatus= getContentStatus();
    if(vStatus!=-1) return -1; // Le node n'est pas supprimé, il n'est donc pas dans la corbeille
    // Statut fichier si un contenu existe, sinon statut dossier
    ValueBlob vBlob= getDefaultContentBody().getContent();
    return vBlob!=null && vBlob.isExist()? 1 : 2;
  }

  @Override
  public long getLastModif(){
    return getDefaultContentStatus().getLastModif();
  }

  public long getLastModifNode(){
    // Reads the same stored value as getLastModif.
    return getDefaultContentStatus().getLastModif();
  }

  public String getLastUser(){
    return getDefaultContentBody().getLastUser();
  }

  @Override
  public long getTreeLastModif(){
    // The stored tree value is read directly. ScanLastModif is the filter that recomputes it from
    // children.
    return getDefaultContentStatus().getTreeLastModif();
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren){
    // pStatusChildren 0 selects every child whose own stored status is not -1. Any other value is
    // an exact match, e.g. 2 lists only folders and -1 only trashed children. Ancestors are not
    // consulted, and names are appended to the given list or to a new one.
    if(pListToAppend==null) pListToAppend= new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt= getMasterValue().getChildrenIterator();
    if(pStatusChildren==0){
      while(vIt.hasNext()){
        IValueSrcContent<?> vValueNode= vIt.next();
        if(vValueNode.getContentStatus()!=-1){
          pListToAppend.add(vValueNode.getContentName());
        }
      }
    }else{
      while(vIt.hasNext()){
        IValueSrcContent<?> vValueNode= vIt.next();
        if(vValueNode.getContentStatus()==pStatusChildren){
          pListToAppend.add(vValueNode.getContentName());
        }
      }
    }
    return pListToAppend;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend){
    // Only non-deleted children are returned, each linked to this node.
    if(pListToAppend==null) pListToAppend= new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt= getMasterValue().getChildrenIterator();
    while(vIt.hasNext()){
      IValueSrcContent<?> vValueNode= vIt.next();
      if(vValueNode.getContentStatus()!=-1){
        pListToAppend.add(createChildNode(vValueNode).setNodeLnkParent(this));
      }
    }
    return pListToAppend;
  }

  /**
   * Récupère tous les nodes fils (y compris ceux dans la corbeille)
   */
  protected List<ISrcNode> listChildrenNodesAll(List<ISrcNode> pListToAppend){
    // Trashed and phantom children are included.
    if(pListToAppend==null) pListToAppend= new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt= getMasterValue().getChildrenIterator();
    while(vIt.hasNext()){
      IValueSrcContent<?> vValueNode= vIt.next();
      pListToAppend.add(createChildNode(vValueNode).setNodeLnkParent(this));
    }
    return pListToAppend;
  }

  /**
   * pListToAppend must not be null, since it is used directly. A child is listed when its stored
   * status is -1 and its value is not a phantom.
   */
  public void getTrashedNodes(List<StatelessSrcNode> pListToAppend) throws Exception{
    Iterator<IValueSrcContent<?>> vIt= getMasterValue().getChildrenIterator();
    while(vIt.hasNext()){
      IValueSrcContent<?> vValueNode= vIt.next();
      if(vValueNode.getContentStatus()==-1 && !vValueNode.isPhantomNode()){
        pListToAppend.add((StatelessSrcNode)createChildNode(vValueNode).setNodeLnkParent(this));
      }
    }
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception{
    // A node without a readable blob returns an empty stream when its own stored status is 1, and
    // null for a folder or an absent node. Ancestors are not checked.
    ValueBlob vBlob= getDefaultContentBody().getContent();
    if(vBlob!=null && vBlob.isExist()){
      InputStream vIn= vBlob.getInputStream(false);
      return pEnsureBuffered? new BufferedInputStream(vIn) : vIn;
    }
    // Pas de contenu : flux vide pour un fichier, null sinon
    return getDefaultContentStatus().getContentStatus()==1? StreamUtils.EMPTY_INPUTSTREAM : null;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception{
    // Creates the content body if missing. The wrapper makes close() mark the node as a file and
    // save it; a null stream passes through unwrapped.
    OutputStream vOut= getWritableValue(true).getOrCreateContent().asOutputStream(false, pEnsureBuffered);
    return vOut==null? null : new ContentOutputStream(vOut);
  }

  /**
   * The array writes are overridden to forward whole arrays, because FilterOutputStream's default
   * array write sends one byte at a time.
   */
  protected class ContentOutputStream extends FilterOutputStream{

    protected ContentOutputStream(OutputStream pOut){
      super(pOut);
    }

    @Override
    public void write(byte[] pB) throws IOException{
      out.write(pB);
    }

    @Override
    public void write(byte[] pB, int pOff, int pLen) throws IOException{
      out.write(pB, pOff, pLen);
    }

    @Override
    public void close() throws IOException{
      // The underlying stream is closed first so the body is complete before the status change and
      // save. If that close throws, neither step runs.
      super.close();
      onContentUpdated();
      save(true);
    }
  }

  /**
   * Does in one call what writing and then closing a ContentOutputStream does: fill the body, set
   * status 1, save. copyFrom uses it for its fast path.
   */
  public void writeFrom(IBlob pBlob) throws Exception{
    IValueSrcContent<?> vSrcValue= getWritableValue(true);
    vSrcValue.getOrCreateContent().writeFrom(pBlob, false);
    onContentUpdated();
    save(true);
  }

  protected void onContentUpdated(){
    // Status 1 marks a file. Through setStatus this can also convert deleted ancestors into
    // folders or throw on a conflicting parent.
    setStatus(1);
  }

  @Override
  public boolean removeSrc() throws Exception{
    // A record that was never saved has nothing to delete, so the node is reset to an empty value
    // and false is returned. Otherwise the main record is deleted from the database before the
    // reset, and true is returned.
    IValueSrcContent<?> vSrcValue= getWritableValue(true);
    if(vSrcValue.getMainRecord().getIdentity().isNew()){
      setMasterValue(createNullValue());
      return false;
    }
    vSrcValue.getDb().delete(vSrcValue.getMainRecord());
    setMasterValue(createNullValue());
    return true;
  }

  /**
   * Keys are compared by reference, so callers must pass the same constant instances. Unknown keys
   * leave the collector unchanged. SRCTRASHED reports only this node's stored status, not its
   * ancestors'.
   */
  public void fillField(IDatasCollector pFieldsToCollect, String pDataKey) throws Exception{
    // DATAKEY_MODIFICATIONUSER pour récupérer la modificationUser
    if(pDataKey==SrcFeatureFields.DATAKEY_MODIFICATIONUSER){
      pFieldsToCollect.setData(pDataKey, getLastUser());

      // LCSTATE pour récupérer l'état de cycle de vie
    }else if(pDataKey==SrcFeatureLifeCycle.DATAKEY_LCSTATE){
      pFieldsToCollect.setData(pDataKey, getLcState());

      // LCDT pour récupérer la date du cycle de vie
    }else if(pDataKey==SrcFeatureLifeCycle.DATAKEY_LCDT){
      pFieldsToCollect.setData(pDataKey, getLcDate());

      // DATAKEY_LCBY pour récupérer l'utilisateur ayant changé l'état
    }else if(pDataKey==SrcFeatureLifeCycle.DATAKEY_LCBY){
      pFieldsToCollect.setData(pDataKey, getLcBy());

    }else if(pDataKey==SrcFeatureHistory.DATAKEY_SRCTRASHED){
      pFieldsToCollect.setData(pDataKey, getDefaultContentStatus().getContentStatus() == -1);
    }
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception{
    // Fast path: the source is a StatelessSrcNode with an existing blob. Its bytes are written
    // through writeFrom, and pIfTargetExist and the options are not consulted. All other sources
    // go through the generic default copy.
    StatelessSrcNode vSrcFrom= pFrom.getAspect(STATELESSSRCNODE_ASPECT_TYPE);
    if(vSrcFrom!=null){
      ValueBlob vContent= vSrcFrom.getDefaultContentBody().getContent();
      if(vContent!=null && vContent.isExist()){
        // Le contenu source existe : copie directe du blob
        writeFrom(vContent);
      }else{
        SrcFeatureCopyMove.defaultCopy(vSrcFrom, this, pIfTargetExist, pOptions);
      }
    }else{
      SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
    }
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception{
    SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
  }

  public StatelessSrcNode moveToAir(){
    // Always throws here.
    throw new ScException("moveToAir not available for "+this);
  }

  @Override
  public String getLcState(){
    // Without a life-cycle extension the three getters return "", -1 and null respectively.
    IValueLifeCycle vLifeCycle= getLifeCycleValue();
    return vLifeCycle!=null? vLifeCycle.getLcState() : "";
  }

  @Override
  public long getLcDate(){
    IValueLifeCycle vLifeCycle= getLifeCycleValue();
    return vLifeCycle!=null? vLifeCycle.getLcDate() : -1;
  }

  @Override
  public String getLcBy(){
    IValueLifeCycle vLifeCycle= getLifeCycleValue();
    return vLifeCycle!=null? vLifeCycle.getLcBy() : null;
  }

  @Override
  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions){
    // Creates the extension if absent, then saves without stamping the last modification time and
    // user.
    IValueLifeCycle vLifeCycle= getWritableValue(true).getOrCreateExtension(WspOdbTypes.LIFECYCLE);
    vLifeCycle.updateLc(pNewState, pDate, pBy, pOptions);
    saveExtensions(false);
  }

  public ORID getRidMaster(){
    // Returns null when there is no main record. A never-saved record still has an identity, whose
    // isNew is true.
    IRecordStruct<IValue<?>> vRecord= getMasterValue().getMainRecord();
    return vRecord!=null? vRecord.getIdentity() : null;
  }

  public ORID getRidWritable(){
    // In this class this is the same record identity as getRidMaster.
    IValueSrcContent<?> vContent= getWritableValue(false);
    if(vContent==null) return null;
    IRecordStruct<IValue<?>> vRecord= vContent.getMainRecord();
    return vRecord!=null? vRecord.getIdentity() : null;
  }

  public String getFilePathContent(){
    // A path is returned only when the blob exists, the item-links extension does not flag a
    // pending stream rename, and the blob has a backing file. Otherwise the result is null. This
    // is the value served for the FILEPATH aspect.
    IValueSrcContent<?> vDefaultContent= getDefaultContentBody();
    ValueBlob vContent= vDefaultContent.getContent();
    if(vContent!=null && vContent.isExist()){
      ValueItemLinks vLinks= vDefaultContent.getExtension(WspOdbTypes.ITEM_LINKS);
      if(vLinks!=null && vLinks.isNeedRenameStream()) return null;
      File vFile= vContent.getFile();
      if(vFile==null) return null;
      return vFile.getPath();
    }
    return null;
  }

  @Override
  public void overrideRoles(RolesSet pSetToUpdate){
    // Applies only this node's own specifier, without walking up. It uses the thread user's
    // flattened groups, or the account alone when the user cannot be adapted to groups. A null
    // thread user is dereferenced here.
    IValueSrcContent<?> vSrc= getWritableValue(false);
    if(vSrc!=null){
      ValueRolesSpecifier vRoleSpecif= vSrc.getExtension(WspOdbTypes.ROLES_SPECIFIER);
      if(vRoleSpecif!=null){
        IUser vUser= ThreadUser.getUser();
        IUserGroupable vUserGroupable= vUser.getAdapted(IUserGroupable.class);
        String[] vFlattenedUsers= vUserGroupable!=null? vUserGroupable.getFlattenedGroups() : new String[]{vUser.getAccount()};
        vRoleSpecif.overrideRoles(pSetToUpdate, vFlattenedUsers);
      }
    }
  }

  @Override
  public RolesSet getInheritedRoles(){
    // Starts from the user's base roles and adds "publicWsp" for a public workspace. It then
    // applies the ancestors' specifiers, root first, through the parent's protected overrideRoles.
    // This node's own specifier is not included.
    IUser vUser= ThreadUser.getUser();
    RolesSet pSetToUpdate= RolesSet.initUserRoles(vUser);
    OdbWspDefinition vWspDef= getWspDef();
    if(vWspDef!=null && vWspDef.isPublicWsp()){
      pSetToUpdate.add("publicWsp");
    }
    StatelessSrcNode vParent= (StatelessSrcNode)getNodeLnkParent();
    if(vParent!=null){
      IUserGroupable vUserGroupable= vUser.getAdapted(IUserGroupable.class);
      String[] vFlattenedUsers= vUserGroupable!=null? vUserGroupable.getFlattenedGroups() : new String[]{vUser.getAccount()};
      vParent.overrideRoles(pSetToUpdate, vFlattenedUsers);
    }
    return pSetToUpdate;
  }

  /**
   * The constructor creates the roles extension if absent. Reads and writes go straight to it, and
   * saveRolesSpecif then saves the node without stamping the last modification time and user.
   */
  protected class RolesSpecifier implements IRolesSpecifier{
    protected IValueRolesSpecifier fRolesSpecifier;

    public RolesSpecifier(){
      fRolesSpecifier= getWritableValue(true).getOrCreateExtension(WspOdbTypes.ROLES_SPECIFIER);
    }

    @Override
    public Collection<String> getAllowedRoles(final String pUser){
      return fRolesSpecifier.getAllowedRoles(pUser);
    }

    @Override
    public Collection<String> getDeclaredUsers(){
      return fRolesSpecifier.getDeclaredUsers();
    }

    @Override
    public Collection<String> getDeniedRoles(final String pUser){
      return fRolesSpecifier.getDeniedRoles(pUser);
    }

    @Override
    public void setAllowedRoles(final String pUser, final Collection<String> pRoles){
      fRolesSpecifier.setAllowedRoles(pUser, pRoles);
    }

    @Override
    public void setDeniedRoles(final String pUser, final Collection<String> pRoles){
      fRolesSpecifier.setDeniedRoles(pUser, pRoles);
    }

    @Override
    public void saveRolesSpecif(){
      fRolesSpecifier.saveRolesSpecif();
      saveExtensions(false);
    }

  }

  public IValueSrcContent<?> getMasterValue(){
    return fMasterValue;
  }

  /**
   * The flag is not used here: true and false both return the master value.
   */
  public IValueSrcContent<?> getWritableValue(boolean pForceToCreate){
    return fMasterValue;
  }

  public IValueSrcContent<?> getDefaultContentStatus(){
    return fMasterValue;
  }

  public IValueSrcContent<?> getDefaultContentBody(){
    return fMasterValue;
  }

  protected IValueLifeCycle getLifeCycleValue(){
    // May return null; each life-cycle getter checks.
    return fMasterValue.getExtension(WspOdbTypes.LIFECYCLE);
  }

  public boolean isNew(){
    // True when the value has no main record or its record has not been saved yet.
    return getMasterValue().getMainRecord()==null || getMasterValue().getMainRecord().getIdentity().isNew();
  }

  public boolean isCompositeValue(){
    return false;
  }

  /**
   * Un node air est un node qui n'est pas rattaché à l'arbre du wsp.
   */
  public boolean isAirNode(){
    // When linked to a parent, the parent's forced-URI flag decides. Otherwise the node is air
    // when no has-child reverse link points at its main record, which must not be null in that
    // branch.
    if(fParent!=null) return ((StatelessSrcNode)fParent).fIsParentFake;
    return getMasterValue().getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD)==null;
  }

  /**
   * Recurses to the parent before applying its own specifier, so the order is root first and this
   * node last. Example: for a chain root, a, b, the call on b applies root, then a, then b, each
   * able to overwrite what came before.
   */
  protected void overrideRoles(Set<String> pSetToUpdate, String[] pForUsers){
    StatelessSrcNode vParent= (StatelessSrcNode)getNodeLnkParent();
    if(vParent!=null){
      vParent.overrideRoles(pSetToUpdate, pForUsers);
    }
    IValueSrcContent<?> vSrc= getWritableValue(false);
    if(vSrc!=null){
      ValueRolesSpecifier vRoleSpecif= vSrc.getExtension(WspOdbTypes.ROLES_SPECIFIER);
      if(vRoleSpecif!=null){
        vRoleSpecif.overrideRoles(pSetToUpdate, pForUsers);
      }
    }
  }

  public void saveExtensions(boolean pUpdateLastModifAndUser){
    // Currently identical to save.
    save(pUpdateLastModifAndUser);
  }

  public void forceUpdateUserAndLastModif(){
    // Stamps the value without saving it. With no thread user, an empty account is recorded.
    IValueSrcContent<?> vSrcValue= getWritableValue(true);
    vSrcValue.updateLastModif();
    IUser vUser= ThreadUser.getUser();
    vSrcValue.setLastUser(vUser==null? "" : vUser.getAccount());
  }

  /**
   * Sauve la valeur master si elle est modifiée, puis propage la sauvegarde au parent.
   */
  protected void saveMaster(){
    // Si le node courant possède la valeur master, on le sauve
    IValueSrcContent<?> vSrcToSave= getMasterValue();
    StatelessSrcNode vParent= (StatelessSrcNode)getNodeLnkParent();
    // Only a dirty record is written. A clean one still forwards the save to its parent so
    // ancestors get saved.
    if(vSrcToSave!=null && vSrcToSave.getMainRecord().isDirty()){
      IDatabase vDb= vSrcToSave.getDb();
      vDb.begin();
      try{
        if(vSrcToSave.getMainRecord().getIdentity().isNew()){
          // Nouveau record : il faut l'insérer sous son parent
          if(vParent!=null && !isAirNode()){
            vDb.enforceRid(vSrcToSave.getMainRecord());
            fAddedInParent= true;
            IValueSrcContent<?> vOld= vParent.getMasterValue().putChild(getContentName(), vSrcToSave);
            // putChild returns the value previously stored under that name; a different one is
            // reported as a warning.
            if(vOld!=null && vOld!=vSrcToSave){
              LogMgr.publishTrace("Two children appended with the same name '%s' in '%s', record %s lost, %s kept.",
                  ILogMsg.LogType.Warning,
                  getContentName(),
                  vParent.getSrcUri(),
                  vSrcToSave.getOwnerRecord().getIdentity(),
                  vOld.getOwnerRecord().getIdentity());
            }
            // The parent chain is saved before this record, inside the same begin/commit span.
            vParent.save(true);
          }
          vDb.save(vSrcToSave.getMainRecord());
        }else{
          // Node master existant
          if(vParent!=null){
            vParent.save(true);
          }
          vDb.save(vSrcToSave.getMainRecord());
        }
      }catch(Throwable e){
        // Any failure rolls back and is rethrown unchecked through TunneledException.
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // Libère les objets retenus par la base après le commit
      vDb.getRetainedObjects().clear();
    }else if(vParent!=null){
      vParent.save(true);
    }
  }

  protected void save(boolean pUpdateLastModifAndUser){
    // Si le node courant possède la valeur master, on le sauve
    IValueSrcContent<?> vSrcToSave= getMasterValue();
    // onBeforeSave runs inside the transaction before saveMaster, so the stamps become part of the
    // dirty record saveMaster writes. A clean record skips stamping and goes straight to
    // saveMaster, which then only propagates up. Parents are always saved with true.
    if(vSrcToSave!=null && vSrcToSave.getMainRecord().isDirty()){
      IDatabase vDb= vSrcToSave.getDb();
      vDb.begin();
      try{
        onBeforeSave(vSrcToSave, pUpdateLastModifAndUser);
        saveMaster();
      }catch(Throwable e){
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // Libère les objets retenus par la base après le commit
      vDb.getRetainedObjects().clear();
    }else{
      saveMaster();
    }
  }

  /**
   * Méthode appelée lorsqu'il y a une demande de sauvegarde, juste avant l'appel au save qui pousse la data en base.
   */
  protected void onBeforeSave(IValueSrcContent<?> pSrcValue, boolean pUpdateLastModifAndUser){
    // Stamps the time and user only when asked. An absent thread user is recorded as an empty
    // account.
    if(pUpdateLastModifAndUser){
      pSrcValue.updateLastModif();
      IUser vUser= ThreadUser.getUser();
      pSrcValue.setLastUser(vUser==null? "" : vUser.getAccount());
    }
  }

  protected void setStatus(int pStatus){
    // A positive status needs a folder parent. A parent that reads -1, through itself or its
    // ancestors, is turned into a folder that keeps this node, recursing upward through
    // setStatus(2). A parent at 2 is accepted. Any other parent status throws, e.g. creating a
    // file under a file.
    if(pStatus>0){ // C'est un état de contenu (exist ou folder)
      StatelessSrcNode vParent= (StatelessSrcNode)getNodeLnkParent();
      if(vParent!=null){
        switch(vParent.getContentStatus()){
        case -1:
          vParent.initAsFolder(this);
          break;
        case 2:
          // C'est bon, rien à faire
          break;
        default: // tout autre statut du parent est en conflit
          throw LogMgr.newException("Ancestor node '%s' status in conflict : %s", vParent.getSrcUri(), vParent.getContentStatus());
        }
      }
    }
    IValueSrcContent<?> vSrc= getWritableValue(true);
    // The setter is skipped when the status is unchanged, so an equal value does not touch the
    // stored value.
    if(vSrc.getContentStatus()!=pStatus) vSrc.setContentStatus(pStatus);
  }

  protected void setMasterValue(IValueSrcContent<?> valueContent){
    fMasterValue= valueContent;
  }

  /**
   * Ce noeud est une copie pour la corbeille.
   */
  protected boolean isPhantomNode(){
    // Read from the stored value.
    return getMasterValue().isPhantomNode();
  }

  /**
   * Indique si l'id courante est déjà occupée ; toujours faux ici.
   */
  protected boolean isCurrentIdAlreadyUsed(){
    // Always false in this class.
    return false;
  }

  public void forceSrcUri(String pSrcUri){
    // Setting fIsParentFake makes this node's linked children report isAirNode true, so saveMaster
    // does not insert them into a parent's child map.
    fUri= pSrcUri;
    fIsParentFake= true;
  }

  public OdbWspDefinition getWspDef(){
    // Walks up fParent until a definition is found. The result is null when none is set along the
    // chain.
    if(fWspDef==null && fParent!=null){
      return ((StatelessSrcNode)fParent).getWspDef();
    }
    return fWspDef;
  }

  public void setWspDef(OdbWspDefinition pWspDef){
    fWspDef= pWspDef;
  }

  public StatelessSrcNode getWspRoot(){
    StatelessSrcNode vP= this;
    // Returns the top of the linked parent chain.
    while(vP.fParent!=null){
      vP= (StatelessSrcNode)vP.fParent;
    }
    return vP;
  }

  public StatelessSrcNode getItemNode(){
    StatelessSrcNode vP= this;
    // Checks this node first, then its ancestors, and returns the first one whose URI is of item
    // type, or null if none is.
    while(vP!=null && WspSrcUtil.getWspNodeType(vP.getSrcUri())!=IWspSrc.WspNodeType.item){
      vP= (StatelessSrcNode)vP.fParent;
    }
    return vP;
  }

  public int getDepthAdds(){
    // Counts consecutive nodes, starting here, that saveMaster inserted under their parent during
    // this object's life. Example: this node and its parent added, grandparent not, gives 2.
    if(!fAddedInParent) return 0;
    return 1+((StatelessSrcNode)fParent).getDepthAdds();
  }

}
