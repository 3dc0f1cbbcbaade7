package eu.velvevo.wsp.wspsvc;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

/**
 * Base des chargeurs de services d'atelier (élément &lt;service code="" type="classe du chargeur"&gt; d'un type d'atelier) :
 * l'élément racine crée le service (xNewService) et lui donne son code ; les sous-classes lisent leurs éléments propres.
 */
public abstract class WspSvcLoaderBase extends FragmentSaxHandlerBase implements IObjectLoader<IWspService.IWspServiceInternal> {

  /**
   * Null until the root element has been read; getLoadedObject returns it as is.
   */
  protected WspSvcBase fService = null;

  protected abstract WspSvcBase xNewService() throws Exception;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
      if (vCode == null) throw LogMgr.newException("Attribute 'code' of workspace service is missing.");
      fService = xNewService();
      fService.setSvcCode(vCode);
      return true;
    }
    // false tells subclasses the element is not handled yet, so they can test their own elements.
    return false;
  }

  @Override
  public IWspService.IWspServiceInternal getLoadedObject() {
    return fService;
  }
}
