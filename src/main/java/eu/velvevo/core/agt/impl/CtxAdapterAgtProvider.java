/*
 * Resolves principal agent references for a context. It first checks the bags registered under an
 * alias and otherwise uses the wrapped IAgtProvider, which also handles every source path
 * resolution.
 */
package eu.velvevo.core.agt.impl;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Fournisseur d'agents d'un contexte : délègue au fournisseur d'agents d'un espace (IAgtProvider),
 * sauf pour les références dont l'id de sac est un alias déclaré (ex : "@;").
 */
public class CtxAdapterAgtProvider implements ICtxAdapterAgtProvider {

  protected IAgtProvider fAgtProvider;

  protected Map<String, IAgtBag> fAliases = null;

  public CtxAdapterAgtProvider(IAgtProvider pAgtProvider) {
    fAgtProvider = pAgtProvider;
  }

  @Override
  public IAgent getAgtPrincByRef(CharSequence pAgtPrincRef, IContext pContext) throws Exception {
    if (fAliases != null) {
      IAgtPrincRef vRef = AgtPrincRefFactory.getAgtPrincRef(pAgtPrincRef);
      // A reference that does not parse (null), or whose bag id is not a registered alias, falls
      // through to the wrapped provider.
      IAgtBag vBag = vRef != null ? fAliases.get(vRef.getAgtBagId()) : null;
      // The reference is rebuilt in the aliased bag with the same node id, role and axis, so only
      // the bag changes.
      if (vBag != null) return vBag.getAgtPrinc(vBag.newAgtPrincRef(vRef.getNodeId(), vRef.getRole(), vRef.getAxis()), pContext);
    }
    return fAgtProvider.getAgtPrincByRef(pAgtPrincRef, pContext);
  }

  @Override
  public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, IAgent pFrom, CharSequence pRole, CharSequence pAxis) throws Exception {
    return fAgtProvider.resolveAgtPrincRefFromSrcPath(pSrcPath, pFrom, pRole, pAxis);
  }

  @Override
  public void putAliasForAgtBag(String pAlias, IAgtBag pAgtBag) {
    if (fAliases == null) fAliases = new HashMap<String, IAgtBag>();
    // Registering the same alias again replaces the earlier bag.
    fAliases.put(pAlias, pAgtBag);
  }
}
