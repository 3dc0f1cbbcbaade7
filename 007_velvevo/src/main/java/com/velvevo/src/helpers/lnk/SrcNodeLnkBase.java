/*
 * Links nodes into a tree in which each node keeps a parent link and an optional overriding name,
 * and stores a URI built from the parent's URI plus "/" and its own name. Relative paths are
 * resolved one segment at a time through findNodeLnk: "." stays on the node, ".." moves to the
 * parent, and any other segment goes to the subclass's findChild. findNodeLnkByPath adds "id:"
 * paths, absolute paths and paths taken from the parent. Lookups that find nothing return
 * ISrcNodeLnk.NULL rather than null.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.paths.IFindContentByIdAspect;
import com.velvevo.src.feature.paths.IFindUriByIdAspect;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.relocate.IRelocateAsRootAspect;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Implémentation de base d'un ISrcNodeLnk. Cette classe n'est pas à utiliser directement, elle regroupe le code
 * commun aux SrcNodeLnkXxx...
 */
public abstract class SrcNodeLnkBase extends SrcNodeBase implements ISrcNodeLnk, IPathResolverAspect,
    IRelocateAsRootAspect, Cloneable {

  /**
   * A null parent marks a root, whose name and URI are both "".
   */
  protected ISrcNodeLnk fParent = null;

  protected String      fName   = null; // Si fName est renseigné, il remplace le nom d'origine

  public SrcNodeLnkBase() {
    // fParent is still null here, so fUri starts as ""; the real URI is only set once
    // setNodeLnkParent is called.
    xBuildUri();
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    if (pDefinition == IPathResolverAspect.TYPE)
      return this;
    if (pDefinition == IRelocateAsRootAspect.TYPE)
      return this;
    return super.getAspect(pDefinition);
  }

  /**
   * Retourne le node correspondant au chemin de celui appelé par la méthode. Voir la description de cette méthode sur
   * l'interface.
   */
  public ISrcNodeLnk findNodeLnk(final String pPath, int pOffset) throws Exception {
    ISrcNodeLnk vResult = this;
    int vEnd = pOffset;
    // Scans the segment from pOffset up to the next '/' or the end of the string. For "a/../b" at
    // offset 0 the segment is "a", the recursive call at offset 2 gets "..", and the call at
    // offset 5 gets "b".
    while (vEnd < pPath.length() && pPath.charAt(vEnd) != '/') {
      vEnd++;
    }
    int vLen = vEnd - pOffset;
    // An empty segment, as in "a//b" or a trailing "/", stays on this node.
    if (vLen == 0 || (vLen == 1 && pPath.charAt(pOffset) == '.')) {
      // Dans ce cas c'est this donc rien à faire
    } else if ((vLen == 2) && (pPath.charAt(pOffset) == '.') && (pPath.charAt(pOffset + 1) == '.')) {
      // Dans ce cas c'est le parent
      vResult = getNodeLnkParent();
    } else {
      // Dans le dernier cas c'est l'enfant pPath.substring(pOffset, vEnd)
      String vChildName = pPath.substring(pOffset, vEnd);
      vResult = findChild(vChildName);
    }
    // Steps past the '/' separator so the recursive call starts at the next segment.
    vEnd++;
    // Stops descending once a step gives null, such as a missing child or the parent of a root.
    if (vResult != null && vEnd < pPath.length()) { // On continue pour la suite....
      vResult = vResult.findNodeLnk(pPath, vEnd);
    }
    return vResult == null ? NULL : vResult;
  }

  /**
   * May return null; the callers in this class treat null as "no such child".
   */
  protected abstract ISrcNodeLnk findChild(String pName) throws Exception;

  protected ISrcNodeLnk findNodeLnkByPath(String pPath, boolean pFromFile) throws Exception {
    if (pPath == null)
      return this;
    if (pPath.length()==0) pPath="/";
    else if (pPath.startsWith("id:")){
      // Recherche de l'aspect de résolution d'id en remontant les parents
      ISrcNodeLnk vNode = this ;
      IFindUriByIdAspect vAspect = null;
      // Queries this node first and then each ancestor, so the nearest node offering the aspect
      // resolves the id. The path it returns then takes the normal resolution below.
      while (vNode!=null && vAspect==null){
        vAspect = (IFindUriByIdAspect)vNode.getAspect(IFindUriByIdAspect.TYPE);
        vNode = vNode.getNodeLnkParent() ;
      }
      if (vAspect==null) throw new AspectNotFoundException(IFindContentByIdAspect.class.getName());
      pPath = vAspect.findUriById(pPath);
    }
    
    ISrcNodeLnk vResult = this;
    // For an absolute path, climbs until the current URI prefixes the path at a segment boundary.
    // From "/a/b", the path "/a/c" stops at "/a" and resolves "c" from offset 3. The boundary
    // check keeps "/ab" from matching a node "/a".
    if (pPath.charAt(0) == '/') {
      ISrcNodeLnk vParent = vResult.getNodeLnkParent();
      // On remonte jusqu'au premier ancêtre dont l'uri préfixe le chemin
      while (vParent != null && !(pPath.startsWith(vResult.getSrcUri()) && (pPath.length() == vResult.getSrcUri().length()
          || pPath.charAt(vResult.getSrcUri().length()) == '/'))) {
        vResult = vParent;
        vParent = vResult.getNodeLnkParent();
      }
      if (vParent == null)
        // C'est la racine
        vResult = vResult.findNodeLnk(pPath, 1);
      else
        vResult = vResult.findNodeLnk(pPath, vResult.getSrcUri().length() + 1);
    } else if (pFromFile) {
      // Resolves relative to the parent, as for a file within its folder; a node with no parent
      // gives NULL.
      vResult = getNodeLnkParent() != null ? getNodeLnkParent().findNodeLnk(pPath, 0) : NULL;
    } else {
      vResult = findNodeLnk(pPath, 0);
    }
    return vResult;
  }

  public ISrcNodeLnk getNodeLnkParent() {
    return fParent;
  }

  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    // Child names are turned into nodes through findChild; names it cannot resolve are skipped,
    // and a null name list gives null.
    List vList = listChildrenNames(null, 0);
    if (vList == null)
      return null;
    if (pListToAppend == null)
      pListToAppend = new ArrayList<>(vList.size());
    for (int i = 0; i < vList.size(); i++) {
      String vChildName = (String) vList.get(i);
      ISrcNodeLnk vSource = findChild(vChildName);
      if (vSource != null)
        pListToAppend.add(vSource);
    }
    return pListToAppend;
  }

  public final String getSrcName() {
    if (fParent == null)
      return "";
    return fName != null ? fName : getOriginalSrcName();
  }
  
  public ISrcNodeLnk overideSrcName(String pName){
    fName = pName;
    xBuildUri();
    return this ;
  }
  
  /** Le nom du ItemLnk de base, sans son éventuel nom surchargé. */
  protected abstract String getOriginalSrcName();
  
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception {
    // The URI is copied from the parent's URI at the time of this call, so the parent should have
    // its final URI before its children are attached.
    fParent = pParent;
    xBuildUri();
    return this;
  }

  protected void xBuildUri() {
    if (fParent != null) {
      String vParentUri = fParent.getSrcUri();
      String vName = getSrcName();
      // Under the root (URI "") a child named "x" gets "/x"; under "/x" a child "y" gets "/x/y".
      fUri = new StringBuilder(vParentUri.length() + 1 + vName.length()).append(vParentUri).append('/').append(vName)
          .toString();
    } else {
      fUri = "";
    }
    // These checks reject a URI starting with "//", and the URI "/", which an empty name directly
    // under the root would give. Both are reported as NullPointerException.
    if (fUri.startsWith("//"))
      throw new NullPointerException("fUri::::" + fUri);
    if (fUri.equals("/"))
      throw new NullPointerException("fUri::::" + fUri);
  }

  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) throws Exception {
    return findNodeLnkByPath(pPath, pFromFile);
  }

  public ISrcNode findNodeChild(String pChildName) throws Exception {
    return findChild(pChildName);
  }

  public ISrcNode findNodeByUri(String pUri) throws Exception {
    assert (pUri != null);
    // Covers the case where assertions are disabled.
    if (pUri == null)
      return ISrcNode.NULL;
    return findNodeByPath(pUri, false);
  }

  public ISrcNode relocateAsRoot() throws Exception {
    // The copy is shallow, and setNodeLnkParent dispatches to any subclass override. Detaching
    // only the copy gives it the root name and URI "" while the original keeps its place in the
    // tree.
    ISrcNodeLnk vRes = (ISrcNodeLnk) clone();
    vRes.setNodeLnkParent(null);
    return vRes;
  }

  @Override
  public String toString() {
    return "<srcNodeLnk uri=\"" + getSrcUri() + "\"/>";
  }

  public ISrcContent findContentByPath(String pPath, boolean pFromFile) throws Exception {
    return findNodeLnkByPath(pPath, pFromFile);
  }

  public ISrcContent findContentByUri(String pUri) throws Exception {
    assert (pUri != null);
    if (pUri == null)
      return ISrcContent.NULL;
    return findContentByPath(pUri, false);
  }

}
