package com.velvevo.s.co.transform;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;

import java.net.URL;

/**
 * Base for transformers: it keeps the code a manager indexes it by, and ignores every property
 * unless a subclass overrides the setters.
 */
public abstract class HTransformer implements IHTransformer{

  public static TracePoint sTrace = TraceMgr.register(HTransformer.class.getName());
  
  /** Code du transformeur */
  protected String fCode = null;
  
  @Override
  public String hGetCode() {
    return fCode;
  }
  
  @Override
  public void wSetCode(String pCode) {
    this.fCode = pCode;
  }
    
  @Override
  public void wSetProperty(String pKey, String pValue) {
    // Rien par défaut
  }
  
  @Override
  public void wSetProperty(String pKey, URL pUrl) {
    // Rien par défaut
  }
}
