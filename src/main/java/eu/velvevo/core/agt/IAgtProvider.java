package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.core.dialog.IContext;

/**
 * Fournisseur des agents principaux d'un espace de sources (aspect du noeud racine).
 */
public interface IAgtProvider {

  public static final ISrcAspectDef<IAgtProvider> AGTPROVIDER_ASPECT_TYPE = new SrcAspectDef<IAgtProvider>(IAgtProvider.class);

  /**
   * The reference is taken as any character sequence. The context is passed on to build the main
   * agent.
   */
  public IAgent getAgtPrincByRef(CharSequence pAgtPrincRef, IContext pContext) throws Exception;

  /**
   * Finds the bag named by the agtBagId part of the reference.
   */
  public IAgtBag getAgtBagByRef(IAgtPrincRef pAgtPrincRef, IContext pContext) throws Exception;

  /**
   * @return la référence de l'agent principal de la source désignée par un chemin relatif à pFrom.
   */
  public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, IAgent pFrom, CharSequence pRole, CharSequence pAxis) throws Exception;

  public String resolveSrcPath(String pSrcPath, IAgent pCurrentAgt) throws Exception;
}
