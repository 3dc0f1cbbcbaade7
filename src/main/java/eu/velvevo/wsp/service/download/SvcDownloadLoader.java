/*
 * Builds a SvcDownload service from its XML declaration: the root element creates and registers
 * the service, and each authScheme child is parsed by the loader class it names, whose scheme is
 * added to the service and also to the shared Authenticator when it supplies account and password
 * directly.
 */
package eu.velvevo.wsp.service.download;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.wsp.service.download.auth.Authenticator;
import eu.velvevo.wsp.service.download.auth.IAuthScheme;
import eu.velvevo.wsp.service.download.auth.IAuthenticatorScheme;

import org.xml.sax.Attributes;

public class SvcDownloadLoader extends SvcLoaderBase {
  public static final String TAG_AUTHSCHEME = "authScheme";


  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // A failure to declare the service is logged and not rethrown, so parsing goes on;
    // fCurrentService is assigned before the declare call.
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcDownload();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch(Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[] {vCode, fCurrentDocSource.getSrcUri()});

      }
    } else if(pLocalName.equals(TAG_AUTHSCHEME)){
      String vType = pAttributes.getValue("type");
      // The type attribute holds the loader class name, created through its no-argument
      // constructor; an unknown class throws out of this method.
      Class vClass = Class.forName(vType);
      IObjectLoader<IAuthScheme> vSubLoader = (IObjectLoader<IAuthScheme>)vClass.newInstance(); 
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      SvcDownload vSvcDownload = (SvcDownload) fCurrentService;
      // Read right after init, so the sub-loader must build its scheme from this start element, as
      // the shown loaders do in xStartElement.
      IAuthScheme vAuthScheme = vSubLoader.getLoadedObject();
      vSvcDownload.addAuthScheme(vAuthScheme);
      // setDefault makes this Authenticator apply to the whole JVM, so these credentials serve any
      // connection that asks for them.
      if(vAuthScheme instanceof IAuthenticatorScheme) {
        Authenticator.getInstance().addAuthScheme((IAuthenticatorScheme)vAuthScheme);
      }
    }
    return vResult;
  }
  
}
