/*
 * Response wrapper that captures everything the wrapped servlet writes, through either the output
 * stream or the writer, into one in-memory byte buffer that HLogFilter reads after the chain
 * returns. Both accessors create their object on first call and return the same instance
 * afterwards. Both feed fBytesOutputStream, so hFlushBuffers must be called before that buffer is
 * read.
 */
package com.velvevo.c.fw.servletlog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class XResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Adapter that writes each byte into the given buffer; the array write methods inherited from
     * OutputStream reach it one byte at a time.
     */
    private static class XByteArrayServletStream extends ServletOutputStream {
        ByteArrayOutputStream fByteOutputStream;
        
        XByteArrayServletStream(ByteArrayOutputStream pByteOutputStream) {
            fByteOutputStream = pByteOutputStream;
        }
        
        public void write(int pValue) throws IOException {
            fByteOutputStream.write(pValue);
        }

        /** Servlet 3.1: a memory buffer never blocks. */
        public boolean isReady() {
            return true;
        }

        /** Servlet 3.1: writes are synchronous, the listener is told at once that it can write. */
        public void setWriteListener(WriteListener pWriteListener) {
            try {
                // An IOException thrown by the listener is passed to its onError instead of
                // propagating.
                pWriteListener.onWritePossible();
            } catch (IOException e) {
                pWriteListener.onError(e);
            }
        }
    }
    
    /**
     * Text from the writer passes through PrintWriter's own encoding buffer and reaches this
     * buffer only when flushed.
     */
    protected ByteArrayOutputStream fBytesOutputStream = new ByteArrayOutputStream();
    protected ServletOutputStream fServletOutputStream = null;
    protected PrintWriter fPrintWriter = null;
    
    public XResponseWrapper(HttpServletResponse pResponse) {
        super(pResponse);
    }
    
    /**
     * Flushes whichever of the two the servlet requested; one never requested is still null and is
     * skipped.
     */
    public void hFlushBuffers() throws IOException {
        if (fServletOutputStream!=null) fServletOutputStream.flush();
        if (fPrintWriter!=null) fPrintWriter.flush();
    }
    
    public ServletOutputStream getOutputStream() throws IOException {
        if (fServletOutputStream==null) fServletOutputStream = new XByteArrayServletStream(fBytesOutputStream);
        return fServletOutputStream;
    }

    public PrintWriter getWriter() throws IOException {
        // Text is encoded with the platform default charset, since this PrintWriter constructor
        // takes no encoding.
        if (fPrintWriter==null) fPrintWriter = new PrintWriter(fBytesOutputStream);
        return fPrintWriter;
    }
    
}
