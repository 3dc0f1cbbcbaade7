/*
 * Records one problem report (type, code, message, details) and points to the next one through
 * fNext. A chain of these forms a singly linked list, which XIterator walks from a given head. The
 * setters cap text lengths: code at 80 characters, message at 450, details at 3800. Each problem
 * serializes as a pb XML element or a JSON object using the same short keys, except that details
 * are the XML body and a "details" key in JSON.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.wsp.item.IItemProblem;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ItemProblem implements IItemProblem, IJsonisable {

  protected String fType = null;
  protected String fCode = null;
  protected String fMsg = null;
  protected String fContent = null;
  /**
   * Next problem in the chain, or null at the tail. ItemAttrRef sets it directly when prepending.
   */
  protected ItemProblem fNext = null;



  static public class XIterator implements Iterator {
    protected ItemProblem fCurrentProblem = null;

    public XIterator(ItemProblem pProblem) {
      fCurrentProblem = pProblem;
    }
    @Override
    public boolean hasNext() {
      return fCurrentProblem != null;
    }

    @Override
    public Object next() {
      // Past the end this throws NoSuchElementException. Links are read as iteration goes, so
      // changes to later links are followed.
      Object vRes = fCurrentProblem;
      if (vRes == null)
        throw new NoSuchElementException();
      fCurrentProblem = fCurrentProblem.fNext;
      return vRes;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  public ItemProblem(String pType, String pCode, String pMessage, String pContent) {
    fType = pType;
    // Goes through the setters so constructor values are truncated too; the type is stored as
    // given.
    wSetCode(pCode);
    wSetMessage(pMessage);
    wSetContent(pContent);
  }


  @Override
  public String getProblemType() {
    return fType;
  }

  @Override
  public String getProblemCode() {
    return fCode;
  }

  @Override
  public String getProblemMessage() {
    return fMsg;
  }

  @Override
  public String getProblemDetails() {
    return fContent;
  }

  @Override
  public void writeXml(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag("pb");
    // These attributes are passed even when null; only the details decide between a text body and
    // an empty element.
    pXmlWriter.writeAttribute("typ", getProblemType());
    pXmlWriter.writeAttribute("cd", getProblemCode());
    pXmlWriter.writeAttribute("msg", getProblemMessage());
    String vContentPb = getProblemDetails();
    if(vContentPb != null){
      pXmlWriter.writeEndOpenTag();
      pXmlWriter.writeText(vContentPb);
      pXmlWriter.writeCloseTag("pb");
    }else{
      pXmlWriter.writeEndEmptyTag();
    }
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("typ").valString(getProblemType());
    pJson.key("cd").valString(getProblemCode());
    // JSON leaves out msg and details when they are null but always writes typ and cd.
    if (getProblemMessage() != null){
      pJson.key("msg").valString(getProblemMessage());
    }
    String vContentPb = getProblemDetails();
    if(vContentPb != null){
      pJson.key("details").valString(vContentPb);
    }
    pJson.endObject();
  }

  // tronque les valeurs trop longues

  public void wSetCode(String pCode) {
    if (pCode != null) {
      // For example, a 100-character code keeps its first 80 characters, and null stays null. The
      // message and content setters below work the same way with their own limits.
      if (pCode.length() > 80) {
        fCode = pCode.substring(0, 80);
      } else {
        fCode = pCode;
      }
    } else {
      fCode = null;
    }
  }

  public void wSetMessage(String pMsg) {
    if (pMsg != null) {
      if (pMsg.length() > 450) {
        fMsg = pMsg.substring(0, 450);
      } else {
        fMsg = pMsg;
      }
    } else {
      fMsg = null;
    }
  }

  public void wSetContent(String pContent) {
    if (pContent != null) {
      if (pContent.length() > 3800) {
        fContent = pContent.substring(0, 3800);
      } else {
        fContent = pContent;
      }
    } else {
      fContent = null;
    }
  }

  public ItemProblem wGetNextProblem() {
    return fNext;
  }

  public void wSetNextProblem(ItemProblem pProblem) {
    fNext = pProblem;
  }

  public Iterator wIterator(){
    // Iteration starts at this problem, so it is the first element returned.
    return new XIterator(this);
  }
}
