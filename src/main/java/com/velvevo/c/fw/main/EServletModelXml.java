/*
 * Base servlet that runs an XML initialization description once per distinct URL, taken from the
 * InitApplicationURL init parameter, and then delegates each request to the subclass's xService.
 * init stores the ServletConfig, which xExecuteInitAppUrl needs to resolve that URL against the
 * web application's WEB-INF folder. The static sListInitApp is shared by all instances loaded by
 * the same class loader, so a second servlet naming the same URL skips the work. service wraps
 * xService so that every exception is logged and surfaces as a ServletException or IOException.
 * wReloadInitApp reruns the description on demand.
 */
package com.velvevo.c.fw.main;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;
import com.velvevo.s.fw.reflect.HClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class EServletModelXml extends HttpServlet {
    
    /**
     * Registers a trace channel named after this class, described as logging each incoming
     * request; sEServletModelXmlClass has no initializer, so it is still null here and gets filled
     * through classForName.
     */
    public static HTrace sTrace = HTraceMgr.hRegister( (EServletModelXml.sEServletModelXmlClass==null?(EServletModelXml.sEServletModelXmlClass = classForName("com.velvevo.c.fw.main.EServletModelXml")):EServletModelXml.sEServletModelXmlClass).getName(), "Log chaque requete entrante.");
    
    protected ServletConfig fConfig = null;
    
    public static final String PARAM_INIT_APP_URL = "InitApplicationURL";
    /**
     * Records URLs already processed; a URL is added after its attempt whether it succeeded or
     * not, so a failing URL is not retried by later init calls.
     */
    public static ArrayList sListInitApp = new ArrayList();
    
    protected static final String ATTRIB_SESSION_NAME_TRACE = "trace";
    
    @Override
    public void init(ServletConfig pConfig) throws ServletException {
        // Must be stored before xInitApp runs, because xGetInitAppUrl and xExecuteInitAppUrl both
        // read fConfig.
        fConfig = pConfig;
        try {
            xInitApp(xGetInitAppUrl());
        } catch (Throwable e) {
            HLogMgr.hSubscribeString(System.out);
            HLogMgr.hPublishException(e);
        }
    }
    
    @Override
    public final void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
        try {
            xService(pRequest, pResponse);
            
        } catch (ServletException e) {
            HLogMgr.hPublishException(e);
            throw e;
        } catch (IOException e) {
            HLogMgr.hPublishException(e);
            throw e;
        } catch (Exception e) {
            HLogMgr.hPublishException(e);
            throw new ServletException(e);
        }
    }
    
    /**
     * Each class is loaded in its own try block so one failure does not prevent loading the rest.
     */
    protected void wLoadClass(){
        HClassLoader vLoader= new HClassLoader();
        try {
            vLoader.hGetClass("com.velvevo.s.fw.properties.stringlist.HLabelsProperties");
        } catch (Exception e) {
            HLogMgr.hPublishException(e);
        }
        try {
            vLoader.hGetClass("com.velvevo.s.fw.log.HLogStringsProperties");
        } catch (Exception e) {
            HLogMgr.hPublishException(e);
        }
        try {
            vLoader.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationProperties");
        } catch (Exception e) {
            HLogMgr.hPublishException(e);
        }
        try {
            vLoader.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationLoaderFromTextFile");
        } catch (Exception e) {
            HLogMgr.hPublishException(e);
        }
        try {
            vLoader.hGetClass("com.velvevo.s.fw.properties.alone.XPropAloneProperties");
        } catch (Exception e) {
            HLogMgr.hPublishException(e);
        }
    }
    
    /**
     * Rereads the init parameter and runs it without consulting or updating sListInitApp, so the
     * description executes again even if init already ran it; on failure the exception and a
     * message naming the URL go to HLogMgr.hAddMessage before it is rethrown.
     */
    public void wReloadInitApp() throws Exception {
        String vParamInitApp = xGetInitAppUrl();
        try {
            xExecuteInitAppUrl(vParamInitApp);
        } catch (Exception e) {
            HLogMgr.hAddMessage(e,"Reloading InitApplication '"+vParamInitApp+"' failed.");
            throw e;
        }
    }
    
    protected void xExecuteInitAppUrl(String pParamInitApp) throws Exception {
        // A null value means the init parameter is absent, so there is nothing to run.
        if (pParamInitApp==null) return;
        String vUrl = pParamInitApp;
        // Default handler class, cached in the static field after its first lookup.
        Class vSaxHandlerClass = sHInitAppSaxHandlerClass==null?(sHInitAppSaxHandlerClass = classForName("com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler")):sHInitAppSaxHandlerClass;
        // The parameter is a path optionally followed by a query part; only the part before '?' is
        // loaded, and a SaxHandler=ClassName entry chooses the handler, e.g.
        // "init.xml?SaxHandler=a.B&x=1" loads init.xml with handler a.B.
        int vOffset = pParamInitApp.indexOf('?');
        if(vOffset>=0){
            vUrl = pParamInitApp.substring(0,vOffset);
            // Extrait la classe SaxHandler du paramètre
            vOffset = pParamInitApp.indexOf("SaxHandler=",vOffset);
            if(vOffset >= 0){
                // 11 is the length of "SaxHandler=", so the name starts right after it and runs to
                // the next '&' or the end.
                String vClassName = pParamInitApp.substring(vOffset + 11);
                vOffset = vClassName.indexOf('&');
                if(vOffset >= 0){
                    vClassName = vClassName.substring(0, vOffset );
                }
                // The named class needs an accessible no-argument constructor and must extend
                // HInitAppSaxHandler, otherwise the newInstance call or the cast below throws to
                // the caller.
                vSaxHandlerClass = Class.forName(vClassName);
            }
        }
        HPropertiesLoaderXML vLoader= new HPropertiesLoaderXML();
        // A relative path such as "init.xml" resolves to a file URL inside the canonical WEB-INF
        // directory, while a URL with its own scheme replaces that base.
        URL vUrlInit = new URL(new File(fConfig.getServletContext().getRealPath("WEB-INF")).getCanonicalFile().toURL(), vUrl);
        vLoader.hSetParameters(vUrlInit.toExternalForm());
        // Instancie un saxhandler en respect avec la classe trouvée.
        HInitAppSaxHandler vHandler = (HInitAppSaxHandler)vSaxHandlerClass.newInstance();
        vLoader.hInitApplication(vHandler);
    }
    
    /**
     * Returns null when the init parameter is not configured.
     */
    private String xGetInitAppUrl() throws Exception {
        String vFileName = fConfig.getInitParameter(PARAM_INIT_APP_URL);
        return vFileName;
    }
    
    private final void xInitApp(String pInitAppURL) {
        if (pInitAppURL==null) return;
        // Locking the shared list makes the check, the run and the add one step, so concurrent
        // init calls for the same URL run the description once.
        synchronized (sListInitApp) {
            if (sListInitApp.contains(pInitAppURL)==false) {
                HTraceMgr.hSetThreadSelectiveMode(false);
                HLogMgr.hSubscribeString(System.out);
                wLoadClass();
                try {
                    xExecuteInitAppUrl(pInitAppURL);
                } catch (Exception e) {
                    // The failure is logged, not rethrown, and the URL is still recorded below.
                    HLogMgr.hPublishException(e, "Loading InitApplication from URL '"+pInitAppURL+"' failed.");
                }
                sListInitApp.add(pInitAppURL);
            }
        }
    }
    
    protected abstract void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;
    
    /**
     * Builds a multi-line text dump of the request: body encoding, length and type, each parameter
     * with its values, connection and server details, method, query string and every header.
     * Values are appended as they are, so absent ones read "null" and an unknown length reads -1;
     * each parameter value is followed by ", ", the last one included. The string is only
     * returned, so writing it anywhere is up to the caller.
     */
    protected String wLogRequeteClient(HttpServletRequest pRequest){
        StringBuffer vBuf = new StringBuffer(256);
        vBuf.append("Encoding : "); vBuf.append(pRequest.getCharacterEncoding());
        vBuf.append("\nLength : "); vBuf.append(pRequest.getContentLength());
        vBuf.append("\nType : "); vBuf.append(pRequest.getContentType());
        
        vBuf.append("\n\nParameters");
        Enumeration parameters = pRequest.getParameterNames();
        while(parameters.hasMoreElements()){
            String paramName = (String)parameters.nextElement();
            String[] values = pRequest.getParameterValues(paramName);
            vBuf.append("\n");vBuf.append(paramName);vBuf.append(" : ");
            for(int i=0;i<values.length;i++){
                vBuf.append(values[i]);vBuf.append(", ");
            }
        }
        
        vBuf.append("\n\nProtocol : "); vBuf.append(pRequest.getProtocol());
        vBuf.append("\nAddress : "); vBuf.append(pRequest.getRemoteAddr());
        vBuf.append("\nHost : "); vBuf.append(pRequest.getRemoteHost());
        vBuf.append("\nScheme : "); vBuf.append(pRequest.getScheme());
        vBuf.append("\nServer Name : "); vBuf.append(pRequest.getServerName());
        vBuf.append("\nServer Port : "); vBuf.append(pRequest.getServerPort());
        
        vBuf.append("\n\nHTTP Header Info\n");
        vBuf.append("\nAuthentication Type : "); vBuf.append(pRequest.getAuthType());
        vBuf.append("\nHTTP Method : "); vBuf.append(pRequest.getMethod());
        vBuf.append("\nQuery string : "); vBuf.append(pRequest.getQueryString());

        Enumeration headers = pRequest.getHeaderNames();
        // The heading appears only when at least one header exists.
        if (headers.hasMoreElements()) {
            vBuf.append("\n\nHeaders : ");
        }
        while(headers.hasMoreElements()) {
            String headerName = (String) headers.nextElement();
            // getHeader returns only the first value of a repeated header.
            vBuf.append("\n");vBuf.append(headerName);vBuf.append(" : ");vBuf.append(pRequest.getHeader(headerName));
        }
        return vBuf.toString();
    }
    
    
    /**
     * Lazily filled class caches, read by the initializer of sTrace and by xExecuteInitAppUrl.
     */
    static Class sEServletModelXmlClass;
    static Class sHInitAppSaxHandlerClass;
    
    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError with the same message,
     * so it can be used inside static field initializers.
     */
    static Class classForName(String pClassName) {
        try {
            return Class.forName (pClassName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
