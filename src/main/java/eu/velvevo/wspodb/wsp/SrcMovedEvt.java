/*
 * Carries a move of a source inside one workspace: the workspace code and the source's uri before
 * and after the move. The event type is not stored, because every instance reports intraWspMoved.
 */
package eu.velvevo.wspodb.wsp;

import eu.velvevo.wsp.repos.IWspExternalEvent;

/**
 * Evènement transmis au repository : source déplacée à l'intérieur d'un atelier OrientDB
 * (OdbWspDefinition.dispatchSrcMoveIntraWsp).
 */
public class SrcMovedEvt implements IWspExternalEvent, IWspExternalEvent.ISrcMoveAdapter {

  protected String fWspCode;

  protected String fSrcUriFrom;

  protected String fSrcUriTo;

  public SrcMovedEvt(String pWspCode, String pSrcUriFrom, String pSrcUriTo) {
    fWspCode = pWspCode;
    fSrcUriFrom = pSrcUriFrom;
    fSrcUriTo = pSrcUriTo;
  }

  @Override
  public WspExtEvtType getWspEvtType() {
    // This value is fixed, which is why the constructor takes no event type.
    return WspExtEvtType.intraWspMoved;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public String getSrcUriFrom() {
    return fSrcUriFrom;
  }

  @Override
  public String getSrcUriTo() {
    return fSrcUriTo;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Returns this for ISrcMoveAdapter or IWspExternalEvent, and null for any other interface.
    return pInterface.isInstance(this) ? (T) this : null;
  }

  @Override
  public String toString() {
    // Gives "intraWspMoved <wsp code>:<from> -> <to>".
    return WspExtEvtType.intraWspMoved + " " + fWspCode + ":" + fSrcUriFrom + " -> " + fSrcUriTo;
  }
}
