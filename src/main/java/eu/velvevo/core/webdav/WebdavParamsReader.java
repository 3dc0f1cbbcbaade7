/*
 * Turns a servlet request into the action and parameters of a WebdavDialogBase.
 * initDialogFromServlet first sets the resource path, the WebDAV root URL and the lock tokens for
 * every method, then branches on the HTTP method. Native WebDAV methods set a fixed action and
 * read their headers (Depth, Destination, Overwrite, Timeout) or their body. POST, GET or HEAD
 * with a query string, and unknown methods go through xInitFromServletHttp, which reads form
 * fields, multipart or not. PROPFIND bodies are parsed by xParsePropfind with a pooled SAX reader,
 * and small helpers convert header strings into depth, timeout and overwrite values.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecteur des requêtes d'un dialogue webdav (WebdavDialogBase), successeur de
 * com.velvevo.m.co.dialog.webdav.HInitParamsWebdav : la méthode http donne l'action (constantes
 * CDACTION_* de WebdavDialogBase), les en-têtes Depth, Destination et Overwrite et le corps donnent les
 * paramètres. Une requête de navigateur (POST, ou GET / HEAD avec queryString) donne ses paramètres
 * par formulaire : cdaction, param, PathRes, PathDest, Depth, Overwrite, Content.
 */
public class WebdavParamsReader extends ReaderParamsBase {

  /**
   * Form field names read by xInitFromServletHttp; the WebDAV headers of the same name are read
   * with literal strings instead.
   */
  public static final String PARAMNAME_DEPTH = "Depth";
  public static final String PARAMNAME_OVERWRITE = "Overwrite";
  public static final String PARAMNAME_PATHRES = "PathRes";
  public static final String PARAMNAME_PATHDEST = "PathDest";
  public static final String PARAMNAME_CONTENT = "Content";

  /**
   * Registered once at class load; initDialogFromServlet uses it to log each request's method and
   * URI when enabled.
   */
  public static TracePoint sTrace = TraceMgr.register(WebdavParamsReader.class.getName(), "Trace des requêtes webdav");

  /** L'action et les paramètres sont tous lus ici. */
  @Override
  public boolean isInitFromServletFullyHandled() {
    return true;
  }

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // Throws ClassCastException if the dialog is not a WebdavDialogBase.
    WebdavDialogBase vDialog = (WebdavDialogBase) pDialog;
    if (sTrace.isEnabled()) sTrace.publishDebug("Webdav request %s %s", pRequest.getMethod(), pRequest.getRequestURI());
    // Le chemin vient de l'uri brute : ses échappements (%20...) sont décodés, '+' reste '+'.
    String vPathRes = pResiduPath == null ? "/" : pResiduPath.indexOf('%') < 0 ? pResiduPath : URLDecoder.decode(pResiduPath.replace("+", "%2B"), pRequest.getCharacterEncoding() != null ? pRequest.getCharacterEncoding() : "UTF-8");
    vDialog.setParamPathRes(vPathRes);
    // Racine webdav : l'url de la requête sans le chemin de la ressource.
    String vUri = pRequest.getRequestURI();
    // The raw (undecoded) residue is searched in the raw request URI: "/app/dav/docs/a.txt" with
    // residue "/docs/a.txt" gives root "/app/dav". An empty or null residue makes the whole URI
    // the root.
    String vRawRes = pResiduPath != null ? pResiduPath : "";
    int vIdx = vRawRes.length() > 0 ? vUri.lastIndexOf(vRawRes) : -1;
    vDialog.setParamRootUrl(vIdx >= 0 ? vUri.substring(0, vIdx) : vUri);

