/*
 * A rights-restricted SrcNodeFrontEnd. Each content, listing, write, create and remove call tests
 * one bit of fRightsAllowed, throws ScSecurityError when the bit is clear, and otherwise defers to
 * the parent class. findContentByUri, findNodeByUri and findNodeChild all return wrappers carrying
 * the same mask, so the restriction follows navigation. Children from listChildrenNodes come back
 * restricted because the parent builds them through findNodeByUri. The cached content comes
 * unwrapped from the parent constructor's back-end lookup, so the bit tests here run before each
 * use of it.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityError;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeFrontEndRestrictRights extends SrcNodeFrontEnd implements IAccessRightsAspect{
  // Masque de droits : 1 lecture données, 2 lecture enfants, 4 écriture, 8 suppression, 0x20 création fichier, 0x40 création dossier.
  protected int fRightsAllowed = SrcFeatureRights.ALL_RIGHTS;
  
  public SrcNodeFrontEndRestrictRights (ISrcServer pBackEnd, String pUriBackEnd, int pRights){
    super(pBackEnd, pUriBackEnd);
    // The parent constructor runs first, so the back-end lookup happens before the mask is stored.
    // The mask then replaces ALL_RIGHTS.
    fRightsAllowed = pRights;
  }

  @Override
  public Object getAspect (ISrcAspectDef pDefinition){
    if(pDefinition == IAccessRightsAspect.TYPE) // Je suis le role security
      return this;
    // Aspects come from the parent's ordered search. Only non-null ones are screened by
    // SrcFeatureRights.isAllowed against the definition's rightsToCheck.
    Object vResult = super.getAspect(pDefinition);
    if(vResult != null){
      if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck()))
        return vResult;
      else
        throw new ScSecurityError();
    }
    return null;
  }
  
  /** Simplement on ajoute la restriction. */
  @Override
  public ISrcContent findContentByUri (String pUri){
    // The found content is wrapped in SrcContentRestrictRights with this mask, and that wrapper's
    // getRights further intersects the mask with the content's own rights.
    return new SrcContentRestrictRights(fBackEndServer.findContentByUri(pUri), fRightsAllowed);
  }
  
  
  
  @Override
  public ISrcNode findNodeByUri (String pUri){
    return new SrcNodeFrontEndRestrictRights(fBackEndServer, pUri, fRightsAllowed);
  }
  
  @Override
  public ISrcNode findNodeChild (String pChildName){
    return new SrcNodeFrontEndRestrictRights(fBackEndServer, fUri + "/" + pChildName, fRightsAllowed);
  }
  
  /** {@inheritDoc} */
  @Override
  public int getRights (){
    return fRightsAllowed;
  }
  
  /** Listage des enfants - nodes. */
  @Override
  public List<ISrcNode> listChildrenNodes (List<ISrcNode> pListToAppend){
    // Bit 2 is tested before the parent builds any child node.
    if((fRightsAllowed & 2) == 0)
      throw new ScSecurityError();
    return super.listChildrenNodes(pListToAppend);
  }
  
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception{
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError();
    return super.newInputStream(pEnsureBuffered);
  }
    
  @Override
  public long getTreeLastModif(){
    // Both bits 1 and 2 are needed: mask 0x03 passes, while 0x01 throws.
    if((fRightsAllowed & 1) == 0 || (fRightsAllowed & 2) == 0)
      throw new ScSecurityError();
    else
      return super.getTreeLastModif();
  }
  
  @Override
  public long getLastModif (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError();
    else
      return super.getLastModif();
  }
  
  @Override
  public long getContentSize (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError();
    else
      return super.getContentSize();
  }
  
  @Override
  public String getContentType (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError();
    else
      return super.getContentType();
  }
  
  @Override
  public int getContentStatus (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError();
    else
      return super.getContentStatus();
  }
  
  /** Listage des enfants - names. */
  @SuppressWarnings("unchecked")
  @Override
  public List listChildrenNames (List pListToAppend, int pStatusChilds){
    if((fRightsAllowed & 2) == 0)
      throw new ScSecurityError();
    else
      return super.listChildrenNames(pListToAppend, pStatusChilds);
  }
  
  /************************ WRITE ********************************/
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception{
    // Bit 4 is required. When the cached content reports status -1, bit 0x20 is needed too, so
    // mask 0x24 writes there while 0x04 throws.
    if((fRightsAllowed & 4) == 0)
      throw new ScSecurityError();
    else if((fRightsAllowed & 0x20) == 0 && fCachedSrcContent.getContentStatus() == -1)
      throw new ScSecurityError();
    else
      return super.newOutputStream(pEnsureBuffered);
  }
  
  @Override
  public boolean createAsFile(Object... pOptions) throws Exception{
    if((fRightsAllowed & 0x20) == 0)
      throw new ScSecurityError();
    return super.createAsFile(pOptions);
  }
  
  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception{
    if((fRightsAllowed & 0x40) == 0)
      throw new ScSecurityError();
    return super.createAsFolder(pOptions);
  }
  
  @Override
  public boolean removeSrc() throws Exception{
    // Only bit 8 is tested; the parent then removes through the cached content.
    if((fRightsAllowed & 8) == 0)
      throw new ScSecurityError();
    return super.removeSrc();
  }
}
