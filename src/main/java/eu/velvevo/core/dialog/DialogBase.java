package eu.velvevo.core.dialog;

import eu.velvevo.core.execframe.IExecFrame;

import java.util.ArrayList;

/**
 * Base des dialogues (de service : SvcDialogBase, d'agent : AgtDialogBase) : action, paramètre, contexte,
 * pile d'exécution et enchaînement des dialogues. Les sous-classes donnent l'action par défaut et traitent
 * leurs actions dans xExecuteDialog().
 */
public abstract class DialogBase implements IDialog {

  public static final String CDACTION_GoTo = "GoTo";

  /** Contexte d'exécution ; null tant qu'aucun ne lui est donné. */
  protected IContext fContext = null;

  /**
   * Null means no explicit action; getCdAction then answers getDefaultCdAction().
   */
  protected String fCdAction = null;

  protected String fParam = null;

  /** Pile d'exécution (agents en cours de calcul...). */
  protected ArrayList<Object> fExecStack = null;

  @Override
  public IContext getContext() {
    return fContext;
  }

  @Override
  public void setContext(IContext pContext) {
    fContext = pContext;
  }

  @Override
  public String getCdAction() {
    return fCdAction != null ? fCdAction : getDefaultCdAction();
  }

  @Override
  public void setCdAction(String pCdAction) {
    // Un code vide vaut absence de code : getCdAction rend alors l'action par défaut.
    fCdAction = (pCdAction != null && pCdAction.length() > 0) ? pCdAction : null;
  }

  @Override
  public String getParam() {
    return fParam;
  }

  @Override
  public void setParam(String pParam) {
    fParam = pParam;
  }

  /**
   * Par défaut, aucun lecteur : seuls cdaction et param sont lus.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return null;
  }

  /**
   * Suit la chaîne : un dialogue qui passe la main à un autre l'exécute à son tour.
   */
  @Override
  public IDialog executeDialog() throws Exception {
    // Dialogs run one after another until one answers itself or null. Each next dialog runs its
    // own executeDialog, so the final dialog of the whole chain is returned.
    IDialog vResult = xExecuteDialog();
    if (vResult != this && vResult != null) vResult = vResult.executeDialog();
    return vResult;
  }

  /**
   * Action par défaut du dialogue (quand aucune n'est fixée).
   */
  protected abstract String getDefaultCdAction();

  /**
   * Traitement des actions : seule l'action "GoTo" (vers le dialogue d'url getParam()) est traitée
   * ici ; toute autre action rend ce dialogue.
   */
  protected IDialog xExecuteDialog() throws Exception {
    // getCdAction() is read rather than the field, so a default action of GoTo is also followed.
    if (CDACTION_GoTo.equals(getCdAction())) return goToDialog(getParam());
    return this;
  }

  @Override
  public void execStackPush(Object pObject) {
    // Created on the first push.
    if (fExecStack == null) fExecStack = new ArrayList<Object>();
    fExecStack.add(pObject);
  }

  @Override
  public Object execStackPop() {
    // Each pop must match an earlier push: before any push the list is null, and on an empty list
    // remove(-1) throws.
    return fExecStack.remove(fExecStack.size() - 1);
  }
}
