/*
 * SAX handler that fills an HServletContext from a web-app descriptor. A servlet element creates
 * an XRegisteredServlet and registers it at once, and its nested name, class and init-params are
 * then filled in. A servlet-mapping binds its url-patterns to a servlet declared earlier under the
 * same name. A mime-mapping adds an extension-to-type pair to the context. Text is collected only
 * between the start and the end of a value tag, and a context must be set before parsing because
 * the servlet, mapping and mime tags use it.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandlerBase;

import eu.velvevo.commons.log.LogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HWebAppLoader extends HInitAppSaxHandlerBase {

	/**
	 * Both element callbacks compare pLocalName with these constants using ==, so a tag matches
	 * only when the parser passes the same String instance as these literals.
	 */
	public static final String TAG_WEBAPP = "web-app", TAG_SERVLET = "servlet", TAG_SERVLETNAME = "servlet-name", TAG_SERVLETCLASS = "servlet-class", TAG_INITPARAM = "init-param",
			TAG_PARAMNAME = "param-name", TAG_PARAMVALUE = "param-value", TAG_SERVLETMAPPING = "servlet-mapping", TAG_URLPATTTERN = "url-pattern", TAG_MIMEMAPPING = "mime-mapping",
			TAG_EXTENSION = "extension", TAG_MIMETYPE = "mime-type";

	protected HServletContext fCurrentContext = null;

	protected XRegisteredServlet fCurrentServlet = null;

	/**
	 * fCurrentParamName holds an init-param name inside a servlet, and the servlet-name of the
	 * current mapping outside one.
	 */
	protected String fCurrentParamName = null, fCurrentExtension = null;

	/**
	 * Reused for every value tag and cleared at the start of each one.
	 */
	protected StringBuffer fBuf = new StringBuffer(256);

	protected boolean fReadCharactters = false;

	public HWebAppLoader() {
	}

	public HWebAppLoader(HServletContext pContext) {
		fCurrentContext = pContext;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// Returns true for the tags this handler knows and false for all others.
		if (TAG_SERVLET == pLocalName) {
			fCurrentServlet = new XRegisteredServlet(fCurrentContext);
			fCurrentContext.hAddRegisteredServlet(fCurrentServlet);
		} else if (TAG_SERVLETCLASS == pLocalName) {
			fBuf.setLength(0);
			fReadCharactters = true;
		} else if (TAG_SERVLETNAME == pLocalName) {
			fBuf.setLength(0);
			fReadCharactters = true;
		} else if (TAG_PARAMNAME == pLocalName) {
			fBuf.setLength(0);
			fReadCharactters = true;
		} else if (TAG_PARAMVALUE == pLocalName) {
			fBuf.setLength(0);
			fReadCharactters = true;
		} else if (TAG_URLPATTTERN == pLocalName) {
			fBuf.setLength(0);
			fReadCharactters = true;
		} else if (TAG_EXTENSION == pLocalName) {
			fBuf.setLength(0);
			fReadCharactters = true;
		} else if (TAG_MIMETYPE == pLocalName) {
			fBuf.setLength(0);
			fReadCharactters = true;
		} else
			return false;
		return true;
	}

	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		// Closing a container element resets its state first. A servlet-mapping resets
		// fCurrentParamName because it keeps the mapped servlet's name there.
		if (TAG_SERVLET == pLocalName) {
			fCurrentServlet = null;
		} else if (TAG_INITPARAM == pLocalName) {
			fCurrentParamName = null;
		} else if (TAG_SERVLETMAPPING == pLocalName) {
			fCurrentParamName = null;
		} else if (TAG_MIMEMAPPING == pLocalName) {
			fCurrentExtension = null;
		}

		if (!fReadCharactters)
			return;

		// The same tag is handled by context. Inside <servlet>, servlet-name names the servlet;
		// outside it, servlet-name is kept as the key for the url-patterns that follow.
		if (fCurrentServlet != null && TAG_SERVLETCLASS == pLocalName) {
			fCurrentServlet.fClassServlet = fBuf.substring(0).trim();
			fReadCharactters = false;
		} else if (fCurrentServlet != null && TAG_SERVLETNAME == pLocalName) {
			fCurrentServlet.fName = fBuf.substring(0).trim();
			fReadCharactters = false;
		} else if (fCurrentServlet != null && TAG_PARAMNAME == pLocalName) {
			fCurrentParamName = fBuf.substring(0).trim();
			fReadCharactters = false;
		} else if (fCurrentServlet != null && fCurrentParamName != null && TAG_PARAMVALUE == pLocalName) {
			String vValue = fBuf.substring(0).trim();
			fCurrentServlet.hGetServletConfig().fInitParams.put(fCurrentParamName, vValue);
			fReadCharactters = false;
		} else if (fCurrentServlet == null && TAG_SERVLETNAME == pLocalName) {
			fCurrentParamName = fBuf.substring(0).trim();
			fReadCharactters = false;
		} else if (fCurrentServlet == null && fCurrentParamName != null && TAG_URLPATTTERN == pLocalName) {
			String vPattern = fBuf.substring(0).trim();
			// A mapping to a name not yet declared logs an error and skips the pattern, so each
			// servlet must appear before its mappings.
			XRegisteredServlet vServlet = fCurrentContext.hGetRegisteredServlet(fCurrentParamName);
			if (vServlet != null)
				vServlet.xAddPattern(vPattern);
			else {
				LogMgr
						.publishException("Définition incorrect d'un servlet-mapping dans la webb-app '" + fCurrentContext.fContextPath + "' : la servlet '" + fCurrentParamName
								+ "' n'a pas été déclarée.");
			}
			fReadCharactters = false;
		} else if (TAG_EXTENSION == pLocalName) {
			fCurrentExtension = fBuf.substring(0).trim();
			fReadCharactters = false;
		} else if (fCurrentExtension != null && TAG_MIMETYPE == pLocalName) {
			String vMimeType = fBuf.substring(0).trim();
			fCurrentContext.hAddMimeType(fCurrentExtension, vMimeType);
			fReadCharactters = false;
		}
	}

	@Override
	public void characters(char pChars[], int pStart, int pLength) throws SAXException {
		// SAX may deliver one text node across several calls, so the pieces are appended until the
		// end tag.
		if (fReadCharactters)
			fBuf.append(pChars, pStart, pLength);
	}
}
