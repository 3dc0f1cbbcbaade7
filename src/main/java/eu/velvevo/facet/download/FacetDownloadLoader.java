/*
 * Reads the facet's module definition. Each "module" element creates a FacetDownload under its
 * code, registers it on the object type and copies the locationXPath and xpathNs attributes into
 * it. Any other element is accepted and ignored.
 */
package eu.velvevo.facet.download;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetDownloadLoader extends FacetLoader {

  protected FacetDownload fModule = null;
  
  public static final String ATT_LOCATION_XPATH = "locationXPath";
  public static final String ATT_XPATHNS = "xpathNs";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      fModule = new FacetDownload(fType, vCodeModule);
      fType.setModule(vCodeModule, fModule);
      
      fModule.fLocationXPath = pAttributes.getValue(ATT_LOCATION_XPATH);
      fModule.fXPathNS = pAttributes.getValue(ATT_XPATHNS);
    }
    return true;
  }

}
