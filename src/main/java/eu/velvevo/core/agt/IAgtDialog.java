package eu.velvevo.core.agt;

import eu.velvevo.core.dialog.IDialog;

import java.util.List;

/**
 * Dialogue d'un agent.
 */
public interface IAgtDialog extends IDialog {

  public IAgent getAgent();

  /**
   * @return le fournisseur d'agents du contexte de ce dialogue.
   */
  public ICtxAdapterAgtProvider getContextAgtProvider();

  /**
   * @return les agents intermédiaires entre l'agent principal et l'agent de ce dialogue.
   */
  public List<IAgent> getHierarchy();

  /**
   * AgentBase.newDialog(parent) and goToDialog() set it. AgtDialogBase returns an empty list while
   * it is null.
   */
  public void setHierarchy(List<IAgent> pHierarchy);

  /**
   * Initialise cdaction, param et les paramètres propres au dialogue à partir d'une queryString.
   */
  public void initFromQueryString(String pQueryString) throws Exception;
}
