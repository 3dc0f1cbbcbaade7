package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * SrcContentBase est une implémentation partielle d'un <code>ISrcContent</code>. Cette classe implémente 
 * une forme minimale des méthodes d'un <code>ISrcContent</code> ; les classes qui en héritent doivent définir
 * les méthodes les plus fondamentales de l'implémentation.
 * </p>
 */
public abstract class SrcContentBase implements ISrcContent, Cloneable{
  /**
   * Un content est lui-même son aspect <code>ISrcContent.TYPE</code>.
   */
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Only an identity test against TYPE; a definition that is merely usable as TYPE gets null
    // here, unlike SrcNodeBase, which uses isUsableAs.
    return pDefinition == TYPE ? (T) this : null;
  }

  /**
   * Délègue à la méthode <code>getTreeLastModif</code>.
   */
  public long getLastModif() {
    // A subclass that overrides only getTreeLastModif changes both dates.
    return getTreeLastModif();
  }

  /**
   * Le nom du contenu. Par défaut, aucun nom n'est fourni.
   */
  public String getContentName() {
    return null;
  }

  /**
   * Le type MIME du document. Par défaut, aucun type n'est fourni.
   */
  public String getContentType() {
    return null;
  }
}
