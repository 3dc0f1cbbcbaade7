/*
 * Holds a numeric attribute as a double plus a cached text form, written as the body of an attrNum
 * element.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

public class ItemAttrNumber extends ItemAttrBase   {

  protected String fValue = null;
  protected double fDoubleValue = 0D;

  public ItemAttrNumber(Item pItem, String pName) {
    super(pItem, pName);
  }

  @Override
  public String getAttrType() {
    return "Number";
  }

  @Override
  public String getStringValue() {
    if(fValue == null) {
      // With nothing set this gives "0.0" from the default 0, cached until the next
      // setDoubleValue.
      fValue = Double.toString(fDoubleValue);
    }
    return fValue;
  }

  @Override
  public double getDoubleValue() {
    return fDoubleValue;
  }


  @Override
  public void setStringValue(String pValue) {
    fValue = pValue;
    // The text is stored before parsing. If parsing throws (NumberFormatException, or
    // NullPointerException for null), the new text stays while fDoubleValue keeps its previous
    // number.
    fDoubleValue = Double.parseDouble(fValue);
  }

  @Override
  public void setDoubleValue(double pValue) {
    fDoubleValue = pValue;
    fValue = null;
  }

  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("attrNum");
    pWriter.writeAttribute("nm",getAttrName());
    pWriter.writeEndOpenTag();
    pWriter.writeText(getStringValue());
    pWriter.writeCloseTag("attrNum");

  }

}
