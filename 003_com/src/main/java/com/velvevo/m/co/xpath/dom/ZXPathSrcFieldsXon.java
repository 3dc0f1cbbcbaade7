package com.velvevo.m.co.xpath.dom;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Champs d'un noeud source (comme srcFields()) en XON : un document dont la racine est l'objet &lt;o&gt;.
 * <UL><LI>Param 1 : clés des champs<LI>Param 2 : noeud source ou chemin (à défaut la source courante)</UL>
 */
public class ZXPathSrcFieldsXon extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[2];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 1 || pArgNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 2) throw new WrongNumberArgsException("1 or 2");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDatasCollector vFields = xFillFields(pCtx);
    if (vFields == null) return XOBJECT_NULL;
    StringBuilder vBuf = new StringBuilder();
    xWriteFields(vFields, new XonSerializer(vBuf));
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    return new XNodeSet(vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(vBuf.toString()))));
  }

  /** Les champs (clés séparées par des blancs, des virgules ou '*') du noeud source. */
  protected IDatasCollector xFillFields(XPathContext pCtx) throws Exception {
    ISrcNode vNode = wGetRefSrcNode(pCtx, xArg(pCtx, 1));
    if (vNode == null) return null;
    List<String> vKeys = new ArrayList<String>();
    for (String vKey : xArg(pCtx, 0).str().split("[\\s,*]+")) if (vKey.length() > 0) vKeys.add(vKey);
    IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vKeys);
    SrcFeatureFields.fillFields(vNode, vFields);
    return vFields;
  }

  /** Ecrit les champs remplis comme un objet. */
  protected static void xWriteFields(IDatasCollector pFields, IJsonSerializer pSer) throws Exception {
    pSer.startObject();
    pFields.startIterate();
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        pSer.key(vKey);
        pSer.val(vValue);
      }
    }
    pSer.endObject();
  }
}
