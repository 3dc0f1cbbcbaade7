package com.velvevo.m.co.dialog.webdav;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Request parameters for a WebDAV dialog. Fields are filled either from WebDAV headers or, for
 * browser requests, from form fields.
 */
public class HInitParamsWebdav extends HInitParams{
	
	public static final String PARAMNAME_DEPTH = "Depth";
	public static final String PARAMNAME_OVERWRITE = "Overwrite";
	public static final String PARAMNAME_PATHRES = "PathRes";
	public static final String PARAMNAME_PATHDEST = "PathDest";
	public static final String PARAMNAME_CONTENT = "Content";
	
	/**
	 * Trace toutes les requêtes à un dialogue de type WebDav.Cette trace permet de suivre 
	 * visuellement les données en provenance d'un client WebDav.
	 */
	public static HTrace sTrace = HTraceMgr.hRegister(HInitParamsWebdav.class.getName(),"Trace toutes les requ\u00eates \u00e0 un dialogue de type WebDav.");
	
	/**
	 * Pool de parseurs en réserve.
	 */
	public static ArrayList sPoolSaxParsers = new ArrayList();
	
	// Chemin sur lequel va s'appliquer l'action
	public String fPathRessource = null;
	
	// Protocole utilisé : WebDav par défaut
	public boolean fProtocolDav = true;
	
	// Profondeur d'application de l'action.
	public int fDepth = 100;
	
	// Chemin destination pour ce déplacer une ressource
	public String fDestination = null;
	
	// Ecrasement éventuel de la destination
	public boolean fOverwrite = false;
	
