/*
 * Runs a TCP listener, either on a new thread or on the caller's thread, and hands each accepted
 * socket to the subclass's xTreatConnection on that same listening thread. The volatile fStop flag
 * is shared between threads: stopServer sets it, and the accept loop checks it after each accept.
 * Each accept times out every 3 seconds, so a stop request is seen within about that delay. Both
 * start methods first wait for any earlier listener thread to end before clearing the flag. The
 * host/port constructors start a daemon listener at once, while the no-arg constructor leaves
 * configuration and starting to the caller.
 */
package eu.velvevo.commons.util.net;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class IpServerBase implements Runnable {
  /**
   * 0 means keep accepting and any other value means stop; it is volatile so the listener thread
   * sees a change made by another thread.
   */
  private volatile int fStop = 0;
  private int fPort = 0;
  /**
   * Passed as is to ServerSocket, where a value of 0 selects the default backlog.
   */
  private int fBackLog = 0;
  /**
   * A null host makes ServerSocket bind to all local addresses.
   */
  private InetAddress fHost = null;
  /**
   * This is the listener thread, or the caller's thread in current-thread mode; the start methods
   * poll it to wait for a previous run to end.
   */
  private Thread fThread = null;

  public static TracePoint sTrace = TraceMgr.register(IpServerBase.class.getName(), "");

  public IpServerBase() {
  }

  public IpServerBase(int pPort) {
    fPort = pPort;
    try {
      // If this lookup fails, fHost stays null and the server binds to all local addresses.
      fHost = InetAddress.getLocalHost();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    this.startServer(true);
  }

  public IpServerBase(String pHost, int pPort) {
    try {
      fHost = InetAddress.getByName(pHost);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    fPort = pPort;
    this.startServer(true);
  }

  public String getHost() {
    return fHost == null ? null : fHost.toString();
  }

  public int getPort() {
    return fPort;
  }

  public void setPort(int pPort) throws Exception {
    // Changes are allowed once stopServer has been called, even before the old thread exits; run
    // reads fPort only when it opens the socket, so a change takes effect at the next start.
    if (fThread != null && fStop == 0)
      throw LogMgr.newException("Impossible de modifier le port lorsque le serveur est lancé.");
    fPort = pPort;
  }

  public void setHost(String pHost) throws Exception {
    if (fThread != null && fStop == 0)
      throw LogMgr.newException("Impossible de modifier le port lorsque le serveur est lancé.");
    // An unknown host throws here and leaves fHost unchanged.
    fHost = InetAddress.getByName(pHost);
  }

  public void stopServer() {
    // This does not wait: the loop exits only after the current xTreatConnection call returns and
    // the pending accept returns or times out.
    fStop = 1;
  }

  public void startServer(boolean pDaemonMode) {
    // Si un autre thread est lancé, on s'assure qu'il va être terminé
    while (fThread != null && fThread.isAlive()) {
      // The flag is set on every 100 ms pass, and an interrupt is ignored, so this loop lasts
      // until the old thread is no longer alive.
      fStop = 1;
      try {
        Thread.sleep(100); // on laisse au thread en cours une chance de se terminer
      } catch (InterruptedException e) {
      }
    }
    // The flag is cleared only after the old thread is gone; clearing it earlier would let the old
    // loop keep running.
    fStop = 0;
    fThread = new Thread(this);
    fThread.setDaemon(pDaemonMode);
    fThread.start();
  }

  public void startServerInCurrentThread() {
    // Si un autre thread est lancé, on s'assure qu'il va être terminé
    while (fThread != null && fThread.isAlive()) {
      fStop = 1;
      try {
        Thread.sleep(100); // on laisse au thread en cours une chance de se terminer
      } catch (InterruptedException e) {
      }
    }
    fStop = 0;
    fThread = Thread.currentThread();
    // This blocks the caller until a stop is requested and the socket is closed.
    this.run();
  }

  public void run() {
    ServerSocket vServerSocket = null;
    Socket vClientSocket = null;
    try {
      // A bind failure goes to the outer catch, is logged, and run returns.
      vServerSocket = new ServerSocket(fPort, fBackLog, fHost);
      // The accept timeout surfaces as SocketTimeoutException, an InterruptedIOException caught
      // below, so the loop re-checks fStop about every 3 seconds.
      vServerSocket.setSoTimeout(3000);
      if (sTrace.isEnabled())
        LogMgr.publishTrace("SERVER " + fHost + ":" + fPort + ": waiting for connection");
      while (fStop == 0) {
        try {
          vClientSocket = vServerSocket.accept();
          if (sTrace.isEnabled())
            LogMgr.publishTrace("SERVER " + fHost + ":" + fPort + ": got a connection...");
          // Connections are handled one at a time, and run never closes the client socket, so the
          // handler owns it.
          this.xTreatConnection(vClientSocket);
        } catch (InterruptedIOException e) {
        } catch (RuntimeException e) {
          LogMgr.publishException(e);
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    } finally {
      if (vServerSocket != null) {
        try {
          // Closing frees the port, so a later start can bind it again.
          vServerSocket.close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * Called on the listener thread with each accepted socket, which it must close; the next accept
   * waits until it returns.
   */
  abstract protected void xTreatConnection(Socket pClientSocket);
}
