package eu.velvevo.core.dialog;

import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.core.execframe.IExecFrame;

/**
 * Dialogue : une demande (code action et paramètre) adressée à un service ou à un agent d'un
 * univers, exécutée dans un contexte. Un lecteur (IReaderHttpRequest) initialise ses paramètres et un
 * émetteur (ISenderHttpResponse) envoie son résultat.
 */
public interface IDialog {

  /**
   * Chained dialogs created by goToDialog run in this context.
   */
  public IContext getContext();

  /**
   * Fixe le contexte du dialogue (null : le contexte par défaut du dialogue).
   */
  public void setContext(IContext pContext);

  /**
   * @return le code de l'action à réaliser (l'action par défaut si aucune n'a été fixée).
   */
  public String getCdAction();

  /**
   * Un code null ou vide rétablit l'action par défaut.
   */
  public void setCdAction(String pCdAction);

  /**
   * Free parameter of the action; for GoTo it is the url of the target dialog.
   */
  public String getParam();

  public void setParam(String pParam);

  /**
   * Universe whose services and agents the dialog addresses.
   */
  public IWUnivers getUniverse();

  /**
   * Exécute le dialogue et, tant que le résultat est un autre dialogue, exécute celui-ci.
   * @return le dialogue résultat final (éventuellement this).
   */
  public IDialog executeDialog() throws Exception;

  /**
   * @return l'initialiseur des paramètres de ce dialogue pour ce cadre d'exécution : le code d'un
   *         lecteur (String) ou un lecteur.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame);

  /**
   * @return le résultat de ce dialogue pour ce cadre d'exécution : le code d'un émetteur (String) ou
   *         un émetteur.
   */
  public Object getDialogResult(IExecFrame pExecFrame);

  /**
   * Crée le dialogue désigné par une url relative à l'univers ("/u/codeService?params",
   * "/ancre/idContexte/codeService?params"), dans le contexte de ce dialogue.
   */
  public IDialog goToDialog(String pUrl) throws Exception;

  /**
   * Empile un objet (agent en cours de calcul...) sur la pile d'exécution du dialogue.
   */
  public void execStackPush(Object pObject);

  /**
   * Dépile le dernier objet de la pile d'exécution.
   */
  public Object execStackPop();
}
