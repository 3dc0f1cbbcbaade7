package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.IRelocateAsRootAspect;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implémentation de base des ISrcNodeLnk.
 *  
 */
public abstract class SrcNodeLnkBase extends SrcNodeBase implements ISrcNodeLnk, IPathResolverAspect, IRelocateAsRootAspect, Cloneable {

   protected ISrcNodeLnk fParent = null;
   protected String fName = null;

   /** Procédure de construction : appel {@link #xBuildUri()}. */
   public SrcNodeLnkBase() {
      // Runs before any subclass field is set. With no parent yet, the URI becomes "" and no
      // content name is looked up, so subclasses need not be ready at this point.
      xBuildUri();
   }

   /**
    * Ce noeud fournit lui-même les aspects {@link IPathResolverAspect} et {@link IRelocateAsRootAspect}, les autres sont demandés à
    * {@link SrcNodeBase}.
    */
   @Override
   public <T> T getAspect(final ISrcAspectDef<T> pDefinition) {
      // Definitions are compared by identity, so these two aspects always resolve to this node
      // before any inherited lookup.
      if (pDefinition == IPathResolverAspect.TYPE) return (T) this;
      if (pDefinition == IRelocateAsRootAspect.TYPE) return (T) this;
      return super.getAspect(pDefinition);
   }

   /**
    * Implémentation de {@link ISrcNodeLnk#findNodeLnk(String, int)}.
    */
   @Override
   public ISrcNodeLnk findNodeLnk(final String pPath, final int pOffset) {
      // Resolves one segment per call and recurses on the result. Example: "a/../b" from offset 0
      // goes to child "a", then back to this node, then to child "b".
      ISrcNodeLnk vResult = this;
      int vEnd = pOffset;
      // Découpage du premier nom de noeud du chemin
      for (; vEnd < pPath.length(); ++vEnd)
         if (pPath.charAt(vEnd) == '/') break;
      // Application du nom de noeud
      int vLen = vEnd - pOffset;
      // An empty segment (leading, trailing or doubled '/') and "." both keep the current node.
      if (vLen == 0 || vLen == 1 && pPath.charAt(pOffset) == '.') {
         // Do nothing
      } else if (vLen == 2 && pPath.charAt(pOffset) == '.' && pPath.charAt(pOffset + 1) == '.') vResult = getNodeLnkParent();
      else {
         final String vChildName = pPath.substring(pOffset, vEnd);
         vResult = findChild(vChildName);
      }
      // Propagation de la résolution au noeud suivant ...
      vEnd++;
      // vEnd now points past the '/'. A missing child, or ".." on a node without parent, ends
      // resolution as ISrcNodeLnk.NULL rather than null.
      if (vResult == null) {
         return ISrcNodeLnk.NULL;
      }
      // A trailing '/' leaves vEnd at the length, so "a/" resolves to child "a".
      if (vEnd < pPath.length()) {
         // ...si un noeud suivant est présent
         vResult = vResult.findNodeLnk(pPath, vEnd);
      }
      return vResult == null ? ISrcNodeLnk.NULL : vResult;
   }

   /**
    * Retourne l'enfant direct de ce noeud portant ce nom, sans propagation de l'appel sur les suivants.
    */
   protected abstract ISrcNodeLnk findChild(String pName);

   /**
    * Résolution d'un chemin (relatif, absolu ou identifiant) dans le cadre d'un {@link ISrcNodeLnk}.
    */
   protected ISrcNodeLnk findNodeLnkByPath(String pPath, final boolean pFromFile) {
      // A null path means this node, and an empty path means the root.
      if (pPath == null) return this;
      if (pPath.length() == 0) pPath = "/";
      else if (SrcFeaturePaths.isPathId(pPath)) {
         // Climbs to the first node, starting with this one, that offers IFindUriByIdAspect, and
         // replaces the id with the URI it returns. If no node offers it, AspectNotFoundException
         // is thrown.
         ISrcNodeLnk vNode = this;
         IFindUriByIdAspect vAspect = null;
         while (vNode != null && vAspect == null) {
            vAspect = vNode.getAspect(IFindUriByIdAspect.TYPE);
            vNode = vNode.getNodeLnkParent();
         }
         if (vAspect == null) throw new AspectNotFoundException(IFindContentByIdAspect.class.getName());
         pPath = vAspect.findUriById(pPath);
      }
      ISrcNodeLnk vResult = this;
      // Climbs to the nearest ancestor whose URI is a whole-segment prefix of the path, then resolves the
      // rest after that URI and its '/'. Example: from "/a/b", the path "/a/x" stops at "/a" and
      // resolves "x" from offset 3. At the root, resolution starts just after the leading '/'.
      if (pPath.charAt(0) == '/') {
         ISrcNodeLnk vParent = vResult.getNodeLnkParent();
         while (vParent != null) {
            final String vUri = vResult.getSrcUri();
            if (pPath.startsWith(vUri) && (pPath.length() == vUri.length() || pPath.charAt(vUri.length()) == '/')) break;
            vResult = vParent;
            vParent = vResult.getNodeLnkParent();
         }
         if (vParent == null) vResult = vResult.findNodeLnk(pPath, 1);
         else vResult = vResult.findNodeLnk(pPath, vResult.getSrcUri().length() + 1);
      } else if (pFromFile) {
         // Relative paths from a file resolve against its parent; a root has none and gives NULL.
         vResult = getNodeLnkParent() != null ? getNodeLnkParent().findNodeLnk(pPath, 0) : ISrcNodeLnk.NULL;
      } else {
         vResult = findNodeLnk(pPath, 0);
      }
      return vResult;
   }

