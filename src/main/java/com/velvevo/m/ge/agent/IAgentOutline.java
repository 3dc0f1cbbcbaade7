package com.velvevo.m.ge.agent;

import eu.velvevo.core.dialog.IDialog;

/**
 * Agent présent dans le plan (outline) d'une publication.
 */
public interface IAgentOutline {

  /** L'agent est exclu du plan. */
  public boolean isOutlineRejected(IDialog pDialog) throws Exception;

  /** L'agent n'apparaît pas dans le plan mais ses fils y sont repris. */
  public boolean isOutlineSkipped(IDialog pDialog) throws Exception;

  /** L'agent est matérialisé par une entrée du plan. */
  public boolean isOutlineMaterialized(IDialog pDialog) throws Exception;

}
