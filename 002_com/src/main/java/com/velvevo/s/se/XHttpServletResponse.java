/*
 * Holds the HTTP status and headers in memory until the response is first committed.
 * ensureCommitted then writes the request's HTTP/1.1 status line and every header ahead of the
 * body. A header value is a String until addHeader repeats its name, and from then on it is an
 * ArrayList. sendError and sendRedirect can run only before the commit; they drop all headers set
 * so far and write a short HTML body. Cookie, date-header and URL-encoding methods do nothing or
 * return their input unchanged.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import eu.velvevo.commons.mime.MimeMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class XHttpServletResponse extends XServletResponse implements HttpServletResponse {
    /**
     * Status-line prefix written as raw bytes.
     */
    protected static byte[] sHttp11Header = new byte[]{'H', 'T', 'T', 'P', '/', '1', '.', '1', ' '};

    protected XHttpServletRequest fReq;
    protected int fStatus = HttpServletResponse.SC_OK;
    /**
     * Keys are case-sensitive, so getCharacterEncoding only finds a header stored as exactly
     * "Content-Type".
     */
    protected HashMap<String, Object> fHeaders = new HashMap<String, Object>();

    public XHttpServletResponse(XHttpServletRequest request, XServletOutputStream servletOutputStream) {
        super(servletOutputStream);
        fReq = request;
    }

    public void addCookie(Cookie pCookie) {
    }

    public void addDateHeader(String pHeader, long pDate) {
    }

    public boolean containsHeader(String pHeader) {
        return fHeaders.get(pHeader) != null;
    }

    public String encodeRedirectUrl(String pUrl) {
        return pUrl;
    }

    public String encodeUrl(String pUrl) {
        return pUrl;
    }

    public void sendError(int status) throws IOException {
        // Once committed, the status line has already gone out and can no longer be changed.
        if (isCommitted())
            throw new IllegalStateException();
        setStatus(status);
        fHeaders.clear();
        setContentType("text/html");
        ServletOutputStream pOut = getOutputStream();
        pOut.println("<H1>Error " + status + "</H1>");
        pOut.close();
    }

    public void sendError(int pError, String pMessage) throws IOException {
        if (isCommitted())
            throw new IllegalStateException();
        // The message is not put in the status line. It appears only in the body, escaped through
        // HEncodingXml.
        setStatus(pError, pMessage);
        fHeaders.clear();
        setContentType("text/html");
        ServletOutputStream vOut = getOutputStream();
        vOut.println("<H1>Error " + pError + "</H1>");
        vOut.println(pMessage != null ? HEncodingXml.getTextValue(pMessage) : pMessage);
    }

    public void sendRedirect(String url) throws IOException {
        if (isCommitted())
            throw new IllegalStateException();
        setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        fHeaders.clear();
        if (url.indexOf("://") <= 0) {
            if (url.startsWith("/"))
                url = "http://" + fReq.getHeader("Host") + url;
            else
                url = "http://" + fReq.getHeader("Host") + fReq.getRequestURI().substring(0, fReq.getRequestURI().lastIndexOf('/') + 1) + url;
        }
        setHeader("Location", url);

        setContentType("text/html");
        ServletOutputStream vOut = getOutputStream();
        vOut.println("<P>Please go to <A HREF=\"" + url + "\">" + url + ".");
    }

    public void setDateHeader(String name, long pDate) {
    }

    public void addHeader(String pHeader, String pValue) {
        // A second addHeader for the same name turns "a" into the list ["a","b"], and later calls
        // append to that list. setHeader puts back a single String.
        Object vPrevVal = fHeaders.get(pHeader);
        if (vPrevVal == null) {
            fHeaders.put(pHeader, pValue);
        } else if (vPrevVal.getClass() == String.class) {
            ArrayList vList = new ArrayList(3);
            vList.add(vPrevVal);
            vList.add(pValue);
            fHeaders.put(pHeader, vList);
        } else {
            ((List) vPrevVal).add(pValue);
        }
    }

    public void setHeader(String name, String value) {
        fHeaders.put(name, value);
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, Integer.toString(value));
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, Integer.toString(value));
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    public void setStatus(int pStatus, String pMessage) {
        fStatus = pStatus;
    }

    public void setStatus(int status) {
        fStatus = status;
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public String getCharacterEncoding() {
        // Uses the charset parameter of the Content-Type set on this response, otherwise the
        // inherited default.
        String vContenType = (String) fHeaders.get("Content-Type");
        if (vContenType != null) {
            String vEnc = MimeMgr.extractCharsetFromContentType(vContenType);
            if (vEnc != null)
                return vEnc;
        }
        return super.getCharacterEncoding();
    }

    public void setContentLength(int length) {
        setIntHeader("Content-Length", length);
    }


    @Override
    protected void ensureCommitted() throws IOException {
        if (isCommitted())
            return;
        super.ensureCommitted();
        fReq.fStream.close(); // On ferme d'abord le stream en lecture
        fServletOuputStream.write(sHttp11Header);
        // The line carries no reason phrase, so 404 is written as "HTTP/1.1 404 " followed by the
        // line end.
        switch (fStatus) {
        case 200:
            fServletOuputStream.write('2');
            fServletOuputStream.write('0');
            fServletOuputStream.write('0');
            break;
        default:
            fServletOuputStream.print(fStatus);
        }
        fServletOuputStream.write(' ');
        fServletOuputStream.println();
        Iterator<Map.Entry<String, Object>> vIt = fHeaders.entrySet().iterator();

        while (vIt.hasNext()) {
            Map.Entry<String, Object> vEntry = (Map.Entry) vIt.next();
            Object vVal = vEntry.getValue();
            // A list value is written as one header line per element, all with the same name.
            // HashMap iteration order decides the order of the headers.
            if (vVal.getClass() == String.class) {
                fServletOuputStream.print(vEntry.getKey());
                fServletOuputStream.write(':');
                fServletOuputStream.write(' ');
                fServletOuputStream.println((String) vVal);
            } else {
                ArrayList vList = (ArrayList) vVal;
                for (int i = 0; i < vList.size(); i++) {
                    fServletOuputStream.print(vEntry.getKey());
                    fServletOuputStream.write(':');
                    fServletOuputStream.write(' ');
                    fServletOuputStream.println((String) vList.get(i));
                }
            }
        }
        // The empty line ends the header block, and body bytes follow.
        fServletOuputStream.println();
    }

}
