/*
 * Produces a facet for a workspace item by evaluating a configured XPath over the item's DOM to
 * get a location, then asking the universe's "download" service for data at that location. The
 * "outType" parameter picks the output. CONTENT, or no value, returns the downloaded content as a
 * one-shot node, optionally passed through the next chained transform. FILENAME returns the
 * service's file name for that location as UTF-8 bytes. fLocationXPath and fXPathNS are set by the
 * loader after construction.
 */
package eu.velvevo.facet.download;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPathAPI;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.util.TransformUtils;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.wsp.service.download.SvcDownload;

import org.w3c.dom.Document;

public class FacetDownload extends Facet {

  
  protected String fLocationXPath;
  
  protected String fXPathNS;
  
  public static final String PARAM_OUTPUT_TYPE = "outType";
  public static final String OUTTYPE_CONTENT = "CONTENT";
  public static final String OUTTYPE_FILENAME = "FILENAME";
  
  public FacetDownload(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, HTransformParams pParams) throws Exception {
    PrefixResolverStatic vResolver = new PrefixResolverStatic();
    // The configured namespace declarations are parsed first, then the "sc" prefix is bound to the
    // core namespace so the location XPath can use it.
    if(fXPathNS != null) vResolver.parseNsDecl(fXPathNS);
    vResolver.addPrefix("sc", "http://www.utc.fr/ics/scenari/v3/core");
    
    Document vDoc = TransformUtils.getDomFromSrc(pSrcItem);
    XObject vLocResult = XPathAPI.eval(vDoc, fLocationXPath, vResolver);
    // The XPath result is reduced to its string value, so a node set yields the text of its first
    // node.
    String vLocation = vLocResult.str();
    SvcDownload vSvcDownload = (SvcDownload)pSrcItem.getWorkspace().hGetRepository().getUniverse().getService("download");
    String vOutType = pParams != null ? pParams.hGetValueParam(PARAM_OUTPUT_TYPE) : null;
    ISrcNode vResult = null;
    if(vOutType == null || vOutType.equals(OUTTYPE_CONTENT)) {
      // Length and date unknown (-1): read by a GET, the content is sent whole, with no Content-Length of 0.
      vResult = new SrcNodeOneShot(vSvcDownload.getContent(vLocation), -1, -1L, null);
      HTransformParams vNext = pParams != null ? pParams.hGetNextTransform() : null;
      // The remaining transform in the chain is applied to the downloaded content, rebuilt from
      // its query string.
      if(vNext != null)  vResult = SrcFeatureTransform.transformAsNode(vResult, TfmParams.newTfmParamsByQueryString(vNext.hGetQueryStringFromThis(), null), true); 
    }
    else if(vOutType.equals(OUTTYPE_FILENAME)){
      String vFilename = vSvcDownload.getFilename(vLocation);
      
      OutputStreamBlob vBlob = new OutputStreamBlob();
      vBlob.write(vFilename.getBytes("UTF-8"));
      // The blob is closed before it is wrapped, so the node sees the complete file name.
      vBlob.close();
      vResult = new SrcNodeFromBlob(vBlob);
    }
    return vResult;
  }

}
