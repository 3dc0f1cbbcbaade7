package eu.velvevo.core.agt;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

/**
 * Feuille de comportement : définition des types d'agents créés sur les éléments d'une source
 * (objet en cache de la source de la feuille).
 */
public interface IBehaviorSheet {

  /**
   * The sheet is kept as a cached object of its source under this aspect. A type loaded with
   * getAgentTypePrinc(false) refuses createAgents() in AgtTypeBase.
   */
  public static final ISrcAspectDef<ICachedObjectAspect> BS_ASPECT_TYPE = new SrcAspectDef<ICachedObjectAspect>(ICachedObjectAspect.class,
      SrcAspectDef.FLAG_READ_CONTENT);

  /**
   * @param pFullLoad false : seule la définition racine est chargée (pour savoir si l'agent racine
   *          est instanciable) ; true : toute la feuille est chargée.
   * @return le type de l'agent principal.
   */
  public IAgtType.IAgtTypeInternal getAgentTypePrinc(boolean pFullLoad) throws Exception;

  /**
   * @return la source de la feuille de comportement.
   */
  public ISrcNode getBsSrcNode();
}
