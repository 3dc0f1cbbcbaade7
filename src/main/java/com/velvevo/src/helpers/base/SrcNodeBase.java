package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * SrcNodeBase est une implémentation partielle d'un <code>ISrcNode</code>. Cette classe implémente une forme
 * minimale de l'interface <code>ISrcNode</code>.<br>
 * Elle retourne le node lui-même pour toute définition d'aspect utilisable comme <code>ISrcNode.TYPE</code>.<br>
 * La méthode <code>hGetName()</code> est mappée à la méthode <code>getSrcName()</code> et la méthode
 * <code>hGetUri()</code> à la méthode <code>getSrcUri()</code>.
 * </p>
 */
public abstract class SrcNodeBase extends SrcContentBase implements ISrcNode, Cloneable {

  /** Uri du node */
  protected String fUri = null;
  
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Replaces the identity test of SrcContentBase: any definition that ISrcNode.TYPE is usable as
    // returns this node, and any other returns null.
    return ISrcNode.TYPE.isUsableAs(pDefinition) ? (T) this : null;
  }
  
  /**
   * Mappée sur la méthode <code>getSrcUri</code>.
   */
  public String hGetUri() {
    return getSrcUri();
  }

  /**
   * Mappée sur la méthode <code>getSrcName</code>.
   */
  public String hGetName() {
    return getSrcName();
  }
  
  public String getSrcUri() {
    return fUri;
  }

  /**
   * Le nom du contenu est le nom du node.
   */
  public String getContentName() {
    return getSrcName();
  }

  public String getSrcName() {
    // The name is the text after the last '/': "/a/b" gives "b", "a" gives itself, "/a/" gives an
    // empty name. A null URI gives null.
    if (fUri != null){
      int vOffset = fUri.lastIndexOf('/');
      if (vOffset>=0) return fUri.substring(vOffset+1);
      return fUri;
    }
    return null;
  }

  @Override
  public String toString() {
    return "<srcNode uri=\"" + getSrcUri() + "\"/>";
  }

}
