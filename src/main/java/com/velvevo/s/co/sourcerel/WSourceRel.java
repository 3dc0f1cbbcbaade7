/*
 * Base for sources arranged as a tree, in which each node knows its parent and its URI and
 * resolves paths relative to itself. wInit must run first: it links the parent and derives the URI
 * from the parent's URI and wGetName. Path lookups strip an "intern:" prefix, resolve aliases when
 * a resolver is set, climb towards the root for absolute paths, then walk segment by segment.
 * Empty and "." segments stay put, ".." goes to the parent, and other names are created through
 * the subclass's wGetChild.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.HSource;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHStockSpace;

import java.util.List;

/**
 * Classe de base des IWSourceRel.
 */
public abstract class WSourceRel extends HSource implements IWSourceRel, Cloneable {
  
  /**
   * Pour pointer sur le parent de la source.
   */
  protected IWSourceRel fParent = null;
  
  public WSourceRel() {
    super();
  }
  
  public WSourceRel(IHAliasResolver pAlias) {
    super();
    fAliasResolver = pAlias;
  }
  
  /**
   * Resolves the segment starting at pOffset, then recurses on the result for the rest of the
   * path. For example, "a/../b" goes to child a, back to this node, then to child b. A ".." at the
   * root, or a missing child, yields null and stops the walk.
   */
  public IWSourceRel wGetSource(String pUri, int pOffset) throws Exception {
    IWSourceRel vResult = this;
    int vEnd = pOffset;
    for (; vEnd < pUri.length() && pUri.charAt(vEnd) != '/'; vEnd++) {
    }
    int vLen = vEnd - pOffset;
    if (vLen == 0 || (vLen == 1 && pUri.charAt(pOffset) == '.')) {
    } else if (vLen == 2 && pUri.charAt(pOffset) == '.' && pUri.charAt(pOffset + 1) == '.') {
      vResult = wGetParent();
    } else {
      String vChildName = pUri.substring(pOffset, vEnd);
      vResult = wGetChild(vChildName);
    }
    // Skips the '/' that ends the segment, so a trailing slash adds no empty step.
    vEnd++;
    if (vResult != null && vEnd < pUri.length()) {
      vResult = vResult.wGetSource(pUri, vEnd);
    }
    return vResult;
  }
  
  protected abstract IWSourceRel wGetChild(String pName) throws Exception;
  
  protected final IWSourceRel wGetSource(String pUri, boolean pFromFile) throws Exception {
    IWSourceRel vResult = this;
    if (pUri.length() > 0) {
      if (fAliasResolver != null) pUri = fAliasResolver.hResolveAlias(pUri);
      if (pUri.charAt(0) == '/') {
        // recherche la racine de la source
        IWSourceRel vParent = vResult.wGetParent();
        // Appending '/' to both sides keeps "/xy" from matching node "/x". From "/x/y", the path
        // "/x/z" climbs to "/x" and resolves "z" from offset 3.
        while (vParent != null && !(pUri + "/").startsWith(vResult.hGetUri() + "/")) {
          vResult = vParent;
          vParent = vResult.wGetParent();
        }
        // At the root, whose URI is empty, the walk starts just after the leading '/'.
        if (vParent == null) vResult = vResult.wGetSource(pUri, 1);
        else vResult = vResult.wGetSource(pUri, vResult.hGetUri().length() + 1);
      } else {
        // With pFromFile the path is relative to the parent, as for a file inside its folder.
        if (pFromFile) vResult = wGetParent().wGetSource(pUri, 0);
        else vResult = wGetSource(pUri, 0);
      }
    }
    return vResult;
  }
  
  public final IWSourceRel wGetParent() {
    return fParent;
  }
  
  public int hListSourceChilds(List pListToAppend) throws Exception {
    // Returns -1 when there is no name list, otherwise the number of children appended. Names for
    // which wGetChild gives null are skipped.
    int vResult = -1;
    List vList = this.hGetNameChilds(0, null);
    if (vList != null) {
      vResult = 0;
      for (int i = 0; i < vList.size(); i++) {
        String vChildName = (String) vList.get(i);
        IWSourceRel vSource = wGetChild(vChildName);
        if (vSource != null) {
          pListToAppend.add(vSource);
          vResult++;
        }
      }
    }
    return vResult;
  }
  
