package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectable;

/**
 * Gestion des identifiants stables des contenus d'une source.
 * <p>
 * Un srcId est de la forme <code>id:&lt;valeur&gt;</code>. Une "refUri" désigne un contenu soit par son srcId, soit
 * par son uri.
 * </p>
 */
public class SrcFeatureIds {

  /** Préfixe des srcId. */
  public static final String PREFIX_SRCID = "id:";

  /** Indique si la chaîne est un srcId. */
  public static boolean isSrcId(String pRefUri) {
    // Null-safe. The prefix check is case sensitive, so "ID:x" is not a srcId.
    return pRefUri != null && pRefUri.startsWith(PREFIX_SRCID);
  }

  /** Construit un srcId à partir de la valeur de l'id. */
  public static String buildSrcIdFromIdValue(String pIdValue) {
    // Checked first because concat would throw on null; a null value gives null, not a srcId.
    if (pIdValue == null) return null;
    return PREFIX_SRCID.concat(pIdValue);
  }

  /** Extrait la valeur de l'id d'un srcId ; une chaîne qui n'est pas un srcId est retournée telle quelle. */
  public static String extractIdValueFromSrcId(String pSrcId) {
    if (pSrcId == null) return null;
    // Example: "id:abc" gives "abc", while "abc" is returned unchanged.
    return pSrcId.startsWith(PREFIX_SRCID) ? pSrcId.substring(PREFIX_SRCID.length()) : pSrcId;
  }

  /** Retourne le srcId du contenu sans le créer, ou null. */
  public static String getSrcId(ISrcAspectable pSrc) {
    if (pSrc == null) return null;
    IIdAspect vId = pSrc.getAspect(IIdAspect.TYPE);
    return vId != null ? vId.getSrcId(false) : null;
  }

  /** Retourne le srcId du contenu, en le créant si besoin ; null si le contenu ne gère pas d'id. */
  public static String getOrCreateSrcId(ISrcAspectable pSrc) {
    if (pSrc == null) return null;
    IIdAspect vId = pSrc.getAspect(IIdAspect.TYPE);
    return vId != null ? vId.getSrcId(true) : null;
  }

  /**
   * Retourne la refUri d'un noeud : son srcId s'il en a un, sinon son uri.
   */
  public static String getRefUri(ISrcNode pNode) {
    if (pNode == null) return null;
    String vSrcId = getSrcId(pNode);
    // Uses getSrcId, not getOrCreateSrcId, so computing a refUri never creates an id.
    return vSrcId != null ? vSrcId : pNode.getSrcUri();
  }

  /** Retrouve l'uri d'un contenu à partir de son srcId, ou null. */
  public static String findUriById(ISrcAspectable pSrc, String pSrcId) {
    // pSrc must not be null. The uri aspect wins; nodes are only looked up when it is absent.
    IFindUriByIdAspect vAspect = pSrc.getAspect(IFindUriByIdAspect.TYPE);
    if (vAspect != null) return vAspect.findUriById(pSrcId);
    IFindNodeByIdAspect vNodeAspect = pSrc.getAspect(IFindNodeByIdAspect.TYPE);
    if (vNodeAspect != null) {
      ISrcNode vNode = vNodeAspect.findNodeById(pSrcId);
      // A node found with content status -1 yields no uri.
      if (vNode != null && vNode.getContentStatus() != -1) return vNode.getSrcUri();
    }
    return null;
  }

  /**
   * Retrouve un noeud à partir de son srcId dans la source de pRoot.
   * 
   * @return le noeud, ou null si l'id est inconnu.
   */
  public static ISrcNode findNodeById(ISrcNode pRoot, String pSrcId) {
    // pRoot must not be null. With neither aspect the id cannot be resolved and null is returned.
    IFindNodeByIdAspect vAspect = pRoot.getAspect(IFindNodeByIdAspect.TYPE);
    if (vAspect != null) return vAspect.findNodeById(pSrcId);
    IFindUriByIdAspect vUriAspect = pRoot.getAspect(IFindUriByIdAspect.TYPE);
    if (vUriAspect != null) {
      String vUri = vUriAspect.findUriById(pSrcId);
      return vUri != null ? pRoot.findNodeByUri(vUri) : null;
    }
    return null;
  }

  /**
   * Retrouve un contenu à partir de son srcId dans la source de pRoot.
   * 
   * @return le contenu, ou null si l'id est inconnu.
   */
  public static ISrcContent findContentById(ISrcNode pRoot, String pSrcId) {
    IFindContentByIdAspect vAspect = pRoot.getAspect(IFindContentByIdAspect.TYPE);
    if (vAspect != null) return vAspect.findContentById(pSrcId);
    IFindUriByIdAspect vUriAspect = pRoot.getAspect(IFindUriByIdAspect.TYPE);
    if (vUriAspect != null) {
      String vUri = vUriAspect.findUriById(pSrcId);
      return vUri != null ? pRoot.findContentByUri(vUri) : null;
    }
    // Last resort: a node serves as the content. findNodeById can then only use the node aspect,
    // since the uri aspect is absent here.
    return findNodeById(pRoot, pSrcId);
  }

  /**
   * Retrouve un noeud à partir de sa refUri (srcId ou uri) dans la source de pRoot.
   */
  public static ISrcNode findNodeByRefUri(ISrcNode pRoot, String pRefUri) {
    if (pRefUri == null) return null;
    // Anything without the "id:" prefix is taken as an uri.
    if (isSrcId(pRefUri)) return findNodeById(pRoot, pRefUri);
    return pRoot.findNodeByUri(pRefUri);
  }
}
