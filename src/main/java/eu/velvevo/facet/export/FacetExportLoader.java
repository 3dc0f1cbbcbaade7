/*
 * Reads the facet's module definition. Each "module" element creates a FacetExport under its code
 * attribute and registers it on the object type. Any other element is accepted without effect.
 */
package eu.velvevo.facet.export;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetExportLoader extends FacetLoader {

  protected FacetExport fModule = null;


  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      fModule = new FacetExport(fType, vCodeModule);
      fType.setModule(vCodeModule, fModule);

    }
    return true;
  }

}