    String vMethod = pRequest.getMethod();
    // Tokens from Lock-Token are collected first, then those from If are appended to the same
    // list; the list stays null when neither header names a token.
    vDialog.setParamLockTokens(xGetLockTokens(pRequest.getHeader("If"), xGetLockTokens(pRequest.getHeader("Lock-Token"), null)));
    if (vMethod.equals("POST")) {
      xInitFromServletHttp(vDialog, pRequest);
    } else if (vMethod.equals("GET") || vMethod.equals("HEAD")) {
      // A GET or HEAD carrying a query string is treated as a browser form rather than a plain
      // download.
      if (pRequest.getQueryString() != null) {
        xInitFromServletHttp(vDialog, pRequest);
      } else {
        vDialog.setCdAction(vMethod.equals("GET") ? WebdavDialogBase.CDACTION_GET : WebdavDialogBase.CDACTION_HEAD);
      }
    } else if (vMethod.equals("PROPFIND")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_PROPFIND_ALL);
      // Only PROPFIND accepts depth 1; a missing header gives 100.
      vDialog.setParamDepth(xGetDepth(pRequest.getHeader("Depth"), true));
      // getContentLength returns -1 when the length is unknown. The body is parsed only for a
      // positive length; otherwise the action stays PROPFIND_ALL.
      if (pRequest.getContentLength() > 0) xParsePropfind(vDialog, pRequest);
    } else if (vMethod.equals("PROPPATCH")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_PROPPATCH);
    } else if (vMethod.equals("MKCOL")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_MKCOL);
    } else if (vMethod.equals("COPY")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_COPY);
      // COPY accepts only 0 or infinity, so "1" gives 100.
      vDialog.setParamDepth(xGetDepth(pRequest.getHeader("Depth"), false));
      vDialog.setParamPathDest(xDecodeDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding()));
      vDialog.setParamOverwrite(xIsOverwrite(pRequest.getHeader("Overwrite")));
    } else if (vMethod.equals("MOVE")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_MOVE);
      // MOVE reads no Depth header; only the destination and overwrite flag are set.
      vDialog.setParamPathDest(xDecodeDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding()));
      vDialog.setParamOverwrite(xIsOverwrite(pRequest.getHeader("Overwrite")));
    } else if (vMethod.equals("DELETE")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_DELETE);
    } else if (vMethod.equals("OPTIONS")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_OPTIONS);
    } else if (vMethod.equals("LOCK")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_LOCK);
      vDialog.setParamDepth(xGetDepth(pRequest.getHeader("Depth"), false));
      // Timeout is in seconds, capped and defaulted by xGetTimeout.
      vDialog.setParamTimeout(xGetTimeout(pRequest.getHeader("Timeout")));
    } else if (vMethod.equals("UNLOCK")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_UNLOCK);
    } else if (vMethod.equals("PUT")) {
      // The body stream is handed over unread; the dialog must consume it while the request is
      // still open.
      vDialog.setCdAction(WebdavDialogBase.CDACTION_PUT);
      // Le flux doit être lu avant la fin de la requête.
      vDialog.setParamContent(pRequest.getInputStream());
    } else if (vMethod.equals("TRACE")) {
      vDialog.setCdAction(WebdavDialogBase.CDACTION_TRACE);
    } else {
      // Any other method is treated as a form request and defaults to the GET action when no
      // cdaction is given.
      xInitFromServletHttp(vDialog, pRequest);
    }
  }

  /**
   * Paramètres d'un formulaire (multipart ou non) ; cdaction vaut GET par défaut.
   */
  protected void xInitFromServletHttp(WebdavDialogBase pDialog, HttpServletRequest pRequest) throws Exception {
    // Multipart is detected from the request content type; other forms are read through
    // getParameter.
    if (FileUploadBase.isMultipartContent(new org.apache.commons.fileupload.servlet.ServletRequestContext(pRequest))) {
      // Default factory settings decide whether each uploaded item is held in memory or on disk.
      ServletFileUpload vUpload = new ServletFileUpload(new DiskFileItemFactory());
      // This encoding is applied only to PathRes and PathDest; the other text fields use
      // getString() with its default decoding.
      String vEncoding = pRequest.getCharacterEncoding() != null ? pRequest.getCharacterEncoding() : "UTF-8";
      // Fields are applied in the order received, so a repeated field overwrites the earlier value
      // and unknown names are ignored. Unlike the plain-form branch, no default action is set
      // here.
      for (FileItem vField : vUpload.parseRequest(pRequest)) {
        String vFieldName = vField.getFieldName();
        if (PARAMNAME_PATHRES.equals(vFieldName)) pDialog.setParamPathRes(vField.getString(vEncoding));
        else if (PARAMNAME_CONTENT.equals(vFieldName)) pDialog.setParamContent(vField.getInputStream());
        else if ("cdaction".equals(vFieldName)) pDialog.setCdAction(vField.getString().intern());
        else if ("param".equals(vFieldName)) pDialog.setParam(vField.getString());
        else if (PARAMNAME_DEPTH.equals(vFieldName)) pDialog.setParamDepth(xGetFormDepth(vField.getString()));
        else if (PARAMNAME_OVERWRITE.equals(vFieldName)) pDialog.setParamOverwrite(xIsOverwrite(vField.getString()));
        else if (PARAMNAME_PATHDEST.equals(vFieldName)) pDialog.setParamPathDest(vField.getString(vEncoding));
      }
    } else {
      String vCdAction = pRequest.getParameter("cdaction");
      // Interning lets the action string match constants compared by reference, as the == test in
      // xParsePropfind does.
      pDialog.setCdAction(vCdAction != null ? vCdAction.intern() : WebdavDialogBase.CDACTION_GET);
      pDialog.setParam(pRequest.getParameter("param"));
      pDialog.setParamDepth(xGetFormDepth(pRequest.getParameter(PARAMNAME_DEPTH)));
      pDialog.setParamOverwrite(xIsOverwrite(pRequest.getParameter(PARAMNAME_OVERWRITE)));
      String vPathRes = pRequest.getParameter(PARAMNAME_PATHRES);
      // PathRes from the form overrides the path from the URI only when the field is present.
      if (vPathRes != null) pDialog.setParamPathRes(vPathRes);
      pDialog.setParamPathDest(pRequest.getParameter(PARAMNAME_PATHDEST));
    }
  }

  /**
   * Corps d'un PROPFIND : &lt;propname/&gt; donne PROPFIND_NAME, &lt;prop&gt; donne PROPFIND_FILTER
   * avec les noms des propriétés demandées ; un corps illisible laisse PROPFIND_ALL.
   */
  protected void xParsePropfind(final WebdavDialogBase pDialog, HttpServletRequest pRequest) {
    // Taken from a shared pool and returned in finally, even when parsing fails.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      final List<String> vProps = new ArrayList<String>();
      vReader.setContentHandler(new DefaultHandler() {
        // fDepth counts open elements, with the root propfind element at 1; fInProp is true while
        // inside a depth-2 prop element.
        protected boolean fInProp = false;
        protected int fDepth = 0;

        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
          fDepth++;
          // Each direct child of prop is a requested property:
          // "<propfind><prop><getcontentlength/>" adds "getcontentlength". Deeper elements are
          // ignored.
          if (fInProp && fDepth == 3) vProps.add(pLocalName);
          else if (fDepth == 2 && "prop".equals(pLocalName)) {
            fInProp = true;
            pDialog.setCdAction(WebdavDialogBase.CDACTION_PROPFIND_FILTER);
          } else if (fDepth == 2 && "propname".equals(pLocalName)) pDialog.setCdAction(WebdavDialogBase.CDACTION_PROPFIND_NAME);
        }

        @Override
        public void endElement(String pUri, String pLocalName, String pQName) {
          // Closing any depth-2 element ends the prop section before the depth is decremented.
          if (fDepth == 2) fInProp = false;
          fDepth--;
        }
      });
      // Callbacks may change the dialog action during the parse, so the action is checked only
      // afterwards.
      vReader.parse(new InputSource(pRequest.getInputStream()));
      // Property names are attached only when a prop element was seen; for propname or allprop,
      // the collected list is discarded.
      if (pDialog.getCdAction() == WebdavDialogBase.CDACTION_PROPFIND_FILTER) pDialog.setParamProps(vProps);
    } catch (Exception e) {
      // Corps illisible : PROPFIND_ALL.
      pDialog.setCdAction(WebdavDialogBase.CDACTION_PROPFIND_ALL);
    } finally {
      // Always runs, so the pooled reader is never lost.
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /**
   * En-tête Depth : "0" donne 0, "1" donne 1 pour un PROPFIND ; toute autre valeur (ou son absence)
   * donne 100 (infini).
   */
  protected int xGetDepth(String pVal, boolean pAllowDepth1) {
    // "1" without pAllowDepth1 falls through to 100, as does "infinity" or null.
    if ("0".equals(pVal)) return 0;
    if (pAllowDepth1 && "1".equals(pVal)) return 1;
    return 100;
  }

  /**
   * Form depth always accepts 1, whatever the action.
   */
  protected int xGetFormDepth(String pVal) {
    if ("1".equals(pVal)) return 1;
    if ("0".equals(pVal)) return 0;
    return 100;
  }

  /**
   * Group 1 keeps the token without its angle brackets: "(<opaquelocktoken:abc>)" gives
   * "opaquelocktoken:abc".
   */
  protected static final Pattern sLockTokenPattern = Pattern.compile("<(opaquelocktoken:[^>]+)>");

  /** Ajoute à pList les jetons "&lt;opaquelocktoken:...&gt;" cités dans pVal. */
  protected List<String> xGetLockTokens(String pVal, List<String> pList) {
    // A null header leaves the list unchanged, which may still be null.
    if (pVal == null) return pList;
    Matcher vMatcher = sLockTokenPattern.matcher(pVal);
    while (vMatcher.find()) {
      // The list is created only on the first match, so callers get null rather than an empty list
      // when no token appears.
      if (pList == null) pList = new ArrayList<String>();
      pList.add(vMatcher.group(1));
    }
    return pList;
  }

  /** En-tête Timeout : "Second-n" donne n (au plus une semaine) ; sinon (Infinite, absent) une heure. */
  protected long xGetTimeout(String pVal) {
    if (pVal != null && pVal.startsWith("Second-")) {
      try {
        // Only the first comma-separated value counts: "Second-7200, Infinite" gives 7200, and
        // "Second-999999" is capped at 604800 (one week).
        return Math.min(Long.parseLong(pVal.substring(7).split(",")[0].trim()), 604800L);
      } catch (NumberFormatException e) {
        // Valeur illisible : une heure.
      }
    }
    // Fallback of one hour for Infinite, a missing header or an unparsable number.
    return 3600;
  }

  /** Seul "T" (casse ignorée) demande l'écrasement. */
  protected boolean xIsOverwrite(String pVal) {
    // A null or missing value gives false, so overwriting must be requested explicitly.
    return "T".equalsIgnoreCase(pVal);
  }

  /** Décode la destination si elle contient des échappements. */
  protected String xDecodeDestination(String pVal, String pEncoding) throws Exception {
    // Uses the same '+' protection as the resource path; a value without '%' is returned
    // unchanged.
    if (pVal != null && pVal.indexOf('%') >= 0) return URLDecoder.decode(pVal.replace("+", "%2B"), pEncoding != null ? pEncoding : "UTF-8");
    return pVal;
  }
}
