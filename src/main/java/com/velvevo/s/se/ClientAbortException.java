package com.velvevo.s.se;

import java.io.IOException;

/**
 * Thrown while processing an HTTP request
 * to indicate that the client has closed the connection before the
 * server has finished sending its response.
 */
public class ClientAbortException extends IOException {

    /**
     * @see IOException#IOException()
     */
    public ClientAbortException() {
	super();
    }

    /**
     * @param pMessage the message of the exception
     * @param pCause the cause of the exception
     * @see IOException#IOException(java.lang.String, java.lang.Throwable)
     */
    public ClientAbortException(String pMessage, Throwable pCause) {
	// The cause is kept so the underlying failure's stack trace still shows when this is logged.
	super(pMessage, pCause);
    }

    /**
     * @param pMessage the message of the exception
     * @see IOException#IOException(java.lang.String)
     */
    public ClientAbortException(String pMessage) {
	super(pMessage);
    }

    /**
     * @param pCause the cause of the exception
     * @see IOException#IOException(java.lang.Throwable)
     */
    public ClientAbortException(Throwable pCause) {
	// With only a cause, the message becomes the cause's toString(), or stays null when the cause
	// is null.
	super(pCause);
    }

}
