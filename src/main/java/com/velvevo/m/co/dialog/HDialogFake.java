/*
 * Implements IHDialog and IHContext while holding only an optional universe. Queries return null,
 * zero or an empty iterator. Setters and execution-stack operations have no effect. hGetContext
 * returns the object itself, so it also serves as its own empty context.
 */
package com.velvevo.m.co.dialog;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.utils.HCollections;

import java.io.Writer;
import java.util.Iterator;

public class HDialogFake implements IHDialog, IHContext{
  /**
   * This is the only state; it is null after the no-arg constructor, and hGetUnivers then returns
   * null.
   */
  protected IWUnivers fUnivers=null;

  public HDialogFake(){
    super();
  }
  public HDialogFake(IWUnivers pUnivers){
    fUnivers=pUnivers;
  }


  @Override
  public IHDialog hExecute() throws Exception{
    // No navigation takes place, so callers get null instead of a next dialog.
    return null;
  }

  /**
   * @see com.velvevo.m.co.dialog.IHDialog#hExecuteRetourUser()
   */
  @Override
  public IHDialog hExecuteRetourUser() throws Exception {
    return null;
  }
  
  @Override
  public IWUser hGetUser(){
    return null;
  }

  @Override
  public String hGetCdAction(){
    return null;
  }

  @Override
  public String hGetCdUnivers(){
    return null;
  }

  @Override
  public IHDialog hGetDialogInitial(){
    return null;
  }

  @Override
  public IHDialog hGetDialogPrec(){
    return null;
  }

  @Override
  public Object hGetPageResultat(){
    return null;
  }

  @Override
  public String hGetParam(){
    return null;
  }

  @Override
  public Object hGetParamsInitializer(Class pClass){
    return null;
  }

  @Override
  public IWUnivers hGetUnivers(){
    return fUnivers;
  }

  @Override
  public Object hGetProducer(){
    return null;
  }

  @Override
  public IHDialog hGoTo(String pUrl) throws Exception{
    return null;
  }

  @Override
  public void hInitFromDialogPrec(IHDialog pDialog){
  }

  @Override
  public void hInitFromQueryString(String pQuerystring) throws Exception{
  }

  @Override
  public void hSetCdAction(String pCdAction){
  }

  @Override
  public void hSetDialogPrec(IHDialog pDialogPrec){
  }

  @Override
  public void hSetParam(String pParam){
  }

  @Override
  public void hWriteUrlInInstance(Writer pWriter) throws Exception{
  }

  @Override
  public void hWriteUrlInUnivers(Writer pWriter) throws Exception{
  }

  @Override
  public String hGetUrlInUnivers() throws Exception {
    return null;
  }

  @Override
  public IHContext hGetContext() {
    // Returning this lets code that needs a context use the same object, whose variables are
    // always empty.
    return this;
  }
  @Override
  public Object hGet(String pKey) {
    return null;
  }

  @Override
  public void hSetContext(IHContext pContext) {
  }

  @Override
  public Object hGetVar(String pKey) {
    return null;
  }

  @Override
  public Iterator hGetVars() {
    // An empty iterator rather than null lets callers loop over variables without a null check.
    return HCollections.EMPTY_ITERATOR;
  }

  /**
   * Values are discarded, so hGetVar right after hSetVar still returns null.
   */
  @Override
  public void hSetVar(String pKey, Object pValue) {
  }

  @Override
  public Object hExecStackGet(int pIndex) {
    return null;
  }
  @Override
  public void hExecStackPop() {
  }
  /**
   * Pushed objects are not kept; hExecStackSize stays 0 and hExecStackGet returns null for any
   * index.
   */
  @Override
  public void hExecStackPush(Object pObject) {
  }
  @Override
  public int hExecStackSize() {
    return 0;
  }
}
