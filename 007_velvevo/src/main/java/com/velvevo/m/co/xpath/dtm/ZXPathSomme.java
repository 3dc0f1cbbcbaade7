package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.xsldtm.xml.dtm.DTMIterator;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XNumber;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Mise en place d'une fonction qui fait la somme d'un ensemble de valeurs
 *
 */
public class ZXPathSomme extends ZXPath {
	
	/** Trace la fonction XPath qui calcule une somme. */
	public static HTrace sTrace = HTraceMgr.hRegister(ZXPathSomme.class.getName(), "Trace la fonction XPath qui calcule une somme.");

	/** Les expressions à exécuter */
	protected List fListParam = new ArrayList(3);
	
  private static final long serialVersionUID = -7457547547L;

	/**
	 * Tells whether this expression or any of its subexpressions can traverse
	 * outside the current subtree.
	 * 
	 * @return true if traversal outside the context node's subtree can occur.
	 */
	public boolean canTraverseOutsideSubtree() {
		for (int i = 0; i < fListParam.size(); i++) {
			if (((Expression)fListParam.get(i)).canTraverseOutsideSubtree()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check that the number of arguments passed to this function is correct.
	 * 
	 * 
	 * @param pArgNum
	 *          The number of arguments that is being passed to the function.
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if (pArgNum == 0) {
			throw new WrongNumberArgsException("1 or more");
		}
	}

	/**
	 * @see Expression#fixupVariables(java.util.Vector, int)
	 */
	public void fixupVariables(Vector pVars, int pGlobalsSize) {
		super.fixupVariables(pVars, pGlobalsSize);
		for (int i = 0; i < fListParam.size(); i++) {
			((Expression)fListParam.get(i)).fixupVariables(pVars, pGlobalsSize);
		}
	}

	/**
	 * Set an argument expression for a function. This method is called by the
	 * XPath compiler.
	 * 
	 * 
	 * @param pArg
	 *          non-null expression that represents the argument.
	 * @param pArgNum
	 *          The argument number index.
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		fListParam.add(pArg);
	}

	/**
	 * <span style="font-variant:small-caps">supporte les méthodes préfixé par x :</span>
	 * Fait la somme
	 * 
	 * @throws Exception 
	 * 
	 */
	public XObject xExecute(XPathContext pCtx) throws Exception {
		double vSum = 0;
		IHDialog vDialog = null;
		// vCount counts only the items actually added. It selects the trace message, and the
		// result is 0 whenever nothing was summed.
		int vCount = 0;
		if (fListParam != null) {
			for (int i = 0; i < fListParam.size(); i++) { // Pour chaque param
				XObject vXObj = ((Expression)fListParam.get(i)).execute(pCtx);
				if (vXObj != null) {
					if (vXObj.getType() == XObject.CLASS_NODESET) { // Si nodeset on parcourt les nodes
						// Each node adds its string value parsed by hGetStringToNumber. For
						// example, nodes "2" and "3" plus a numeric argument 1.5 give 6.5 over 3
						// items.
						DTMIterator vIt = vXObj.asIterator(pCtx, pCtx.getCurrentNode());
						int vNode = vIt.nextNode();
						while (vNode >= 0) { // Pour chaque node
							vSum += hGetStringToNumber(pCtx.getDTM(vNode).getStringValue(vNode).toString());
							vCount++;
							vNode = vIt.nextNode();
						}
					} else if (vXObj.getType() == XObject.CLASS_UNKNOWN) { // Peut etre un agent
						Object vObj = vXObj.object();
						if (vObj instanceof XAgent) {
							// An XAgent wrapper is unwrapped so the agent inside can be tested as
							// a computor or a service.
							vObj = ((XAgent)vObj).fAgent;
						}
						if (vObj instanceof IWAgentComputor) {
							// The dialog is looked up lazily, only when an agent or service needs
							// it, and reused for later arguments.
							if (vDialog == null) {
								vDialog = wGetDialogFromCtx(pCtx);
							}
							String vVal = ((IWAgentComputor)vObj).computeAsString(vDialog, null);
							vSum += hGetStringToNumber(vVal);
							vCount++;
						} else if (vObj instanceof IWServiceAvecResultat) {
							if (vDialog == null) {
								vDialog = wGetDialogFromCtx(pCtx);
							}
							String vVal = ((IWServiceAvecResultat)vObj).hGetResultat(vDialog, null).getString();
							vSum += hGetStringToNumber(vVal);
							vCount++;
						} else {
							// Any other wrapped object is summed through its toString value.
							vSum += hGetStringToNumber(vObj.toString());
							vCount++;
						}
					} else { // Autre sinon on numérise
							// Values that are neither node-sets nor numbers, such as strings or
							// booleans, fail the XNumber cast. They are skipped without being
							// counted.
							try {
								vSum += ((XNumber)vXObj).num();
								vCount++;
							} catch (java.lang.Exception e) {
								// Do nothing
							}
					}
				}
			}
		}
		// Résultat
		if (vCount > 0) {
			if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Resultat de la somme sur "+vCount+" items : " + vSum );
			return new XNumber(vSum);
		} else {
			if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Resultat de la somme : 0 (aucun item trouvé). CurrentNode="+pCtx.getCurrentNode());
			return new XNumber(0);
		}
	}
	
	/**
	 * Cette fonction utilise le dialog par défaut.
	 */
	protected boolean wIsUseDefaultDialog() {
		// This function relies on the default dialog for agent and service arguments.
		return true;
	}
}
