/*
 * A connection pool: createConnection makes a connection that the caller configures and returns
 * through addConnectionToPool; the other setters take pool-wide path settings.
 */
package com.velvevo.s.co.transform.oo;

public interface IOoConnectionPool{

  public abstract IOoConnection createConnection();
  
  public abstract void addConnectionToPool(IOoConnection pConnection);
  
  public abstract void setLocaltempDir(String pLocaltempDir) throws Exception;

  public abstract void setLocalToDistPathRegex(String pLocalToDistPathRegex) throws Exception;

  public abstract void setLocalToDistPathRepl(String pLocalToDistPathRepl);

}
