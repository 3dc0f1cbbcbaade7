/*
 * Binds an IData to a fixed dialog, owner and arguments, so callers can read its mime, resource
 * URL, text, node or written value without passing them again. Each read is delegated afresh to
 * the wrapped data, and nothing is cached. When owner stacking is on, every read pushes the owner
 * onto the dialog's execution stack before delegating. It pops the owner in a finally block, so
 * the stack stays balanced even when the data throws.
 */
package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée calculée qui évalue à chaque accès sa donnée pour le dialogue, le propriétaire et les
 * arguments donnés ; le propriétaire est empilé sur la pile d'exécution du dialogue pendant
 * l'évaluation si demandé.
 */
public class ComputedDataWrapper implements IComputedData {

  protected IDialog fDialog;

  protected IData fData;

  protected Object fOwner;

  protected Object fArguments;

  protected boolean fAddOwnerToExecStack;

  public ComputedDataWrapper(IDialog pDialog, IData pData, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) {
    fDialog = pDialog;
    fData = pData;
    fOwner = pOwner;
    fArguments = pArguments;
    // The flag is forced to false for a null dialog, so xPush and xPop never dereference a null
    // fDialog.
    fAddOwnerToExecStack = pAddOwnerToExecStack && pDialog != null;
  }

  public String getMime() throws Exception {
    xPush();
    try {
      return fData.getMime(fDialog, fOwner, fArguments);
    } finally {
      xPop();
    }
  }

  public String getUrlRes() throws Exception {
    xPush();
    try {
      return fData.getUrlRes(fDialog, fOwner, fArguments);
    } finally {
      xPop();
    }
  }

  public String getString() throws Exception {
    xPush();
    try {
      return fData.getString(fDialog, fOwner, fArguments);
    } finally {
      xPop();
    }
  }

  public Node getNode() throws Exception {
    xPush();
    try {
      return fData.getNode(fDialog, fOwner, fArguments);
    } finally {
      xPop();
    }
  }

  public boolean isResRef() throws Exception {
    xPush();
    try {
      return fData.isResRef(fDialog, fOwner, fArguments);
    } finally {
      xPop();
    }
  }

  public void writeValue(Writer pWriter) throws Exception {
    xPush();
    try {
      fData.writeValue(pWriter, fDialog, fOwner, fArguments);
    } finally {
      xPop();
    }
  }

  /**
   * Each accessor calls this just before its try block, so if the push itself throws, no unmatched
   * pop follows.
   */
  protected void xPush() {
    if (fAddOwnerToExecStack) fDialog.execStackPush(fOwner);
  }

  protected void xPop() {
    if (fAddOwnerToExecStack) fDialog.execStackPop();
  }
}
