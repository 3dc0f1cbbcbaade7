/*
 * Holds an attribute whose value is passed to writeXmlFragment rather than writeText, inside an
 * attrXml element. It is the only attribute type in these files written that way.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrXml extends ItemAttrBase {

  protected String fValue = null;

  public ItemAttrXml(Item pItem, String pName) {
    super(pItem, pName);
  }

  @Override
  public String getAttrType() {
    return "Xml";
  }

  @Override
  public String getStringValue() {
    return fValue;
  }

  @Override
  public void setStringValue(String pValue) {
    fValue = pValue;
  }


  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("attrXml");
    pWriter.writeAttribute("nm",getAttrName());
    pWriter.writeEndOpenTag();
    // The value is handed on without any check, null included.
    pWriter.writeXmlFragment(getStringValue());
    pWriter.writeCloseTag("attrXml");
  }
}
