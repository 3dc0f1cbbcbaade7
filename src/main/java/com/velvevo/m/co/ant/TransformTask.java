/*
 * Ant task that runs one transformation from the src file to the dst file. The params attribute is
 * parsed as a UTF-8 query string, and the transformer manager picks the transformer from those
 * parameters. On failure, failOnError (default true) chooses between rethrowing with a message
 * naming src, dst and params, or logging an error, publishing a warning and letting the build
 * continue.
 */
package com.velvevo.m.co.ant;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * La tache ANT exécutant les transformations
 */
public class TransformTask extends Task {

  protected String fSrc = null;
  protected String fDst = null;
  protected String fParams = null;
  protected boolean fFailOnError = true;

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute( ) throws BuildException {
    try {
      HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(fParams, "UTF-8");
      IHTransformer vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
      // If src or dst was never set, new File(null) throws NullPointerException, which goes to the
      // generic catch below.
      vTransformer.hTransform(new File(fSrc), new File(fDst), vParams);
    } catch(BuildException e) {
      String vMsg = "Echec à la transformation\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
      if(fFailOnError) {
        // The original BuildException is rethrown as is, with the context message attached.
        LogMgr.addMessage(e, vMsg);
        throw e;
      } else {
        log(vMsg + "\n" + e, Project.MSG_ERR);
        LogMgr.publishException(e, vMsg, ILogMsg.LogType.Warning);
      }
    } catch(Exception e) {
      String vMsg = "Echec à la transformation\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
      if(fFailOnError) {
        LogMgr.addMessage(e, vMsg);
        // Non-Ant exceptions are wrapped in a BuildException carrying the task location.
        throw LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
      } else {
        log(vMsg + "\n" + e, Project.MSG_ERR);
        LogMgr.publishException(e, vMsg, ILogMsg.LogType.Warning);
      }
    }
  }
  
  public void setFailOnError(boolean failOnError) {
    fFailOnError = failOnError;
  }

  public boolean getFailOnError() {
    return fFailOnError;
  }

  public void setDst( String pDst ) {
    fDst = pDst;
  }

  public void setSrc( String pSrc ) {
    fSrc = pSrc;
  }

  public void setParams( String pParams ) {
    fParams = pParams;
  }
}
