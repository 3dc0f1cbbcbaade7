package com.velvevo.m.co.xpath.dom;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * Champs d'un noeud source (srcUri, srcSt, srcDt... : SrcFeatureFields) en objet JSON.
 * <UL><LI>Param 1 : clés des champs<LI>Param 2 : noeud source ou chemin (à défaut la source courante)</UL>
 */
public class ZXPathSrcFields extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathSrcFields() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDatasCollector vFields = xFillFields(pCtx);
    // A missing source node gives the null object, not an empty JSON object.
    if (vFields == null) return XOBJECT_NULL;
    StringBuilder vBuf = new StringBuilder();
    // The serializer appends to vBuf, so the buffer holds the whole object once xWriteFields
    // returns.
    xWriteFields(vFields, new JsonSerializer(vBuf));
    return new XString(vBuf.toString());
  }

  /** Les champs (clés séparées par des blancs, des virgules ou '*') du noeud source. */
  protected IDatasCollector xFillFields(XPathContext pCtx) throws Exception {
    ISrcNode vNode = wGetRefSrcNode(pCtx, xArg(pCtx, 1));
    if (vNode == null) return null;
    List<String> vKeys = new ArrayList<String>();
    // Keys split on runs of whitespace, commas or '*'. A leading separator yields an empty first
    // token, which is dropped: " srcUri, *srcSt" gives [srcUri, srcSt].
    for (String vKey : xArg(pCtx, 0).str().split("[\\s,*]+")) if (vKey.length() > 0) vKeys.add(vKey);
    IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vKeys);
    SrcFeatureFields.fillFields(vNode, vFields);
    return vFields;
  }

  /** Ecrit les champs remplis comme un objet. */
  protected static void xWriteFields(IDatasCollector pFields, IJsonSerializer pSer) throws Exception {
    // Takes the serializer interface, so the same code writes both JSON and XON.
    pSer.startObject();
    pFields.startIterate();
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      // Fields without a value are left out, not written as null, so the object lists only filled
      // keys.
      if (vValue != null) {
        pSer.key(vKey);
        pSer.val(vValue);
      }
    }
    pSer.endObject();
  }
}
