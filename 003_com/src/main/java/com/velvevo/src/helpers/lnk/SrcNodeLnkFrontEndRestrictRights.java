/*
 * Wraps a back-end node link so that each read, listing, write, create and remove call first tests
 * one bit of the mask fRightsAllowed. If that bit is clear, the call throws ScSecurityError;
 * otherwise it goes to the inherited SrcNodeLnkFrontEnd code. The mask is fixed at construction
 * and copied into every child that findChild builds, so the restriction covers all links reached
 * that way.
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

public class SrcNodeLnkFrontEndRestrictRights extends SrcNodeLnkFrontEnd implements IAccessRightsAspect{
  // Masque de droits : 1 lecture données, 2 lecture enfants, 4 écriture, 8 suppression, 0x20 création fichier, 0x40 création dossier.
  protected int fRightsAllowed = 511;
  
  public SrcNodeLnkFrontEndRestrictRights (ISrcServer pBackEnd, String pUriBackEnd, int pRights){
    super (pBackEnd, pUriBackEnd);
    // Replaces the 511 default (all nine low bits). With pRights = 3, reading data and listing
    // children pass, but newOutputStream throws because 3 & 4 is 0.
    fRightsAllowed = pRights;
  }

  @Override
  public Object getAspect (ISrcAspectDef pDefinition){
    if(pDefinition == IAccessRightsAspect.TYPE) // Je suis le role security
      return this;
    // A null aspect from super stays null without any rights check. A found aspect is returned
    // only when SrcFeatureRights.isAllowed accepts the definition's rightsToCheck; otherwise the
    // error carries those rights.
    final Object vResult = super.getAspect(pDefinition);
    if(vResult != null){
      if(SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck()))
        return vResult;
      else
        throw new ScSecurityError(pDefinition.rightsToCheck());
    }
    return null;
  }

  /** Descend un niveau. */
  @Override
  protected ISrcNodeLnk findChild (String pName){
    // The child keeps the same back-end server and mask. The builder is sized exactly for parent
    // URI, slash and name, so "docs" plus "a.txt" gives "docs/a.txt".
    return new SrcNodeLnkFrontEndRestrictRights(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length())
        .append(fBackEndUri).append('/').append(pName).toString(), fRightsAllowed).setNodeLnkParent(this);
  }

  /** {@inheritDoc} */
  @Override
  public int getRights (){
    return fRightsAllowed;
  }

  /** Listage des enfants - nodes. */
  @Override
  public List<ISrcNode> listChildrenNodes (List<ISrcNode> pListToAppend){
    // Bit 2 gates both child listings, here and in listChildrenNames, and the error names bit 2.
    if((fRightsAllowed & 2) == 0)
      throw new ScSecurityError(2);
    return super.listChildrenNodes(pListToAppend);
  }
  
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception{
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError(1);
    return super.newInputStream(pEnsureBuffered);
  }

  @Override
  public long getTreeLastModif(){
    // The tree date needs both the read-data bit 1 and the list-children bit 2. Mask 1 alone
    // throws, and this error carries no bit.
    if((fRightsAllowed & 1) == 0 || (fRightsAllowed & 2) == 0)
      throw new ScSecurityError();
    else
      return super.getTreeLastModif();
  }

  @Override
  public long getLastModif (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError(1);
    else
      return super.getLastModif();
  }

  @Override
  public long getContentSize (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError(1);
    else
      return super.getContentSize();
  }

  @Override
  public String getContentType (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError(1);
    else
      return super.getContentType();
  }

  @Override
  public int getContentStatus (){
    if((fRightsAllowed & 1) == 0)
      throw new ScSecurityError(1);
    else
      return super.getContentStatus();
  }

  /** Listage des enfants - names. */
  @Override
  public List listChildrenNames (List pListToAppend, int pStatusChilds){
    if((fRightsAllowed & 2) == 0)
      throw new ScSecurityError(2);
    else
      return super.listChildrenNames(pListToAppend, pStatusChilds);
  }
  
  /************************ WRITE ********************************/
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception{
    // Writing needs bit 4. When the content reports status -1, the file-creation bit 0x20 is
    // needed as well, so mask 0x05 throws there while mask 0x25 passes.
    if((fRightsAllowed & 4) == 0)
      throw new ScSecurityError(4);
    else if((fRightsAllowed & 0x20) == 0 && fSrcContent.getContentStatus() == -1)
      throw new ScSecurityError();
    else
      return super.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception{
    if((fRightsAllowed & 0x20) == 0)
      throw new ScSecurityError(32);
    return super.createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception{
    if((fRightsAllowed & 0x40) == 0)
      throw new ScSecurityError(64);
    return super.createAsFolder(pOptions);
  }

  @Override
  public boolean removeSrc() throws Exception{
    // Removal tests only bit 8, before any look at the content's status.
    if((fRightsAllowed & 8) == 0)
      throw new ScSecurityError(8);
    return super.removeSrc();
  }
}
