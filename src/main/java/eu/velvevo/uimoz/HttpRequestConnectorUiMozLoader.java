/*
 * Reads the connector's configuration elements while the exec frame is being loaded. A
 * requestConnector element creates a UiMozConnector, registers it on the servlet exec frame and
 * may set the repository service code; senderResult and readerRequest elements load a class by
 * name and register a new instance under their code. Those two use fConnector, so they need either
 * a preceding requestConnector or the connector passed to the constructor.
 */
package eu.velvevo.uimoz;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import org.xml.sax.Attributes;

public class HttpRequestConnectorUiMozLoader extends ExecFrameSubLoaderBase {

  protected UiMozConnector fConnector = null;

  public HttpRequestConnectorUiMozLoader() {
  }

  public HttpRequestConnectorUiMozLoader(UiMozConnector pConnector) {
    this.fConnector = pConnector;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // On stocke le lecteur de paramètres servlet request
    if (pLocalName == "requestConnector") {
      // Replaces any connector given to the constructor.
      fConnector = new UiMozConnector();
      ((ExecFrameHttpServlet) fExecFrame).setHttpRequestConnector(fConnector);
      fConnector.setExecFrame((IExecFrameHttpServlet) fExecFrame);
      String vCodeServiceRepos = pAttributes.getValue("fCodeServiceRepos");
      // A missing or empty attribute keeps the client manager's own service code.
      if ((vCodeServiceRepos != null) && (vCodeServiceRepos.length() > 0)) {
        fConnector.fClientMgr.fCodeServiceRepos = vCodeServiceRepos;
      }
    }
    // On initialise avec ses classes les senders de résultats...
    if (pLocalName == "senderResult") {
      String vCode = pAttributes.getValue("code");
      String vType = pAttributes.getValue("type");
      try {
        // The named class needs an accessible no-argument constructor; any loading or cast failure
        // is rethrown with the code and type.
        fConnector.addSender(vCode, (ISenderHttpResponse) Class.forName(vType).newInstance());
      } catch (Exception e) {
        throw LogMgr.addMessage(e, "Init senderResult with code '%s' and type '%s' failed.", vCode, vType);
      }
    }
    // On initialise avec ses classes les lecteurs de requêtes...
    if (pLocalName == "readerRequest") {
      String vCode = pAttributes.getValue("code");
      String vType = pAttributes.getValue("type");
      try {
        fConnector.addReader(vCode, (IReaderHttpRequest) Class.forName(vType).newInstance());
        // Only readerRequest reports the element as handled; every other element falls through to
        // false.
        return true;
      } catch (Exception e) {
        throw LogMgr.addMessage(e, "Init readerRequest with code '%s' and type '%s' failed.", vCode, vType);
      }
    }
    return false;
  }

}
