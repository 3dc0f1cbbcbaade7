/*
 * Streams a resource body, taken from either an InputStream or an IByteStream, as the reply to a
 * GET or HEAD request. It also sets the length, type, modification date, location, ETag, download
 * name and any extra headers. A single byte range from the Range header is honoured when no status
 * was forced and the length is known: the output is wrapped in a range filter and the reply
 * becomes 206. An ETag that matches If-None-Match turns the reply into 304 with no body. The
 * stream is closed in a finally block after sending.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamRangeFilter;
import eu.velvevo.commons.util.collections.CouplesObjectObject;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRespGet implements ISenderHttpResponse {
  public static TracePoint sTraceMultiRange = TraceMgr.register(HttpRespGet.class.getName() + ":multi-range", null, false); 

  /**
   * -1 means no status was forced, and only then is the Range header read.
   */
  protected int fStatus = -1;
  /**
   * -1 means the length is unknown, which disables ranges and gives a null ETag when no positive
   * date is set.
   */
  protected long fLength = -1;
  /**
   * The default 0 still passes the >= 0 test at send time, so Last-Modified is sent unless a
   * negative value is set.
   */
  protected long fLastModifDate = 0;

  protected String fContentLocation;
  /**
   * Holds an InputStream or an IByteStream; every use checks with instanceof to pick between
   * writeIn/closeStream and StreamUtils.write/close.
   */
  protected Object fStream;
  protected String fDownloadNameFile;
  protected String fContentType;
  
  /**
   * Inclusive byte offsets that parseRange fills in; they are only meaningful after it returns
   * true.
   */
  protected int fRangeStartOffset;
  protected int fRangeEndOffset;
  
  //Permet d'ajouter facilement des hearders à la réponse. 
  protected CouplesObjectObject<String, String> fHeaders;

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    try {
      ServletBase.setHeaderNoCache(pResponse);
      OutputStream vRespOutputStream = pResponse.getOutputStream();
      String vRange = fStatus == -1 ?  pRequest.getHeader("Range") : null; // Seules les requêtes sans status imposé supportent Range 
      if (vRange != null && parseRange(vRange)) { // demande d'un range pour la réponse?
        OutputStreamRangeFilter vRespOutputStreamRange =  new OutputStreamRangeFilter(vRespOutputStream, fRangeStartOffset, fRangeEndOffset);
        pResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        // Both ends are inclusive, so a range of 0-499 sends 500 bytes.
        pResponse.setContentLength(fRangeEndOffset - fRangeStartOffset + 1);
        // For example, "bytes 0-499/1000" gives the full length after the slash.
        pResponse.setHeader("Content-Range", "bytes " + fRangeStartOffset + "-" + fRangeEndOffset + "/" + fLength);
        pResponse.setHeader("Accept-Ranges", "bytes");
        vRespOutputStream = vRespOutputStreamRange;
      } else  if (fLength >= 0) { // le range n'est pas accepté, mais la longeur est connue -> on passe pour autant le length
        if (fStatus > 0) {
          pResponse.setStatus(fStatus);
        }
        // Pour une HEAD, on doit passer la longeur, même si on n'a pas de stream.
        if (fStream != null || pRequest.getMethod().equals("HEAD")) {
          pResponse.setContentLength((int) fLength);
        }
        // On déclare qu'on accepte le range
        pResponse.setHeader("Accept-Ranges", "bytes");
      } else { // le range n'est pas accepté
        if (fStatus > 0) {
          pResponse.setStatus(fStatus);
        }
        pResponse.setHeader("Accept-Ranges", "none");
      }
      // A null content type is sent as an empty string.
      pResponse.setContentType(fContentType == null ? "" : fContentType);
      if (fLastModifDate >= 0) {
        pResponse.setDateHeader("Last-Modified", fLastModifDate);
      }
      if (fContentLocation != null) {
        pResponse.setHeader("Content-Location", fContentLocation);
      }
      String vEtag = xGetETag();
      if (vEtag != null) {
        pResponse.setHeader("Etag", vEtag);
      }
      if (fHeaders != null) {
        for (int i = 0; i < fHeaders.size(); i++) {
          pResponse.addHeader(fHeaders.getKeyByIndex(i), fHeaders.getValueByIndex(i));
        }
      }
      if (fDownloadNameFile != null) {
        //Les espaces sont supprimés du nom du fichier de téléchargement
        pResponse.setHeader("Content-Disposition", "attachment;filename=" + (fDownloadNameFile.replaceAll("\\s", "")));
      }
      // This check runs after every header is set, so a 304 overrides a 206 or a forced status and
      // skips the body.
      if (vEtag != null && vEtag.equals(pRequest.getHeader("If-None-Match"))) {
        // 304 Not Modified
        pResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      } else if (fStream != null && !pRequest.getMethod().equals("HEAD")) {
        if (fStream instanceof IByteStream){
          ((IByteStream)fStream).writeIn(vRespOutputStream);
        }else{
          StreamUtils.write((InputStream)fStream, vRespOutputStream);
        }
      }
    } catch (Exception e) {
      // Rethrown unchanged, so the finally block closes the stream and the caller still sees the
      // failure.
      throw e;
    } finally {
      // Because the stream is closed here on every path, an instance can send its body only once.
      if(fStream!=null){
        if (fStream instanceof IByteStream){
          ((IByteStream)fStream).closeStream();
        }else{
          ((InputStream)fStream).close();
        }
      }
    }
  }
  
  /**
   * Writes only the body, with no headers or range handling, to any stream, then closes the
   * source.
   */
  public void writeDialogResult(IDialog pDialog, OutputStream pStream) throws Exception {
   if(fStream!=null){
     if (fStream instanceof IByteStream){
       IByteStream vByteStream = (IByteStream)fStream;
       vByteStream.writeIn(pStream);
       vByteStream.closeStream();
     }else{
       InputStream vInputStream = (InputStream)fStream;
       StreamUtils.write(vInputStream, pStream);
       vInputStream.close();
     }
   }
  }

  public String getDownloadNameFile() {
    return fDownloadNameFile;
  }

  public String getContentLocation() {
    return fContentLocation;
  }

  public String getContentType() {
    return fContentType;
  }

  public long getLastModifDate() {
    return fLastModifDate;
  }

  public long getLength() {
    return fLength;
  }

  /**
   * Releases the source when the reply is never sent, since only the send and write methods close
   * it otherwise.
   */
  public void close() throws Exception {
    if(fStream!=null){
      if (fStream instanceof IByteStream){
        ((IByteStream)fStream).closeStream();
      }else{
        ((InputStream)fStream).close();
      }
    }
  }

  public void setContentLocation(String pContentLocation) {
    fContentLocation = pContentLocation;
  }

  public void setDownloadNameFile(String pDownloadNameFile) {
    fDownloadNameFile = pDownloadNameFile;
  }

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  public void setInputStream(InputStream pInputStream) {
    fStream = pInputStream;
  }

  public void setStream(IByteStream pStream) {
    fStream = pStream;
  }

  public void setLength(long pLength) {
    fLength = pLength;
  }

  public void setLastModifDate(long pLastModifDate) {
    fLastModifDate = pLastModifDate;
  }

  public void addHeader(String pKey, String pValue) {
    if (fHeaders == null) {
      fHeaders = new CouplesObjectObject<String, String>();
    }
    fHeaders.addCouple(pKey, pValue);
  }

  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }

  /**
   * The ETag is built from the length and the date; for example, a length of 1000 and a date of
   * 5000 give "\"1000-5000\"".
   */
  protected String xGetETag() {
    if (fLength < 0 && fLastModifDate <= 0) {
      return null;
    }
    return "\"" + fLength + "-" + fLastModifDate + "\"";
  }
  
  
  
  /**
   * Returns true only for a single "bytes=" range that fits within fLength, and sets the two
   * offsets in that case. Every rejection returns false, so the full body is sent.
   */
  protected boolean parseRange(String pRange) {
    try {
      if (fLength < 0) {
        if (sTraceMultiRange.isEnabled()) {
          sTraceMultiRange.publishDebug("Range requested without Content-Length in the response:" + pRange);
        }
        return false;
      }
      if (pRange.indexOf(',') >= 0) {
        // Multiple range
        if (sTraceMultiRange.isEnabled()) {
          sTraceMultiRange.publishDebug("Multi-range not implemented: " + pRange);
        }
        return false; // Pas implémenté.
      }
      if (!pRange.startsWith("bytes=")) {
        if (sTraceMultiRange.isEnabled()) {
          sTraceMultiRange.publishDebug("Range type unkonwn: " + pRange);
        }
        return false; // Type inconnu.
      }
      // The search for the dash starts at index 6, just past "bytes=".
      int vDash = pRange.indexOf('-', 6);
      if (vDash < 0) {
        if (sTraceMultiRange.isEnabled()) {
          sTraceMultiRange.publishDebug("Range not well-formed: " + pRange);
        }
        return false; // Ca va pas.
      }
      String vFirst = pRange.substring(6, vDash).trim();
      String vLast = pRange.substring(vDash + 1).trim();
      if (vFirst.length() == 0) {
        if (vLast.length() == 0) {
          if (sTraceMultiRange.isEnabled()) {
            sTraceMultiRange.publishDebug("Range not well formed: " + pRange);
          }
          return false; // Rien du tout.
        }
        // This is a suffix range. With a length of 1000, "bytes=-200" gives 800 to 999, and
        // "bytes=-5000" is clamped to 0 to 999.
        fRangeStartOffset = (int)Math.max(0, (fLength - Integer.parseInt(vLast)));
        fRangeEndOffset = ((int)fLength) - 1;  // byte-range-spec = first-byte-pos "-" [last-byte-pos] donc [last-byte-pos] inclusif
      } else {
        // With a length of 1000, "bytes=100-" gives 100 to 999, and "bytes=100-5000" clamps the
        // end to 999.
        fRangeStartOffset = Integer.parseInt(vFirst);
        fRangeEndOffset = (int)(vLast.length() == 0 ? fLength - 1 : Math.min(fLength - 1, Integer.parseInt(vLast)));  // byte-range-spec = first-byte-pos "-" [last-byte-pos] donc [last-byte-pos] inclusif
      }
      // A start past the end, such as "bytes=1200-" with a length of 1000, gives 1200 to 999 and
      // is rejected.
      if (fRangeEndOffset >= fRangeStartOffset) {
        return true;
      }
      if (sTraceMultiRange.isEnabled()) {
        sTraceMultiRange.publishDebug("Range not well defined : " + pRange);
      }
    } catch (Exception e) {
      if (sTraceMultiRange.isEnabled()) {
        LogMgr.publishException(e, "Range invalid : " + pRange, ILogMsg.LogType.Info);
      }else{
        LogMgr.removeException(e);
      }
    }
    return false;
  }
}
