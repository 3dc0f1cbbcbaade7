package com.velvevo.m.bdp.context;

/**
 * Vue d'un contexte de dialogue sur le client (poste) de l'atelier qui a émis la requête.
 */
public interface ICtxAdapterWsp {

  /** Le client, null si la requête n'en porte pas. */
  public Object getClient();

  /** L'id du client, IContextBdp.CLIENTID_NONE (-1) s'il n'y en a pas. */
  public int getClientId();

}
