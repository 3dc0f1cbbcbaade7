/*
 * Holds a text attribute the same way as the string type, with no conversion, but serializes it as
 * the body of an attrTxt element.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrText extends ItemAttrBase {

  protected String fValue= null;

  public ItemAttrText(Item pItem, String pName) {
    super(pItem, pName);
  }

  @Override
  public String getAttrType() {
    return "Text";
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
    pWriter.writeStartTag("attrTxt");
    pWriter.writeAttribute("nm",getAttrName());
    pWriter.writeEndOpenTag();
    // The stored value goes straight to writeText, null included.
    pWriter.writeText(getStringValue());
    pWriter.writeCloseTag("attrTxt");
  }
}
