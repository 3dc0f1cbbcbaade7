package com.velvevo.m.co.ant;

import org.apache.tools.ant.taskdefs.Concat;
import org.apache.tools.ant.types.Resource;

public class ConcatToRes extends Concat {

  protected String fDestId;
  
  /**
   * @return the destId
   */
  public String getDestId() {
    return fDestId;
  }
  
  /**
   * @param pDestId the destId to set
   */
  public void setDestId(String pDestId) {
    fDestId = pDestId;
    // The id is resolved at once, so the referenced resource must already exist in the project.
    setDest((Resource)getProject().getReference(pDestId));
  }

}
