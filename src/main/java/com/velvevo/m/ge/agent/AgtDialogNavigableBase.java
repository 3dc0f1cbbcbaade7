package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.context.ICtxAdapterGen;
import com.velvevo.m.ge.generator.IGenerator;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.agent.AgtDialogBase;
import eu.velvevo.core.dialog.IContext;

/**
 * Dialogue d'un agent navigable, exécuté au sein d'une génération : son générateur est celui du contexte
 * (ICtxAdapterGen) ; son script d'entrée (hWriteScriptEntree) est écrit par wWriteScriptEntree, que les sous-classes
 * définissent (aucun par défaut).
 */
public class AgtDialogNavigableBase extends AgtDialogBase implements IAgtDialogNavigable {

  /** L'agent de ce dialogue, sous sa forme d'élément (les agents navigables sont des AgentNavigableBase). */
  @Override
  public AgentNavigableBase getAgent() {
    // The cast throws ClassCastException if the agent is not an AgentNavigableBase.
    return (AgentNavigableBase) fAgent;
  }

  public IGenerator getGenerator() {
    IContext vContext = getContext();
    ICtxAdapterGen vCtxGen = vContext != null ? vContext.getAdapted(ICtxAdapterGen.class) : null;
    IGenerator vGenerator = vCtxGen != null ? vCtxGen.getGenerator() : null;
    // A missing context, adapter or generator all give this exception; null is never returned.
    if (vGenerator == null) throw LogMgr.newException("Aucun générateur dans le contexte du dialogue %s.", this);
    return vGenerator;
  }

  /**
   * Final so every entry script goes through wWriteScriptEntree, which subclasses override
   * instead.
   */
  public final void hWriteScriptEntree(StringBuilder pBuf) throws Exception {
    wWriteScriptEntree(pBuf);
  }

  /**
   * Writes nothing by default, so the agent's result is then an empty string.
   */
  protected void wWriteScriptEntree(StringBuilder pBuf) throws Exception {
  }
}
