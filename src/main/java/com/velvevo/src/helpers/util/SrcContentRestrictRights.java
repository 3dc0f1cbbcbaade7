/*
 * Wraps another content and enforces an integer rights mask on it, throwing ScSecurityException
 * when a required bit is missing. Reading content and its attributes needs bit 1, listing children
 * 2, writing 4, removal 8, file creation 0x20 and folder creation 0x40; the name, equality, hash
 * code and text form pass through unchecked. Found aspects are returned only when
 * SrcFeatureRights.isAllowed approves the rights their definition declares.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <code>SrcContentRestrictRights</code> can be used to restrict the access rights
 * of another content. 
 * 
 */
public class SrcContentRestrictRights implements ISrcContent, IAccessRightsAspect {

  protected ISrcContent fSubSource = null;
  /**
   * All nine low bits are set by default; the constructor always overwrites the value.
   */
  protected int fRights = 0x1FF;
  
  public SrcContentRestrictRights (ISrcContent pSource, int pRights) {
    fSubSource = pSource;
    fRights = pRights;
  }
    
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    if(pDefinition == IAccessRightsAspect.TYPE)
      return this;
    // Absent aspects return null without a rights check; only a found aspect is tested.
    Object vResult = fSubSource.getAspect(pDefinition);
    if(vResult != null) {
      if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck()))
        return vResult;
      else
        throw new ScSecurityException();
    }
    return null;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Equality and hash code are those of the wrapped content, so the wrapper compares as its
    // source does.
    return fSubSource.equals(obj);
  }

  @Override
  public int hashCode() {
    return fSubSource.hashCode();
  }

  @Override
  public String getContentName() {
    return fSubSource.getContentName();
  }

  @Override
  public String getContentType() {
    if((fRights & 1) != 0)
      return fSubSource.getContentType();
    else
      throw new ScSecurityException();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    if((fRights & 1) != 0)
      return fSubSource.newInputStream(pEnsureBuffered);
    else
      throw new ScSecurityException();
  }

  @Override
  public long getLastModif() {
    if((fRights & 1) != 0)
      return fSubSource.getLastModif();
    else
      throw new ScSecurityException();
  }

  @Override
  public long getTreeLastModif() {
    // Passes 3, bits 1 and 2 together, to SrcFeatureRights rather than testing the mask directly.
    if(SrcFeatureRights.isAllowed(this, 3))
      return fSubSource.getTreeLastModif();
    else
      throw new ScSecurityException();
  }

  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    if((fRights & 2) != 0)
      return fSubSource.listChildrenNames(pListToAppend, pStatusChilds);
    else
      throw new ScSecurityException();
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    if((fRights & 4) != 0)
      return fSubSource.newOutputStream(pEnsureBuffered);
    else
      throw new ScSecurityException();
  }

  @Override
  public int getRights() {
    // The reported rights are the mask limited by those of the wrapped content: a mask of 0x1FF
    // over a source allowing 0x3 gives 0x3.
    return fRights & SrcFeatureRights.getAllowedRights(fSubSource);
  }

  @Override
  public long getContentSize() {
    if((fRights & 1) != 0)
      return fSubSource.getContentSize();
    else
      throw new ScSecurityException();
  }

  @Override
  public int getContentStatus() {
    if((fRights & 1) != 0)
      return fSubSource.getContentStatus();
    else
      throw new ScSecurityException();
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    if((fRights & 0x20) != 0)
      return fSubSource.createAsFile(pOptions);
    else
      throw new ScSecurityException();
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    if((fRights & 0x40) != 0)
      return fSubSource.createAsFolder(pOptions);
    else
      throw new ScSecurityException();
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Only contents with status 1 or 2 can be removed. For any other status false is returned
    // before the rights are checked, so a status of -1 gives false even when bit 8 is clear.
    switch(fSubSource.getContentStatus()) {
    case 1:
    case 2:
      if((fRights & 8) != 0)
        return fSubSource.removeSrc();
      else
        throw new ScSecurityException();
    default: return false;
    }
  }
  
  @Override
  public String toString() {
    return fSubSource.toString();
  }

}
