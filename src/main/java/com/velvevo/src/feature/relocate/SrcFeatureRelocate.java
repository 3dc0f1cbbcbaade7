package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

/**
 * Présentation d'un noeud comme la racine d'une nouvelle source : ses descendants y ont pour uri leur chemin
 * relatif à ce noeud.
 */
public class SrcFeatureRelocate {

  /**
   * Retourne le noeud relocalisé comme racine, via son {@link IRelocateAsRootAspect} ou, à défaut, un
   * {@link RelocateRootWrapper}.
   */
  public static ISrcNode relocateAsRoot(ISrcNode pNode) {
    IRelocateAsRootAspect vAspect = pNode.getAspect(IRelocateAsRootAspect.TYPE);
    if (vAspect != null) return vAspect.relocateAsRoot();
    // Without the aspect, the wrapper rebases uris on pNode's uri as it is at this call.
    return new RelocateRootWrapper(pNode);
  }

  /**
   * Wrapper présentant un noeud comme racine : l'uri "" désigne le noeud, "/a" son enfant "a"...
   */
  public static class RelocateRootWrapper extends SrcNodeWrapper {

    /** Uri du noeud racine dans la source sous-jacente. */
    protected final String fRootUri;

    /** Uri de ce noeud dans la source relocalisée. */
    protected final String fRelativeUri;

    public RelocateRootWrapper(ISrcNode pSubSource) {
      this(pSubSource, pSubSource.getSrcUri(), "");
    }

    protected RelocateRootWrapper(ISrcNode pSubSource, String pRootUri, String pRelativeUri) {
      super(pSubSource);
      fRootUri = pRootUri;
      fRelativeUri = pRelativeUri;
    }

    public String getRootUri() {
      return fRootUri;
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pNode) {
      String vUri = pNode.getSrcUri();
      // Example: with root "/a", the node "/a/b" becomes "/b"; an uri outside the root is kept as
      // it is.
      String vRelative = vUri != null && vUri.startsWith(fRootUri) ? vUri.substring(fRootUri.length()) : vUri;
      return new RelocateRootWrapper(pNode, fRootUri, vRelative);
    }

    @Override
    public String getSrcUri() {
      return fRelativeUri;
    }

    @Override
    public ISrcNode findNodeByUri(String pUri) {
      // Relative uris get the root prefix: "/b" finds "/a/b", and "" finds "/a" itself.
      return xCreateSrcNode(((ISrcNode) fSubSrcContent).findNodeByUri(fRootUri.concat(pUri)));
    }

    @Override
    public ISrcContent findContentByUri(String pUri) {
      // Looks up a node, as findNodeByUri does, and wraps it.
      return xCreateSrcNode(((ISrcNode) fSubSrcContent).findNodeByUri(fRootUri.concat(pUri)));
    }
  }
}
