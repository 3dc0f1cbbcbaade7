/*
 * Holds a reference attribute: a target URI, optional parameter text, a validity flag set by
 * callers, and a singly linked list of ItemProblem records attached to it. New problems are pushed
 * at the head, so getProblems, writeXml and writeJson all visit them newest first along the same
 * fNext chain. The XML form shrinks to an empty element when there are neither params nor
 * problems.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;

import java.util.Iterator;

public class ItemAttrRef extends ItemAttrBase {
  public static String sCodeNull = "?"; //$NON-NLS-1$

  protected String fRefUri = IItemDef.URI_NULL;
  protected String fParams = null;
  protected ItemProblem fFirstProblem = null;
  protected Boolean fValid; //true or false or null (if not yet checked)

  public ItemAttrRef(Item pItem, String pName) {
    super(pItem, pName);
  }

  @Override
  public String getAttrType() {
    return "Ref";
  }

  @Override
  public String getStringValue() {
    return fRefUri;
  }

  @Override
  public final String getRefParams() {
    return fParams;
  }
  @Override
  public final Iterator getProblems() {
    // Returns an empty iterator when nothing was added, otherwise one that starts at the newest
    // problem.
    return fFirstProblem != null ? fFirstProblem.wIterator() : CollectionUtil.emptyIterator();
  }

  @Override
  public final void setRefParams(String pValue) {
    fParams = pValue;
  }

  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("attrRef");
    pWriter.writeAttribute("nm",getAttrName());
    // The URI is an attribute, so it is present even in the empty-element form.
    pWriter.writeAttribute("refUri",getRefUri());
    // Either extra part forces a full element with params and pbs children. Otherwise the start
    // tag is closed as empty.
    if(fParams != null || fFirstProblem != null) {
      pWriter.writeEndOpenTag();
      if(fParams != null) {
        pWriter.writeTag("params", fParams);
      }
      if(fFirstProblem != null) {
        pWriter.writeOpenTag("pbs");
        for (ItemProblem vPb = fFirstProblem; vPb != null; vPb = vPb.fNext) {
          vPb.writeXml(pWriter);
        }
        pWriter.writeCloseTag("pbs");
      }
      pWriter.writeCloseTag("attrRef");
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("nm").valString(getAttrName());
    pJson.key("type").valString(getAttrType());
    // JSON puts the URI under "value" instead of the XML refUri attribute, and also writes the
    // type.
    pJson.key("value").valString(getRefUri());
    if(fParams != null) {
      pJson.key("params").valString(fParams);
    }
    if(fFirstProblem != null) {
      pJson.key("pbs").startArray();
      for (ItemProblem vPb = fFirstProblem; vPb != null; vPb = vPb.fNext) {
        vPb.writeJson(pJson);
      }
      pJson.endArray();
    }
    pJson.endObject();
  }

  @Override
  public IItemProblem addError(String pCode, String pMessage, String pContent) {
    // Prepending takes constant time: after adding A and then B the chain is B, A. addWarning
    // below builds the chain the same way.
    ItemProblem vResult = new ItemProblem("Error", pCode, pMessage, pContent);
    vResult.fNext = fFirstProblem;
    fFirstProblem = vResult;
    return vResult;
  }

  @Override
  public IItemProblem addWarning(String pCode, String pMessage, String pContent) {
    ItemProblem vResult = new ItemProblem("Warning", pCode, pMessage, pContent);
    vResult.fNext = fFirstProblem;
    fFirstProblem = vResult;
    return vResult;
  }
  @Override
  public String getRefUri() {
    return fRefUri;
  }

  @Override
  public Boolean isRefValid() {
    return fValid;
  }

  @Override
  public void setRefUri(String pValue) {
    fRefUri = pValue;
  }

  @Override
  public void setRefUriValid(Boolean pValid) {
    fValid = pValid;
  }
}
