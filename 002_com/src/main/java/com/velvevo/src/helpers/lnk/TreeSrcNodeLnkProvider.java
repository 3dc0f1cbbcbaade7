package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilitaire permettant de créer dynamiquement un arbre de noeuds.
 */
public class TreeSrcNodeLnkProvider {

   /** Le dossier racine à partir duquel partent les futurs enfants */
   protected AncestorFolder fRoot = new AncestorFolder();

   /** L'aspecable auquel déléguer les appels à {@link #getAspect(ISrcAspectDef)}. */
   protected ISrcAspectable fBase = null;

   /**
    * Dossier intermédiaire de l'arbre, dont les enfants sont d'autres dossiers ou des feuilles.
    */
   public class AncestorFolder extends SrcNodeLnkBase {
      /** Le statut du noeud */
      protected int fStatus = -1;
      /** Les noeuds enfants stockés à leurs noms réels */
      protected Map<String, ISrcNodeLnk> fChildren = new HashMap<>();

      /**
       * Surcharge de {@link SrcNodeLnkBase#getAspect(ISrcAspectDef)}.
       * <p>À défaut, fait suivre la demande à l'aspectable de base du fournisseur.
       * @see com.velvevo.src.helpers.lnk.SrcNodeLnkBase#getAspect(com.velvevo.src.aspect.ISrcAspectDef)
       */
      @Override
      public <T> T getAspect(final ISrcAspectDef<T> pDefinition) {
         T vResult = super.getAspect(pDefinition);
         if (vResult == null && fBase != null) {
            vResult = fBase.getAspect(pDefinition);
         }
         return vResult;
      }

      /**
       * @see com.velvevo.src.helpers.lnk.SrcNodeLnkBase#findChild(java.lang.String)
       */
      @Override
      protected ISrcNodeLnk findChild(final String pChildName) {
         // Any unknown name creates and caches an empty folder with status -1. Lookups on this
         // tree therefore never fail, but they also grow it; such folders are not listed for
         // status 0.
         ISrcNodeLnk vChild = fChildren.get(pChildName);
         if (vChild == null) {
            // The name must be set before the parent. setNodeLnkParent builds the URI from
            // getContentName, which is null for a folder without a name.
            vChild = new AncestorFolder().overideContentName(pChildName).setNodeLnkParent(this);
            fChildren.put(pChildName, vChild);
         }
         return vChild;
      }

      /**
       * @see com.velvevo.src.helpers.lnk.SrcNodeLnkBase#getOriginalContentName()
       */
      @Override
      protected String getOriginalContentName() {
         // Only the override name exists here. The root has none, which works because it never
         // gets a parent.
         return fName;
      }

      /**
       * @see com.velvevo.src.ISrcContent#createAsFile(java.lang.Object[])
       */
      @Override
      public boolean createAsFile(final Object... pOptions) throws Exception {
         return false;
      }

      /**
       * @see com.velvevo.src.ISrcNode#createAsFolder(java.lang.Object[])
       */
      @Override
      public boolean createAsFolder(final Object... pOptions) throws Exception {
         return false;
      }

      /**
       * @see com.velvevo.src.ISrcContent#getContentSize()
       */
      @Override
      public long getContentSize() {
         return 0;
      }

      /** @see ISrcContent#getContentStatus() */
      @Override
      public int getContentStatus() {
         return fStatus;
      }

      /**
       * @see com.velvevo.src.ISrcContent#getTreeLastModif()
       */
      @Override
      public long getTreeLastModif() {
         return 0;
      }

      /** 
       * Implémentaiton de {@link ISrcNode#listChildrenNames(List, int)}. 
       * <p>Filtrage des enfants selon leur statut.
       */
      @Override
      public List<String> listChildrenNames(final List<String> pListToAppend, final int pStatusChildren) {
         List<String> vList;
         // Status 0 lists every child with a positive status, and any other value lists exact
         // matches only. Folders created only by lookup (-1) therefore never appear for 0.
         if (pStatusChildren == 0) {
            if (pListToAppend == null) vList = new ArrayList<>(fChildren.size());
            else vList = pListToAppend;
            for (final Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet()) {
               if (vChild.getValue().getContentStatus() > 0) {
                  vList.add(vChild.getKey());
               }
            }
         } else {
            if (pListToAppend == null) vList = new ArrayList<>(fChildren.size());
            else vList = pListToAppend;
            for (final Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet()) {
               if (vChild.getValue().getContentStatus() == pStatusChildren) {
                  vList.add(vChild.getKey());
               }
            }
         }
         return vList;
      }

