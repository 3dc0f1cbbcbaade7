/*
 * Wraps a backend-linked node in a bit mask of allowed operations, checked before each call is
 * delegated to SrcNodeLnkFrontEnd. Reads need bit 1, child listing bit 2, writing bit 4, removal
 * 8, file creation 0x20 and folder creation 0x40; a missing bit throws ScSecurityError instead of
 * delegating. Aspects go through the same gate via SrcFeatureRights, and children built by
 * findChild inherit the mask, so a restriction set on one node holds for its whole subtree.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityError;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkFrontEndRestrictRights extends SrcNodeLnkFrontEnd implements IAccessRightsAspect {

  /**
   * Mask tested with bitwise AND in every guarded method; the constructor always replaces this
   * default with pRights.
   */
  protected int fRightsAllowed = 511;
  
  public SrcNodeLnkFrontEndRestrictRights(ISrcServer pBackEnd, String pUriBackEnd, int pRights) {
    super(pBackEnd, pUriBackEnd);
    fRightsAllowed = pRights;
  }
  
  // *************************************************************************************
  // Remplissages des aspects
  // *************************************************************************************
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    // The rights aspect itself is returned unguarded, so callers can always read the mask even
    // when every other aspect would be refused.
    if(pDefinition == IAccessRightsAspect.TYPE) {
      return this;
    }else {
      Object vResult = super.getAspect(pDefinition);
      // Only a found aspect is checked: an unknown aspect yields null without consulting the
      // rights, while a found one throws if its rightsToCheck() are not allowed.
      if(vResult != null) {
        if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck())) {
          return vResult;
        }else
          throw new ScSecurityError(pDefinition.rightsToCheck());
      }
      return null;
    }
  }

  
  // *************************************************************************************
  // Navigation dans la source (hérité )
  // *************************************************************************************

  @Override
  protected ISrcNodeLnk findChild(String pName) {
    // Passing fRightsAllowed keeps the child as restricted as this node; setNodeLnkParent then
    // rebuilds the child's uri and refreshes its content from the backend.
    return new SrcNodeLnkFrontEndRestrictRights(fBackEnd, new StringBuilder(fBackEndUri.length()+1+pName.length())
      .append(fBackEndUri)
      .append('/')
      .append(pName)
      .toString(), fRightsAllowed).setNodeLnkParent(this);
  }
  
  // *************************************************************************************
  // Implémentation de IAccessRightsAspect
  // *************************************************************************************
  
  @Override
  public int getRights() {
    return fRightsAllowed;
  }

  // *************************************************************************************
  // Implémentation de ISrcContent / ISrcNode
  // *************************************************************************************
  
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if((fRightsAllowed & 2) == 0) throw new ScSecurityError(2);
    else return super.listChildrenNodes(pListToAppend);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityError(1);
    else return super.newInputStream(pEnsureBuffered);
  }
  
  @Override
  public long getTreeLastModif() {
    // Needs both bits 1 and 2, since the tree date covers content and children; e.g. a mask of 1
    // throws here even though newInputStream would succeed.
    if((fRightsAllowed & 1) == 0 || (fRightsAllowed & 2) == 0)
      throw new ScSecurityError();
    else return super.getTreeLastModif();
  }
  
  @Override
  public long getLastModif() {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityError(1);
    else return super.getLastModif();
  }
  
  @Override
  public long getContentSize() {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityError(1);
    else return super.getContentSize();
  }
  
  @Override
  public String getContentType() {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityError(1);
    else return super.getContentType();
  }
  
  @Override
  public int getContentStatus() {
    if((fRightsAllowed & 1) == 0) throw new ScSecurityError(1);
    else return super.getContentStatus();
  }

  @Override
  @SuppressWarnings("rawtypes")
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    if((fRightsAllowed & 2) == 0) throw new ScSecurityError(2);
    else return super.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // Status -1 marks a resource that does not exist yet, so a mask of 4 alone fails on it while
    // 0x24 succeeds; existing resources only need bit 4.
    if((fRightsAllowed & 4) == 0) throw new ScSecurityError(4);
    // Écrire une ressource inexistante revient à la créer comme fichier
    if((fRightsAllowed & 0x20) == 0 && fSrcContent.getContentStatus() == -1) throw new ScSecurityError();
    else return super.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean createAsFile(Object... pOptions) {
    // Unlike newOutputStream, creation needs 0x20 whatever the current status is.
    if((fRightsAllowed & 0x20) == 0) throw new ScSecurityError(32);
    else return super.createAsFile(pOptions);
  }
  
  @Override
  public boolean createAsFolder(Object... pOptions) {
    if((fRightsAllowed & 0x40) == 0) throw new ScSecurityError(64);
    else return super.createAsFolder(pOptions);
  }
  
  @Override
  public boolean removeSrc() {
    if((fRightsAllowed & 8) == 0) throw new ScSecurityError(8);
    else return super.removeSrc();
  }
  
}
