/*
 * Holds one page of a static generator: the template it comes from, the dialog that produces it
 * and the file it is written to, plus done and queued flags. Every field is set through a plain
 * setter with no check, so state changes only when a caller sets it.
 */
package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.src.ISrcNode;

/**
 * Page d'un générateur statique : son template, le dialogue qui la produit et son fichier de destination.
 */
public class Page implements IPage {

  protected ITemplatePage fTemplate;

  protected IAgtDialogPage fDialog;

  /**
   * Stays null until setDestFile is called, so getDestFile can return null.
   */
  protected ISrcNode fDestFile = null;

  /** Page produite. */
  protected boolean fDone = false;

  /** Page en attente de production. */
  protected boolean fQueued = false;

  public Page(ITemplatePage pTemplate, IAgtDialogPage pDialog) {
    fTemplate = pTemplate;
    fDialog = pDialog;
  }

  public ITemplatePage getTemplate() {
    return fTemplate;
  }

  public IAgtDialogPage getDialog() {
    return fDialog;
  }

  public void setDialog(IAgtDialogPage pDialog) {
    fDialog = pDialog;
  }

  @Override
  public ISrcNode getDestFile() {
    return fDestFile;
  }

  public void setDestFile(ISrcNode pDestFile) {
    fDestFile = pDestFile;
  }

  public boolean isDone() {
    return fDone;
  }

  public void setDone(boolean pDone) {
    fDone = pDone;
  }

  public boolean isQueued() {
    return fQueued;
  }

  public void setQueued(boolean pQueued) {
    fQueued = pQueued;
  }

  @Override
  public String toString() {
    // A null template or destination prints an empty attribute, e.g. <page tpl="" dest=""/>.
    return "<page tpl=\"" + (fTemplate != null ? fTemplate.getTplName() : "") + "\" dest=\"" + (fDestFile != null ? fDestFile.getSrcUri() : "") + "\"/>";
  }
}
