/*
 * Keeps a process-wide registry of database drivers keyed by name, plus a JVM shutdown hook that
 * closes the registered drivers and then shuts Orient down. The hook is created when the class is
 * initialized and replaces Orient's own shutdown hook, so Orient stops only after the drivers are
 * closed. Lookup, registration, shutdown and hook toggling are synchronized on the class.
 */
package eu.velvevo.orient;

import com.orientechnologies.orient.core.Orient;

import java.util.HashMap;
import java.util.Map;

public class DbDriverProvider {

  public static boolean sCheckSumDb = true;
  
  protected static class DbDriverShutdownHook extends Thread {
    
    protected DbDriverShutdownHook() {
      Orient.instance().removeShutdownHook(); // Don't shutdown Orient yet
      Runtime.getRuntime().addShutdownHook(this);
    }

    @Override
    public void run() {
      shutdownAllDbDriver();
    }

    public void cancel() {
      try {
        Runtime.getRuntime().removeShutdownHook(this);
      } catch (IllegalStateException e) {
        // SHUTDOWN ALREADY IN PROGRESS
      }
    }
  }
  
  protected static Map<String, IDbDriver> sDbDrivers = new HashMap<String, IDbDriver>(); 

  protected static DbDriverShutdownHook sShutdownHook = new DbDriverShutdownHook();

  public static synchronized IDbDriver getDbDriver(String pName) {
    return sDbDrivers.get(pName) ;
  }
  public static synchronized void addDbDriver(IDbDriver pDriver) {
    // Registering a driver under a name already in use kills the previous driver, and only the
    // newest one stays in the map.
    IDbDriver vOld = sDbDrivers.put(pDriver.getName(), pDriver);
    if(vOld!=null) {
      vOld.kill();
    }
  }
  
  // Fermer proprement les DbDrivers
  public static synchronized void shutdownAllDbDriver() {
    //Close all drivers before shutting down Orient
    for(IDbDriver vDriver : sDbDrivers.values()) {
      // Drivers are closed in HashMap iteration order, which is undefined, and they remain
      // registered afterwards.
      vDriver.close();
    }
    Orient.instance().shutdown();
  }


  public static boolean isShutdownHookEnabled() {
    return sShutdownHook != null;
  }

  public static synchronized void enableShutdownHook(boolean pEnabled) {
    if (pEnabled && sShutdownHook == null) {
      sShutdownHook = new DbDriverShutdownHook();
    } else if (!pEnabled && sShutdownHook != null) {
      // cancel swallows IllegalStateException, so disabling the hook during JVM shutdown only
      // drops the reference.
      sShutdownHook.cancel();
      sShutdownHook = null;
    }
  }

  
}
