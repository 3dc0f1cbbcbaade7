/*
 * Holds a date attribute either as formatted text or as a Date, deriving the missing form lazily
 * through the shared date format and caching it. Each setter clears the other form, so a stale
 * copy is never returned.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.lang.TunneledException;

import java.util.Date;

public class ItemAttrDate extends ItemAttrBase   {

  protected String fValue = null;
  protected Date fDateValue = null;

  public ItemAttrDate(Item pItem, String pName) {
    super(pItem, pName);
  }

  @Override
  public String getAttrType() {
    return "Date";
  }

  @Override
  public String getStringValue() {
    // Formats only when no text is cached; with neither form set the result stays null.
    if(fValue == null && fDateValue != null) {
      fValue = ObjectConverter.sDateFormat.get().format(fDateValue);
    }
    return fValue;
  }

  @Override
  public Date getDateValue() {
    // Empty text is not parsed and yields null. A parse failure is rethrown unchecked, and a
    // successful result is cached.
    if(fDateValue == null && fValue != null && fValue.length() > 0) {
      try {
        fDateValue = ObjectConverter.sDateFormat.get().parse(fValue);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    return fDateValue;
  }


  @Override
  public void setDateValue(Date pValue) {
    fDateValue = pValue;
    fValue = null;
  }

  @Override
  public void setStringValue(String pValue) {
    fValue = pValue;
    fDateValue = null;
  }


  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("attrDate");
    pWriter.writeAttribute("nm",getAttrName());
    pWriter.writeEndOpenTag();
    // Writes the text form, formatting the Date first if only the Date was set.
    pWriter.writeText(getStringValue());
    pWriter.writeCloseTag("attrDate");
  }
}
