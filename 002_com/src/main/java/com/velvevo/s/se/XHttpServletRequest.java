/*
 * Parses an HTTP request from the connection's input stream while it is being constructed. It
 * reads the request line into method, path, query and protocol, then reads header lines up to the
 * first bare CRLF line, and for a urlencoded POST it also reads the body. Parameters from the
 * query string and from that body go into the same fParameters map. Content-Length, Content-Type
 * and Host also fill inherited fields. Header lookups are case-insensitive. The session, cookie
 * and authentication methods return fixed null or false values.
 */
package com.velvevo.s.se;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class XHttpServletRequest extends XServletRequest implements HttpServletRequest {
    /**
     * Charset that HUrl.decodeURI is given when it decodes both query-string parameters and
     * urlencoded POST body parameters.
     */
    protected String fQSEncoding = "utf-8"; // Voir si les navigateurs "codent" bien les query string encodé en "utf-8"
    protected String fMethod = null;
    protected String fUri = null;
    protected String fQuery = null;
    /**
     * CASE_INSENSITIVE_ORDER makes "Host" and "host" one key. Each occurrence of a repeated header
     * adds to the same Vector in arrival order.
     */
    protected TreeMap<String, Vector<String>> fHeaders = new TreeMap<String, Vector<String>>(String.CASE_INSENSITIVE_ORDER);
    protected String fServletPath = null;
    /**
     * Used only to resolve the client's address and host name.
     */
    protected Socket fSocket = null;

    /**
     * The scheme is set to "http" before parsing because an absolute-form request URI can replace
     * it. Parsing consumes the stream up to the end of the headers, plus the body for a urlencoded
     * POST, so a malformed request fails the constructor.
     */
    public XHttpServletRequest(XServletInputStream pInputStream, HServletEngine pSe, Socket pSocket) throws Exception {
        fScheme = "http";
        fSocket = pSocket;
        xInitFromStream(pInputStream, pSe);
    }

    @Override
    public String getMethod() {
        return fMethod;
    }

    @Override
    public String getRequestURI() {
        return fUri;
    }

    @Override
    public String getQueryString() {
        return fQuery;
    }

    /**
     * Returns only the first value of a repeated header, or null when the header was never sent.
     */
    public String getHeader(String h) {
        Vector v;
        if ((v = fHeaders.get(h)) != null)
            return (String) v.elementAt(0);
        return null;
    }

    /**
     * Returns -1 when the header is missing or is not a decimal int, so "abc" gives -1, the same
     * as an absent header.
     */
    public int getIntHeader(String h) {
        String v = getHeader(h);
        if (v == null)
            return -1;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns null rather than an empty Enumeration when the header is absent.
     */
    public Enumeration getHeaders(String h) {
        Vector v;
        if ((v = fHeaders.get(h)) != null)
            return v.elements();
        return null;
    }

    public Enumeration getHeaderNames() {
        return Collections.enumeration(fHeaders.keySet());
    }

    public String getAuthType() {
        return null;
    }

    public String getContextPath() {
        return fContext != null ? fContext.fContextPath : null;
    }

    public Cookie[] getCookies() {
        return null;
    }

    public long getDateHeader(String pHeader) {
        return 0;
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    @Override
    public String getRemoteAddr() {
        // InetAddress.getHostName may do a reverse name lookup, while getRemoteAddr only formats
        // the numeric address.
        return fSocket.getInetAddress().getHostAddress();
    }

    @Override
    public String getRemoteHost() {
        return fSocket.getInetAddress().getHostName();
    }

    public String getRequestedSessionId() {
        return null;
    }

    @Override
    public StringBuffer getRequestURL() {
        StringBuffer vResult = new StringBuffer();
        String vScheme = getScheme();
        int vPort = getServerPort();

        vResult.append(vScheme);
        vResult.append("://");
        vResult.append(getServerName());

        if ((vScheme.equals("http") && vPort != 80) || (vScheme.equals("https") && vPort != 443)) {
            vResult.append(':');
            vResult.append(vPort);
        }

        vResult.append(getRequestURI());

        return vResult;
    }

    public String getServletPath() {
        return fServletPath;
    }

    public HttpSession getSession() {
        return null;
    }

    public HttpSession getSession(boolean pCreate) {
        return null;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isUserInRole(String pRole) {
        return false;
    }

    protected void xInitFromStream(XServletInputStream pStream, HServletEngine pSe) throws Exception {
        // This encoding turns the bytes of the request line and of the header lines into strings.
        String vEncoding = getCharacterEncoding();
        fStream = pStream;
        {
            // A pooled 4096-byte buffer that is handed back to the pool at the end of parsing.
            byte[] vBuf = PoolBuffers.popBytes4096();
            // A count equal to the buffer length means the line may go on. For a 5000-byte line,
            // the first read returns 4096, the buffer grows to 8192, and the next readLine appends
            // the remaining 904 bytes after the ones already held.
            int vNbChars = fStream.readLine(vBuf, 0, vBuf.length);
            // A count of zero or less means the stream ended before any request line.
            if (vNbChars <= 0)
                throw new IOException("Request missing");
            while (vNbChars == vBuf.length) {
                byte[] vNewBuf = new byte[vBuf.length * 2];
                System.arraycopy(vBuf, 0, vNewBuf, 0, vBuf.length);
                vBuf = vNewBuf;
                vNbChars += fStream.readLine(vBuf, vNbChars, vBuf.length - vNbChars);
            }

            // parse method
            int vBeginWord = 0;
            // Words are split by a single space, CR or LF. The helper returns the index of that
            // delimiter, which is also the exclusive end of the word.
            int vEndNextWord = xGetEndNextWord(vBuf, vBeginWord, vNbChars);
            if (vEndNextWord == vBeginWord)
                throw new IOException("Request has no method");

            // The method is upper-cased, so "post" still matches the POST check made later when
            // reading the body.
            fMethod = new String(vBuf, vBeginWord, vEndNextWord - vBeginWord, vEncoding).toUpperCase();

            // parse URI
            vBeginWord = vEndNextWord + 1;
            // Starts one byte past the previous delimiter, so two spaces in a row give an empty
            // URI and the exception below.
            vEndNextWord = xGetEndNextWord(vBuf, vBeginWord, vNbChars);
            if (vEndNextWord <= vBeginWord)
                throw new IOException("Request has no URI");

            fUri = new String(vBuf, vBeginWord, vEndNextWord - vBeginWord, vEncoding);
            int vIdxScheme = fUri.startsWith("/") ? -1 : fUri.indexOf("://");
            int vIdxFirstQs = fUri.indexOf('?');
            if (vIdxScheme > 0 && (vIdxFirstQs == -1 || vIdxScheme < vIdxFirstQs)) {
                fScheme = fUri.substring(0, vIdxScheme);
                int vIdxPath = vIdxScheme + 3;
                while (vIdxPath < fUri.length() && fUri.charAt(vIdxPath) != '/' && fUri.charAt(vIdxPath) != '?')
                    vIdxPath++;
                fUri = fUri.substring(vIdxPath);
                if (!fUri.startsWith("/"))
                    fUri = "/" + fUri;
            }
            // fQuery keeps the raw text after the first '?', and fUri keeps only the path, which
            // is never percent-decoded here.
            int vIdxQs = fUri.indexOf('?');
            if (vIdxQs != -1) {
                fQuery = fUri.substring(vIdxQs + 1);
                fUri = fUri.substring(0, vIdxQs);
                // Each '&' token is split at its first '=' and both parts are decoded. A token
                // without '=' gets an empty value, and repeated keys collect in order, so
                // "a=1&a=2&b" gives a=[1,2] and b=[""]. StringTokenizer skips the empty tokens
                // from "&&".
                StringTokenizer vQueryTokens = new StringTokenizer(fQuery, "&");
                while (vQueryTokens.hasMoreTokens()) {
                    String token = vQueryTokens.nextToken();
                    String vKey;
                    String vVal;
                    int vIdxEq = token.indexOf('=');
                    if (vIdxEq != -1) {
                        vKey = HUrl.decodeURI(token, 0, vIdxEq, fQSEncoding);
                        vVal = HUrl.decodeURI(token, vIdxEq + 1, token.length(), fQSEncoding);
                    } else {
                        vKey = HUrl.decodeURI(token, fQSEncoding);
                        vVal = "";
                    }
                    // Created only when the first parameter appears, so it stays null for a
                    // request with no parameters.
                    if (fParameters == null)
                        fParameters = new HashMap<>();
                    Vector vec;
                    if ((vec = (Vector) fParameters.get(vKey)) == null) {
                        vec = new Vector(1);
                        fParameters.put(vKey, vec);
                    }
                    vec.add(vVal);
                }
            } else
                fQuery = null;

            // parse protocol
            vBeginWord = vEndNextWord + 1;
            // The protocol defaults to "HTTP/1.0" when the request line has only two words.
            vEndNextWord = xGetEndNextWord(vBuf, vBeginWord, vNbChars);
            if (vEndNextWord <= vBeginWord)
                fProtocol = "HTTP/1.0";
            else
                fProtocol = new String(vBuf, vBeginWord, vEndNextWord - vBeginWord, vEncoding);

            // read headers
            int vLen;
            // Each header line grows the buffer the same way as the request line. The loop stops
            // at end of stream or at a line that is exactly CR LF.
            for (;;) {
                vNbChars = fStream.readLine(vBuf, 0, vBuf.length);
                while (vNbChars == vBuf.length) {
                    byte[] vNewBuf = new byte[vBuf.length * 2];
                    System.arraycopy(vBuf, 0, vNewBuf, 0, vBuf.length);
                    PoolBuffers.freeBytes(vBuf);
                    vBuf = vNewBuf;
                    vNbChars += fStream.readLine(vBuf, vNbChars, vBuf.length - vNbChars);
                }
                if (vNbChars <= 0 || (vNbChars == 2 && vBuf[0] == '\r' && vBuf[1] == '\n'))
                    break;
                // A line with no colon is skipped. The name is all bytes before the first colon
                // and is not trimmed.
                int vIdxColon = 0;
                for (; vIdxColon < vNbChars && vBuf[vIdxColon] != ':'; vIdxColon++) {
                }
                if (vIdxColon < vNbChars) {
                    String vKey = new String(vBuf, 0, vIdxColon, vEncoding);
                    String vVal = "";
                    // This count includes the line terminator. trim() removes it along with the
                    // space after the colon.
                    vLen = vNbChars - vIdxColon - 1;
                    if (vLen > 0)
                        vVal = new String(vBuf, vIdxColon + 1, vLen, vEncoding).trim();
                    Vector vVec = fHeaders.get(vKey);
                    if (vVec == null) {
                        vVec = new Vector();
                        fHeaders.put(vKey, vVec);
                    }

                    vVec.add(vVal);
                    // Besides being stored, three headers fill fields. A non-numeric
                    // content-length raises a ServletException. A Host header is split at its
                    // first ':', so "h:8080" gives server "h" and port 8080, while a port that
                    // does not parse leaves fServerPort as it was.
                    if (vKey.equalsIgnoreCase("content-length")) {
                        try {
                            fLength = Integer.parseInt(vVal);
                        } catch (Exception e) {
                            throw new ServletException("La valeur du header http 'content-length' n'est pas conforme : " + vVal);
                        }
                    } else if (vKey.equalsIgnoreCase("content-type"))
                        fContentType = vVal;
                    else if (vKey.equalsIgnoreCase("host")) {
                        int vIdx = vVal.indexOf(':');
                        if (vIdx < 0)
                            fServerName = vVal;
                        else {
                            fServerName = vVal.substring(0, vIdx).trim();
                            try {
                                fServerPort = Integer.parseInt(vVal.substring(vIdx + 1).trim());
                            } catch (Exception e) {
                                // Do nothing
                            }
                        }
                    }
                }
            }
            
            // A negative length, meaning none is known, sets the stream length to 0 instead.
            vLen = getContentLength();
            if (vLen >= 0) {
                fStream.xSetLength(vLen);
                // Only a form-urlencoded POST body is read here and merged into the query
                // parameters. Any other body is left in the stream for the servlet.
                if (fMethod.equals("POST") && fContentType != null && fContentType.startsWith("application/x-www-form-urlencoded")) {
                    ByteArrayOutputStream vBody = new ByteArrayOutputStream(Math.min(vLen, vBuf.length));
                    int vRead = 0;
                    int vNewRead;
                    // Reads at most one buffer per call until the declared length is reached. If
                    // the stream ends early, the exception reports how many bytes arrived out of
                    // how many were declared.
                    while (vRead < vLen) {
                        vNewRead = fStream.read(vBuf, 0, Math.min(vBuf.length, vLen - vRead));
                        if (vNewRead == -1)
                            throw new IOException("Http request stream too short : " + vRead + "/" + vLen + " bytes declared in header.");
                        vBody.write(vBuf, 0, vNewRead);
                        vRead += vNewRead;
                        if (vRead < vLen)
                            Thread.yield();
                    }

                    // ByteArrayOutputStream.toString() uses the platform default charset before
                    // the percent-decoding with fQSEncoding. A key already set from the query
                    // string gets the body values appended after its query values.
                    String vQ = vBody.toString();
                    StringTokenizer vSt = new StringTokenizer(vQ, "&");
                    String vKey;
                    String vVal;
                    while (vSt.hasMoreTokens()) {
                        String token = vSt.nextToken();
                        int vIdxEq = token.indexOf('=');
                        if (vIdxEq != -1) {
                            vKey = HUrl.decodeURI(token, 0, vIdxEq, fQSEncoding);
                            vVal = HUrl.decodeURI(token, vIdxEq + 1, token.length(), fQSEncoding);
                        } else {
                            vKey = HUrl.decodeURI(token, fQSEncoding);
                            vVal = "";
                        }
                        if (fParameters == null)
                            fParameters = new HashMap<>();
                        Vector vec;
                        if ((vec = (Vector) fParameters.get(vKey)) == null) {
                            vec = new Vector(1);
                            fParameters.put(vKey, vec);
                        }
                        vec.add(vVal);
                    }
                }
            } else {
                fStream.xSetLength(0);
            }
            
            // Returns whichever buffer is current, including one that has been grown.
            PoolBuffers.freeBytes(vBuf);
        }
    }

    /**
     * Returns the index of the first space, CR or LF at or after pStart, or pEndBuf when there is
     * none, including when pStart >= pEndBuf.
     */
    protected int xGetEndNextWord(byte[] pBuf, int pStart, int pEndBuf) {
        for (int i = pStart; i < pEndBuf; i++) {
            byte vByte = pBuf[i];
            if (vByte == ' ' || vByte == '\n' || vByte == '\r')
                return i;
        }
        return pEndBuf;
    }

}
