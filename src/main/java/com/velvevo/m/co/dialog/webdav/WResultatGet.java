/*
 * Sends a stream as the body of a WebDAV GET answer, either whole or as one byte range. Callers
 * first set the stream, length, type, date and names through the setters. sendDialogResult then
 * writes the headers, checks the Range and If-None-Match request headers and copies the stream;
 * writeDialogResult instead copies it to any output stream. The stream, an IByteStream or an
 * InputStream, is closed after sending, so each instance delivers its content once.
 */
package com.velvevo.m.co.dialog.webdav;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamRangeFilter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Webdav
 *<p>Permet d'envoyer en tant que réponse le contenu d'un flux d'entrée (Inputstream ou IByteStream)
 *<p>En deux versions : classique et range
 *<p>L'ETag est calculée à partir de la taille et de la date de modification.
 */
public class WResultatGet implements ISenderHttpResponse {

  /*------------------------------------------------------------------------------------------
   * DATA
   *------------------------------------------------------------------------------------------*/

  /** taille du contenu (sans la partie d'entête)         */
  protected long fLength = -1;
  
  /** date de mise à jour du contenu éventuelle         */
  protected long fLastModifDate = 0;
  
  /** path du contenu éventuel                          */
  protected String fContentLocation = null;
  
  /** flux du contenu, fermé après l'envoi : IByteStream ou InputStream    */
  protected Object fStream = null;
  
  /** nom du fichier pour le téléchargement */
  protected String fDownloadNameFile = null;
  
  /** Type mime du contenu  */
  protected String fContentType = null;
  
  /**
   * Inclusive byte offsets set by parseRange from the Range header; they are meaningful only after
   * that call.
   */
  protected int fRangeStartOffset;
  protected int fRangeEndOffset;



