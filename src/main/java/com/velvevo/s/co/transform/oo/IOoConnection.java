/*
 * Settings of one office connection; OoConnectionPoolLoader calls each setter from the matching
 * ooConnection attribute, when present, before the connection joins the pool.
 */
package com.velvevo.s.co.transform.oo;

public interface IOoConnection{

  public abstract void setAutoLaunch(boolean pAutoLaunch);

  public abstract void setHost(String pHost);

  public abstract void setPort(int pPort); 

  public abstract void setMaxCnxAttempts(int pMaxCnxAttempts);
  
  public abstract void setPipeMode(boolean pPipeMode);

  public abstract void setPipeName(String  pPipeName);

  public abstract void setProfilePath(String pProfilePath);
   
  public abstract void setHeadless(boolean pHeadless);

  public abstract void setReCheckInterval(long pReCheckInterval);

}
