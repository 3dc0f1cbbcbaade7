/*
 * Base class for the project's XPath functions. Subclasses implement xExecute, and execute wraps
 * it: a null result becomes a shared XNull, and any exception other than TransformerException is
 * logged and rethrown as a TransformerException. The static h-methods turn DOM nodes and strings
 * into text and numbers. The w-methods turn an evaluated argument into an agent, source node,
 * dialog or service. They take it straight from the wrapped object, or resolve a path against what
 * the vDialog, vAgent, vService or vSrcNode context variables hold. When a needed variable is
 * missing, they throw.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.QName;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.Function;
import com.velvevo.xsldom.xpath.objects.XNull;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgentLinker;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public abstract class ZXPath extends Function {

  /**
   * Names of the context variables that the w-methods read. A function evaluated without the
   * matching variable gets an exception from the ...FromCtx lookups; only wGetDialogIfExist
   * tolerates its absence.
   */
  public static final QName             QNAME_VDIALOG             = QName.getQNameFromString("vDialog");
  public static final QName             QNAME_VAGENT              = QName.getQNameFromString("vAgent");
  public static final QName             QNAME_VSERVICE            = QName.getQNameFromString("vService");
  public static final QName             QNAME_VARGUMENTS          = QName.getQNameFromString("vArguments");
  public static final QName             QNAME_VSRCNODE            = QName.getQNameFromString("vSrcNode");
  /** Composant du contexte statique (IAgentData.NAMEVARINSCRIPT_COMP), lu par ZXPathIdFromPath / ZXPathIdNode. */
  public static final QName             QNAME_VCOMP               = QName.getQNameFromString("vComp");
  /**
   * Shared results: NUMBER_NAN supplies the NaN for a missing numeric argument, and XOBJECT_NULL
   * is returned whenever xExecute yields null.
   */
  public static final XNumber           NUMBER_NAN                = new XNumber(Double.NaN);
  public static final XNull             XOBJECT_NULL              = new XNull();

  private static final long serialVersionUID = -1097989806212570434L;

  /**
   * A TransformerException is rethrown as is, so a failure already wrapped by a nested function is
   * not wrapped again at each level. Any other exception is first reported to LogMgr together with
   * the current dialog, when a vDialog variable is set. It is then wrapped in a
   * TransformerException that names the concrete function class and carries LogMgr's message for
   * the cause.
   */
  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    try {
      XObject vResult = xExecute(pCtx);
      // Mapping null to XOBJECT_NULL lets subclasses return null for no result, while callers of
      // execute always receive an XObject.
      return vResult == null ? XOBJECT_NULL : vResult;
    } catch (TransformerException e) {
      throw e;
    } catch (Exception e) {
      XObject vObjDial = pCtx.getVariable(QNAME_VDIALOG);
      if (vObjDial != null) LogMgr.addMessage(e, "Echec au calcul d'une fonction XPath dans le dialogue " + vObjDial);
      throw LogMgr.addMessage(new TransformerException("Echec à l'execution d'une fonction XPath (dom) : " + getClass().getName(), e), LogMgr.getMessage(e));
    }
  }
  
  ////////////////////////////////
  //                            //
  //  H-Méthodes de conversion  //
  //                            //
  ////////////////////////////////
  
  public static final double hGetNodeToNumber(Node pNode) {
    // Numeric value of a node's text. An element holding " 12 " gives 12.0, and one holding abc
    // gives NaN. A node type that hGetNodeToString does not handle, such as a comment, yields null
    // text and therefore 0.0.
    return hGetStringToNumber(hGetNodeToString(pNode));
  }
  
  /**
   * For elements, documents and fragments, concatenates the values of all text and CDATA
   * descendants in document order through xGetNodeToString. An element's attributes are not its
   * DOM children, so they are not included. Text, CDATA and attribute nodes return their own
   * value, and every other node type returns null.
   */
  public static final String hGetNodeToString(Node pNode) {
    String vResult = null;
    switch (pNode.getNodeType()) {
      case Node.DOCUMENT_NODE :
      case Node.DOCUMENT_FRAGMENT_NODE :
      case Node.ELEMENT_NODE : {
        // The text is copied out into a new String before freeStringBuilder, so the returned value
        // does not depend on the pooled builder afterwards.
        StringBuilder vBuf = PoolBuffers.popStringBuilder();
        for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
          xGetNodeToString(vChild, vBuf);
        }
        vResult = (vBuf.length() > 0) ? vBuf.substring(0) : "";
        PoolBuffers.freeStringBuilder(vBuf);
        break;
      }
      case Node.ATTRIBUTE_NODE:
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE : {
        vResult = pNode.getNodeValue();
        break;
      }
    }
    return vResult;
  }
  
  /**
   * Null gives 0.0, and text that Double.valueOf cannot parse gives NaN. Surrounding whitespace is
   * trimmed first, so "  3.5 " gives 3.5. Double.valueOf also accepts forms such as "1e3", which
   * gives 1000.0, or "NaN".
   */
  public static final double hGetStringToNumber(String pString) {
    double vResult = Double.NaN;
    if (null == pString) {
      vResult = 0.0;
    }
    else {
      try {
        vResult = Double.valueOf(pString.trim()).doubleValue();
      } catch (NumberFormatException nfe) {}
    }
    return vResult;
  }
  
  //////////////////////////////
  //                          //
  //  W-Méthodes d'évaluation //
  //                          //
  //////////////////////////////

  public IAgent wGetAgent(XPathContext pCtx, XObject pXObj) throws Exception {
    // Accepts only an agent already wrapped as a Java object, or the first node of a node-set when
    // that node is an agent. Unlike wGetRefAgent, strings are not resolved. Any other type, or a
    // node-set whose first node is not an agent, gives null.
    if (pXObj == null) return null;
    switch (pXObj.getType()) {
      case 0: {
        Object vObj = pXObj.object();
        if (vObj instanceof IAgent) return (IAgent)vObj;
        break;
      }
      case XObject.CLASS_NODESET: {
        Node vNode = pXObj.nodeset().nextNode();
        if (vNode != null && vNode instanceof IAgent) {
          return (IAgent)vNode;
        }
        return null;
      }
    }
    return null;
  }

  /**
   * Like wGetAgent, but a wrapped agent dialog yields its agent. A string, either a wrapped
   * CharSequence or an XPath string, is treated as an agent path and resolved with getAgtByAgtPath
   * from the context agent and context dialog. Path resolution needs both vAgent and vDialog;
   * vAgent is looked up first, so it is the one reported when both are missing.
   */
  public IAgent wGetRefAgent(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj == null) return null;
    switch (pXObj.getType()) {
      case 0: {
        Object vObj = pXObj.object();
        if (vObj instanceof IAgent) return (IAgent)vObj;
        if (vObj instanceof IAgtDialog) return ((IAgtDialog)vObj).getAgent();
        if (vObj instanceof CharSequence) return wGetAgentFromCtx(pCtx).getAgtByAgtPath(vObj.toString(), wGetDialogFromCtx(pCtx));
        break;
      }
      case XObject.CLASS_STRING: {
        String vPath = pXObj.str();
        return wGetAgentFromCtx(pCtx).getAgtByAgtPath(vPath, wGetDialogFromCtx(pCtx));
      }
      case XObject.CLASS_NODESET: {
        Node vNode = pXObj.nodeset().nextNode();
        if (vNode != null && vNode instanceof IAgent) {
          return (IAgent)vNode;
        }
        return null;
      }
    }
    return null;
  }
  
  public ISrcNode wGetRefSrcNode(XPathContext pCtx, XObject pXObj) throws Exception {
    // Unlike the other resolvers, a null argument means the context source node rather than null.
    if (pXObj == null) return wGetSrcNodeFromCtx(pCtx);
    switch (pXObj.getType()) {
      case 0: {
        Object vObj = pXObj.object();
        if (vObj instanceof ISrcNode) return (ISrcNode)vObj;
        if (vObj instanceof IAgent) return ((IAgent)vObj).getSrc();
        if (vObj instanceof IAgtDialog) return ((IAgtDialog)vObj).getAgent().getSrc();
        if (vObj instanceof CharSequence) {
          String vPath = vObj.toString();
          ISrcNode vFrom = wGetSrcNodeFromCtx(pCtx);
          // Paths are resolved from the context source node; the third argument is true unless
          // that node's content status is 2.
          return SrcFeaturePaths.findNodeByPath(vFrom, vPath, vFrom.getContentStatus() != 2);
        }
        break;
      }
      case XObject.CLASS_NODESET: {
        Node vNode = pXObj.nodeset().nextNode();
        if (vNode != null && vNode instanceof IAgent) {
          return ((IAgent)vNode).getSrc();
        }
        // An empty set, or a first node of any type other than agent, attribute, text or CDATA,
        // gives null.
        if (vNode == null || (vNode.getNodeType() != Node.ATTRIBUTE_NODE && vNode.getNodeType() != Node.TEXT_NODE && vNode.getNodeType() != Node.CDATA_SECTION_NODE)) return null;
        // Text-like nodes fall through and are resolved as a path string
      }
      case XObject.CLASS_STRING: {
        String vPath = pXObj.str();
        ISrcNode vFrom = wGetSrcNodeFromCtx(pCtx);
        return SrcFeaturePaths.findNodeByPath(vFrom, vPath, vFrom.getContentStatus() != 2);
      }
    }
    return null;
  }
  
  /**
   * Falls back to the context agent whenever the argument does not resolve, including a null
   * argument; that fallback throws if vAgent is absent.
   */
  public IAgent wGetRefAgentDefault(XPathContext pCtx, XObject pXObj) throws Exception {
    IAgent vAgent = wGetRefAgent(pCtx, pXObj);
    if (vAgent == null) vAgent = wGetAgentFromCtx(pCtx);
    return vAgent;
  }
  
  /**
   * Walks from the resolved agent up through getAgtParent to the first agent, itself or an
   * ancestor, that is an IAgentLinker. Returns null when the argument resolves to nothing or no
   * agent up the chain is a linker.
   */
  public IAgentLinker wGetRefAgentAvecLiens(XPathContext pCtx, XObject pXObj) throws Exception {
    IAgent vAgent = wGetRefAgent(pCtx, pXObj);
    while(vAgent != null && ! (vAgent instanceof IAgentLinker)) {
      vAgent = vAgent.getAgtParent();
    }
    return (IAgentLinker)vAgent;
  }
  
  /**
   * Same upward walk as wGetRefAgentAvecLiens, stopping at the first IAgentComputor instead.
   */
  public IAgentComputor wGetRefAgentAvecResultat(XPathContext pCtx, XObject pXObj) throws Exception {
    IAgent vAgent = wGetRefAgent(pCtx, pXObj);
    while(vAgent != null && ! (vAgent instanceof IAgentComputor)) {
      vAgent = vAgent.getAgtParent();
    }
    return (IAgentComputor)vAgent;
  }
  
  /**
   * Only a wrapped IDialog object is accepted; strings are not resolved here, unlike
   * wGetRefDialog.
   */
  public IDialog wGetDialog(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj == null) return null;
    if (pXObj.getType() == 0) {
      Object vObj = pXObj.object();
      if (vObj != null && vObj instanceof IDialog) {
        return (IDialog)vObj;
      }
    }
    return null;
  }
  
  /**
   * Adds path resolution to wGetDialog: an XPath string is followed with goToDialog from the
   * context dialog, which requires vDialog. A wrapped object that is not a dialog gives null.
   */
  public IDialog wGetRefDialog(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj == null) return null;
    switch (pXObj.getType()) {
      case 0: {
        Object vObj = pXObj.object();
        if (vObj != null && vObj instanceof IDialog) {
          return (IDialog)vObj;
        }
        return null;
      }
      case XObject.CLASS_STRING: {
        String vPath = pXObj.str();
        return wGetDialogFromCtx(pCtx).goToDialog(vPath);
      }
    }
    return null;
  }
  
  /**
   * Falls back to the context dialog, including for a null argument; that fallback throws if
   * vDialog is absent.
   */
  public IDialog wGetRefDialogDefault(XPathContext pCtx, XObject pXObj) throws Exception {
    IDialog vDialog = wGetRefDialog(pCtx, pXObj);
    if (vDialog == null) vDialog = wGetDialogFromCtx(pCtx);
    return vDialog;
  }
  
  
  public IService wGetService(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj == null) return null;
    if (pXObj.getType() == 0) {
      Object vObj = pXObj.object();
      if (vObj instanceof IService) {
        return (IService)vObj;
      }
    }
    return null;
  }
  
  /**
   * A string is first tried as a dialog path from the context dialog. If that does not reach a
   * service dialog, it falls through to the object checks. There, a wrapped service or service
   * dialog is returned directly, and a wrapped String is resolved as a dialog path in the same
   * way. Anything that does not lead to an ISvcDialog gives null.
   */
  public IService wGetRefService(XPathContext pCtx, XObject pXObj) throws Exception {
    if (pXObj == null) return null;
    switch (pXObj.getType()) {
      case XObject.CLASS_STRING: {
        String vPath = pXObj.str();
        IDialog vResDialog = wGetDialogFromCtx(pCtx).goToDialog(vPath);
        if (vResDialog != null) {
          if (vResDialog instanceof ISvcDialog) {
            return ((ISvcDialog)vResDialog).getService();
          }
        }
        // Falls through to the object handling
      }
      case 0: {
        Object vObj = pXObj.object();
        if (vObj instanceof IService) return (IService)vObj;
        if (vObj instanceof ISvcDialog) return ((ISvcDialog)vObj).getService();
        if (vObj instanceof String) {
          IDialog vResDialog = wGetDialogFromCtx(pCtx).goToDialog((String)vObj);
          if (vResDialog != null) {
            if (vResDialog instanceof ISvcDialog) {
              return ((ISvcDialog)vResDialog).getService();
            }
          }
        }
        break;
      }
    }
    return null;
  }
  
  /**
   * Falls back to the service in vService, which throws when that variable is absent.
   */
  public IService wGetRefServiceDefault(XPathContext pCtx, XObject pXObj) throws Exception {
    IService vService = wGetRefService(pCtx, pXObj);
    if (vService == null) vService = wGetServiceFromCtx(pCtx);
    return vService;
  }
  
  public Node wGetAsNode(XPathContext pCtx, XObject pXObj) throws Exception {
    // A null argument means the current context node; otherwise the argument is read as a node-set
    // and its first node is returned, or null when the set is empty.
    return pXObj == null ? pCtx.getContextNode() : pXObj.nodeset().nextNode();
  }
  
  public double wGetAsNumber(XPathContext pCtx, XObject pXObj) throws Exception {
    // A missing argument reads as NaN, not as 0.
    return pXObj == null ? NUMBER_NAN.num() : pXObj.num();
  }
  
  public String wGetAsString(XPathContext pCtx, XObject pXObj) throws Exception {
    return pXObj == null ? "" : pXObj.str();
  }

  /**
   * The variable's object is cast to IDialog, so a vDialog holding anything else fails with
   * ClassCastException, which execute then wraps.
   */
  public IDialog wGetDialogFromCtx(XPathContext pCtx) throws Exception {
    XObject vObjDial = pCtx.getVariable(QNAME_VDIALOG);
    if (vObjDial == null) throw LogMgr.newException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vDialog'.");
    return (IDialog) vObjDial.object();
  }

  /**
   * Same lookup without the requirement: returns null when vDialog is not set.
   */
  public IDialog wGetDialogIfExist(XPathContext pCtx) throws Exception {
    XObject vObjDial = pCtx.getVariable(QNAME_VDIALOG);
    return vObjDial == null ? null : (IDialog) vObjDial.object();
  }
  
  /**
   * Throws when vAgent is not set; otherwise casts its object to IAgent.
   */
  public IAgent wGetAgentFromCtx(XPathContext pCtx) throws Exception {
    XObject vObjAgt = pCtx.getVariable(QNAME_VAGENT);
    if (vObjAgt == null && vObjAgt == null) throw LogMgr.newException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vAgent'.");
    return (IAgent)vObjAgt.object();
  }
  
  /**
   * Prefers the source of the vAgent agent. Only when vAgent is absent does it read vSrcNode, and
   * it throws when neither variable is set.
   */
  public ISrcNode wGetSrcNodeFromCtx(XPathContext pCtx) throws Exception {
    XObject vObjAgt = pCtx.getVariable(QNAME_VAGENT);
    if (vObjAgt == null) {
      vObjAgt = pCtx.getVariable(QNAME_VSRCNODE);
      if (vObjAgt != null) return (ISrcNode)vObjAgt.object();
      throw LogMgr.newException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vAgent' ou 'vSrcNode'.");
    }
    return ((IAgent)vObjAgt.object()).getSrc();
  }
  
  public IService wGetServiceFromCtx(XPathContext pCtx) throws Exception {
    XObject vObjSvc = pCtx.getVariable(QNAME_VSERVICE);
    if (vObjSvc == null) throw LogMgr.newException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vService'.");
    return (IService)vObjSvc.object();
  }
  
  /////////////////////////
  //                     //
  //  X-Methodes Abstr.  //
  //                     //
  /////////////////////////
  
  public abstract XObject xExecute(XPathContext pCtx) throws Exception;
  
  /////////////
  //         //
  //  DIVERS //
  //         //
  /////////////
  
  private static final String xGetNodeToString(Node pNode, StringBuilder pBuf) {
    // Recursive helper for hGetNodeToString. It appends the values of text, CDATA and attribute
    // nodes to the shared buffer and descends into elements, documents and fragments. Other node
    // types add nothing.
    String vResult = null;
    switch (pNode.getNodeType()) {
      case Node.DOCUMENT_NODE :
      case Node.DOCUMENT_FRAGMENT_NODE :
      case Node.ELEMENT_NODE : {
        for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
          xGetNodeToString(vChild, pBuf);
        }
        break;
      }
      case Node.ATTRIBUTE_NODE:
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE : {
        pBuf.append(pNode.getNodeValue());
        break;
      }
    }
    return vResult;
  }
}
