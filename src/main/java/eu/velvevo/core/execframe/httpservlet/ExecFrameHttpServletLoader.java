package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.uimoz.HttpRequestConnectorUiMozLoader;

import org.xml.sax.Attributes;

/**
 * Loader du tag "executionFrame" d'un univers : crée le cadre d'exécution des servlets
 * (ExecFrameHttpServlet) de l'univers et le déclare. Le tag fils "requestConnector" est lu par le
 * loader que nomme son attribut "type" : un ExecFrameSubLoaderBase (ex :
 * eu.velvevo.uimoz.HttpRequestConnectorUiMozLoader, par défaut) ou un IHttpRequestConnector, dont
 * injectParams() donne le loader.
 * <pre>
 * &lt;executionFrame&gt;
 *   &lt;requestConnector type="eu.velvevo.uimoz.HttpRequestConnectorUiMozLoader"&gt;
 *     &lt;readerRequest code="..." type="..."/&gt;
 *     &lt;senderResult code="..." type="..."/&gt;
 *   &lt;/requestConnector&gt;
 * &lt;/executionFrame&gt;
 * </pre>
 */
public class ExecFrameHttpServletLoader extends UniverseSubLoaderBase {

  public static final String TAG_REQUESTCONNECTOR = "requestConnector";

  protected ExecFrameHttpServlet fExecFrame = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // The frame is registered as soon as the root tag opens, before its connector is read, and
      // it replaces any frame already registered for this universe.
      fExecFrame = new ExecFrameHttpServlet(fUniverse);
      ExecFrameHttpServlet.register(fExecFrame);
      return true;
    } else if (TAG_REQUESTCONNECTOR == pLocalName) {
      String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
      try {
        FragmentSaxHandlerBase vLoader;
        // A missing or empty type selects HttpRequestConnectorUiMozLoader. Any other type needs an
        // accessible no-argument constructor.
        Object vObj = (vType == null || vType.length() == 0) ? new HttpRequestConnectorUiMozLoader() : Class.forName(vType).getDeclaredConstructor().newInstance();
        // The connector and the frame are linked both ways before injectParams(), so the loader it
        // returns can already reach the frame.
        if (vObj instanceof IHttpRequestConnector) {
          IHttpRequestConnector vConnector = (IHttpRequestConnector) vObj;
          fExecFrame.setHttpRequestConnector(vConnector);
          vConnector.setExecFrame(fExecFrame);
          vLoader = vConnector.injectParams();
        } else {
          vLoader = (FragmentSaxHandlerBase) vObj;
        }
        // The sub-loader gets the universe and the frame before it takes over the element.
        if (vLoader instanceof UniverseSubLoaderBase) ((UniverseSubLoaderBase) vLoader).setUniverse(fUniverse);
        if (vLoader instanceof ExecFrameSubLoaderBase) ((ExecFrameSubLoaderBase) vLoader).setExecFrame(fExecFrame);
        if (vLoader != null) vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      } catch (Exception e) {
        // Any failure is rethrown with the type named, including an unknown class or a class that
        // is neither connector nor loader.
        throw LogMgr.addMessage(e, "Init requestConnector of type '%s' failed.", vType);
      }
      return true;
    }
    return false;
  }
}
