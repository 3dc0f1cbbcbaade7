/*
 * Wraps the front-end node with a bit mask of allowed operations that is checked before each
 * delegated call, throwing ScSecurityException when a needed bit is missing. Bit 1 guards reading
 * content and its metadata, bit 2 listing children, 4 output streams, 8 removal, 0x20 file
 * creation and 0x40 folder creation. The same mask is passed to every child built by findChild, so
 * a restriction set on one node holds for the whole subtree reached from it. For example, a mask
 * of 3 allows reading and listing, but newOutputStream throws ScSecurityException(4).
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkFrontEndRestrictRights extends SrcNodeLnkFrontEnd implements IAccessRightsAspect {

   protected int fRightsAllowed = SrcFeatureRights.ALL_RIGHTS;

   public SrcNodeLnkFrontEndRestrictRights(final ISrcServer pBackEnd, final String pUriBackEnd, final int pRights) {
      super(pBackEnd, pUriBackEnd);
      fRightsAllowed = pRights;
   }

   @Override
   public Object getAspect(final ISrcAspectDef pDefinition) {
      // The rights aspect itself is returned without any check, so callers can always read the
      // mask.
      if (pDefinition == IAccessRightsAspect.TYPE) return this;
      // Les autres aspects ne sont rendus que si les droits requis sont accordés
      final Object vResult = super.getAspect(pDefinition);
      if (vResult != null) {
         // Any other aspect that is found is returned only if SrcFeatureRights.isAllowed accepts
         // the rights the definition declares; a missing aspect stays null without a check.
         if (SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck())) return vResult;
         else throw new ScSecurityException(pDefinition.rightsToCheck());
      }
      return null;
   }

   @Override
   protected ISrcNodeLnk findChild(final String pName) {
      return new SrcNodeLnkFrontEndRestrictRights(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length()).append(fBackEndUri).append('/').append(pName)
            .toString(), fRightsAllowed).setNodeLnkParent(this);
   }

   @Override
   public int getRights() {
      return fRightsAllowed;
   }

   @Override
   public List<ISrcNode> listChildrenNodes(final List<ISrcNode> pListToAppend) {
      // Checked here before the inherited code, which lists the names and then builds each child.
      if ((fRightsAllowed & 2) == 0) throw new ScSecurityException(2);
      return super.listChildrenNodes(pListToAppend);
   }

   @Override
   public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
      if ((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
      return super.newInputStream(pEnsureBuffered);
   }

   @Override
   public long getTreeLastModif() {
      // Needs both bit 1 and bit 2.
      if ((fRightsAllowed & 1) == 0 || (fRightsAllowed & 2) == 0) throw new ScSecurityException();
      return super.getTreeLastModif();
   }

   @Override
   public long getLastModif() {
      if ((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
      return super.getLastModif();
   }

   @Override
   public long getContentSize() {
      if ((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
      return super.getContentSize();
   }

   @Override
   public String getContentType() {
      if ((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
      return super.getContentType();
   }

   @Override
   public int getContentStatus() {
      if ((fRightsAllowed & 1) == 0) throw new ScSecurityException(1);
      return super.getContentStatus();
   }

   @Override
   public List listChildrenNames(final List pListToAppend, final int pStatusChilds) {
      if ((fRightsAllowed & 2) == 0) throw new ScSecurityException(2);
      return super.listChildrenNames(pListToAppend, pStatusChilds);
   }

   @Override
   public OutputStream newOutputStream(final boolean pEnsureBuffered) throws Exception {
      if ((fRightsAllowed & 4) == 0) throw new ScSecurityException(4);
      // Without bit 0x20, writing is also refused when the content status is -1; createAsFile
      // requires that same bit.
      if ((fRightsAllowed & 0x20) == 0 && fSrcContent.getContentStatus() == -1) throw new ScSecurityException();
      return super.newOutputStream(pEnsureBuffered);
   }

   @Override
   public boolean createAsFile(final Object... pOptions) throws Exception {
      if ((fRightsAllowed & 0x20) == 0) throw new ScSecurityException(32);
      return super.createAsFile(pOptions);
   }

   @Override
   public boolean createAsFolder(final Object... pOptions) throws Exception {
      if ((fRightsAllowed & 0x40) == 0) throw new ScSecurityException(64);
      return super.createAsFolder(pOptions);
   }

   @Override
   public boolean removeSrc() throws Exception {
      if ((fRightsAllowed & 8) == 0) throw new ScSecurityException(8);
      return super.removeSrc();
   }
}