  /*------------------------------------------------------------------------------------------
   * METHODES D'ISenderHttpResponse
   *------------------------------------------------------------------------------------------*/
  
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    try {
      //On positionne les headers habituels
      ServletBase.setHeaderNoCache(pResponse);
  
      OutputStream vRespOutputStream = pResponse.getOutputStream();
      
      // Eventuellement support range
      String vRange = pRequest.getHeader("Range");
      if (vRange != null) {
        // For a single range, the status becomes 206 and the output is wrapped so only the bytes
        // from start to end pass. With fLength 1000 and a range of 200 to 499, Content-Length is
        // 300 and Content-Range reads bytes 200-499/1000. A malformed range throws before any
        // status is set.
        parseRange(vRange);
        // Create ranged the output stream
        OutputStreamRangeFilter vRespOutputStreamRange = new OutputStreamRangeFilter(vRespOutputStream, fRangeStartOffset, fRangeEndOffset);
        pResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        pResponse.setContentLength(fRangeEndOffset - fRangeStartOffset + 1);
        pResponse.setHeader("Content-Range", "bytes " + fRangeStartOffset + "-" + fRangeEndOffset + "/" + fLength);
        pResponse.setHeader("Accept-Ranges", "bytes");
        vRespOutputStream = vRespOutputStreamRange;
      }
      else {
        // Without a Range header, a known length is sent as Content-Length and ranges are
        // advertised. With the default -1, clients are told ranges are not accepted.
        if (fLength >= 0) {
          pResponse.setContentLength((int)fLength);
          pResponse.setHeader("Accept-Ranges", "bytes");
        }
        else {
          pResponse.setHeader("Accept-Ranges", "none");
        }
      }
      
      // Si le type mime n'a pas été défini, laisse le client le définir ('' au lieu de nul)
      pResponse.setContentType(fContentType == null ? "" : fContentType);
      
      // Any value that is not negative is sent, including the default 0.
      if (fLastModifDate >= 0) pResponse.setDateHeader("Last-Modified",fLastModifDate);
      if (fContentLocation != null) pResponse.setHeader("Content-Location", fContentLocation);
      
      String vEtag = xGetETag();
      
      if (vEtag != null) pResponse.setHeader("Etag", vEtag);
      
      // Whitespace is removed from the name, so "my file.txt" becomes "myfile.txt".
      if(fDownloadNameFile!=null) pResponse.setHeader("Content-Disposition","attachment;filename="+fDownloadNameFile.replaceAll("\\s",""));
         
      // The ETag must equal If-None-Match exactly. On a match the status is 304 and no body is
      // written, though the stream is still closed below.
      if (vEtag != null && vEtag.equals(pRequest.getHeader("If-None-Match"))) {
        pResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED); //le contenu n'a pas changé
      } else if (fStream != null) {
        // The stream type decides the copy: an IByteStream writes itself, and an InputStream is
        // copied by StreamUtils.
        if (fStream instanceof IByteStream) { 
          ((IByteStream)fStream).writeIn(vRespOutputStream);
        } else {
          StreamUtils.write((InputStream) fStream, vRespOutputStream);
        }  
      }  
    } catch (Exception e) {
      throw e;
    } finally {
      // The stream is closed whether or not sending succeeded, so a second send finds it closed.
      if (fStream != null) {
        if (fStream instanceof IByteStream) { 
          ((IByteStream)fStream).closeStream();
        } else {
          ((InputStream) fStream).close();
        }  
      }  
    }
  }

  public void writeDialogResult(IDialog pDialog, OutputStream pStream) throws Exception {
    // Copies the whole content without range handling or headers, then closes the stream. Nothing
    // is written when no stream was set.
    if(fStream != null){
      if (fStream instanceof IByteStream) {
        IByteStream vByteStream = ((IByteStream)fStream);
        vByteStream.writeIn(pStream);
        vByteStream.closeStream();
      } else {
        InputStream vInputStream = (InputStream) fStream;
        StreamUtils.write(vInputStream, pStream);
        vInputStream.close();
      }  
    }
  }


  /*------------------------------------------------------------------------------------------
   * METHODES D'ACCES AUX DONNEES
   *------------------------------------------------------------------------------------------*/
  
  public String hGetDownloadNameFile(){
    return fDownloadNameFile;
  }
  
  public String hGetContentLocation(){
    return fContentLocation;
  }
  
  public String hGetContentType(){
    return fContentType;
  }
  
  public long hGetLength(){
    return fLength;
  }
  
  public void hClose() throws Exception {
    // Closes the stream without sending anything.
    if(fStream != null) {
      if (fStream instanceof IByteStream) { 
        ((IByteStream)fStream).closeStream();
      } else {
        ((InputStream) fStream).close();
      }  
    }
  }
  
  /*------------------------------------------------------------------------------------------
   * METHODES DE CONSTRUCTION
   *------------------------------------------------------------------------------------------*/
  public void hSetContentLocation(String pContentLocation){
    fContentLocation = pContentLocation;
  }
  
  public void hSetDownloadNameFile(String pDownloadNameFile){
    fDownloadNameFile = pDownloadNameFile;
  }
  
  public void hSetContentType(String pContentType){
    fContentType=pContentType;
  }

  public void hSetInputStream(InputStream pInputStream){
    fStream = pInputStream;
  }

  
  public void hSetStream(IByteStream pStream) {
    fStream = pStream;
  }
  
  
  public void hSetLength(long pLength){
    fLength = pLength;
  }
  
  public long hGetLastModifDate(){
    return fLastModifDate;
  }
  
  /**
   * @param pLastModifDate La valeur pour {@link #fLastModifDate}
   */
  public void hSetLastModifDate(long pLastModifDate){
    fLastModifDate=pLastModifDate;
  }
  
  protected String xGetETag() {
    // There is no ETag only when both the length and the date are unknown. Otherwise it is the
    // quoted length and date: length 1000 and date 5000 give "1000-5000" in quotes, and an unknown
    // part shows as -1 or 0.
    if (fLength < 0 && fLastModifDate <= 0) return null;
    return "\""+fLength+"-"+fLastModifDate+"\"";
  }
  
  /*------------------------------------------------------------------------------------------
   * UTILITAIRES
   *------------------------------------------------------------------------------------------*/

  protected void parseRange(String pRange) {
    // A range needs the total length to compute its end. Multi-range requests and units other than
    // bytes are refused with ScException.
    if (fLength < 0) throw new ScException("Range requested without Content-Length in the response.");
    if (pRange.indexOf(',') >= 0) throw new ScException("Multi-range not implemented.");
    if (!pRange.startsWith("bytes=")) throw new ScException("Range type unkonwn.");
    int vDash = pRange.indexOf('-',6);
    if (vDash < 0 ) throw new ScException("Range not well-formed : " + pRange );
    String vFirst = pRange.substring(6,vDash).trim();
    String vLast = pRange.substring(vDash + 1).trim();
    // A suffix range counts from the end. With fLength 1000, bytes=-200 gives 800 to 999, and
    // bytes=-5000 clamps the start to 0.
    if (vFirst.length() == 0) {
      if (vLast.length() == 0) throw new ScException("Range not well formed : " + pRange); 
      fRangeStartOffset = (int)Math.max(0, fLength - Integer.parseInt(vLast));
      fRangeEndOffset = (int)fLength - 1;
    } else {
      // An open end runs to the last byte, and an explicit end is capped at it. With fLength 1000,
      // bytes=100- and bytes=100-5000 both give 100 to 999.
      fRangeStartOffset = Integer.parseInt(vFirst);
      fRangeEndOffset = vLast.length() == 0 ? (int)fLength - 1 : (int)Math.min(fLength - 1, Integer.parseInt(vLast));
    }
    // A start beyond the content is caught here: bytes=1200- on 1000 bytes gives end 999, below
    // start 1200, and is rejected.
    if (fRangeEndOffset < fRangeStartOffset) throw new ScException("Range not well defined : " + pRange);
  }
}
