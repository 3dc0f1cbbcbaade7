/*
 * Wraps an ISrcContent and lets each call through to fSubSource only when the matching bit of
 * fRights is set, throwing ScSecurityError otherwise. The mask is fixed at construction. getRights
 * reports it intersected with what SrcFeatureRights.getAllowedRights gives for the wrapped
 * content, and getAspect answers the access-rights aspect itself while screening other aspects
 * through SrcFeatureRights.isAllowed.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityError;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcContentRestrictRights implements ISrcContent, IAccessRightsAspect{
  protected ISrcContent fSubSource = null;
  // Masque de droits : 1 lecture données, 2 lecture enfants, 4 écriture, 8 suppression, 0x20 création fichier, 0x40 création dossier.
  protected int fRights = 511;

  public SrcContentRestrictRights (ISrcContent pSource, int pRights){
    fSubSource = pSource;
    // The 511 default is always overwritten here by pRights.
    fRights = pRights;
  }

  @Override
  public Object getAspect (ISrcAspectDef pDefinition){
    if(pDefinition == IAccessRightsAspect.TYPE) // Je suis le role security
      return this;
    // A null aspect from the source passes through as null. A found one is released only if
    // SrcFeatureRights.isAllowed accepts its rightsToCheck.
    final Object vResult = fSubSource.getAspect(pDefinition);
    if(vResult != null){
      if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck()))
        return vResult;
      else
        throw new ScSecurityError();
    }
    return null;
  }


  @Override
  public boolean equals (Object obj){
    // Identity is the wrapped content's: equals, hashCode and toString all delegate, so this
    // wrapper equals whatever fSubSource equals and shares its hash.
    return fSubSource.equals(obj);
  }

  @Override
  public int hashCode (){
    return fSubSource.hashCode();
  }

  @Override
  public String getContentName (){
    // The name is returned without any rights check.
    return fSubSource.getContentName();
  }

  @Override
  public String getContentType (){
    if((fRights & 1) != 0)
      return fSubSource.getContentType();
    else
      throw new ScSecurityError();
  }

  @Override
  public InputStream newInputStream (boolean pEnsureBuffered) throws Exception{
    if((fRights & 1) != 0)
      return fSubSource.newInputStream(pEnsureBuffered);
    else
      throw new ScSecurityError();
  }

  @Override
  public long getLastModif (){
    if((fRights & 1) != 0)
      return fSubSource.getLastModif();
    else
      throw new ScSecurityError();
  }

  @Override
  public long getTreeLastModif (){
    // Passes mask 3, the read-data and list-children bits together, to SrcFeatureRights.isAllowed
    // instead of testing fRights directly.
    if(SrcFeatureRights.isAllowed(this, 3))
      return fSubSource.getTreeLastModif();
    else
      throw new ScSecurityError();
  }

  @Override
  public List listChildrenNames (List pListToAppend, int pStatusChilds){
    if((fRights & 2) != 0)
      return fSubSource.listChildrenNames(pListToAppend, pStatusChilds);
    else
      throw new ScSecurityError();
  }

  @Override
  public OutputStream newOutputStream (boolean pEnsureBuffered) throws Exception{
    if((fRights & 4) != 0)
      return fSubSource.newOutputStream(pEnsureBuffered);
    else
      throw new ScSecurityError();
  }

  /** Fait l'intersection entre la permission locale et la permission de la source. */
  @Override
  public int getRights (){
    // Example: fRights 0x25 with source rights 0x07 gives 0x05.
    return fRights & SrcFeatureRights.getAllowedRights(fSubSource);
  }

  @Override
  public long getContentSize (){
    if((fRights & 1) != 0)
      return fSubSource.getContentSize();
    else
      throw new ScSecurityError();
  }

  @Override
  public int getContentStatus (){
    if((fRights & 1) != 0)
      return fSubSource.getContentStatus();
    else
      throw new ScSecurityError();
  }

  @Override
  public boolean createAsFile (Object... pOptions) throws Exception{
    if((fRights & 0x20) != 0)
      return fSubSource.createAsFile(pOptions);
    else
      throw new ScSecurityError();
  }

  @Override
  public boolean createAsFolder (Object... pOptions) throws Exception{
    if((fRights & 0x40) != 0)
      return fSubSource.createAsFolder(pOptions);
    else
      throw new ScSecurityError();
  }

  @Override
  public boolean removeSrc () throws Exception{
    // Only statuses 1 and 2 reach the delete-bit test. Any other status returns false without
    // checking rights or calling removeSrc on the source.
    switch(fSubSource.getContentStatus()){
      case 1:
      case 2:
        if((fRights & 8) != 0)
          return fSubSource.removeSrc();
        else
          throw new ScSecurityError();
      default:
        return false;
    }
  }
  
  @Override
  public String toString (){
    return fSubSource.toString();
  }

}
