package eu.velvevo.core.agt;

import com.velvevo.m.co.donnee.IComputedData;

import eu.velvevo.core.dialog.IDialog;

/**
 * Agent qui se calcule en une valeur.
 */
public interface IAgentComputor extends IAgent {

  public String computeAsString(IDialog pDialog, String pArguments) throws Exception;

  public IComputedData computeAsData(IDialog pDialog, String pArguments) throws Exception;
}
