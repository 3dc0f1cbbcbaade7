/*
 * Abstract base for a dialog bound to one agent, holding that agent, the chain of agents walked to
 * reach it, a configuration context, the previous dialog, an action code and one free parameter.
 * hExecute dispatches on the action code through xExecute and then xPostExecute, and it keeps
 * executing whatever other dialog those return until one returns itself. hGoTo parses a
 * destination URL, either into a service dialog or into an agent dialog, and hands on this
 * dialog's context, itself as the previous dialog, and a hierarchy. hWriteUrlInInstance and
 * hWriteUrlInUnivers write the hierarchy back out as such a URL.
 */
package com.velvevo.m.co.agent;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.context.IHContextInteractif;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class HADialog implements IWADialog, IHContext {

	// ##### Propriétés des dialogues
	protected IWAgent fAgent = null;

	/**
	 * Used as a stack: wGoToNext and wGoToPrec take the last element, and the URL writers output
	 * the elements in order before fAgent. It is null until hSetHier or hInitFromDialogPrec runs,
	 * and only toString checks for that.
	 */
	protected List fHier; // Liste des IWAgent précédent dans la recherche du dialogue.

	protected IHContext fContext = null; // IHContext = contexte de configuration du dialogue dans lequel est exécuté ce dialogue (Ex : connexion à une
											// base et autres)

	protected IHDialog fDialogPrec = null;

	/**
	 * Null means hGetCdAction falls back to wGetDefaultCdAction, and hSetCdAction stores null for
	 * an empty string.
	 */
	private String fCdAction = null;

	/**
	 * For the GoTo action this holds the destination URL that wGoTo passes to hGoTo.
	 */
	protected String fParam1 = null;

	public HADialog() {
		fContext = this; // Le context n'existe pas encore, on le marque comme point d'arrêt.
	}

	/**
	 * A dialog that stays on itself after xExecute gets a second chance to redirect in
	 * xPostExecute. Any other returned dialog is executed recursively, so the chain stops at the
	 * first dialog whose xExecute and then xPostExecute both return itself. When xExecute already
	 * redirects, xPostExecute of this dialog is not called.
	 */
	public final IHDialog hExecute() throws Exception {
		IHDialog vResult = this;
		vResult = this.xExecute();
		if (vResult == this) vResult = this.xPostExecute();
		if (vResult != this) vResult = vResult.hExecute();
		return vResult;
	}

	public final IHDialog hExecuteRetourUser() throws Exception {
		IHDialog vResult = this;
		// Unlike hExecute, the result is executed even when xRetourUser returns this.
		vResult = this.xRetourUser();
		return vResult.hExecute();
	}

	public final IWUser hGetUser() {
		// Only an interactive context carries a user, so a dialog whose context is not
		// IHContextInteractif returns null.
		if (fContext instanceof IHContextInteractif) return ((IHContextInteractif) fContext).hGetUser();
		else return null;
	}

	public final IWAgent hGetAgent() {
		return fAgent;
	}

	public final XObject hGetAgentXObject() {
		return new XObject(fAgent);
	}

	public final String hGetCdAction() {
		return fCdAction != null ? fCdAction : wGetDefaultCdAction();
	}

	public final String hGetCdUnivers() {
		// Needs fAgent to be set, because the univers is reached through agent, instance and
		// prescription.
		return fAgent.hGetInstance().hGetPrescription().hGetUnivers().hGetCode();
	}

	public final IHDialog hGetDialogInitial() {
		IHDialog vResult = this;
		// Follows fDialogPrec links back to the first dialog of the chain.
		while (vResult.hGetDialogPrec() != null)
			vResult = vResult.hGetDialogPrec();
		return vResult;
	}

	public final IHDialog hGetDialogPrec() {
		return fDialogPrec;
	}

	public final List hGetHier() {
		return fHier;
	}

	public final String hGetIdInstance() {
		return fAgent.hGetInstance().hGetID();
	}

	public final IWInstFormation hGetInstance() {
		return fAgent.hGetInstance();
	}

	public final String hGetParam() {
		return fParam1;
	}

	/**
	 * Returning null means hInitFromQueryString reads only cdaction and param. A subclass returns
	 * an IHInitParamsQS here to consume the other keys.
	 */
	public Object hGetParamsInitializer(Class pClass) {
		/* par défaut, les anciens paramètres string/string sont gérés */
		return null;
	}

	public final IWUnivers hGetUnivers() {
		return fAgent.hGetInstance().hGetPrescription().hGetUnivers();
	}

	public Object hGetProducer() {
		return fAgent;
	}

	public IHDialog hGoTo(String pUrlDest) throws Exception {
		String vUrlDest, vQueryString;
		vUrlDest = pUrlDest;
		vQueryString = null;
		// Only the first '?' splits the path from the query string, which is applied to the new
		// dialog after it is created.
		int vPos = pUrlDest.indexOf('?');
		if (vPos >= 0) {
			vQueryString = pUrlDest.substring(vPos + 1);
			vUrlDest = pUrlDest.substring(0, vPos);
		}
		/* si l'url cible un service */
		if (vUrlDest.startsWith("/u")) {
			IWSDialog vResult = null;
			// substring(3) skips the three-character prefix, so "/u/key" looks up service "key" in
			// the univers, and "/s/key" below looks it up in the current prescription.
			IWService vService = hGetUnivers().hGetService(vUrlDest.substring(2 + 1));
			if (vService == null) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' ne pointe sur aucun service d'univers.");
			vResult = vService.hNewDialog(this);
			if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
			return vResult;
		} else if (vUrlDest.startsWith("/s")) {
			IWSDialog vResult = null;
			IWService vService = hGetInstance().hGetPrescription().hGetService(vUrlDest.substring(2 + 1));
			if (vService == null) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' ne pointe sur aucun service de le prescription en cours.");
			vResult = vService.hNewDialog(this);
			if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
			return vResult;
		} else if (vUrlDest.startsWith("/p")) {
			IWSDialog vResult = null;
			// "/p/code/key" gives the prescription code as the first token and the service key as
			// the second; a missing token makes StringTokenizer throw NoSuchElementException.
			StringTokenizer vTok = new StringTokenizer(vUrlDest.substring(2 + 1), "/");
			String vCd = vTok.nextToken();
			IWPrescription vPrescription = hGetUnivers().hGetContenuMgr().hGetPrescription(vCd);
			if (vPrescription == null) throw HLogMgr.hNewException("La prescription de code '" + vCd + "' définie dans l'url '" + pUrlDest + "' n'existe pas.");

			vCd = vTok.nextToken();
			IWService vService = vPrescription.hGetService(vCd);
			if (vService == null) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' ne pointe sur aucun service de le prescription" + vPrescription + "'.");
			vResult = vService.hNewDialog(this);
			if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
			return vResult;
		} else {
			IWADialog vResult = null;
			IWAgent vAgent = null;
			List vHier = null;
			// For "/i/42/@a/@b" the text becomes "42/@a/@b", the instance ID is "42", resolution
			// starts from that instance's root agent, and "/@a/@b" remains.
			if (vUrlDest.startsWith("/i")) {
				vUrlDest = vUrlDest.substring(2 + 1);
				int vIdx = vUrlDest.indexOf('/');
				if (vIdx < 0) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' semble mal formée.");
				String vCd = vUrlDest.substring(0, vIdx);
				IWInstFormation vInstance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(vCd);
				if (vInstance == null) throw HLogMgr.hNewException("L'instance d'ID '" + vCd + "' définie dans l'url '" + pUrlDest + "' n'existe pas.");
				vAgent = vInstance.hGetAgentRoot(); // L'agent ne sera plus null
				vUrlDest = vUrlDest.substring(vIdx);
				if (!vUrlDest.startsWith("/@")) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest
						+ "' semble mal formée. Un agent principal '/@xxx' doit être déclaré après la spécification d'un instance.");
			} else vAgent = this.fAgent;
			// An absolute path starts with an empty hierarchy, and dropping the slash leaves
			// "@a/@b" for the loop below.
			if (vUrlDest.startsWith("/@")) {
				vHier = new ArrayList();
				vUrlDest = vUrlDest.substring(1);
			} else if (vUrlDest.startsWith("//")) {
				vHier = new ArrayList(this.hGetHier());
				vUrlDest = vUrlDest.substring(1);
			} else if (vUrlDest.startsWith("...")) {
				// Each leading "..." pops the last agent of the copied hierarchy and uses it as
				// the base, and four characters are stripped each time. For ".../.../@x" two
				// agents are popped and "@x" remains; the base is then pushed back so it stays in
				// the chain.
				vHier = new ArrayList(this.hGetHier()); // Se positionner sur agent précedent dans la liste d'exécution
				do {
					if (vHier.size() > 0) vAgent = (IWAgent) vHier.remove(vHier.size() - 1);
					if (vUrlDest.length() > 3) vUrlDest = vUrlDest.substring(4);
					else vUrlDest = "";
				} while (vUrlDest.startsWith("..."));
				if (vUrlDest.startsWith("@")) vHier.add(vAgent);
			} else if (vUrlDest.startsWith("@")) {
				/* on cherche jusqu'au dernier autre dialogue */
				vHier = new ArrayList(this.hGetHier());
				vHier.add(this.hGetAgent());
			} else if (vUrlDest.startsWith(".@/")) {
				vHier = new ArrayList(this.hGetHier());
				vHier.add(this.hGetAgent());
				vUrlDest = vUrlDest.substring(3);
			} else vHier = new ArrayList(this.hGetHier());
			// Each "/@" splits off one reference that is resolved from the current agent and
			// appended to the hierarchy. For "@a/@b/@c", "@a" and "@b" are appended, while "@c" is
			// resolved below and becomes the new dialog's agent without being added.
			int vIdx = vUrlDest.indexOf("/@");
			while (vIdx >= 0) {
				String vItem = vUrlDest.substring(0, vIdx);
				vUrlDest = vUrlDest.substring(vIdx + 1);
				vAgent = vAgent.hGetAgentParRef(vItem);
				vHier.add(vAgent);
				vIdx = vUrlDest.indexOf("/@");
			}
			vAgent = vAgent.hGetAgentParRef(vUrlDest);
			// A reference that resolves to no agent makes hGoTo return null, and wGoTo turns that
			// null into an exception.
			if (vAgent != null) {
				vResult = vAgent.hNewDialog();
				vResult.hSetContext(this.hGetContext());
				vResult.hSetDialogPrec(this);
				vResult.hSetHier(vHier);
				// The query string is applied last, so its cdaction and param override whatever
				// the new dialog already set.
				if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
				return vResult;
			} else return null;
		}
	}

	// PostCondition : Une url complète est de la forme /i/idinstance/@key/.../@key/?handler
	// Les url de services ne sont pas acceptées :/u/key, /s/key ou /p/key
	public final IWAgent hGoToAgent(String pUrlDest) throws Exception {
		// Resolves the URL to an agent only, without building a dialog or a hierarchy; any query
		// string is discarded.
		String vUrlDest;
		vUrlDest = pUrlDest;
		int vPos = pUrlDest.indexOf('?');
		if (vPos >= 0) {
			vUrlDest = pUrlDest.substring(0, vPos);
		}
		/* si l'url cible un service */
		if (vUrlDest.startsWith("/u")) throw HLogMgr.hNewException("L'url '" + pUrlDest + "' npointe sur un service, non sur un agent.");
		else if (vUrlDest.startsWith("/s")) throw HLogMgr.hNewException("L'url '" + pUrlDest + "' npointe sur un service, non sur un agent.");
		else if (vUrlDest.startsWith("/p")) throw HLogMgr.hNewException("L'url '" + pUrlDest + "' npointe sur un service, non sur un agent.");
		else {
			IWAgent vAgent = null;
			if (vUrlDest.startsWith("/i")) {
				vUrlDest = vUrlDest.substring(2 + 1);
				int vIdx = vUrlDest.indexOf('/');
				if (vIdx < 0) throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' semble mal formée.");
				String vCd = vUrlDest.substring(0, vIdx);
				IWInstFormation vInstance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(vCd);
				if (vInstance == null) throw HLogMgr.hNewException("L'instance d'ID '" + vCd + "' définie dans l'url '" + pUrlDest + "' n'existe pas.");
				vAgent = vInstance.hGetAgentRoot(); // L'agent ne sera plus null
				vUrlDest = vUrlDest.substring(vIdx);
				if (!vUrlDest.startsWith("/@"))
					throw HLogMgr.hNewException("L'url d'acces '" + pUrlDest + "' semble mal formée. Un agent principal '/@xxx' doit être déclaré après la spécification d'un instance.");
			} else vAgent = this.fAgent;
			// When an '@' sits past index 1, only the last reference (or an "@@" pair) is kept and
			// resolved from the base agent. "/@a/@b" becomes "@b", while "/@a" has its '@' at
			// index 1 and is passed on unchanged.
			int vOffs = vUrlDest.lastIndexOf('@');
			if (vOffs > 1) {
				if (vUrlDest.charAt(vOffs - 1) == '@') vOffs--;
				vUrlDest = vUrlDest.substring(vOffs);
			} // Car sinon peut correspondre à un service (comme /@ quand seul l'agent racine est défini)
			else if (vUrlDest.startsWith("//")) {
				vUrlDest = vUrlDest.substring(1);
			} else if (vUrlDest.startsWith("...")) {
				// Walks back through the hierarchy by index instead of popping, and it stops at 0.
				// With three agents, ".../@x" resolves "@x" from the agent at index 2; with an
				// empty hierarchy the base agent is kept.
				int vPosHier = this.hGetHier().size(); // Se positionner sur agent précedent dans la liste d'exécution
				do {
					if (vPosHier > 0) vPosHier--;
					if (vUrlDest.length() > 3) vUrlDest = vUrlDest.substring(4);
					else vUrlDest = "";
				} while (vUrlDest.startsWith("..."));
				if (vPosHier < this.hGetHier().size()) vAgent = (IWAgent) this.hGetHier().get(vPosHier);
			} else if (vUrlDest.startsWith(".@/")) vUrlDest = vUrlDest.substring(3);
			return vAgent.hGetAgentParRef(vUrlDest);
		}
	}

	public final IHDialog hGoToNext() {
		IHDialog vResult = null;
		try {
			// A failure is published to the log and turns into a null result.
			vResult = this.wGoToNext();
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		return vResult;
	}

	public void hInitFromDialogPrec(IHDialog pDialogBase) {
		this.hSetDialogPrec(pDialogBase);
		this.hSetContext(pDialogBase.hGetContext());
		// The hierarchy is copied so that pops made by this dialog leave the previous dialog's
		// list intact; a base that is not an IWADialog gives an empty list.
		if (pDialogBase instanceof IWADialog) this.hSetHier(new ArrayList(((IWADialog) pDialogBase).hGetHier()));
		else this.hSetHier(new ArrayList());
	}

	public final void hInitFromQueryString(String pQueryString) throws Exception {
		Map vQs = HParamsQueryString.hParseQueryString(pQueryString);
		String[] vValues = null;
		vValues = (String[]) vQs.get("cdaction");
		// Only the first value of each key is used, and an empty cdaction resets the action to the
		// default through hSetCdAction.
		if (vValues != null) this.hSetCdAction(vValues[0]);
		vValues = (String[]) vQs.get("param");
		if (vValues != null) this.hSetParam(vValues[0]);
		IHInitParamsQS vInitParams = (IHInitParamsQS) this.hGetParamsInitializer(IHInitParamsQS.class);
		if (vInitParams != null) vInitParams.hInitFromMap(this, vQs);
	}

	public final void hSetCdAction(String pCdAction) {
		if (pCdAction != null && pCdAction.length() > 0) fCdAction = pCdAction;
		else fCdAction = null;
	}

	public final void hSetDialogPrec(IHDialog pDialogPrec) {
		fDialogPrec = pDialogPrec;
	}

	public final void hSetHier(List pHier) {
		fHier = pHier;
	}

	public final void hSetLangue(String pLangue) {
		
	}

	public final void hSetParam(String pParam1) {
		fParam1 = pParam1;
	}

	public final void hWriteUrlInInstance(Writer pWriter) throws Exception {
		// /@key/@key/....
		for (int i = 0; i < fHier.size(); i++) {
			pWriter.write('/');
			pWriter.write(((IWAgent) fHier.get(i)).hGetAgentPath());
		}
		pWriter.write('/');
		pWriter.write(fAgent.hGetAgentPath());
		wWriteUrlParam(pWriter);
	}

	public final String hGetUrlInInstance() throws Exception {
		// The pooled writer is returned in finally even if writing throws; the text is copied out
		// before release because the buffer is reused.
		StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
		String vResult = null;
		try {
			this.hWriteUrlInInstance(vWriter);
			vResult = vWriter.getBuffer().substring(0);
		} finally {
			HPoolBuffer.get().hFreeStringWriter(vWriter);
		}
		return vResult;
	}

	public final String hGetUrlInUnivers() throws Exception {
		StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
		String vResult = null;
		try {
			this.hWriteUrlInUnivers(vWriter);
			vResult = vWriter.getBuffer().substring(0);
		} finally {
			HPoolBuffer.get().hFreeStringWriter(vWriter);
		}
		return vResult;
	}

	public final void hWriteUrlInUnivers(Writer pWriter) throws Exception {
		// /i/idinstance/@key/@key/....
		pWriter.write("/i");
		pWriter.write('/');
		pWriter.write(this.hGetInstance().hGetID());
		for (int i = 0; i < fHier.size(); i++) {
			pWriter.write('/');
			pWriter.write(((IWAgent) fHier.get(i)).hGetAgentPath());
		}
		pWriter.write('/');
		pWriter.write(fAgent.hGetAgentPath());
		wWriteUrlParam(pWriter);
	}

	public String toString() {
		StringBuffer vBuf = new StringBuffer(256);
		vBuf.append("<dialogue cdAction=\"");
		vBuf.append(this.hGetCdAction());
		vBuf.append("\" param=\"");
		vBuf.append(fParam1);
		vBuf.append("\" classe=\"");
		vBuf.append(this.getClass().getName());
		vBuf.append("\">");
		vBuf.append(fAgent);
		if (fHier != null) {
			// Each hierarchy agent opens a nested hier tag, and the second loop closes the same
			// number of tags.
			for (int i = 0; i < fHier.size(); i++) {
				vBuf.append("<hier agent=\"");
				vBuf.append(((IWAgent) fHier.get(i)).hGetAgentPath());
				vBuf.append("\">");
			}
			for (int i = 0; i < fHier.size(); i++)
				vBuf.append("</hier>");
		}
		vBuf.append("</dialogue>");
		return vBuf.toString();
	}

	protected abstract String wGetDefaultCdAction();

	protected IHDialog wGetNext() throws Exception {
		IHDialog vResult = null;
		// Controle autorisation
		if (fAgent.hIsActif(this)) {
			vResult = this;
		} else vResult = this.wGoToNext();
		return vResult;
	}

	protected IHDialog wGetPrec() throws Exception {
		IHDialog vResult = null;
		// Controle autorisation
		if (fAgent.hIsActif(this)) {
			vResult = this;
		} else vResult = this.wGoToPrec();
		return vResult;
	}

	protected IHDialog wGoTo() throws Exception {
		IHDialog vResult = this.hGoTo(fParam1);
		if (vResult == null) throw HLogMgr.hNewException("L'url '" + fParam1 + "' ne correspond à aucun agent dans le contexte du dialogue " + this);
		return vResult;
	}

	protected IHDialog wGoToNext() throws Exception {
		IHDialog vResult = this;
		if (fHier.size() > 0) {
			// The last hierarchy agent builds the next dialog from this one. The pop uses this
			// dialog's list size, so it expects the new dialog's list to start as a copy of fHier.
			// An empty hierarchy leads to the home service instead.
			vResult = ((IWAgent) fHier.get(fHier.size() - 1)).hNewDialog(this);
			((IWADialog) vResult).hGetHier().remove(fHier.size() - 1);
			vResult.hSetCdAction("GetNext");
		} else vResult = this.wRetourAccueil();
		return vResult;
	}

	protected IHDialog wGoToPrec() throws Exception {
		IHDialog vResult = this;
		if (fHier.size() > 0) {
			// Same walk as wGoToNext, but the next dialog is labelled GetPrec so that wGetPrec
			// skips inactive agents.
			vResult = ((IWAgent) fHier.get(fHier.size() - 1)).hNewDialog(this);
			((IWADialog) vResult).hGetHier().remove(fHier.size() - 1);
			vResult.hSetCdAction("GetPrec");
		} else vResult = this.wRetourAccueil();
		return vResult;
	}

	protected IHDialog wQuit() throws Exception {
		IWADialog vResult = new HDialogQuitter(this);
		vResult.hSetCdAction("Quit");
		return vResult;
	}

	protected IHDialog wRetourAccueil() throws Exception {
		// Home dialog of the univers; hGoToNext and hGoToPrec fall back to it when the hierarchy
		// is empty.
		IHDialog vResult = this.hGetUnivers().hGetServiceAccueil().hNewDialog(this);
		return vResult;
	}

	protected boolean wWriteUrlParam(Writer pWriter) throws Exception {
		// Hook for subclasses to append URL parameters; the default writes nothing and returns
		// false.
		return false;
	}

	protected IHDialog xExecute() throws Exception {
		IHDialog vResult = this;
		String vCdAction = this.hGetCdAction();
		// Any code not listed, including the default from wGetDefaultCdAction unless it matches
		// one, keeps this dialog, so hExecute goes on to xPostExecute.
		if ("GoToNext".equals(vCdAction)) vResult = wGoToNext();
		else if ("GetNext".equals(vCdAction)) vResult = wGetNext();
		else if ("GoToPrec".equals(vCdAction)) vResult = wGoToPrec();
		else if ("GetPrec".equals(vCdAction)) vResult = wGetPrec();
		else if ("GoTo".equals(vCdAction)) vResult = wGoTo();
		else if ("Quit".equals(vCdAction)) vResult = wQuit();
		else if ("RetourAccueil".equals(vCdAction)) vResult = wRetourAccueil();
		return vResult;
	}

	protected IHDialog xPostExecute() throws Exception {
		return this;
	}

	protected IHDialog xRetourUser() throws Exception {
		return this;
	}

	public IHContext hGetContext() {
		return fContext;
	}

	public Object hGet(String pKey) {
		return null;
	}

	public void hSetContext(IHContext pContext) {
		this.fContext = pContext;
		// Passing null makes the dialog its own context again, the stop marker that the
		// constructor sets.
		if (fContext == null) this.fContext = this;
	}

}
