package eu.velvevo.core.agt.impl;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Contexte des dialogues d'agents : il hérite d'un contexte parent (utilisateur, client...) et porte
 * son propre code, son fournisseur d'agents (ICtxAdapterAgtProvider) et les données d'entrée des
 * agents (CtxAdapterAgtInputs).
 */
public class ContextAgt implements IContext {

  protected IContext fParent;

  protected String fContextCode = null;

  protected ICtxAdapterAgtProvider fAgtProvider = null;

  protected CtxAdapterAgtInputs fAgtDatas = null;

  protected Map<String, Object> fBuffers = null;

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
    if (pInterface.isInstance(this)) return (T) this;
    return fParent != null ? fParent.getAdapted(pInterface) : null;
  }

  @Override
  public void putBuffer(String pKeyBuffer, Object pBuffer) {
    if (fBuffers == null) fBuffers = new HashMap<String, Object>();
    fBuffers.put(pKeyBuffer, pBuffer);
  }

  @Override
  public Object removeBuffer(String pKeyBuffer) {
    return fBuffers != null ? fBuffers.remove(pKeyBuffer) : null;
  }

  @Override
  public Object getBuffer(String pKeyBuffer) {
    Object vBuffer = fBuffers != null ? fBuffers.get(pKeyBuffer) : null;
    if (vBuffer == null && fParent != null) vBuffer = fParent.getBuffer(pKeyBuffer);
    return vBuffer;
  }

  @Override
  public Object getEntryBuffer(String pKeyBuffer, Object pEntry) {
    Object vBuffer = getBuffer(pKeyBuffer);
    if (vBuffer instanceof Map) return ((Map<?, ?>) vBuffer).get(pEntry);
    if (vBuffer instanceof Collection) return ((Collection<?>) vBuffer).contains(pEntry) ? pEntry : null;
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception {
    Object vBuffer = getBuffer(pKeyBuffer);
    if (vBuffer instanceof Map) {
      ((Map<Object, Object>) vBuffer).put(pEntry, pEntryValue);
      return true;
    }
    if (vBuffer instanceof Collection) {
      ((Collection<Object>) vBuffer).add(pEntryValue != null ? pEntryValue : pEntry);
      return true;
    }
    return false;
  }
}
