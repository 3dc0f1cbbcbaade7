package com.velvevo.m.bdp.context;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.ContextBase;
import eu.velvevo.core.execframe.IExecFrame;

/**
 * Contexte d'un dialogue d'atelier : l'utilisateur, le cadre d'exécution et le client (poste) qui a émis la requête.
 * <p>
 * L'id du client du dernier contexte créé dans un thread est celui du thread (getThreadClient) : les mises à jour
 * faites en réponse à la requête sont publiées avec cet id, pour que le client émetteur les reconnaisse.
 */
public class ContextWsp extends ContextBase implements ICtxAdapterWsp, IContextBdp {

  /**
   * Holds the id of the last ContextWsp built in each thread. This class never removes it, so a
   * reused thread keeps that id until the next context is built.
   */
  protected static final ThreadLocal<Integer> sThreadClientId = new ThreadLocal<>();

  protected int fClientId = CLIENTID_NONE;

  protected Object fClient;

  protected IUser fContextUser;

  protected IExecFrame fContextExecFrame;

  public ContextWsp(int pClientId, Object pClient) {
    fClientId = pClientId;
    fClient = pClient;
    // Every construction replaces the thread's id, even with CLIENTID_NONE.
    sThreadClientId.set(pClientId);
  }

  /**
   * L'id du client de la requête en cours dans ce thread, CLIENTID_NONE (-1) s'il n'y en a pas.
   */
  public static int getThreadClient() {
    Integer vId = sThreadClientId.get();
    return vId != null ? vId.intValue() : CLIENTID_NONE;
  }

  @Override
  public int getClientId() {
    return fClientId;
  }

  @Override
  public Object getClient() {
    return fClient;
  }

  @Override
  public IUser getContextUser() {
    return fContextUser;
  }

  public void setContextUser(IUser pUser) {
    fContextUser = pUser;
  }

  public IExecFrame getContextExecFrame() {
    return fContextExecFrame;
  }

  public void setContextExecFrame(IExecFrame pExecFrame) {
    fContextExecFrame = pExecFrame;
  }

  /**
   * Le code du contexte : l'id du client, null s'il n'y en a pas.
   */
  @Override
  public String getContextCode() {
    // For example, client 12 gives "12".
    return fClientId != CLIENTID_NONE ? Integer.toString(fClientId) : null;
  }

  /**
   * Ce contexte sous la forme demandée, null s'il ne la fournit pas.
   */
  @SuppressWarnings("unchecked")
  public <T> T getAdapted(Class<T> pClass) {
    // Only returns this object for a class or interface it already is, such as ICtxAdapterWsp or
    // IContextBdp; there is no conversion.
    return pClass.isInstance(this) ? (T) this : null;
  }
}
