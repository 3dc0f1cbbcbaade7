/*
 * Exposes content held by a back-end ISrcServer as a node of a link tree. Each node keeps the
 * server, a back-end URI and the content last fetched for that URI. Attaching a node to a parent
 * rebuilds its tree URI and then triggers a refresh, and refresh() stores in fSrcContent what
 * SrcFeatureRefresh fetches from the server. Children are made on demand by appending their name
 * to the back-end URI. Content calls and unresolved aspects go to fSrcContent.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcNodeLnkFrontEnd extends SrcNodeLnkBase implements IRefreshAspect {

   protected ISrcServer fBackEnd = null;
   protected String fBackEndUri = null; // ! Obligatoirement construit
   /**
    * Assigned only in refresh(); every content method below, and the last step of getAspect,
    * forward to it.
    */
   protected ISrcContent fSrcContent = null;

   public SrcNodeLnkFrontEnd(final ISrcServer pBackEnd, final String pUriBackEnd) {
      super();
      fBackEnd = pBackEnd;
      // A null back-end URI becomes "", so findChild and getOriginalContentName can still work on
      // it; a child of "" gets "/name".
      fBackEndUri = pUriBackEnd == null ? "" : pUriBackEnd;
   }

   @Override
   public Object getAspect(final ISrcAspectDef pDefinition) {
      final Object vResult = super.getAspect(pDefinition);
      if (vResult != null) return vResult;
      if (pDefinition == IRefreshAspect.TYPE) return this;
      // Definitions flagged as bijections are answered only by this node and its base classes,
      // never forwarded to the content.
      if (pDefinition.isBijection()) return null;
      return fSrcContent.getAspect(pDefinition);
   }

   /**
    * Construction &agrave; la demande d'un enfant.
    * @return Un nouvel enfant pointant sur l'URI correspondante du serveur de back-end.
    */
   @Override
   protected ISrcNodeLnk findChild(final String pName) {
      // No cache: each call builds a new node, e.g. back-end URI "/a" and name "b" give "/a/b",
      // and setNodeLnkParent links and refreshes it; its tree name is then that last segment "b".
      return new SrcNodeLnkFrontEnd(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length()).append(fBackEndUri).append('/').append(pName).toString())
            .setNodeLnkParent(this);
   }

   @Override
   public ISrcNodeLnk setNodeLnkParent(final ISrcNodeLnk pParent) {
      super.setNodeLnkParent(pParent);
      // Asks SrcFeatureRefresh to refresh this node on every attach, including the attach done for
      // each child built by findChild.
      SrcFeatureRefresh.refresh(this);
      return this;
   }

   @Override
   protected String getOriginalContentName() {
      // Last segment of the back-end URI: "/a/b" gives "b"; a URI without '/' is returned whole.
      final int vOffs = fBackEndUri.lastIndexOf('/');
      if (vOffs >= 0) return fBackEndUri.substring(vOffs + 1);
      return fBackEndUri;
   }

   /** @see ISrcContent#newInputStream(boolean) */
   @Override
   public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
      return fSrcContent.newInputStream(pEnsureBuffered);
   }

   /** @see ISrcContent#newOutputStream(boolean) */
   @Override
   public OutputStream newOutputStream(final boolean pEnsureBuffered) throws Exception {
      return fSrcContent.newOutputStream(pEnsureBuffered);
   }

   /** @see ISrcNode#listChildrenNames(List, int) */
   @Override
   public List listChildrenNames(final List pListToAppend, final int pStatusChilds) {
      return fSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
   }

   /** @see ISrcContent#getTreeLastModif() */
   @Override
   public long getTreeLastModif() {
      return fSrcContent.getTreeLastModif();
   }

   /** @see ISrcContent#getContentSize() */
   @Override
   public long getContentSize() {
      return fSrcContent.getContentSize();
   }

   /** @see ISrcContent#getContentStatus() */
   @Override
   public int getContentStatus() {
      return fSrcContent.getContentStatus();
   }

   @Override
   public boolean createAsFile(final Object... pOptions) throws Exception {
      return fSrcContent.createAsFile(pOptions);
   }

   @Override
   public boolean createAsFolder(final Object... pOptions) throws Exception {
      return fSrcContent.createAsFolder(pOptions);
   }

   @Override
   public boolean removeSrc() throws Exception {
      return fSrcContent.removeSrc();
   }

   @Override
   public boolean refresh() {
      final ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(fBackEnd, fBackEndUri, fSrcContent);
      // On a null answer the previous content is kept and false is returned.
      if (vNewContent == null) return false;
      else {
         fSrcContent = vNewContent;
         return true;
      }
   }
}
