package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtPrincRef;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Construit un identifiant de noeud présent dans une 'source' du site d'interaction, prealablement conservee dans une donnee d'environnement<BR>
 * L'identifiant est unique pour le composant, sur son URI et son noeud
 * <EM>NB: 'composant' et 'contexte' DECLARES dans le document xsl appelant la fonction</EM>
 * <UL>
 * <LI>Param 1 : Node
 * </UL>
 */
public class ZXPathIdNode  extends ZXPath {

 
  /**
   * Param 1 : Node
   */
  protected Expression fArgNode = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgNode = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

	public XObject xExecute(XPathContext pCtx) throws Exception {
		IWComposant vComp = null;
		Object vObjContext = null;
		ISrcNode vSource = null;
		IWUnivers vUnivers = null;

		// The opposite order from ZXPathIdFromPath: 'vComp' is read first, 'vAgent' only as a
		// fallback. With an agent, the universe comes through its instance's prescription.
		XObject vXObjContext = pCtx.getVariable(QNAME_VCOMP);
		if (vXObjContext != null) {
			vComp = (IWComposant) vXObjContext.object();
			vObjContext = vComp;
			vUnivers = vComp.hGetUnivers();
			vSource = (ISrcNode) vComp.hGetDocSource();
		} else {
			vXObjContext = pCtx.getVariable(QNAME_VAGENT);
			if (vXObjContext == null) {
				throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'statique' ou 'dynamique' disposant d'un paramètre 'vComp' ou 'vAgent'.");
			}
			vObjContext = vXObjContext.object();
			vUnivers = ((IWAgent) vObjContext).hGetInstance().hGetPrescription().hGetUnivers();
			vSource = (ISrcNode) ((IWAgent) vObjContext).hGetComposant().hGetDocSource();
		}

		XObject vXObj = fArgNode.execute(pCtx);
		// Only the first node of the nodeset is used; an empty nodeset gives the empty string.
		Node vNode = vXObj.nodeset().nextNode();
		if (vNode != null) {
			String vResult = xGetId(vNode, vSource, vUnivers, vObjContext);
			return new XString(vResult);
		}
		return XString.EMPTYSTRING;
	}

	/**
	 * The result is the id of the source URI plus "_N" and the element's id attribute, or "_" and
	 * the node's position counted backward from the root element.
	 */
	static public String xGetId(Node pNode, ISrcNode pSource, IWUnivers pUnivers, Object pObjContext) throws Exception {
		String vResult = pUnivers.hGetContenuMgr().hGetIdSrcFromUri(pSource.getSrcUri(), pObjContext);

		// Si pas racine = on regarde si le noeud a un id,
		// sinon on incremente un compteur        
		String vId = null;
		// The root element never contributes an id attribute.
		if ((pNode.getNodeType() == Node.ELEMENT_NODE) && (pNode.getOwnerDocument().getDocumentElement() != pNode)) {
			vId = ((Element) pNode).getAttribute("id");
			if (vId != null && vId.length() == 0) vId = null;
			if (vId != null) {
				StringBuilder vBuf = new StringBuilder(vResult.length() + vId.length() + 2); 
				vBuf.append(vResult).append('_').append('N').append(vId);
				vResult = vBuf.toString();
			}
		}

		// Also reached for the root element and for non-element nodes.
		if (vId == null) {
			int vCount = 0;
			Node vPrec = pNode;
			Node vRoot = pNode.getOwnerDocument().getDocumentElement();
			// Walks backward in document order, to the previous sibling's deepest last descendant
			// or else to the parent, until the root element. Example: the root's first child
			// counts 1, giving "_1"; the root itself counts 0 and gets no suffix.
			while (vPrec != null && (vPrec != vRoot)) {
				vCount++;
				if (vPrec.getPreviousSibling() != null) {
					vPrec = vPrec.getPreviousSibling();
					while (vPrec.hasChildNodes()) {
						vPrec = vPrec.getLastChild();
					}
				} else {
					vPrec = vPrec.getParentNode();
				}
			}
			if (vCount != 0) {
				StringBuilder vBuf = new StringBuilder(vResult.length() + 10); 
				vBuf.append(vResult).append('_').append(HCharSeqUtil.hGetIntToString(vCount));
				vResult = vBuf.toString();
			}
		}
		return vResult;
	}

	/**
	 * Forme des agents principaux : la référence (IAgtPrincRef) du noeud dans le sac d'agents de l'agent, avec ce rôle.
	 * Le noeud y est désigné comme ci-dessus : "N" suivi de son attribut id, ou sa position comptée à rebours depuis
	 * l'élément racine ; l'élément racine n'a pas d'id de noeud.
	 */
	static public IAgtPrincRef xGetId(Node pNode, IAgent pAgent, String pRole) throws Exception {
		String vNodeId = null;
		if ((pNode.getNodeType() == Node.ELEMENT_NODE) && (pNode.getOwnerDocument().getDocumentElement() != pNode)) {
			String vId = ((Element) pNode).getAttribute("id");
			if (vId != null && vId.length() > 0) vNodeId = "N" + vId;
		}
		if (vNodeId == null) {
			int vCount = 0;
			Node vPrec = pNode;
			Node vRoot = pNode.getOwnerDocument().getDocumentElement();
			while (vPrec != null && (vPrec != vRoot)) {
				vCount++;
				if (vPrec.getPreviousSibling() != null) {
					vPrec = vPrec.getPreviousSibling();
					while (vPrec.hasChildNodes()) {
						vPrec = vPrec.getLastChild();
					}
				} else {
					vPrec = vPrec.getParentNode();
				}
			}
			if (vCount != 0) vNodeId = HCharSeqUtil.hGetIntToString(vCount);
		}
		return pAgent.getAgtBag().newAgtPrincRef(vNodeId, pRole, null);
	}
}
