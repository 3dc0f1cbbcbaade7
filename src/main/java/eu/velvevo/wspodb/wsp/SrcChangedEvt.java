/*
 * Carries one change to a workspace source: the constructor stores the workspace code, the event
 * type, the changed uri and the uri event type. The getters return these values as they were
 * given.
 */
package eu.velvevo.wspodb.wsp;

import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.wsp.repos.IWspExternalEvent;

/**
 * Evènement transmis au repository : contenu ou métadonnées d'une source d'un atelier OrientDB modifiés
 * (OdbWspDefinition.dispatchSrcContentChanged / dispatchSrcMetaChanged).
 */
public class SrcChangedEvt implements IWspExternalEvent, IWspExternalEvent.ISrcChangeAdapter {

  protected String fWspCode;

  protected WspExtEvtType fWspEvtType;

  protected String fChangedUri;

  protected UriEventType fUriEventType;

  public SrcChangedEvt(String pWspCode, WspExtEvtType pWspEvtType, String pChangedUri, UriEventType pUriEventType) {
    fWspCode = pWspCode;
    fWspEvtType = pWspEvtType;
    fChangedUri = pChangedUri;
    fUriEventType = pUriEventType;
  }

  @Override
  public WspExtEvtType getWspEvtType() {
    return fWspEvtType;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public String getChangedUri() {
    return fChangedUri;
  }

  @Override
  public UriEventType getUriEventType() {
    return fUriEventType;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Returns this when pInterface is a type this class implements, such as ISrcChangeAdapter, and
    // null otherwise rather than throwing.
    return pInterface.isInstance(this) ? (T) this : null;
  }

  @Override
  public String toString() {
    // Gives "<event type> <wsp code>:<uri>", built from the stored values.
    return fWspEvtType + " " + fWspCode + ":" + fChangedUri;
  }
}
