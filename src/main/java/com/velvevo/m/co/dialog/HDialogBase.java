package com.velvevo.m.co.dialog;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.context.IHContextInteractif;
import com.velvevo.m.co.user.IWUser;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base commune des dialogues d'agent (HADialog) et de service (HSDialog) : action, paramètre,
 * dialogue précédent, contexte, variables et pile d'exécution. Le dialogue est son propre contexte
 * tant qu'aucun autre ne lui est donné.
 */
public abstract class HDialogBase implements IHDialog, IHContext {

  /**
   * Contexte de configuration du dialogue dans lequel est exécuté ce dialogue (ex : connexion à une
   * base et autres).
   */
  protected IHContext fContext = null;

  protected IHDialog fDialogPrec = null;

  private String fCdAction = null;

  protected String fParam1 = null;

  /**
   * Variables du dialogue. Un dialogue ouvert depuis un autre HDialogBase partage la même table
   * (fVarsLocked vaut alors true).
   */
  protected Map fVars = null;

  protected boolean fVarsLocked = false;

  /**
   * Pile d'exécution (agents en cours de calcul...).
   */
  protected ArrayList fExecStack = null;

  public HDialogBase() {
    // The dialog starts as its own context, so hGetUser returns null until an interactive context
    // is set.
    fContext = this;
  }

  /**
   * Suit la chaîne : chaque dialogue qui passe la main à un autre est exécuté à son tour, jusqu'à
   * celui qui se garde. xPostExecute n'est appelé que si xExecute reste sur ce dialogue.
   */
  public final IHDialog hExecute() throws Exception {
    IHDialog vResult = xExecute();
    // The post-execution step may still hand control to another dialog, which is then executed as
    // well.
    if (vResult == this) vResult = xPostExecute();
    // Each handed-off dialog runs its full hExecute, including its own post-execution, so the
    // chain is followed recursively.
    if (vResult != this) vResult = vResult.hExecute();
    return vResult;
  }

  public final IHDialog hExecuteRetourUser() throws Exception {
    // Le résultat est toujours exécuté, même quand xRetourUser renvoie ce dialogue.
    return xRetourUser().hExecute();
  }

  public final IWUser hGetUser() {
    if (fContext instanceof IHContextInteractif) return ((IHContextInteractif) fContext).hGetUser();
    else return null;
  }

  public final String hGetCdAction() {
    // A null action falls back to the subclass default on every read. It is never stored.
    return fCdAction != null ? fCdAction : wGetDefaultCdAction();
  }

  public final IHDialog hGetDialogInitial() {
    IHDialog vResult = this;
    // Follows hGetDialogPrec back to the dialog that has no predecessor.
    while (vResult.hGetDialogPrec() != null)
      vResult = vResult.hGetDialogPrec();
    return vResult;
  }

  public final IHDialog hGetDialogPrec() {
    return fDialogPrec;
  }

  public final String hGetParam() {
    return fParam1;
  }

  public Object hGetParamsInitializer(Class pClass) {
    /* par défaut, les anciens paramètres string/string sont gérés */
    return null;
  }

  public final void hSetCdAction(String pCdAction) {
    // Un code vide vaut absence de code : hGetCdAction renvoie alors l'action par défaut.
    if (pCdAction != null && pCdAction.length() > 0) fCdAction = pCdAction;
    else fCdAction = null;
  }

  public final void hSetDialogPrec(IHDialog pDialogPrec) {
    fDialogPrec = pDialogPrec;
  }

  public final void hSetParam(String pParam1) {
    fParam1 = pParam1;
  }

  /**
   * Un dialogue sans instance (service) écrit son url dans l'univers.
   */
  public void hWriteUrlInInstance(Writer pWriter) throws Exception {
    hWriteUrlInUnivers(pWriter);
  }

  public IHContext hGetContext() {
    return fContext;
  }

  public void hSetContext(IHContext pContext) {
    fContext = pContext;
    // A null context resets to the dialog itself, so fContext is never null after this call.
    if (fContext == null) fContext = this;
  }

  /**
   * Le dialogue, contexte de lui-même, ne porte aucune valeur.
   */
  public Object hGet(String pKey) {
    return null;
  }

  public Object hGetVar(String pKey) {
    return fVars != null ? fVars.get(pKey) : null;
  }

  public Iterator hGetVars() {
    // With no table the iterator is empty. Otherwise it walks a copy, so later hSetVar calls do
    // not change an iterator already returned.
    if (fVars == null) return Collections.EMPTY_LIST.iterator();
    // There are two slots per variable, the key and then the value.
    ArrayList vList = new ArrayList(fVars.size() * 2);
    Iterator vIt = fVars.entrySet().iterator();
    while (vIt.hasNext()) {
      Map.Entry vEntry = (Map.Entry) vIt.next();
      vList.add(vEntry.getKey());
      vList.add(vEntry.getValue());
    }
    return vList.iterator();
  }

  /**
   * Une valeur null retire la variable.
   */
  public void hSetVar(String pKey, Object pValue) {
    // Removing from an absent table does nothing and does not create the table.
    if (pValue == null) {
      if (fVars != null) fVars.remove(pKey);
    } else {
      if (fVars == null) fVars = new HashMap();
      fVars.put(pKey, pValue);
    }
  }

  public Object hExecStackGet(int pIndex) {
    // Index 0 is the bottom of the stack. fExecStack only exists after the first push.
    return fExecStack.get(pIndex);
  }

  public void hExecStackPop() {
    // Removes the top entry. The stack must not be empty.
    fExecStack.remove(fExecStack.size() - 1);
  }

  public void hExecStackPush(Object pObject) {
    if (fExecStack == null) fExecStack = new ArrayList();
    fExecStack.add(pObject);
  }

  public int hExecStackSize() {
    return fExecStack == null ? 0 : fExecStack.size();
  }

  /**
   * Table des variables, créée au besoin, pour qu'un dialogue suivant la partage.
   */
  public Map xGetRefVars() {
    // Created here so that a following dialog given this reference shares the same map, and its
    // changes are seen here.
    if (fVars == null) fVars = new HashMap();
    return fVars;
  }

  protected abstract String wGetDefaultCdAction();

  protected abstract IHDialog xExecute() throws Exception;

  protected IHDialog xPostExecute() throws Exception {
    return this;
  }

  protected IHDialog xRetourUser() throws Exception {
    return this;
  }
}
