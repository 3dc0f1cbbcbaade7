/*
 * Reads a published definition: the root element creates a new AddIdSrcSystem as the current
 * system, and every nested element goes to the base wrapper loader.
 */
package eu.velvevo.src.impl.addid;

import com.velvevo.src.system.SrcSystemWrapperLoaderBase;

import org.xml.sax.Attributes;

public class AddIdSrcSystemLoader extends SrcSystemWrapperLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentSystem = new AddIdSrcSystem();
      return true;
    }
    else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }

}