  /**
   * Renvoie le nom de la source (le .../xxx de son uri).
   */
  final public String hGetName() {
    return wGetName();
  }
  
  protected abstract String wGetName();
  
  /**
   * Initialise le lien vers le parent et le stockSpace, puis calcule l'uri.
   */
  public IWSourceRel wInit(IHStockSpace pSpace, IWSourceRel pParent) throws Exception {
    fStockSpace = pSpace;
    fParent = pParent;
    // initialise l'uri
    if (pParent != null) {
      String vParent = pParent.hGetUri();
      String vName = wGetName();
      // Parent "/a" and name "b" give "/a/b". A child of the root, whose URI is empty, gets "/b".
      fUri = new StringBuilder(vParent.length() + 1 + vName.length()).append(vParent).append('/').append(vName).toString();
    } else {
      fUri = "";
    }
    return this;
  }
  
  /**
   * Retrouve une source relative à cette source. En fonction du pChemin :</BR> - .. => retourne le parent</BR> - xxx => retourne
   * l'enfant "xxx"</BR> - /xxx... => résolue à partir de la source racine</BR>
   */
  final public IHSource hFindSource(String pPath) throws Exception {
    IHSource vRes = this;
    if (pPath != null) {
      // Both prefixes are stripped, so "intern:/a/b" becomes "a/b" and is resolved relative to
      // this source, not from the root.
      if (pPath.startsWith("intern:")) {
        if (pPath.startsWith("intern:/")) {
          pPath = pPath.substring("intern:/".length());
        } else {
          pPath = pPath.substring("intern:".length());
        }
      }
      vRes = wGetSource(pPath, false);
      if (vRes == null) vRes = IHSource.NULL;
    }
    // A null path, or one that leads back here such as "." or "", returns a clone rather than this
    // instance.
    if (vRes == this) vRes = hClone();
    return vRes;
  }
  
  public IHSource hFindSourceFromFile(String pPath) throws Exception {
    IHSource vRes = this;
    if (pPath != null) {
      if (pPath.startsWith("intern:")) {
        if (pPath.startsWith("intern:/")) {
          pPath = pPath.substring("intern:/".length());
        } else {
          pPath = pPath.substring("intern:".length());
        }
      }
      vRes = wGetSource(pPath, true);
      if (vRes == null) vRes = IHSource.NULL;
    }
    if (vRes == this) vRes = hClone();
    return vRes;
  }
  
  /**
   * Retrouve une source relative à cette source, comme hFindSource, et la réinitialise en tant que racine.
   */
  final public IHSource hFindRootSource(String pPath) throws Exception {
    IWSourceRel vRes = this;
    if (pPath != null) {
      if (pPath.startsWith("intern:")) {
        if (pPath.startsWith("intern:/")) {
          pPath = pPath.substring("intern:/".length());
        } else {
          pPath = pPath.substring("intern:".length());
        }
      }
      vRes = wGetSource(pPath, false);
    }
    if (vRes == this) vRes = (IWSourceRel) hClone();
    if (vRes != null) {
      // The target is reset as a root with no parent, no stock space and an empty URI. When the
      // target is this node, it was cloned first, so this node itself is not reset.
      vRes.wInit(null, null);
      return vRes;
    } else {
      return IHSource.NULL;
    }
  }
  
  public String toString() {
    return "<source url=\"" + hGetUri() + "\"/>";
  }
  
  public IHSourceElem hFindElemByPath(String pPath) throws Exception {
    IHSourceElem vSrc = null;
    if (pPath != null) {
      if (pPath.startsWith("intern:")) {
        if (pPath.startsWith("intern:/")) {
          pPath = pPath.substring("intern:/".length());
        } else {
          pPath = pPath.substring("intern:".length());
        }
      }
      vSrc = wGetSource(pPath, false);
    }
    // Unlike hFindSource, a result equal to this node is returned as is, without cloning.
    return vSrc != null ? vSrc : IHSourceElem.NULL;
  }
  
  public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception {
    IHSourceElem vSrc = null;
    if (pPath != null) {
      if (pPath.startsWith("intern:")) {
        if (pPath.startsWith("intern:/")) {
          pPath = pPath.substring("intern:/".length());
        } else {
          pPath = pPath.substring("intern:".length());
        }
      }
      vSrc = wGetSource(pPath, true);
    }
    return vSrc != null ? vSrc : IHSourceElem.NULL;
  }
  
}
