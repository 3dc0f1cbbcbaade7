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
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for nodes chained to a parent: the uri is the parent's uri plus '/' plus the content name,
 * and the root has the empty uri. Changing the parent or the name recomputes the uri, and children
 * keep the uri they were built with.
 */
public abstract class SrcNodeLnkBase extends SrcNodeBase implements ISrcNodeLnk, IPathResolverAspect, IRelocateAsRootAspect, Cloneable {

  protected ISrcNodeLnk fParent = null;

  protected String fName = null;
  
  public SrcNodeLnkBase() {
    // Runs before any subclass field is initialised, so here fParent is null and the uri is always
    // "" at construction.
    xBuildUri();
  }
  
  // *************************************************************************************
  // Remplissages des aspects
  // *************************************************************************************

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Compared by identity, so the aspect definitions must be shared singleton instances.
    if(pDefinition == IPathResolverAspect.TYPE)
      return (T)this;
    else if(pDefinition == IRelocateAsRootAspect.TYPE)
      return (T)this;
    else
      return super.getAspect(pDefinition);
  }
  
  // *************************************************************************************
  // Navigation dans la source (hérité )
  // *************************************************************************************
  /** Mise en oeuvre de ISrcNodeLnk#findNodeLnk(String,int). On lit le segment courant du chemin :
   * vide ou "." désigne ce node, ".." son parent, sinon on cherche un enfant de ce nom.
   * La recherche se poursuit ensuite récursivement sur le segment suivant.
   * 
   * <br/><br/>
   * 1. Variables explication <ul>
   * <li> pPath (paramètre) : le chemin sur lequel effectuer la recherche
   * <li> pOffset (paramètre) : positionnement dans le chemin, c'est à partir de cet index qu'on lit le chemin (permet d'éviter les allocations mémoires)
   * <li> vResult : pointeur sur le résultat de la recherche
   * <li> vChildName : nom du fichier ou du dossier qu'on veut trouver
   * </ul>
   * 2. Articulation <ul>
   * <li> déterminer jusqu'où va le chemin
   * <li> déterminer la longueur du nom du fichier ou dossier qu'on veut trouver
   * <li> déterminer si le chemin vise le dossier courant ou le dossier parent
   * <li> dans le cas où le chemin ne vise ni le dossier courant ni le dossier parent : chercher l'enfant par son nom dans le chemin
   * <li> passer à la prochaine étape s'il en existe une et si on a un pointeur sur une ressource
   * <li> renvoyer le résultat, ou ISrcNodeLnk.NULL s'il est null
   * </ul>
   */
  @Override
  public ISrcNodeLnk findNodeLnk(String pPath, int pOffset) {
    
    // 1. Variables explication
    // Le résultat que l'on veut obtenir
    ISrcNodeLnk vResult = this;
    
    // 2. Articulation
    // Déterminer jusqu'où va le chemin
    int vEnd = pOffset;
    while (vEnd < pPath.length() && pPath.charAt(vEnd) != '/') vEnd++;
    // Déterminer la longueur du nom du fichier ou dossier qu'on veut trouver
    int vLen = vEnd - pOffset;
    // Déterminer si le chemin vise le dossier courant ou le dossier parent
    if(vLen == 0 || (vLen==1 && pPath.charAt(pOffset) == '.')) {
      // le résultat reste le fichier / dossier courant
    }
    else if(vLen==2 && pPath.charAt(pOffset) == '.' && pPath.charAt(pOffset+1) == '.') { 
      // le résultat devient le dossier parent
      vResult = getNodeLnkParent();
    }
    else {
      // Chercher l'enfant par son nom dans le chemin
      String vChildName = pPath.substring(pOffset, vEnd);
      // findChild may return null or ISrcNodeLnk.NULL. Null ends the walk and becomes NULL below,
      // while NULL carries on the walk with the remaining segments.
      vResult = findChild(vChildName);
    }
    // passe à la prochaine étape s'il en existe une et si on a un pointeur sur une ressource
    vEnd++;
    // vEnd now points past the '/'. A trailing slash such as "a/" stops here, so it resolves like
    // "a".
    if(vResult != null && vEnd < pPath.length()) 
      vResult = vResult.findNodeLnk(pPath, vEnd);
    // renvoie le resultat, ou ISrcNodeLnk.NULL s'il est null
    return vResult != null ? vResult : ISrcNodeLnk.NULL;
  }
  
  // *************************************************************************************
  // Navigation dans l'arbre
  // *************************************************************************************

  /** Recherche d'un enfant direct de ce node.
   * @param pName le nom du node recherché.
   * @return le node enfant trouvé, ou null selon l'implémentation s'il n'existe pas
   */
  protected abstract ISrcNodeLnk findChild(String pName);

  /**
   * A null path gives this node and an empty path gives the root. Otherwise an id path is first
   * turned into an uri by the nearest ancestor that has IFindUriByIdAspect. A path starting with
   * '/' is absolute, and any other path is relative to this node, or to its parent when pFromFile
   * is set.
   */
  protected ISrcNodeLnk findNodeLnkByPath(String pPath, boolean pFromFile) {
    if(pPath == null) return this;
    else if(pPath.length() == 0) {
      // Cas d'un chemin composé d'un nom vide : renvoyer à la racine
      ISrcNodeLnk vResult = this;
      while(vResult.getNodeLnkParent() != null) vResult = vResult.getNodeLnkParent();
      return vResult;
    }else {
      if(SrcFeaturePaths.isPathId(pPath)) {
        ISrcNodeLnk vNode = this;
        IFindUriByIdAspect vAspect = null;
        // Stops at the first node, this one included, that gives the aspect.
        while(vNode != null && vAspect == null){
          vAspect = vNode.getAspect(IFindUriByIdAspect.TYPE);
          vNode = vNode.getNodeLnkParent();
        }
        if(vAspect == null) {
          // The message names IFindContentByIdAspect even though the lookup above is for
          // IFindUriByIdAspect.
          throw new AspectNotFoundException(""+IFindContentByIdAspect.class+" in "+getClass());
        }else {
          pPath = vAspect.findUriById(pPath);
        }
      }
      ISrcNodeLnk vResult = this;
      // An empty path was handled above and only an id lookup can change pPath here, so charAt(0)
      // assumes that lookup never returns an empty string.
      if(pPath.charAt(0) == '/') {
        // On remonte jusqu'à l'ancêtre dont l'uri contient le chemin, ou jusqu'à la racine
        ISrcNodeLnk vParent = vResult.getNodeLnkParent();
        // Climbs until this node's uri is a prefix of the path. For example, with pPath "/a/b/c"
        // and node "/a/b/x", it stops at "/a/b" and resolves "c" from offset 5.
        while(vParent != null && !SrcFeatureUris.isAncestorOrSameUri(vResult.getSrcUri(), pPath)){
          vResult = vParent;
          vParent = vResult.getNodeLnkParent();
        }
        // At the root the uri is "", so resolving starts after the leading '/', at offset 1.
        if(vParent == null)
          vResult = vResult.findNodeLnk(pPath, 1);
        else
          vResult = vResult.findNodeLnk(pPath, vResult.getSrcUri().length()+1);
      }
      else if (pFromFile) vResult = getNodeLnkParent() != null ? getNodeLnkParent().findNodeLnk(pPath, 0) : ISrcNodeLnk.NULL;
      else vResult = vResult.findNodeLnk(pPath, 0);
      return vResult;
    }
  }

  @Override
  public ISrcNodeLnk getNodeLnkParent() {
    return fParent;
  }
  
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    List<String> vList = listChildrenNames(null, 0);
    // A null name list gives null, not an empty list. pListToAppend is then left unchanged.
    if (vList != null) {
      if (pListToAppend == null) pListToAppend = new ArrayList<ISrcNode>(vList.size());
      for (int i = 0; i < vList.size(); i++) {
        String vChildName = vList.get(i);
        ISrcNodeLnk vSource = findChild(vChildName);
        // Names for which findChild returns null are skipped. A NULL node is still added.
        if (vSource != null) {
          pListToAppend.add(vSource);
        }
      }
      return pListToAppend;
    }
    return null;
  }
  
  // *************************************************************************************
  // Méthodes de gestion du nom et d'overrides éventuels
  // *************************************************************************************
  
  /** Retourne le nom de la ressource pour le contenu. <br>
   * S'il y a un nom "overridé", alors ce nom est retourné, sinon <br>
   * c'est le nom issu de getOriginalContentName(), qui est retourné <br>
   * 
   * @return fName si défini sinon le nom original de la ressource (obtenu par getOriginalContentName)
   */
  @Override
  public final String getContentName() {
    // Not overridable: an overridden name always wins over getOriginalContentName().
    return fName != null ? fName : getOriginalContentName();
  }

  /** Permet de récupérer le nom original de la ressource. <br>
   * @return le nom "original" de la ressource
   */
  protected abstract String getOriginalContentName();
  
  /** Permet d'imposer un nom de ressource à la ressource courante.<br>
   * Ce nom remplace celui retourné par getOriginalContentName() et l'uri est recalculée.<br>
   * 
   * @param pName le nom imposé à la ressource
   * @return this
   */
  @Override
  public ISrcNodeLnk overideContentName(String pName) {
    fName = pName;
    // Only this node's uri is rebuilt. Existing children keep the uri they had.
    xBuildUri();
    return this;  
  }

  /** Clone ce node et détache le clone de son parent.
   *   
   * @return le clone, devenu racine de son arbre
   */
  @Override
  public ISrcNode relocateAsRoot() {
    ISrcNodeLnk vRes;
    try {
      // The copy is shallow, so the clone shares fields such as the children or the back-end
      // content with this node.
      vRes = (ISrcNodeLnk)clone();
      // Clears the parent, which makes the uri "".
      vRes.setNodeLnkParent(null);
      return vRes;
    } catch (CloneNotSupportedException e) {
      throw TunneledException.wrap(e);
    }
  }
  
  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) {
    fParent = pParent;
    xBuildUri();
    return this;
  }

  // *************************************************************************************
  // Méthodes de gestion de l'URI
  // *************************************************************************************
  
  protected void xBuildUri() {
    if(fParent != null) {
      String vParentUri = fParent.getSrcUri();
      String vName = getContentName();
      fUri = new StringBuilder(vParentUri.length()+1+vName.length())
      .append(vParentUri)
      .append('/')
      .append(vName)
      .toString();
    }else {
      fUri = "";
    }
    // A parent uri of "/" or "" combined with an empty name would give "//" or "/". These are
    // refused so that every uri is either "" or starts with a single '/' segment.
    if(fUri.startsWith("//")) throw new ScException("fUri::::"+fUri);
    if(fUri.equals("/")) throw new ScException("fUri::::"+fUri);
  }

  // *************************************************************************************
  // Surcharges d'ISrcNode
  // *************************************************************************************

  /** Délègue à findNodeLnkByPath().
   *
   * @param pPath le path au format uri
   * @param pFromFile indique si un chemin relatif est résolu depuis le parent de ce node
   * @return le node trouvé, ou ISrcNodeLnk.NULL si le chemin n'aboutit pas.
   */
  @Override
  public ISrcNode findNodeByPath(String pPath, boolean pFromFile) {
    return findNodeLnkByPath(pPath, pFromFile);
  }
  
  /** Recherche directement un enfant de ce node par son nom, via findChild(), sans manipuler de chemin.
   * 
   * @param pChildName nom de l'enfant recherché
   * @return le node enfant
   */
  @Override
  public ISrcNode findNodeChild(String pChildName) {
    return findChild(pChildName);
  }
  
  /** Cette méthode utilise simplement findNodeByPath
   * 
   * @param pUri l'uri de la ressource à rechercher
   * @return le node dont l'uri est celle demandée, ou ISrcNode.NULL si l'uri est null.
   */
  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // The check below still handles null when assertions are disabled.
    assert pUri != null;
    if(pUri == null) return ISrcNode.NULL;
    return findNodeByPath(pUri, false);
  }

  // *************************************************************************************
  // Méthodes spécifiques de cet implémentation
  // *************************************************************************************

  @Override
  public String toString() {
    // 26 is only the initial capacity, and the builder grows as needed.
    return new StringBuilder(26)
    .append("<srcNodeLnk uri=\"").append(getSrcUri())
    .append("\"/>")
    .toString();
  }
  
  /////////////////
  // ISrcContent //
  /////////////////
  
  @Override
  public ISrcContent findContentByPath(String pPath, boolean pFromFile) {
    return findNodeLnkByPath(pPath, pFromFile);
  }
  
  @Override
  public ISrcContent findContentByUri(String pUri) {
    assert pUri != null;
    if(pUri == null) return ISrcContent.NULL;
    return findContentByPath(pUri, false);
  }
}
