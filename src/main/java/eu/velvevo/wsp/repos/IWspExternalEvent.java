package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Evènement survenu sur les sources d'un atelier hors de l'atelier chargé (ex : modification directe en base), transmis au repository
 * par {@link IRepository#dispatchExternalEvent(IWspExternalEvent)}.
 */
public interface IWspExternalEvent extends IAdaptable {

  public static enum WspExtEvtType {
    /** Contenu d'une source modifié (adapter : {@link ISrcChangeAdapter}). */
    srcContentChanged,
    /** Métadonnées d'une source modifiées (adapter : {@link ISrcChangeAdapter}). */
    srcMetaChanged,
    /** Source déplacée dans l'atelier (adapter : {@link ISrcMoveAdapter}). */
    intraWspMoved
  }

  /**
   * Names the adapter the event provides: both source-change types give ISrcChangeAdapter,
   * intraWspMoved gives ISrcMoveAdapter.
   */
  public WspExtEvtType getWspEvtType();

  /** Modification d'une source. */
  public interface ISrcChangeAdapter {

    public String getWspCode();

    public String getChangedUri();

    public UriEventType getUriEventType();
  }

  /** Déplacement d'une source. */
  public interface ISrcMoveAdapter {

    public String getWspCode();

    /**
     * Both URIs belong to the one workspace given by getWspCode, since this adapter is used for
     * intraWspMoved.
     */
    public String getSrcUriFrom();

    public String getSrcUriTo();
  }
}
