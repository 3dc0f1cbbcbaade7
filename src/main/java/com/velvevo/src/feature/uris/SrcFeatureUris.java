package com.velvevo.src.feature.uris;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Classe utilitaire permettant de gérer des spécificités de gestion des uris que ce soit des ISrcNode
 * ou des ISrcServer.
 */
public class SrcFeatureUris {

  /**
   * Aspect renvoyant un objet qui servira de racine virtuelle pour les {@link ISrcServer}.
   * 
   * @see #hasSameRoot(ISrcServer, ISrcServer, boolean)
   */
  public static final ISrcAspectDef<Object>         SRCROOT_ASPECT        = new SrcAspectDef<>(Object.class);

  /** Compare les objets racines des deux servers. Si les deux null, retourne pReturnTrueIfNoRoot. */
  public static boolean hasSameRoot(ISrcServer pSrc1, ISrcServer pSrc2, boolean pReturnTrueIfNoRoot) throws Exception {
    Object vRoot1 = pSrc1.getAspect(SRCROOT_ASPECT);
    Object vRoot2 = pSrc2.getAspect(SRCROOT_ASPECT);
    // The flag applies only when both roots are null. If exactly one is null, the result is always
    // false.
    if ((vRoot1 == null) && (vRoot2 == null)) {
      return pReturnTrueIfNoRoot;
    }
    return ((vRoot1 != null) && (vRoot2 != null)) && vRoot1.equals(vRoot2);
  }


  /**
   * Retourne si l'uri 2 (pUriDescendant) est le descendant de l'uri 1 ou si elles sont égales.
   * Le descendant doit être explicitement une sous-chaine de la descendante (suivi d'un '/' ou d'une '#').
   * 
   * @param pUriAncestor Uri ancêtre
   * @param pUriDescendant Uri descendant
   * @return true si ancêtre == descendant, ou si la chaine descendant démarre par la chaine ancêtre plus un'/' ou
   *         un'#'.
   */
  public static boolean isAncestorOrSameUri(String pUriAncestor, String pUriDescendant) {
    int vAncLen = pUriAncestor.length();
    int vDescLen = pUriDescendant.length();
    if (vDescLen < vAncLen) {
      return false;
    } else if (vDescLen == vAncLen) {
      return pUriAncestor.equals(pUriDescendant);
    } else {
      // The separator is checked first so that a sibling sharing a prefix is rejected. For
      // example, with "/a", "/a/b" and "/a#x" match but "/ab" does not.
      char vNext = pUriDescendant.charAt(vAncLen);
      if ((vNext != '/') && (vNext != '#')) {
        return false;
      } else {
        return pUriDescendant.startsWith(pUriAncestor);
      }
    }
  }

  /**
   * Retourne si l'uri 2 (pUriDescendant) est le descendant de l'uri 1.
   * Le descendant doit être explicitement une sous-chaine de la descendante (suivi d'un '/')
   * 
   * @param pUriAncestor Uri ancêtre
   * @param pUriDescendant Uri descendant
   * @return true si la chaine descendant démarre par la chaine ancêtre plus un'/'.
   */
  public static boolean isAncestor(String pUriAncestor, String pUriDescendant) {
    int vAncLen = pUriAncestor.length();
    int vDescLen = pUriDescendant.length();
    // The descendant must be strictly longer and only '/' counts as a separator, so equal uris and
    // '#' fragments give false.
    return (vDescLen > vAncLen) && (pUriDescendant.charAt(vAncLen) == '/') && pUriDescendant.startsWith(pUriAncestor);
  }

  /**
   * Retourne le nom de la feuille contenu dans l'uri.
   */
  public static String extractLeafNameFromUri(String pUri) {
    if ((pUri == null) || (pUri.length() == 0)) {
      return null;
    } else {
      // A uri without '/' returns whole, since -1 + 1 = 0. A trailing '/' gives an empty leaf.
      int vOffset = pUri.lastIndexOf('/');
      return pUri.substring(vOffset + 1);
    }
  }

  /**
   * Retourne le morceau de l'uri correspondant à la parent du node.
   */
  public static String extractParentFromUri(String pUri) {
    if ((pUri == null) || (pUri.length() == 0)) {
      return null;
    } else {
      // The uri must contain a '/', otherwise substring(0, -1) throws. "/a" gives "" and "/a/b"
      // gives "/a".
      int vOffset = pUri.lastIndexOf('/');
      return pUri.substring(0, vOffset);
    }
  }
}
