/*
 * Builds a SvcPing for the root element of a service declaration and declares it in the universe
 * under the element's code attribute. Every other element is handled by SvcLoaderBase.
 */
package eu.velvevo.core.service.ping;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcPingLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement( String pUri, String pLocalName, String pQName, Attributes pAttributes ) throws Exception {
    boolean vResult = true;
    if( isRootElt() ) {
      String vCode = pAttributes.getValue( "code" );
      try {
        fCurrentService = new SvcPing();
        fCurrentService.declareInUniverse( fUnivers, vCode );
      } catch (Exception e) {
        // A null code is passed to declareInUniverse as it is. Whatever is thrown is published,
        // and vResult stays true, so parsing goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    } else {
      vResult = super.xStartElement( pUri, pLocalName, pQName, pAttributes );
    }
    return vResult;
  }

}
