package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.sourcerel.WSourceRel;

/**
 * Base des sources relatives (IWSourceRel) donnant accès au contenu d'un workspace bdp : les paramètres de la
 * source et le workspace accédé.
 */
public abstract class WSourceBdp extends WSourceRel {

  /**
   * Paramètres de la source (partagés par toutes les sources créées à partir de celle-ci).
   */
  protected XSourceBdpParams fParams = null;

  /**
   * Workspace accédé par cette source.
   */
  protected IHWorkspace fWsp = null;

  /**
   * Only the parameters are set here. Each subclass constructor assigns fWsp after this call.
   */
  public WSourceBdp(XSourceBdpParams pParams, IHAliasResolver pAlias) {
    super(pAlias);
    fParams = pParams;
  }
}
