/*
 * Wraps the front-end node so that each operation first tests a bit in an integer rights mask and
 * throws ScSecurityException when that bit is clear. Bit 1 guards reading content and its
 * attributes, 2 listing children, 4 writing, 8 removal, 0x20 file creation and 0x40 folder
 * creation. Contents, nodes and children it hands out carry the same mask, so restrictions follow
 * the whole tree reached from it.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeFrontEndRestrictRights extends SrcNodeFrontEnd implements IAccessRightsAspect {

  /**
   * Starts with all nine low bits set; the constructor always replaces it.
   */
  protected int fRightsAllowed = 0x1FF;
  
  public SrcNodeFrontEndRestrictRights(ISrcServer pBackEnd, String pUriBackEnd, int pRights) {
    super(pBackEnd, pUriBackEnd);
    fRightsAllowed = pRights;
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    // The rights aspect is returned before any check, so the mask can always be read.
    if(pDefinition == IAccessRightsAspect.TYPE)
      return this;
    Object vResult = super.getAspect(pDefinition);
    if(vResult != null) {
      // A found aspect is returned only if SrcFeatureRights.isAllowed accepts the rights that
      // aspect definition requires; otherwise the call throws. An aspect that is not found gives
      // null without any check.
      if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck()))
        return vResult;
      else
        throw new ScSecurityException();
    }
    return null;
  }
  
  @Override
  public ISrcContent findContentByUri(String pUri) {
    // The content from the server is wrapped so that it keeps this node's mask.
    return new SrcContentRestrictRights(fBackEndServer.findContentByUri(pUri), fRightsAllowed);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Keeps the mask on every node reached by URI; listChildrenNodes in the parent class goes
    // through here as well.
    return new SrcNodeFrontEndRestrictRights(fBackEndServer, pUri, fRightsAllowed);
  }

  @Override
  public ISrcNode findNodeChild(String pChildName) {
    return new SrcNodeFrontEndRestrictRights(fBackEndServer, fUri + "/" + pChildName, fRightsAllowed);
  }

  @Override
  public int getRights() {
    return fRightsAllowed;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if((fRightsAllowed & 2) == 0)
      throw new ScSecurityException();
    return super.listChildrenNodes(pListToAppend);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityException();
    return super.newInputStream(pEnsureBuffered);
  }

  @Override
  public long getTreeLastModif() {
    // Needs both bit 1 and bit 2, since the tree time covers content and children.
    if(((fRightsAllowed & 1) == 0) || ((fRightsAllowed & 2)==0))
      throw new ScSecurityException();
    return super.getTreeLastModif();
  }

  @Override
  public long getLastModif() {
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityException();
    return super.getLastModif();
  }

  @Override
  public long getContentSize() {
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityException();
    return super.getContentSize();
  }

  @Override
  public String getContentType() {
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityException();
    return super.getContentType();
  }

  @Override
  public int getContentStatus() {
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityException();
    return super.getContentStatus();
  }

  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    if((fRightsAllowed & 2) == 0)
      throw new ScSecurityException();
    return super.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    if((fRightsAllowed & 4) == 0)
      throw new ScSecurityException();
    // Writing to a content whose status is -1 also needs 0x20, the bit createAsFile requires. With
    // a mask of 4 alone, writing to an existing content passes, but writing to one with status -1
    // throws.
    if((fRightsAllowed & 0x20) == 0 && fCachedSrcContent.getContentStatus() == -1)
      throw new ScSecurityException();
    return super.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    if((fRightsAllowed & 0x20) == 0)
      throw new ScSecurityException();
    return super.createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    if((fRightsAllowed & 0x40) == 0)
      throw new ScSecurityException();
    return super.createAsFolder(pOptions);
  }

  @Override
  public boolean removeSrc() throws Exception {
    if((fRightsAllowed & 8) == 0)
      throw new ScSecurityException();
    return super.removeSrc();
  }
}
