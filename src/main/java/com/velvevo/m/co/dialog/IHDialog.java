package com.velvevo.m.co.dialog;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;

import java.io.Writer;
import java.util.Iterator;

/**
 * Dialogue de l'ancienne génération (agents et services) : une action (cdaction) et un paramètre,
 * exécutés par hExecute qui renvoie le dialogue suivant (lui-même s'il reste).
 */
public interface IHDialog {

  /**
   * Returns the dialog that finally keeps control, which is this dialog if it stays.
   */
  IHDialog hExecute() throws Exception;

  IHDialog hExecuteRetourUser() throws Exception;

  IWUser hGetUser();

  String hGetCdAction();

  String hGetCdUnivers();

  /**
   * The first dialog of the chain, reached through hGetDialogPrec.
   */
  IHDialog hGetDialogInitial();

  IHDialog hGetDialogPrec();

  Object hGetPageResultat();

  String hGetParam();

  /**
   * Objet qui sait initialiser ce dialogue pour une interface donnée (IHInitParamsQS,
   * IHInitParamsServlet...), null si aucun.
   */
  Object hGetParamsInitializer(Class pClass);

  IWUnivers hGetUnivers();

  /**
   * Le producteur du dialogue : l'agent ou le service.
   */
  Object hGetProducer();

  IHDialog hGoTo(String pUrl) throws Exception;

  void hInitFromDialogPrec(IHDialog pDialog);

  void hInitFromQueryString(String pQuerystring) throws Exception;

  void hSetCdAction(String pCdAction);

  void hSetDialogPrec(IHDialog pDialogPrec);

  void hSetParam(String pParam);

  void hWriteUrlInInstance(Writer pWriter) throws Exception;

  void hWriteUrlInUnivers(Writer pWriter) throws Exception;

  String hGetUrlInUnivers() throws Exception;

  IHContext hGetContext();

  void hSetContext(IHContext pContext);

  /**
   * null when the variable is not set.
   */
  Object hGetVar(String pKey);

  /**
   * Itère sur les variables : le nom puis la valeur, pour chaque variable.
   */
  Iterator hGetVars();

  /**
   * In HDialogBase, a null value removes the variable.
   */
  void hSetVar(String pKey, Object pValue);

  /**
   * Index 0 is the bottom of the stack, and hExecStackPop removes the top.
   */
  Object hExecStackGet(int pIndex);

  void hExecStackPop();

  void hExecStackPush(Object pObject);

  int hExecStackSize();
}
