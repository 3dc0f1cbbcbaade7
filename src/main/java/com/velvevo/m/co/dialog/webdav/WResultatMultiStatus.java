package com.velvevo.m.co.dialog.webdav;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Webdav.
 *<p> Réponses pour les méthodes qui peuvent
 *envoyer un ou plusieurs rapports de type 'multistatus', c'est à dire des
 * assertions webdav avec code de réponse contextualisé pour un ensemble de ressources,
 * différent du traditionnel sendError (un seul rapport en erreur pour une méthode HTTP)
 *</p>
 * Ex. PROPFIND HTTP/1.1 avec un Depth: 1 sur un folder qui contient une ou
 * plusieurs sous ressources (fichier ou folder). La réponse est :
 * <p>
 * 
 * <pre>
 *  &lt;D:multistatus xmlns:D=&quot;DAV:&quot;&gt;
 *     &lt;D:response&gt;
 *     . ... propriétés du folder
 *     &lt;/D:response&gt;
 *     &lt;D:response&gt;
 *     . ... propriétés d'un fichier interne
 *     &lt;/D:response&gt;
 *     ... autant de D:response que de ressource interne ....
 *  &lt;/D:multistatus&gt;
 * </pre>
 * 
 * <p>
 * Cette classe assure donc l'encapsulation de telles réponses multiples à
 * charge à l'implémentation des classes qui en hérite de produire la liste des
 * réponses dans la méthode {@link #xWriteResponses(IXmlWriter)}
 *</p>
 * Code http de la réponse : 207
 */
public abstract class WResultatMultiStatus implements ISenderHttpResponse {

  /*------------------------------------------------------------------------------------------
   * CONSTANTES ET DONNEES STATIQUES
   *------------------------------------------------------------------------------------------*/

  /**Encodage par défaut du XML */
  public static String sEncodingXml = "iso-8859-1";
  
  /**Trace */
  public static TracePoint sTrace = TraceMgr.register(WResultatMultiStatus.class.getName(),
      "Trace les résultats 'multistatus' des requêtes webdav.");

  /*------------------------------------------------------------------------------------------
   * DATA
   *------------------------------------------------------------------------------------------*/

  /** L'encodage XML de la requête (sert aussi pour la réponse) */
  protected String fEncoding = null;
  
  /*------------------------------------------------------------------------------------------
   * METHODES DE ISenderHttpResponse
   *------------------------------------------------------------------------------------------*/

  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    //On positionne les headers habituels
    ServletBase.setHeaderNoCache(pResponse);
    
    // Encodage
    fEncoding = pRequest.getCharacterEncoding();
    // When the request declares no charset, the response uses sEncodingXml. The same encoding
    // feeds the Content-Type, the writer and the XML declaration, so all three agree.
    if (fEncoding == null) fEncoding = sEncodingXml;
    
    // Status Code : 207 Multi-Status
    pResponse.setStatus(207);
    
    pResponse.setContentType("text/xml; charset=".concat(fEncoding));
    
    
    IXmlWriter vXmlWriter = null;
    // The whole document is built in memory before sending. This gives an exact Content-Length,
    // and if xWriteResponses fails no body has been written.
    OutputStreamBlob vBuf = new OutputStreamBlob();
    try {
      Writer vWriter = new OutputStreamWriter(vBuf,fEncoding);
      vXmlWriter = new XmlWriterAppendable(vWriter);
      vXmlWriter.writeHeaderXml(fEncoding);
      
      vXmlWriter.writeStartTag("multistatus");
      // DAV: is the default namespace, so elements written by subclasses need no prefix.
      vXmlWriter.writeAttribute("xmlns","DAV:");
      vXmlWriter.writeEndOpenTag();

      xWriteResponses(vXmlWriter);
      
      vXmlWriter.writeCloseTag("multistatus");
      // Closing the writer flushes the encoded characters into the buffer. The length and content
      // are only complete after this.
      vWriter.close();
      // When tracing is on, the whole body is logged, decoded with the response encoding.
      if (sTrace.isEnabled()) LogMgr.publishTrace(vBuf.toString(fEncoding));
      
      // On envoie !
      pResponse.setContentLength((int) vBuf.getLength());
      vBuf.writeIn(pResponse.getOutputStream());
    } finally {
      // The buffer is released whether or not sending succeeded.
      vBuf.closeStream();
    }
  }
  
  /**
   * Cette méthode doit encoder la ou les réponses 'multistatus' attendues, par exemple si l'on doit donner le détail des propriétés d'un
   * dossier et de ses fils, des sous-fils, etc.
   * 
   * <pre>
   * . ... détail du 1er response
   * . ... détail du 2eme response
   *              .... etc
   * </pre>
   */
  public abstract void xWriteResponses(IXmlWriter pXmlWriter) throws Exception;
  
}
