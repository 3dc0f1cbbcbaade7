/*
 * Ant task that computes an agent's result as a string and can store it in a project property. It
 * reads the project references "vDialog" and "vAgent", optionally moves to the sub-dialog and
 * agent path given as attributes, then computes with the first agent in the parent chain that is
 * an IAgentComputor. If no "vDialog" reference exists, it only logs a message.
 */
package com.velvevo.m.co.ant;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.dialog.IDialog;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Tâche ANT calculant le résultat d'un agent et le stockant éventuellement dans une propriété.
 */
public class ResultatTask extends Task {

  protected String fAgent = null;
  protected String fDialog = null;
  protected String fArguments = null;
  protected String fResult = null;

  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException {
    Project vProject = getProject();
    try {

      IDialog vDialog = (IDialog)vProject.getReference("vDialog");
      IAgent vAgent = (IAgent)vProject.getReference("vAgent");
      String vResult = null;
      if(vDialog != null) {
        if(fDialog != null) {
          vDialog = vDialog.goToDialog(fDialog);
        }
        if(fAgent != null) {
          vAgent = vAgent.getAgtByAgtPath(fAgent, vDialog);
        }
        // Climbs the parent chain; if no ancestor is an IAgentComputor, vAgent ends null and no
        // result or property is produced.
        while(vAgent != null && !(vAgent instanceof IAgentComputor)) {
          vAgent = vAgent.getAgtParent();
        }
        if(vAgent != null) {
          vResult = ((IAgentComputor)vAgent).computeAsString(vDialog, fArguments);
          // Without the result attribute the value is computed but discarded.
          if(fResult != null) {
            vProject.setProperty(fResult, vResult);
          }
        }
      } else {
        log("Impossible de trouver une référence nommée vDialog");
      }
    } catch(BuildException e) {
      throw e;
    } catch(Exception e) {
      throw LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
    }
  }

  /** Setter de l'attribut d'entrée agent. */
  public void setAgent(String pAgentPath) {
    this.fAgent = pAgentPath;
  }

  /** Setter de l'attribut d'entrée dialog. */
  public void setDialog(String pDialogPath) {
    this.fDialog = pDialogPath;
  }

  /** Setter de l'attribut d'entrée arguments. */
  public void setArguments(String pArguments) {
    this.fArguments = pArguments;
  }

  /** Setter de l'attribut d'entrée result. */
  public void setResult(String pResult) {
    this.fResult = pResult;
  }

}
