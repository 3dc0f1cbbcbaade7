package eu.velvevo.core.execframe.httpservlet;

import java.util.HashMap;
import java.util.Map;

/**
 * Base des connecteurs de requêtes http : tables des lecteurs et des émetteurs déclarés, par code.
 */
public abstract class HttpRequestConnectorBase implements IHttpRequestConnector {

  /**
   * Set by the frame loader when the connector is declared.
   */
  protected IExecFrameHttpServlet fExecFrame = null;

  /**
   * Filled while the declaration is loaded; an unknown code answers null.
   */
  protected Map<String, IReaderHttpRequest> fMapReaders = new HashMap<String, IReaderHttpRequest>();

  protected Map<String, ISenderHttpResponse> fMapSenders = new HashMap<String, ISenderHttpResponse>();

  @Override
  public void setExecFrame(IExecFrameHttpServlet pExecFrame) {
    fExecFrame = pExecFrame;
  }

  public IExecFrameHttpServlet getExecFrame() {
    return fExecFrame;
  }

  /**
   * Déclare un lecteur (un code déjà déclaré est remplacé).
   */
  public void addReader(String pCode, IReaderHttpRequest pReader) {
    fMapReaders.put(pCode, pReader);
  }

  /**
   * Déclare un émetteur (un code déjà déclaré est remplacé).
   */
  public void addSender(String pCode, ISenderHttpResponse pSender) {
    fMapSenders.put(pCode, pSender);
  }

  public IReaderHttpRequest getReader(String pCode) {
    return fMapReaders.get(pCode);
  }

  public ISenderHttpResponse getSender(String pCode) {
    return fMapSenders.get(pCode);
  }
}
