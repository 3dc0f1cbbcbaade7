/*
 * Exposes a one-argument XPath function that resolves a path through the dialog's generator to a
 * source node, then rebuilds that node's tree as a new DOM document of nested folder and file
 * elements. setArg stores the single argument. xExecute evaluates it, resolves it and passes the
 * resulting source to the recursive xPublishSource. xPublishSource walks the children depth first
 * and appends each element under its parent, and the new document is returned as a node set.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Retourne l'arborescence d'un dossier source sous forme d'elements file / folder.
 */
public class ZXPathScanFolder extends ZXPath {

  /**
   * Path expression stored as argument 0; it is evaluated anew on every call.
   */
  protected Expression fArg = null;

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#checkNumberArgs(int) */
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) throw new WrongNumberArgsException("1");
  }

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#setArg(Expression, int) */
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    switch (pArgNum) {
      case 0:
        fArg = pArg;
        return;
    }
    throw new WrongNumberArgsException("1");
  }

  /** @see com.velvevo.xsldom.xpath.Expression#execute(com.velvevo.xsldom.xpath.XPathContext) */
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vPathFolder = fArg.execute(pCtx).str().trim();
    try {
      // The dialog is cast to IAgtDialogNavigable because the generator is obtained from it; a
      // dialog of another type raises a ClassCastException, which the catch below wraps.
      IAgtDialogNavigable vDialog = ((IAgtDialogNavigable) wGetDialogFromCtx(pCtx));
      ISrcNode vSrc = vDialog.getGenerator().getSourceFromXxxUri(vDialog.getGenerator().resolveXxxPath(vPathFolder, vDialog, wGetAgentFromCtx(pCtx)),
        vDialog);
      // A source that cannot be found yields null rather than an empty node set.
      if (vSrc == null) return null;
      Document vDoc = new DocumentImpl(256);
      // The document is passed as both owner and parent, so the top folder or file element becomes
      // the document element.
      xPublishSource(vSrc, vDoc, vDoc);
      return new XNodeSet(vDoc);
    } catch (Exception e) {
      // Any failure, resolution included, is rethrown with a message added by LogMgr.
      throw LogMgr.addMessage(e, "Echec à la construction du contenu d'un dossier.");
    }
  }

  public static void xPublishSource(ISrcNode pSrc, Document pDoc, Node pParent) throws Exception {
    Element vFolder;
    Element vFile;
    // Status 1 gives a file element and 2 a folder element; any other status adds nothing, so such
    // a node and its subtree are left out.
    int vSt = pSrc.getContentStatus();
    switch (vSt) {
      // fichier
      case 1:
        vFile = pDoc.createElement("file");
        vFile.setAttribute("name", pSrc.getContentName());
        pParent.appendChild(vFile);
        break;
      // dossier
      case 2:
        vFolder = pDoc.createElement("folder");
        vFolder.setAttribute("name", pSrc.getContentName());
        List vList = new ArrayList();
        pSrc.listChildrenNodes(vList);
        for (int i = 0; i < vList.size(); i++) {
          ISrcNode vCh = (ISrcNode) vList.get(i);
          xPublishSource(vCh, pDoc, vFolder);
        }
        // The folder is attached only after its children are filled in, in list order; for
        // example, a folder holding a.txt and sub/b.txt yields folder, then file a.txt, then
        // folder sub containing file b.txt.
        pParent.appendChild(vFolder);
        break;
    }
  }
}
