/*
 * Layers a dialog context over a parent context. Each getter answers from locally set values first
 * and falls back to the parent, so a nested context can override the code, the agent provider or
 * the agent inputs while still inheriting the user and the buffers.
 */
package eu.velvevo.core.agt.impl;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.ContextBase;
import eu.velvevo.core.dialog.IContext;

/**
 * Contexte des dialogues d'agents : il hérite d'un contexte parent (utilisateur, client...) et porte
 * son propre code, son fournisseur d'agents (ICtxAdapterAgtProvider) et les données d'entrée des
 * agents (CtxAdapterAgtInputs).
 */
public class ContextAgt extends ContextBase {

  protected IContext fParent;

  protected String fContextCode = null;

  protected ICtxAdapterAgtProvider fAgtProvider = null;

  protected CtxAdapterAgtInputs fAgtDatas = null;

  public ContextAgt(IContext pParent) {
    fParent = pParent;
  }

  public void setContextCode(String pContextCode) {
    fContextCode = pContextCode;
  }

  public void setAgtProvider(ICtxAdapterAgtProvider pAgtProvider) {
    fAgtProvider = pAgtProvider;
  }

  public void setAgtDatas(CtxAdapterAgtInputs pAgtDatas) {
    fAgtDatas = pAgtDatas;
  }

  @Override
  public String getContextCode() {
    // A code set with setContextCode hides the parent's code; with neither, the result is null.
    if (fContextCode != null) return fContextCode;
    return fParent != null ? fParent.getContextCode() : null;
  }

  @Override
  public IUser getContextUser() {
    return fParent != null ? fParent.getContextUser() : null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == ICtxAdapterAgtProvider.class && fAgtProvider != null) return (T) fAgtProvider;
    if (pInterface == CtxAdapterAgtInputs.class && fAgtDatas != null) return (T) fAgtDatas;
    // Any other interface this context implements is answered by the context itself; anything else
    // goes up the parent chain and ends in null at the root.
    if (pInterface.isInstance(this)) return (T) this;
    return fParent != null ? fParent.getAdapted(pInterface) : null;
  }

  @Override
  public Object getBuffer(String pKeyBuffer) {
    Object vBuffer = super.getBuffer(pKeyBuffer);
    // A null local buffer counts as absent, so the parent's buffer under the same key is used
    // instead.
    if (vBuffer == null && fParent != null) vBuffer = fParent.getBuffer(pKeyBuffer);
    return vBuffer;
  }
}
