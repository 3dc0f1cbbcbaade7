package eu.velvevo.wsp.provider;

import java.util.Iterator;

/**
 * Adapter d'un {@link IWspProvider} gérant une corbeille d'ateliers.
 */
public interface ITrashedWspAdapter {

  /** Les ateliers en corbeille. */
  public Iterator<IWspDefinition> listTrashedWsp();

  /** Sort l'atelier pCode de la corbeille ; false s'il n'y est pas. */
  public boolean restoreWsp(String pCode) throws Exception;

  /** Supprime définitivement l'atelier pCode de la corbeille ; false s'il n'y est pas. */
  public boolean deletePermanently(String pCode, Object... pOptions) throws Exception;
}
