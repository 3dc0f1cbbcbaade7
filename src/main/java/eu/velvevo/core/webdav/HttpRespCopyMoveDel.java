/*
 * Collects per-resource results and writes each one as a response element inside the multistatus
 * body that the parent class builds. Each result has one or more hrefs, a status code and an
 * optional description. The optional URL prefix is added in front of every href only at write
 * time, so the stored hrefs stay relative.
 */
package eu.velvevo.core.webdav;

import com.velvevo.serializer.simple.IXmlWriter;

import java.util.ArrayList;
import java.util.List;

public class HttpRespCopyMoveDel extends HttpRespMultiStatus {
  /**
   * Stays null until addResponse or the sized constructor creates it, which is why countResponses
   * checks for null.
   */
  protected ArrayList fResponses = null; // liste de CopyMoveDelResponse
  
  protected String fUrlPrefix = null; 
  
  public class CopyMoveDelResponse {
    /**
     * Holds null, a single String, or a List once a second href is added, so the common one-href
     * case needs no list.
     */
    protected Object fHref = null;
    protected int fStatus = 0;
    protected String fDesc = null;
    
    public CopyMoveDelResponse() {}
    public CopyMoveDelResponse(String pHRef, int pStatus) {
      fHref = pHRef;
      fStatus = pStatus;
    }
    public int getRespStatus() {
      return fStatus;
    }
    public int countHRef() {
      // For example, with no href this gives 0, with "a" it gives 1, and with a list ["a","b"] it
      // gives 2.
      return fHref == null ? 0 : fHref instanceof String ? 1 : ((List)fHref).size();
    }
    public String getFirstHRef() {
      return fHref == null ? null : fHref instanceof String ? (String)fHref : (String)((List)fHref).get(0);
    }
    public List getListHRef() {
      // Returns null while only one href is stored, so callers check countHRef before using the
      // list.
      return fHref == null ? null : fHref instanceof List ? (List)fHref : null;
    }
    public String getDescription() {
      return fDesc;
    }
    public void setRespStatus(int pStatus) {
      fStatus = pStatus;
    }
    public void setDescription(String pDesc) {
      fDesc = pDesc;
    }
    /**
     * Adding "a" then "b" turns the String "a" into a list ["a","b"]; a third href is appended to
     * that same list.
     */
    public void addHref(String pHRef) {
      if (fHref == null) {
        fHref = pHRef;
      } else if (fHref instanceof List) {
        ((List)fHref).add(pHRef);
      } else {
        ArrayList vList = new ArrayList();
        vList.add(fHref);
        vList.add(pHRef);
        fHref = vList;
      }
    }
  }
  
  public HttpRespCopyMoveDel() {
    
  }
  
  public HttpRespCopyMoveDel(int pNbResponses) {
    fResponses = new ArrayList(pNbResponses);
  }
  
  public int countResponses() {
    return fResponses == null ? 0 : fResponses.size();
  }
  
  public List getResponses() {
    return fResponses;
  }

  public String getUrlPrefix() {
    return fUrlPrefix;
  }
  public void setUrlPrefix(String pUrlPrefix) {
    fUrlPrefix = pUrlPrefix;
  }
  
  public void addResponse(CopyMoveDelResponse pResp) {
    if (fResponses == null) {
      fResponses = new ArrayList();
    }
    fResponses.add(pResp);
  }

  @Override
  public void xWriteResponses(IXmlWriter pWriter) throws Exception {
    for (int i = 0; i < fResponses.size(); i++) {
      CopyMoveDelResponse vResponse = (CopyMoveDelResponse)fResponses.get(i);
      pWriter.writeOpenTag("response");
      
      
      // A single href is written directly because getListHRef gives null in that case.
      if (vResponse.countHRef() == 1) {
        pWriter.writeTag("href", fUrlPrefix == null ? vResponse.getFirstHRef() : fUrlPrefix + vResponse.getFirstHRef());
      } else {
        List vList = vResponse.getListHRef();
        for (int j = 0; j < vList.size(); j++) {
          if (fUrlPrefix == null) {
            pWriter.writeTag("href", (String)vList.get(j));
          } else {
            // The prefix and the href go in as two text pieces of one element, so they are not
            // joined into a new string.
            pWriter.writeOpenTag("href");
            pWriter.writeText(fUrlPrefix);
            pWriter.writeText((String)vList.get(j));
            pWriter.writeCloseTag("href");
          }
        }
      }

      // For example, a status of 404 is written as "HTTP/1.1 404 " followed by the WebDAV status
      // text for 404.
      pWriter.writeTag("status", "HTTP/1.1 " + vResponse.getRespStatus() + " " + WebdavConstant.getStatusText(vResponse.getRespStatus()));
      
      String vDesc = vResponse.getDescription();
      if (vDesc != null) {
        pWriter.writeTag("responsedescription", vDesc);
      }
      pWriter.writeCloseTag("response");
    }
  }
}
