/*
 * Servlet filter that buffers each response in memory through XResponseWrapper. It then sends the
 * buffered bytes to the client with an exact Content-Length and writes a copy to a timestamped
 * file in the folder named by the folderLog init parameter. init must run before doFilter, which
 * relies on fFolder.
 */
package com.velvevo.c.fw.servletlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class HLogFilter implements Filter {
    
    protected FilterConfig fFilterConfig = null;
    protected File fFolder = null;
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
     * synchronized block.
     */
    protected static DateFormat fFormatter = new SimpleDateFormat("yyMMdd.HHmmssSS");

    public void destroy() {
    }

    public void doFilter(ServletRequest pReq, ServletResponse pResp, FilterChain pFilterChain) throws IOException, ServletException {
        XResponseWrapper vRespWraper = new XResponseWrapper((HttpServletResponse)pResp);
        // Downstream output goes into the wrapper's memory buffer, not to the client.
        pFilterChain.doFilter(pReq, vRespWraper);
        // Needed so text written through the wrapper's PrintWriter reaches the byte buffer before
        // it is read.
        vRespWraper.hFlushBuffers();
        byte[] vRes = vRespWraper.fBytesOutputStream.toByteArray();
        // The length is set from the buffered size before any body byte is written.
        pResp.setContentLength(vRes.length);
        pResp.getOutputStream().write(vRes);
        String vStamp;
        synchronized (fFormatter) {
            vStamp = fFormatter.format(new Date());
        }
        File vFileLog = new File(fFolder, "log"+vStamp+".txt");
        // The copy is written after the client has received the body, so a file error surfaces as
        // an IOException after the response was sent.
        FileOutputStream vWriter = new FileOutputStream(vFileLog);
        vWriter.write(vRes);
        vWriter.close();
    }

    public void init(FilterConfig pfFilterConfig) throws ServletException {
        fFilterConfig = pfFilterConfig;
        String vFolder = fFilterConfig.getInitParameter("folderLog");
        fFolder = new File(vFolder);
        // Creates the folder along with any missing parent folders.
        fFolder.mkdirs();
    }

}
