/*
 * Sums numbers drawn from one or more XPath arguments into a single XNumber. setArg collects the
 * arguments in a list, and xExecute evaluates each one in order. Node-sets add the converted
 * string value of every node. Agents and services with a result add their converted result value,
 * and other unknown objects add their text. Any remaining type adds only when it is an XNumber,
 * and the item count only changes the trace message.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.xml.dtm.DTMIterator;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

/**
 *
 * Calcule la somme des valeurs des expressions passees en parametre
 */
public class ZXPathSomme extends ZXPath {
	/**
	 * Cached class reference, filled lazily by the next line so the trace is registered under this
	 * class's name.
	 */
	static Class sSommeClass;

	public static HTrace sTrace = HTraceMgr.hRegister((sSommeClass == null ? (sSommeClass = loadClass("com.velvevo.m.co.xpath.dtm.ZXPathSomme")) : sSommeClass).getName(),"Trace la fonction XPath qui calcule une somme.");

	/**
	 * Holds the arguments in the order setArg receives them; pArgNum is ignored, so each call
	 * simply appends one entry.
	 */
	protected List fListParam = new ArrayList(3);

	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long	serialVersionUID	= -7457547547L;

	public ZXPathSomme() {
		super();
	}

	@Override
	public boolean canTraverseOutsideSubtree() {
		// On verifie chaque parametre de la liste.
		for (int i = 0; i < fListParam.size(); i++) {
			// A single argument that can leave the subtree is enough for the whole sum to report
			// true.
			if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) { return true; }
		}
		return false;
	}

	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Only a call with no argument is rejected; there is no upper limit on the argument count.
		if (pArgNum == 0) { throw new WrongNumberArgsException("1 or more"); }
	}

	@Override
	public void fixupVariables(Vector pVars, int pGlobalsSize) {
		super.fixupVariables(pVars, pGlobalsSize);
		for (int i = 0; i < fListParam.size(); i++) {
			((Expression) fListParam.get(i)).fixupVariables(pVars, pGlobalsSize);
		}
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		fListParam.add(pArg);
	}

	protected boolean wIsUseDefaultDialog() {
		return true;
	}

	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		double vSum = 0;
		// Fetched at most once, on the first agent or service argument, and reused for every later
		// one.
		IHDialog vDialog = null;
		int vCount = 0;
		if (fListParam != null) {
			for (int i = 0; i < fListParam.size(); i++) {
				XObject vXObj = ((Expression) fListParam.get(i)).execute(pCtx);
				if (vXObj != null) {
					String vVal;
					if (vXObj.getType() == XObject.CLASS_NODESET) {
						DTMIterator vIt = vXObj.asIterator(pCtx, pCtx.getCurrentNode());
						int vNode = vIt.nextNode();
						// A negative handle ends the iteration, so an empty node-set adds nothing
						// and does not raise the count.
						while (vNode >= 0) {
							vSum += hGetStringToNumber(((Object) pCtx.getDTM(vNode).getStringValue(vNode)).toString());
							vCount++;
							vNode = vIt.nextNode();
						}
					} else if (vXObj.getType() == XObject.CLASS_UNKNOWN) {
						Object vObj = vXObj.object();
						// An XAgent wrapper is unwrapped so the agent it holds is tested against
						// the result interfaces below.
						if (vObj instanceof XAgent) {
							vObj = ((XAgent) vObj).fAgent;
						}
						if (vObj instanceof IWAgentAvecResultat) {
							if (vDialog == null) {
								vDialog = wGetDialogFromCtx(pCtx);
							}
							vVal = ((IWAgentAvecResultat) vObj).hGetResultat(vDialog, null).hGetValue();
							vSum += hGetStringToNumber(vVal);
							vCount++;
						} else if (vObj instanceof IWServiceAvecResultat) {
							if (vDialog == null) {
								vDialog = wGetDialogFromCtx(pCtx);
							}
							vVal = ((IWServiceAvecResultat) vObj).hGetResultat(vDialog, null).hGetValue();
							vSum += hGetStringToNumber(vVal);
							vCount++;
						} else {
							vSum += hGetStringToNumber(vObj.toString());
							vCount++;
						}
					} else {
						// A value that is not an XNumber fails the cast here and is skipped
						// without being counted.
						try {
							vSum += ((XNumber) vXObj).num();
							vCount++;
						} catch (Exception e) {
							// On ne peut pas calculer le double d'un objet
							// quelconque
						}
					}
				}
			}
		}
		// Example: three nodes whose values convert to 2, 3 and 5, plus the number 4, give vSum 14
		// and vCount 4; with no items the result is 0 either way.
		if (vCount > 0) {
			if (sTrace.hIsActive()) {
				sTrace.hPublishDebug("XPath Resultat de la somme sur " + vCount + " items : " + vSum);
			}
			return new XNumber(vSum);
		} else {
			if (sTrace.hIsActive()) {
				sTrace.hPublishDebug("XPath Resultat de la somme : 0 (aucun item trouvé). CurrentNode=" + pCtx.getCurrentNode());
			}
			return new XNumber(0);
		}
	}

	/**
	 * A missing class becomes a NoClassDefFoundError carrying the original exception as its cause.
	 */
	static Class loadClass(String pClassName) {
		try {
			return Class.forName(pClassName);
		} catch (ClassNotFoundException x) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
		}
	}
}