   @Override
   public ISrcNodeLnk getNodeLnkParent() {
      return fParent;
   }

   /**
    * Implémentation de {@link ISrcNode#listChildrenNodes(java.util.List)}.
    * <p>Délègue à {@link ISrcNode#listChildrenNames(List,int)}.
    * <p>Délègue à {@link #findChild(String)}.
    * @return La liste (ou une nouvelle liste) des enfants.
    */
   @Override
   public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
      // A null name list yields null even when pListToAppend was given. Names whose child cannot
      // be found are skipped.
      final List vList = listChildrenNames(null, 0);
      if (vList != null) {
         if (pListToAppend == null) pListToAppend = new ArrayList(vList.size());
         for (int i = 0; i < vList.size(); i++) {
            final String vChildName = (String) vList.get(i);
            final ISrcNodeLnk vSource = findChild(vChildName);
            if (vSource != null) {
               pListToAppend.add(vSource);
            }
         }
         return pListToAppend;
      }
      return null;
   }

   @Override
   final public String getContentName() {
      // An overridden name takes precedence over the subclass-provided one.
      return fName != null ? fName : getOriginalContentName();
   }

   /**
    * Implémentation de {@link ISrcNodeLnk#overideContentName(String)}.
    * <p>La mutation du nom provoque la reconstruction de l'URI.
    */
   @Override
   public ISrcNodeLnk overideContentName(final String pName) {
      // Only this node's URI is rebuilt here.
      fName = pName;
      xBuildUri();
      return this;
   }

   protected abstract String getOriginalContentName();

   /** 
    * Implémentation de {@link ISrcNodeLnk#setNodeLnkParent(ISrcNodeLnk)}.
    * @param pParent le noeud parent
    */
   @Override
   public ISrcNodeLnk setNodeLnkParent(final ISrcNodeLnk pParent) {
      fParent = pParent;
      xBuildUri();
      return this;
   }

   /** Construction de l'URI permettant d'identifier le noeud dans son arbre de contenu. */
   protected void xBuildUri() {
      // A root's URI is "". Each level appends '/' and its name, so "a" under a root gives "/a",
      // and "b" below that gives "/a/b".
      if (fParent != null) {
         final String vParentUri = fParent.getSrcUri();
         final String vName = getContentName();
         fUri = new StringBuilder(vParentUri.length() + 1 + vName.length()).append(vParentUri).append('/').append(vName).toString();
      } else fUri = "";
      // These reject a name starting with '/' and an empty name directly under a root.
      if (fUri.startsWith("//")) throw new ScException("fUri::::" + fUri);
      if (fUri.equals("/")) throw new ScException("fUri::::" + fUri);
   }

   /**
    * Implement {@link ISrcNode#findNodeByPath(String, boolean)}. 
    * <p>Délègue à {@link #findNodeLnkByPath(String, boolean)}.
    */
   @Override
   public ISrcNode findNodeByPath(final String pPath, final boolean pFromFile) {
      return findNodeLnkByPath(pPath, pFromFile);
   }

   /**
    * Implement {@link ISrcNode#findNodeChild(String)}.
    * <p>Délègue à {@link #findChild(String)}.
    * @see com.velvevo.src.ISrcNode#findNodeChild(java.lang.String)
    */
   @Override
   public ISrcNode findNodeChild(final String pChildName) {
      return findChild(pChildName);
   }

   /**
    * Implement {@link ISrcNode#findNodeByUri(String)}.
    * <p>Délègue à {@link #findNodeByPath(String, boolean)}.
    */
   @Override
   public ISrcNode findNodeByUri(final String pUri) {
      // With assertions disabled, a null URI returns ISrcNode.NULL.
      assert pUri != null;
      if (pUri == null) return ISrcNode.NULL;
      return findNodeByPath(pUri, false);
   }

   /**
    * Implémentation de {@link IRelocateAsRootAspect#relocateAsRoot()}, laquelle sort un clone du noeud dont le parent est <code>null</code>.
    * <p>Avertissement: Cette implémentation ne permet de relocaliser que si et ssi les implémentations de <code>clone()</code> dans les descendants sont correctement
    * codées!
    */
   @Override
   public ISrcNode relocateAsRoot() {
      ISrcNodeLnk vRes;
      try {
         // Object.clone copies fields shallowly, so the clone shares every referenced object with
         // this node. Only the clone is then detached, and its URI reset to "".
         vRes = (ISrcNodeLnk) clone();
      } catch (final CloneNotSupportedException e) {
         throw TunneledException.wrap(e);
      }
      vRes.setNodeLnkParent(null);
      return vRes;
   }

   @Override
   public String toString() {
      return "<srcNodeLnk uri=\"" + getSrcUri() + "\"/>";
   }

   /**
    * Implement {@link com.velvevo.src.ISrcContent#findContentByPath(java.lang.String, boolean)}.
    * <p>Délègue à {@link #findNodeLnkByPath(String, boolean)}.
    */
   @Override
   public ISrcContent findContentByPath(final String pPath, final boolean pFromFile) {
      return findNodeLnkByPath(pPath, pFromFile);
   }

   /**
    * Implement {@link com.velvevo.src.ISrcContent#findContentByUri(java.lang.String)}.
    * <p>Délègue à {@link #findContentByPath(String, boolean)}.
    */
   @Override
   public ISrcContent findContentByUri(final String pUri) {
      assert pUri != null;
      if (pUri == null) return ISrcContent.NULL;
      return findContentByPath(pUri, false);
   }

}