	// Contenu envoyé par le client.
	public Object fContent = null;
	
	
	/**
	 * Maps the HTTP method to a dialog action and fills the fields. fProtocolDav ends up false for
	 * a Mozilla user agent, a POST, or a GET or HEAD with a query string. This decides how
	 * hExtractDestPath reads fDestination.
	 */
	public void hInitFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception{
		// Si la trace est active alors on affiche la requète
		if(sTrace.hIsActive()){
			xLogRequeteClient(pRequest);
		}
		// Déterminer si la requete provient d'un navigateur ou d'un client webdav
		String vUser = pRequest.getHeader("user-agent");
		if(vUser!=null && vUser.indexOf("Mozilla")>=0){
			fProtocolDav = false;
		}
		fPathRessource = pResiduPath;
		String vMethod = pRequest.getMethod();
		// POST is always treated as a browser form, whatever the user agent.
		if(vMethod.equals("POST")) {
			// Vient entièrement d'un navigateur
			fProtocolDav = false;
			// Récupérer le form Multiparts
			wInitFromServletHttp(pDialog, pRequest);
		} else if(vMethod.equals("GET")){
			// Une query string indique une requête HTTP classique
			if (pRequest.getQueryString() != null) {
				fProtocolDav = false;
				wInitFromServletHttp(pDialog, pRequest);
			} else {
				pDialog.hSetCdAction("GET");
			}
		}else if(vMethod.equals("HEAD")){
			// Une query string indique une requête HTTP classique
			if (pRequest.getQueryString() != null) {
				fProtocolDav = false;
				wInitFromServletHttp(pDialog, pRequest);
			} else {
				pDialog.hSetCdAction("HEAD");
			}
		}else if(vMethod.equals("PROPFIND")){
			pDialog.hSetCdAction("PROPFIND_ALL");
			// PROPFIND_ALL stays the action when there is no body, and also when parsing fails,
			// since the catch returns without changing it.
			wSetDepth(pRequest.getHeader("Depth"), "PROPFIND");
			// getContentLength() is -1 when the length is unknown, so a body without a known
			// length is not parsed.
			if(pRequest.getContentLength() > 0){
				XMLReader vReader = xGetXmlReader();
				try{
					vReader.setContentHandler(new XPropFindSaxHandler(pDialog));
					vReader.parse(new InputSource(pRequest.getInputStream()));
				}catch(Exception e){
					// En cas d'erreur de parsing XML on sort
					return;
				}finally{
					// The reader goes back to the pool even after a parse error.
					xFreeXmlReader(vReader);
				}
			}
		}else if(vMethod.equals("PROPPATCH")){
			pDialog.hSetCdAction("PROPPATCH");
		}else if (vMethod.equals("MKCOL")){
			pDialog.hSetCdAction("MKCOL");
		}else if (vMethod.equals("COPY")){
			pDialog.hSetCdAction("COPY");
			wSetDepth(pRequest.getHeader("Depth"),"COPY");
			wSetDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding());
			wSetOverwrite(pRequest.getHeader("Overwrite"));
		}else if (vMethod.equals("MOVE")){
			pDialog.hSetCdAction("MOVE");
			// MOVE reads no Depth header, so fDepth keeps its initial value of 100.
			wSetDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding());
			wSetOverwrite(pRequest.getHeader("Overwrite"));
		}else if (vMethod.equals("DELETE")){
			pDialog.hSetCdAction("DELETE");
		}else if (vMethod.equals("OPTIONS")){
			pDialog.hSetCdAction("OPTIONS");
		}else if (vMethod.equals("LOCK")){
			pDialog.hSetCdAction("LOCK");
		}else if (vMethod.equals("UNLOCK")){
			pDialog.hSetCdAction("UNLOCK");
		}else if(vMethod.equals("PUT")){
			pDialog.hSetCdAction("PUT");
			// The stream is only stored here. It must be read before the request ends.
			fContent = pRequest.getInputStream();
		}else if(vMethod.equals("TRACE")){
			pDialog.hSetCdAction("TRACE");
		}else{
			// Action par défaut
			wInitFromServletHttp(pDialog, pRequest);
		}
	}
	
	
	/**
	 * Reads the action and fields from a multipart form or from query and form parameters. In the
	 * multipart branch, a repeated field name lets the last one win. Fields that are absent keep
	 * their current values.
	 */
	protected void wInitFromServletHttp(IHDialog pDialog, HttpServletRequest pRequest) throws Exception{
		if(FileUploadBase.isMultipartContent(pRequest)){
			DiskFileUpload vFu = new DiskFileUpload();
			List vFields = vFu.parseRequest(pRequest);
			String vEncoding = pRequest.getCharacterEncoding() != null ? pRequest.getCharacterEncoding() : "UTF-8";
			for (int i=0;i<vFields.size();++i) {
				FileItem vField = (FileItem) vFields.get(i);
				String vFieldName = vField.getFieldName();
				if (PARAMNAME_PATHRES.equals(vFieldName)) {
					fPathRessource = vField.getString(vEncoding);
				} else if (PARAMNAME_CONTENT.equals(vFieldName)) {
					fContent = vField.getInputStream();
				} else if ("cdaction".equals(vFieldName)) {
					// Interned, so the action is the same instance as equal string literals.
					pDialog.hSetCdAction(vField.getString().intern());
				} else if ("param".equals(vFieldName)) {
					pDialog.hSetParam(vField.getString());
				} else if (PARAMNAME_DEPTH.equals(vFieldName)) {
					String vD = vField.getString();
					if ("1".equals(vD)) {
						fDepth = 1;
					} else if ("0".equals(vD)){
						fDepth = 0;
					} else {
						// Any Depth other than "0" or "1" gives 100.
						fDepth = 100;
					}
				} else if (PARAMNAME_OVERWRITE.equals(vFieldName)) {
					wSetOverwrite(vField.getString());
				} else if (PARAMNAME_PATHDEST.equals(vFieldName)) {
					fDestination = vField.getString(vEncoding);
				}
			}
		}else{
			String vCdAction = pRequest.getParameter("cdaction");
			if(vCdAction != null)
				vCdAction = vCdAction.intern();
			else vCdAction = "GET";
			pDialog.hSetCdAction(vCdAction);
			pDialog.hSetParam(pRequest.getParameter("param"));
			String vD = pRequest.getParameter(PARAMNAME_DEPTH);
			if ("1".equals(vD)) {
				fDepth = 1;
			} else if ("0".equals(vD)){
				fDepth = 0;
			} else {
				fDepth = 100;
			}
			wSetOverwrite(pRequest.getParameter(PARAMNAME_OVERWRITE));
			String vPathRes = pRequest.getParameter(PARAMNAME_PATHRES);
			// PathRes overrides the residual path only when given, whereas PathDest below is set
			// even when absent (null).
			if (vPathRes != null) {
				fPathRessource = vPathRes;
			}
			fDestination = pRequest.getParameter(PARAMNAME_PATHDEST);
		}
		
	}
	
	
	/**
	 * Récupère depth be la requète
	 * @throws Exception 
	 */
	protected void wSetDepth(String pVal, String pMethod) throws Exception{
		// Only PROPFIND keeps a depth of 1. For COPY, "1" gives 100, and so does a missing header.
		fDepth = 100; // valeur par défaut
		if (pVal != null){
			if (pVal.equals("0")){
				fDepth = 0;
			} else if ((pMethod == "PROPFIND") && pVal.equals("1")){
				// PROPFIND accepte une depth à 1
				fDepth = 1;
			} 
		}
	}

	protected void wSetDestination(String pVal, String pEncoding)throws Exception{
		fDestination = pVal;
		// Decodes only when escapes are present; '+' stays '+', e.g. "a%20b+c" gives "a b+c".
		// With no request encoding, UTF-8 is used.
		if(fDestination!=null && fDestination.indexOf('%')>=0)
			fDestination = URLDecoder.decode(fDestination.replace("+", "%2B"),pEncoding!=null?pEncoding:"UTF-8");
	}
	
	protected void wSetOverwrite(String pVal)throws Exception{
		// Only "T" or "t" sets true. "F", null or anything else resets to false.
		if("T".equalsIgnoreCase(pVal)){
			fOverwrite = true;
		}else{
			// Valeur par défaut
			fOverwrite = false;
		}
	}
	
	/**
	 * Récupère un XmlReader du pool ou en crée un nouveau.
	 * @return Instance XmlReader
	 * @throws Exception
	 */
	protected static final XMLReader xGetXmlReader() throws Exception {
		// The pool is shared by all requests, so it is only touched under its own lock.
		synchronized (sPoolSaxParsers) {
			int vSize = sPoolSaxParsers.size();
			if (vSize > 0) {
				return (SAXParser) sPoolSaxParsers.remove(vSize - 1);
			}
		}
		SAXParser vResult = new SAXParser();
		// External DTDs and entities are not fetched while parsing a client body.
		vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		vResult.setFeature("http://xml.org/sax/features/external-general-entities", false);
		vResult.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return vResult;
	}
	
	/**
	 * Rend un XmlReader au pool.
	 * @param pReader Reader à libérer
	 */
	protected static final void xFreeXmlReader(XMLReader pReader) {
		synchronized (sPoolSaxParsers) {
			((SAXParser)pReader).reset();
			sPoolSaxParsers.add(pReader);
		}
	}
	
	/**
	 * Log les informations de la requète cliente
	 * @param pRequest Requête à tracer
	 */
	protected void xLogRequeteClient(HttpServletRequest pRequest){
		System.out.println("***************************************************");
		System.out.println("Requete");
		System.out.println();
		System.out.println("Encoding : " + pRequest.getCharacterEncoding());
		System.out.println("Length : "+pRequest.getContentLength());
		System.out.println("Type : "+pRequest.getContentType());
		System.out.println();
		System.out.println("Parameters");
		Enumeration parameters = pRequest.getParameterNames();
		while (parameters.hasMoreElements()) {
			String paramName = (String) parameters.nextElement();
			String[] values = pRequest.getParameterValues(paramName);
			System.out.print(paramName + " : ");
			for ( int i = 0 ; i < values.length ; i++ ) {
				System.out.print(values[i] + ", ");
			}	
			System.out.println();
		}
		System.out.println();
		System.out.println("Protocol : "+pRequest.getProtocol());
		System.out.println("Address : "+pRequest.getRemoteAddr());
		System.out.println("Host : "+pRequest.getRemoteHost());
		System.out.println("Scheme : "+pRequest.getScheme());
		System.out.println("Server Name : "+pRequest.getServerName());
		System.out.println("Server Port : "+pRequest.getServerPort());
		System.out.println();
		System.out.println("Attributes");
		Enumeration attributes=pRequest.getAttributeNames();
		while (attributes.hasMoreElements()) {
			String attributeName = (String) attributes.nextElement();
			System.out.print(attributeName+" : ");
			System.out.println(pRequest.getAttribute(attributeName).toString());
		}
		System.out.println();
		System.out.println();
		System.out.println("HTTP Header Info");
		System.out.println();
		System.out.println("Authentication Type : "+pRequest.getAuthType());
		System.out.println("HTTP Method : "+pRequest.getMethod());
		System.out.println("Path Info : "+pRequest.getPathInfo());
		System.out.println("Path translated : "+pRequest.getPathTranslated());
		System.out.println("Query string : "+pRequest.getQueryString());
		System.out.println("Remote user : "+pRequest.getRemoteUser());
		System.out.println("Requested session id : "+pRequest.getRequestedSessionId());
		System.out.println("Request URI : "+pRequest.getRequestURI());
		System.out.println("Context path : "+ pRequest.getContextPath());
		System.out.println("Servlet path : "+pRequest.getServletPath());
		System.out.println("User principal : "+pRequest.getUserPrincipal());
		System.out.println();
		System.out.println("Headers : ");
		Enumeration headers = pRequest.getHeaderNames();
		while(headers.hasMoreElements()){
			String headerName = (String) headers.nextElement();
			System.out.print(headerName + " : ");
			// Les identifiants ne sont pas tracés
			System.out.println("authorization".equalsIgnoreCase(headerName) ? "***" : pRequest.getHeader(headerName));
		}
		System.out.println();
		System.out.println();
	}	
	
	
	/**
	 * Extrait le chemin destination relatif à l'URL du service
	 * @param pUrlService URL du service
	 * @return Chemin destination, ou null s'il n'est pas sous l'URL du service
	 */
	public String hExtractDestPath(String pUrlService)throws Exception{
		if(fProtocolDav){
			// La requète est WebDav
			if(!fDestination.startsWith(pUrlService))
					return null;
			return fDestination.substring(pUrlService.endsWith("/")? pUrlService.length() -1: pUrlService.length());
		}
		// La requète vient d'un navigateur
		return fDestination;
	}

	/**
	 * @see com.velvevo.m.co.dialog.HInitParams#hIsInitFromServletTotalManage()
	 */
	public boolean hIsInitFromServletTotalManage() {
		return true;
	}

	/**
	 * Handler SAX du corps d'une requête PROPFIND
	 */
	class XPropFindSaxHandler  extends DefaultHandler{

		/**
		 * Pour startElement
		 */
		private IHDialog fDialog = null;

		/**
		 * @param pDialog Dialogue à renseigner
		 */
		XPropFindSaxHandler(IHDialog pDialog){
			fDialog = pDialog;
		}

		/**
		 * Cette fonction est lancée par le parseur SAX quand un noeud est trouvé
		 * @see org.xml.sax.helpers.DefaultHandler#
		 * startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
			// Test si Namespace équivaut à DAV
			if ("DAV:".equals(pNamespaceURI)) {
		        // allprop and propname drop any property list. prop starts a new list, and each
		        // later element is appended as a triple of namespace, local name and qualified
		        // name. For example, <D:getetag/> adds "DAV:", "getetag", "D:getetag".
		        if (pLocalName.equals("allprop")) {
		        	fDialog.hSetCdAction("PROPFIND_ALL");
					fContent = null;
		        } else if (pLocalName.equals("propname")) {
		        	fDialog.hSetCdAction("PROPFIND_NAME");
		        	fContent = null;
		        } else if (pLocalName.equals("prop")) {
		        	fDialog.hSetCdAction("PROPFIND_FILTER");
					fContent = new ArrayList(30);
		        } else if (fContent!=null) {
		        	((List)fContent).add("DAV:");
		        	((List)fContent).add(pLocalName);
		        	((List)fContent).add(pQName);
		        }
			} else if (fContent!=null) {
	        	((List)fContent).add(pNamespaceURI);
	        	((List)fContent).add(pLocalName);
	        	((List)fContent).add(pQName);
	        }
		}	
	}

}
