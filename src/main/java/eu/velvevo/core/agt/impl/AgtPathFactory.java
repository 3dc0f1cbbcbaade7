package eu.velvevo.core.agt.impl;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Chemins d'agents. Un chemin est une suite d'étapes séparées par '/' :
 * <ul>
 * <li>chemin absolu : la première étape est la référence d'un agent principal (IAgtPrincRef, avec
 * son id de sac terminé par ';'), résolue par le fournisseur d'agents du contexte
 * (ICtxAdapterAgtProvider) ;</li>
 * <li>chemin relatif (première étape sans ';') : depuis l'agent de départ ;</li>
 * <li>étapes suivantes : "." (le même agent), ".." (l'agent parent), sinon le code d'un agent fils
 * (un '@' initial est ignoré).</li>
 * </ul>
 */
public class AgtPathFactory {

  public static AgtPath getPath(String pPath) {
    return new AgtPath(pPath);
  }

  /**
   * Chemin d'agent analysé.
   */
  public static class AgtPath {

    protected final String fPath;

    protected final String[] fSteps;

    protected final boolean fAbsolute;

    public AgtPath(String pPath) {
      fPath = pPath;
      List<String> vSteps = new ArrayList<String>();
      // Empty steps are dropped, so leading, trailing and doubled '/' have no effect. For example,
      // "/p;b/a//c/" gives the steps [p;b, a, c].
      for (String vStep : pPath.split("/")) {
        if (vStep.length() > 0) vSteps.add(vStep);
      }
      fSteps = vSteps.toArray(new String[vSteps.size()]);
      // A path is absolute only when its first step contains ';'. An empty path has no steps and
      // is relative, so findAgtHier returns pFrom.
      fAbsolute = fSteps.length > 0 && fSteps[0].indexOf(';') >= 0;
    }

    /**
     * Recherche l'agent désigné et sa hiérarchie.
     * @param pContext contexte des dialogues : son ICtxAdapterAgtProvider résout un chemin absolu.
     * @param pFrom agent de départ d'un chemin relatif (ignoré pour un chemin absolu).
     * @param pFromHier hiérarchie (agents parcourus avant lui) de l'agent de départ.
     * @param pHier reçoit la hiérarchie de l'agent trouvé : les agents parcourus avant lui.
     * @return l'agent désigné, ou null s'il n'existe pas.
     */
    public IAgent findAgtHier(IContext pContext, IAgent pFrom, List<IAgent> pFromHier, List<IAgent> pHier) throws Exception {
      IAgent vAgent;
      int vStart;
      if (fAbsolute) {
        ICtxAdapterAgtProvider vProvider = pContext != null ? pContext.getAdapted(ICtxAdapterAgtProvider.class) : null;
        // Without a context or an agent provider, an absolute path resolves to null.
        if (vProvider == null) return null;
        vAgent = vProvider.getAgtPrincByRef(fSteps[0], pContext);
        vStart = 1;
      } else {
        vAgent = pFrom;
        // Only a relative path inherits the starting agent's hierarchy. An absolute path starts
        // with an empty one.
        if (pFromHier != null) pHier.addAll(pFromHier);
        vStart = 0;
      }
      // The walk stops as soon as a step yields no agent, and null is returned.
      for (int i = vStart; i < fSteps.length && vAgent != null; i++) {
        String vStep = fSteps[i];
        if (vStep.equals(".")) continue;
        if (vStep.equals("..")) {
          // ".." takes the last recorded agent when there is one, which keeps pHier consistent.
          // Otherwise it asks the agent for its parent.
          vAgent = pHier.isEmpty() ? vAgent.getAgtParent() : pHier.remove(pHier.size() - 1);
        } else {
          // The current agent is recorded before descending, so a later ".." can come back to it.
          pHier.add(vAgent);
          // charAt(0) cannot fail because empty steps were removed when the path was parsed.
          vAgent = vAgent.getAgtChild(vStep.charAt(0) == '@' ? vStep.substring(1) : vStep);
        }
      }
      return vAgent;
    }

    @Override
    public String toString() {
      return fPath;
    }
  }
}