      /**
       * Implémentation de {@link ISrcContent#newInputStream(boolean)}.
       * @return toujours null.
       */
      @Override
      public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
         return null;
      }

      /**
       * Implémentation de {@link ISrcContent#newOutputStream(boolean)}.
       * @return toujours null.
       */
      @Override
      public OutputStream newOutputStream(final boolean pEnsureBuffered) throws Exception {
         return null;
      }

      /**
       * Implémentation de {@link ISrcNode#removeSrc()}.
       * @return toujours false.
       */
      @Override
      public boolean removeSrc() throws Exception {
         return false;
      }

      /** Marque ce dossier et ses ancêtres comme existants. */
      protected void setStatusExist() {
         // Status 1 stops the climb. Otherwise the folder becomes 2 and its parent is marked too.
         // Every folder's parent was set by findChild, so the cast holds.
         if (fStatus == 1) return;
         fStatus = 2;
         if (fParent != null) {
            ((AncestorFolder) fParent).setStatusExist();
         }
      }

      protected void addLeaf(final String pChildName, final ISrcNode pChild) throws Exception {
         // Wraps the node in a front end named pChildName. An existing child with that name,
         // folder included, is replaced.
         final ISrcNodeLnk vChild = new SrcNodeLnkFrontEnd(pChild, pChild.getSrcUri()).overideContentName(pChildName).setNodeLnkParent(this);
         fChildren.put(pChildName, vChild);
         setStatusExist();
      }
   }

   /**
    * Retourne ce fournisseur pour {@link ISrcServer} s'il l'implémente, délègue les autres demandes à l'aspectable de base.
    */
   public Object getAspect(final ISrcAspectDef pDefinition) throws Exception {
      if (pDefinition == ISrcServer.TYPE && this instanceof ISrcServer) return this;
      if (fBase != null) return fBase.getAspect(pDefinition);
      return null;
   }

   /**
    * @return Returns the fBase.
    */
   public ISrcAspectable getBase() {
      return fBase;
   }

   /**
    * @param pBase The fBase to set.
    */
   public void setBase(final ISrcAspectable pBase) {
      fBase = pBase;
   }

   /**
    * Permet de tester si l'uri est déjà occupée.
    * @param pUriLeave L'uri à tester
    * @return Faux si l'uri désigne un dossier intermédiaire qui n'est pas marqué existant.
    * @throws Exception Ne pas avaler
    */
   public boolean isUriOccupied(final String pUriLeave) throws Exception {
      // The lookup creates any missing folder along the way. A folder counts as occupied only once
      // a leaf below it has marked it 2. Any other node, such as a leaf, counts as occupied.
      final ISrcNodeLnk vNode = (ISrcNodeLnk) fRoot.findNodeByUri(pUriLeave);
      if (vNode instanceof AncestorFolder) return vNode.getContentStatus() == 2;
      return true;
   }

   /**
    * Ajoute une feuille à l'uri donnée si son parent est un dossier intermédiaire.
    * @return Vrai si la feuille a été ajoutée.
    */
   public boolean addLeaf(final String pUriLeave, final ISrcNode pSrcLeave) throws Exception {
      final String vParentUri = SrcFeatureUris.extractParentFromUri(pUriLeave);
      // Missing folders on the parent path are created, so this fails only when the parent
      // resolves to a non-folder node, such as a path through an existing leaf.
      final ISrcNodeLnk vNode = (ISrcNodeLnk) fRoot.findNodeByUri(vParentUri);
      if (vNode instanceof AncestorFolder) {
         ((AncestorFolder) vNode).addLeaf(SrcFeatureUris.extractLeafNameFromUri(pUriLeave), pSrcLeave);
         return true;
      }
      return false;
   }

   /**
    * Retourne le noeud racine de cet arbre.
    * @return Returns the fRoot.
    */
   public ISrcNodeLnk getTreeRoot() {
      return fRoot;
   }

}
