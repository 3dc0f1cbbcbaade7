/*
 * Holds a plain string attribute with no conversion. Its value, null included, is passed as is to
 * writeText as the body of an attrStr element.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrString extends ItemAttrBase{

  protected String fValue = null;

  public ItemAttrString(Item pItem, String pName) {
    super(pItem, pName);
  }

  @Override
  public String getAttrType() {
    return "String";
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
    pWriter.writeStartTag("attrStr");
    pWriter.writeAttribute("nm",getAttrName());
    pWriter.writeEndOpenTag();
    // No null check here, unlike the Ref attribute's optional parts.
    pWriter.writeText(getStringValue());
    pWriter.writeCloseTag("attrStr");
  }
}
