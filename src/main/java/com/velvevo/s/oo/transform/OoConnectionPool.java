package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.oo.IOoConnection;
import com.velvevo.s.co.transform.oo.IOoConnectionPool;
import com.velvevo.s.fw.utils.HLinkedList;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Lock order is this first, then fPoolFailed. The failure path in getConnection takes fPoolFailed
 * alone.
 */
public class OoConnectionPool implements IOoConnectionPool {

   protected static OoConnectionPool sSingleton = new OoConnectionPool();

  public static OoConnectionPool get() {
     return sSingleton;
  }

  protected OoConnectionPool() {
     // The offices the connections launched end with the JVM (webapp stopped, mvn jetty:run ended): see close().
     Runtime.getRuntime().addShutdownHook(new Thread("OoConnectionPool.close") {
        public void run() {
           close();
        }
     });
  }

  /**
   * Ends the office of each connection of the pool that is connected (a connection never used launches none).
   */
  public void close() {
     Object[] vCons;
     synchronized (this) {
        synchronized (fPoolFailed) {
           vCons = new Object[fPool.size() + fPoolFailed.size()];
           for (int i = 0; i < fPool.size(); i++) vCons[i] = fPool.get(i);
           for (int i = 0; i < fPoolFailed.size(); i++) vCons[fPool.size() + i] = fPoolFailed.get(i);
        }
     }
     for (int i = 0; i < vCons.length; i++) ((OoConnection) vCons[i]).terminate();
  }

  protected File fLocalTempDir = null;
  protected Pattern fLocalToDistPathRegex = null;
  protected String fLocalToDistPathRepl = null;

  /**
   * Counts every connection ever added, including ones currently sitting in fPoolFailed.
   */
  protected int fTotalConnections = 0;
  protected HLinkedList fPool = new HLinkedList();
  protected HLinkedList fPoolFailed = new HLinkedList();

  public synchronized void addConnectionToPool(IOoConnection pConn) {
    fPool.addLast(pConn);
    fTotalConnections++;
    notify();
  }

  /* (non-Javadoc)
   * @see com.velvevo.s.co.transform.oo.IOoConnectionPool#createConnection()
   */
  public IOoConnection createConnection() {
     return new OoConnection();
  }

  public OoConnection getConnection() throws Exception {
    OoConnection vCon = null;
    synchronized (this) {
      if (fTotalConnections == 0) {
        // le pool est vide, on lui ajout une première connection
        fPool.addLast(new OoConnection());
        fTotalConnections++;
      }

      // Tant que pool est vide on attend une releaseConnection...
      for(;;) {
        if(fPool.size() != 0) {
          vCon= (OoConnection) fPool.removeFirst();
          break;
        } else {
           long vWait = 0;
           synchronized (fPoolFailed) { // Attention les acquisitions pool/poolFaild se font dans ce sens et jamais dispose dans l'autre
              if(fPoolFailed.size() > 0) {
                long vCurrTime = System.currentTimeMillis(); 
                for(int i=0 ; i<fPoolFailed.size() ; i++) {
                   vCon= (OoConnection) fPoolFailed.get(i);
                   // A failed connection becomes eligible again once its re-check interval has
                   // passed. For example, one that failed at t with the default 120000 ms is
                   // retried after t+120 s.
                   if(vCon.fTimeLastFailed + vCon.getReCheckInterval() < vCurrTime) {
                      break;
                   }
                   long vRemain = vCon.fTimeLastFailed + vCon.getReCheckInterval() - vCurrTime + 1;
                   if(vWait == 0 || vRemain < vWait) vWait = vRemain;
                   vCon = null;
                }
                if(vCon != null) {
                  fPoolFailed.remove(vCon);
                  break;
                }
             } 
          }
          try {
            // Woken by notify from releaseConnection or addConnectionToPool, or when the next
            // failed connection's re-check interval has passed.
            if(vWait > 0) wait(vWait); else wait();
          } catch (InterruptedException e) {
          }
        }
      }
    }

    // On fait un test (on montre qu'on est encore vivant) et sinon on essaie de se reconnecter...
    for(;;)
      try {
        // Runs outside the pool lock, so a slow reconnect does not block other callers.
        vCon.checkConnection();
        break;
      } catch (Exception e) {
        vCon.fTimeLastFailed = System.currentTimeMillis();
        int vCountFailed;
        synchronized(fPoolFailed) {
          fPoolFailed.addLast(vCon);
          vCountFailed = fPoolFailed.size();
        }
        // Other connections may still work, so another one is fetched recursively. When every
        // counted connection has failed, the error goes to the caller.
        if(fTotalConnections > vCountFailed) {
           // s'il reste des connections dans le pool on en prend une et on retente le coup !!!
           vCon= getConnection();
        } else {
          // si il ne reste pas de connection inoccupée on renvoie lexception pour la faire remonter ... 
          throw e;
        }
      }

    return vCon;
  }

    /**
     * Returning a connection does not change fTotalConnections and wakes one waiting caller.
     */
    public synchronized void releaseConnection(OoConnection con) {
      fPool.addLast(con);
      notify();
    }

    public File getLocalTempDir() {
       return fLocalTempDir;
    }

    public void setLocaltempDir(String pLocalTempDir) throws Exception {
       if (pLocalTempDir != null) {
          // The path is canonicalised here, so an I/O error surfaces at configuration time.
          fLocalTempDir = new File(pLocalTempDir).getCanonicalFile();
       } else {
          fLocalTempDir = null;
       }
    }

    public java.util.regex.Pattern getLocalToDistPathRegex() {
       return fLocalToDistPathRegex;
    }

    public void setLocalToDistPathRegex(String pLocalToDistPathRegex) {
       // Compiling at set time makes an invalid pattern fail here rather than at first use.
       fLocalToDistPathRegex = pLocalToDistPathRegex != null ? Pattern.compile(pLocalToDistPathRegex) : null;
    }

    public String getLocalToDistPathRepl() {
       return fLocalToDistPathRepl;
    }

    public void setLocalToDistPathRepl(String pLocalToDistPathRepl) {
       fLocalToDistPathRepl = pLocalToDistPathRepl;
    }
}
