package com.velvevo.s.se;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.commons.log.LogMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Moteur de servlets minimal : des web-apps (HServletContext) déclarées par un fichier de type
 * web.xml (HWebAppLoader), et des requêtes HTTP lues sur un flux (une requête par connexion) puis
 * passées à la servlet dont un url-pattern correspond (la première déclarée). Il peut écouter un
 * port de la machine locale (hStart). Les moteurs sont retrouvés par leur code dans
 * HServletEngineMgr.
 */
public class HServletEngine {

  protected String fCode = null;

  /**
   * Kept in declaration order. It is read and modified only in synchronized methods.
   */
  protected List<HServletContext> fContexts = new ArrayList<HServletContext>();

  protected ServerSocket fServerSocket = null;

  protected Thread fListener = null;

  /**
   * @param pCode code du moteur (null : le moteur par défaut)
   */
  public HServletEngine(String pCode) {
    fCode = pCode;
  }

  public String hGetCode() {
    return fCode;
  }

  /**
   * Déclare une web-app vide.
   *
   * @param pContextPath "" pour la racine, sinon "/xxx"
   * @param pRootFolder dossier racine de la web-app (peut être null)
   */
  public synchronized HServletContext hAddServletContext(String pContextPath, File pRootFolder) {
    HServletContext vContext = new HServletContext(pContextPath, pRootFolder);
    // The engine is set before the context is added, so getContext works as soon as the context is
    // visible.
    vContext.fEngine = this;
    fContexts.add(vContext);
    return vContext;
  }

  /**
   * Déclare une web-app et lit ses servlets, init-params, servlet-mappings et mime-mappings dans
   * pWebXml.
   */
  public HServletContext hLoadWebApp(String pContextPath, File pRootFolder, URL pWebXml) throws Exception {
    // The context is declared before the web.xml is parsed, so it stays declared if parsing
    // throws.
    HServletContext vContext = hAddServletContext(pContextPath, pRootFolder);
    HWebAppLoader vLoader = new HWebAppLoader(vContext);
    vLoader.hSetSource(pWebXml);
    // The pooled reader is handed back in finally, on failure as well.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vReader);
      InputStream vIn = pWebXml.openStream();
      try {
        InputSource vSource = new InputSource(vIn);
        vSource.setSystemId(pWebXml.toExternalForm());
        vReader.parse(vSource);
      } finally {
        vIn.close();
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec au chargement de la web-app '%s' : %s", pContextPath, pWebXml);
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    return vContext;
  }

  /**
   * @return le contexte dont le chemin est le plus long préfixe (par segments) de pUri, null sinon.
   */
  public synchronized HServletContext hGetServletContext(String pUri) {
    HServletContext vResult = null;
    for (HServletContext vContext : fContexts) {
      String vPath = vContext.fContextPath;
      // "/app" matches "/app" and "/app/x" but not "/application". The root "" matches every URI.
      boolean vMatch = vPath.length() == 0 || (pUri.startsWith(vPath) && (pUri.length() == vPath.length() || pUri.charAt(vPath.length()) == '/'));
      // The strict comparison keeps the first declared context when two paths have the same
      // length.
      if (vMatch && (vResult == null || vPath.length() > vResult.fContextPath.length())) vResult = vContext;
    }
    return vResult;
  }

  /**
   * Lit une requête HTTP sur pIn, la passe à la servlet qui lui correspond et écrit la réponse dans
   * pOut (404 si aucune servlet ne correspond). pOut est fermé à la fin.
   *
   * @param pSocket connexion d'origine (adresse distante), peut être null
   */
  public void hServiceRequest(InputStream pIn, OutputStream pOut, Socket pSocket) throws Exception {
    XServletOutputStream vOut = new XServletOutputStream(pOut);
    XHttpServletRequest vReq = new XHttpServletRequest(new XServletInputStream(pIn), this, pSocket);
    XHttpServletResponse vResp = new XHttpServletResponse(vReq, vOut);
    try {
      HServletContext vContext = hGetServletContext(vReq.getRequestURI());
      XRequestDispatcher vDisp = vContext != null ? new XRequestDispatcher(vReq.getRequestURI(), vContext) : null;
      // The response is a 404 when there is no context, no mapping, or no initialized servlet.
      if (vDisp == null || vDisp.fServlet == null || vDisp.fServlet.hGetServlet() == null) {
        vResp.sendError(HttpServletResponse.SC_NOT_FOUND);
      } else {
        // The context and servlet path must be on the request before service, which reads them.
        vReq.fContext = vContext;
        vReq.fServletPath = vDisp.fServletPath;
        vDisp.fServlet.hGetServlet().service(vReq, vResp);
      }
      vResp.flushBuffer();
    } catch (ClientAbortException e) {
      // Le client a fermé la connexion : rien à lui répondre.
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec du traitement de la requ\u00eate %s", vReq.getRequestURI());
      // Once the response is committed, no error page can be sent, and the response is only
      // closed.
      if (!vResp.isCommitted()) vResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      vOut.close();
    }
  }

  /**
   * Ecoute pPort sur l'adresse locale (0 : un port libre) ; chaque connexion est servie par un thread.
   *
   * @return le port écouté
   */
  public synchronized int hStart(int pPort) throws IOException {
    // A second call returns the port already in use and ignores pPort.
    if (fServerSocket != null) return fServerSocket.getLocalPort();
    // The socket is bound to the loopback address only, with a queue of 50 pending connections.
    final ServerSocket vServer = new ServerSocket(pPort, 50, InetAddress.getLoopbackAddress());
    fServerSocket = vServer;
    fListener = new Thread("HServletEngine " + (fCode != null ? fCode : "") + ":" + vServer.getLocalPort()) {
      @Override
      public void run() {
        // hStop closes the socket, which makes accept throw and ends this loop.
        while (!vServer.isClosed()) {
          try {
            final Socket vSocket = vServer.accept();
            Thread vWorker = new Thread(getName() + " request") {
              @Override
              public void run() {
                try {
                  hServiceRequest(new BufferedInputStream(vSocket.getInputStream()), new BufferedOutputStream(vSocket.getOutputStream()), vSocket);
                } catch (Exception e) {
                  LogMgr.publishException(e);
                } finally {
                  try {
                    // The socket is closed after one request, which gives one request per
                    // connection.
                    vSocket.close();
                  } catch (IOException e) {
                  }
                }
              }
            };
            // Daemon threads do not keep the JVM running after the main thread ends.
            vWorker.setDaemon(true);
            vWorker.start();
          } catch (SocketException e) {
            // serveur fermé (hStop)
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    };
    fListener.setDaemon(true);
    fListener.start();
    return vServer.getLocalPort();
  }

  /** Arrête l'écoute et détruit les servlets initialisées. */
  public synchronized void hStop() throws IOException {
    if (fServerSocket != null) {
      fServerSocket.close();
      fServerSocket = null;
      fListener = null;
    }
    // Servlets are destroyed even when the engine was never started.
    for (HServletContext vContext : fContexts) {
      vContext.hDestroy();
    }
  }
}
