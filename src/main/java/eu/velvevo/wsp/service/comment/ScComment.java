/*
 * Holds one comment's author, creation and update times, text and last editor, and writes them out
 * as an XML comment element or a JSON object. Optional fields are left out of the output while
 * they are null, so a comment built with only author and date has no update fields until
 * setUpdateTime or updateComment sets them.
 */
package eu.velvevo.wsp.service.comment;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

public class ScComment {
  private String fUser = null;
  private String fCreationTime = null;
  private String fUpdateTime = null;
  private String fContent = null;
  private String fUpdatedBy = null;

  public ScComment (String pAuthor,String pCreationDate, String pUpdateTime, String pContent) {
    fUser = pAuthor;
    // An empty author is stored as null so toXml leaves out the author attribute instead of
    // writing an empty one.
    if ("".equals(fUser)) fUser = null;
    fCreationTime = pCreationDate;
    fUpdateTime = pUpdateTime;
    fContent = pContent;
    fUpdatedBy = null;
  }

  /**
   * Leaves the update time and editor null; the text is filled later with initContent or
   * addContent.
   */
  public ScComment (String pAuthor,String pCreationDate) {
    fUser = pAuthor;
    if ("".equals(fUser)) fUser = null;
    fCreationTime = pCreationDate;
    fContent = null;
  }

  public void initContent (String pContent) {
    fContent = pContent;
  }

  public void setUpdateTime (String pUpdateTime) {
    fUpdateTime = pUpdateTime;
  }

  public void setUpdatedBy (String pUpdatedBy) {
    fUpdatedBy = pUpdatedBy;
  }

  public String getUser () {
    return fUser;
  }

  public void updateComment (String pNewContent,String pUpdateTime,String pUdatedBy) {
    fContent = pNewContent;
    fUpdateTime = pUpdateTime;
    // The editor is kept only when it differs from the author, so an author editing their own
    // comment clears updatedBy; pUdatedBy must not be null here.
    if(!pUdatedBy.equals(fUser)){
      fUpdatedBy = pUdatedBy;
    }else fUpdatedBy = null;
  }

  /**
   * Appends each piece, so text that arrives in several chunks builds up; the first chunk replaces
   * the null start.
   */
  public void addContent (String pContent) {
    if (fContent == null) fContent = pContent;
    else fContent+=pContent;
  }

  public void toXml (IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("comment");    
    if(fUser!=null) pWriter.writeAttribute("author",fUser);
    pWriter.writeAttribute("creationTime", fCreationTime);
    if(fUpdateTime!=null) pWriter.writeAttribute("updateTime", fUpdateTime);
    if(fUpdatedBy!=null) pWriter.writeAttribute("updatedBy", fUpdatedBy);
    pWriter.writeEndOpenTag();
    pWriter.writeText(fContent);
    pWriter.writeCloseTag("comment");
  }

  public void toJson (IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("user");
    pJson.valString(fUser);
    pJson.key("creationTime");
    pJson.valString(fCreationTime);
    if(fUpdateTime!=null) {
      pJson.key("updateTime");
      pJson.valString(fUpdateTime);
    }
    if(fUpdatedBy!=null) {
      pJson.key("updatedBy");
      pJson.valString(fUpdatedBy);
    }
    pJson.key("content");
    pJson.valString(fContent);
    pJson.endObject();
  }
}
