package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IContext;

/**
 * Aspect d'un contexte (IContext.getAdapted) donnant accès aux agents : fournisseur d'agents et
 * alias de sacs d'agents (ex : "@;" pour le sac racine de la génération).
 */
public interface ICtxAdapterAgtProvider {

  /** Référence de l'agent principal racine de la génération (alias du sac racine). */
  public static final String AGTPRINCREF_ROOTGEN = "@;";

  /**
   * The reference may start with a bag alias declared through putAliasForAgtBag(), such as
   * AGTPRINCREF_ROOTGEN.
   */
  public IAgent getAgtPrincByRef(CharSequence pAgtPrincRef, IContext pContext) throws Exception;

  /**
   * Same role as IAgtProvider.resolveAgtPrincRefFromSrcPath, seen from the context.
   */
  public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, IAgent pFrom, CharSequence pRole, CharSequence pAxis) throws Exception;

  /**
   * Déclare un alias (id de sac terminé par ';') vers un sac d'agents.
   */
  public void putAliasForAgtBag(String pAlias, IAgtBag pAgtBag);
}
