/*
 * Abstract dialog bound to one agent, plus a stack of ancestor agents (the hierarchy) that records
 * how navigation reached it. hGoTo parses a relative or absolute URL and builds the next dialog.
 * Service URLs create service dialogs. Agent URLs resolve agents step by step and carry over
 * context, predecessor, hierarchy and variables. xExecute maps the action code to the protected w*
 * steps, and the GetNext/GetPrec steps climb the hierarchy until an active agent or the home
 * service is reached. hWriteUrlInInstance and hWriteUrlInUnivers write the hierarchy and agent
 * back out as a path.
 */
package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.HDialogBase;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class HADialog extends HDialogBase implements IWADialog{
	

	/*****************************************************************************************
	 * Variables d'instance
	 *****************************************************************************************/
	protected IWAgent fAgent = null; 
	/**
	 * Ancestor agents from outermost to innermost, excluding fAgent itself; the URL writers and
	 * wGoToNext/wGoToPrec need it non-null.
	 */
	protected List fHier = null; 
	
		
	/*****************************************************************************************
	 * Constructeur
	 *****************************************************************************************/
	public HADialog(){
		// Makes the dialog its own context until hInitFromDialogPrec or hGoTo sets a shared one.
		fContext = this;
	}
	
	/*****************************************************************************************
	 * Accès aux variables d'instance
	 *****************************************************************************************/
	public final IWAgent hGetAgent(){
		return fAgent;
	}

	/**
	 * L'agent du dialogue, donné par l'agent qui crée son dialogue (IWAgent.hNewDialog).
	 */
	public void wSetAgent(IWAgent pAgent){
		fAgent = pAgent;
	}
	
	public final XObject hGetAgentXObject(){
		// Wraps the agent in a new XObject on each call.
		return new XObject(fAgent);
	}
	
	public final String hGetCdUnivers(){
		return fAgent.hGetInstance().hGetPrescription().hGetUnivers().hGetCode();
	}
	
	public final List hGetHier(){
		return fHier;
	}

	public final String hGetIdInstance(){
		return fAgent.hGetInstance().hGetID();
	}

	public final IWInstFormation hGetInstance() {
	    return fAgent.hGetInstance();
    }

	public final IWUnivers hGetUnivers() {
	    return fAgent.hGetInstance().hGetPrescription().hGetUnivers();
    }

	public Object hGetProducer(){
		return fAgent;
	}
	
	/**
	 * Returns null when the final agent reference does not resolve, but throws when a service,
	 * prescription or instance is missing.
	 */
	public IHDialog hGoTo(String pUrlDest) throws Exception {
		String vUrlDest = pUrlDest;
		String vQueryString = null;
		// Everything after the first '?' is kept as a query string and applied to the created
		// dialog at the end.
		int vPos = pUrlDest.indexOf('?');
		if (vPos >= 0)
		{
			vQueryString = pUrlDest.substring(vPos+1);
			vUrlDest = pUrlDest.substring(0, vPos); 
		}
		
		if (vUrlDest.startsWith("/u")) {
			IWSDialog vResult = null;
			// The "+1" skips the slash after the prefix, so "/u/home" looks up the service "home".
			IWService vService =hGetUnivers().hGetService(vUrlDest.substring("/u".length()+1));
			if (vService == null) throw HLogMgr.hNewException("L'url d'acces '"+pUrlDest+"' ne pointe sur aucun service d'univers.");
			vResult = vService.hNewDialog(this);
			if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
			return vResult;
		}
		if (vUrlDest.startsWith("/s")) {
			IWSDialog vResult = null;
			IWService vService =hGetInstance().hGetPrescription().hGetService(vUrlDest.substring("/s".length()+1));
			if (vService == null) throw HLogMgr.hNewException("L'url d'acces '"+pUrlDest+"' ne pointe sur aucun service de le prescription en cours.");
			vResult = vService.hNewDialog(this);
			if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
			return vResult;
		}
		if (vUrlDest.startsWith("/p")) {
			IWSDialog vResult = null;
			// Expects "/p/<prescription>/<service>"; a missing segment makes nextToken throw.
			StringTokenizer vTok = new StringTokenizer(vUrlDest.substring("/p".length()+1), "/");
			String vCd = vTok.nextToken(); 
			IWPrescription vPrescription = hGetUnivers().hGetContenuMgr().hGetPrescription(vCd);
			if (vPrescription == null) throw HLogMgr.hNewException("La prescription de code '"+vCd+"' d\u00e9finie dans l'url '"+pUrlDest+"' n'existe pas.");
			vCd = vTok.nextToken();
			IWService vService = vPrescription.hGetService(vCd);
			if (vService == null) throw HLogMgr.hNewException("L'url d'acces '"+pUrlDest+"' ne pointe sur aucun service de le prescription"+vPrescription+"'.");
			vResult = vService.hNewDialog(this);
			if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
			return vResult;
		}
		
		IWADialog vResult = null;
		
		
		IWAgent vAgent =null;
		ArrayList vHier = null;		
		
		// "/i/<id>/@x" restarts from the root agent of instance <id>, and the remainder must start
		// with "/@".
		if (vUrlDest.startsWith("/i")) {
			vUrlDest = vUrlDest.substring("/i".length()+1);
			int vIdx = vUrlDest.indexOf('/');
			if (vIdx < 0) throw HLogMgr.hNewException("L'url d'acces '"+pUrlDest+"' semble mal form\u00e9e.");
			String vCd = vUrlDest.substring(0, vIdx);
			IWInstFormation vInstance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(vCd);
			if (vInstance == null) throw HLogMgr.hNewException("L'instance d'ID '"+vCd+"' d\u00e9finie dans l'url '"+pUrlDest+"' n'existe pas.");
			vAgent = vInstance.hGetAgentRoot();
			vUrlDest = vUrlDest.substring(vIdx);
			if (!vUrlDest.startsWith("/@")) throw HLogMgr.hNewException("L'url d'acces '"+pUrlDest+"' semble mal form\u00e9e. Un agent principal '/@xxx' doit \u00eatre d\u00e9clar\u00e9 apr\u00e8s la sp\u00e9cification d'un instance.");
		} else {
			vAgent = fAgent;
		}
		
		
		// An absolute "/@..." starts with an empty hierarchy; the leading slash is dropped so the
		// remainder begins with '@'.
		if (vUrlDest.startsWith("/@")) {
			vHier = new ArrayList();
			vUrlDest = vUrlDest.substring(1);
		}
		else if (vUrlDest.startsWith("//")) {
			vHier = new ArrayList(hGetHier());
			vUrlDest = vUrlDest.substring(1);
		}
		else if (vUrlDest.startsWith("...")) {
			vHier = new ArrayList(hGetHier());
			do {
				if (vHier.size() > 0) vAgent = (IWAgent)vHier.remove(vHier.size()-1);
				if (vUrlDest.length() > 3) vUrlDest = vUrlDest.substring(4);
				else vUrlDest = "";
			} while (vUrlDest.startsWith("..."));
			if (vUrlDest.startsWith("@")) vHier.add(vAgent);
		}
		else if (vUrlDest.startsWith("@"))
		{
			vHier = new ArrayList(hGetHier()); 
			vHier.add(hGetAgent());
		}
		else if (vUrlDest.startsWith(".@/"))
		{
			vHier = new ArrayList(hGetHier()); 
			vHier.add(hGetAgent());
			vUrlDest = vUrlDest.substring(3);
		}
		else
		{
			vHier = new ArrayList(hGetHier());
		}
		
		// Every segment before a "/@" is resolved from the previous agent and pushed onto the
		// hierarchy. For "@a/@b/@c", "@a" and "@b" are pushed, and "@c" becomes the target without
		// being pushed. Each item keeps its leading '@'.
		int vIdx = vUrlDest.indexOf("/@");
		while (vIdx >= 0) {
			String vItem = vUrlDest.substring(0, vIdx);
			vUrlDest = vUrlDest.substring(vIdx+1);
			vAgent = vAgent.hGetAgentParRef(vItem);
			vHier.add(vAgent);
			vIdx = vUrlDest.indexOf("/@");
		}
		
		vAgent = vAgent.hGetAgentParRef(vUrlDest);
		if (vAgent != null)
		{
			vResult = vAgent.hNewDialog();
			vResult.hSetContext(hGetContext());
			vResult.hSetDialogPrec(this);
			vResult.hSetHier(vHier);
			// An HADialog target shares this dialog's variable map by reference. Other dialogs
			// receive copies through the iterator, which yields name and value alternately.
			if (vResult instanceof HADialog) ((HADialog)vResult).xInitVarFromDialog(this);
			else {
				Iterator vIt = hGetVars();
				while(vIt.hasNext()) {
					vResult.hSetVar((String)vIt.next(), vIt.next());
				}
			}
			
			if (vQueryString != null) vResult.hInitFromQueryString(vQueryString);
		}
		
		return vResult;
	}	
	

	/**
	 * Resolves only the target agent, without building a hierarchy or a dialog; service prefixes
	 * are rejected.
	 */
	public final IWAgent hGoToAgent(String pUrlDest) throws Exception {
		String vUrlDest = pUrlDest;
		int vPos = pUrlDest.indexOf('?');
		if (vPos >= 0)
		{
			vUrlDest = pUrlDest.substring(0, vPos); 
		}
		
		if (vUrlDest.startsWith("/u")) throw HLogMgr.hNewException("L'url '"+pUrlDest+"' npointe sur un service, non sur un agent.");
		if (vUrlDest.startsWith("/s")) throw HLogMgr.hNewException("L'url '"+pUrlDest+"' npointe sur un service, non sur un agent.");		
		if (vUrlDest.startsWith("/p")) throw HLogMgr.hNewException("L'url '"+pUrlDest+"' npointe sur un service, non sur un agent.");				
		IWAgent vAgent = null;
		if (vUrlDest.startsWith("/i")) {
			vUrlDest = vUrlDest.substring("/i".length()+1);
			int vIdx = vUrlDest.indexOf('/');
			if (vIdx < 0) throw HLogMgr.hNewException("L'url d'acces '"+pUrlDest+"' semble mal form\u00e9e.");
			String vCd = vUrlDest.substring(0, vIdx);
			IWInstFormation vInstance = hGetUnivers().hGetInstancesMgr().hGetInstanceById(vCd);
			if (vInstance == null) throw HLogMgr.hNewException("L'instance d'ID '"+vCd+"' d\u00e9finie dans l'url '"+pUrlDest+"' n'existe pas.");
			vAgent = vInstance.hGetAgentRoot();
			vUrlDest = vUrlDest.substring(vIdx);
			if (!vUrlDest.startsWith("/@")) throw HLogMgr.hNewException("L'url d'acces '"+pUrlDest+"' semble mal form\u00e9e. Un agent principal '/@xxx' doit \u00eatre d\u00e9clar\u00e9 apr\u00e8s la sp\u00e9cification d'un instance.");
		} else {
			vAgent = fAgent;
		}
		// When an '@' appears beyond index 1, only the text from the last '@' is resolved,
		// stepping back one character if that '@' is doubled. For "/@x/@y", the '@' at index 4
		// leaves "@y".
		int vOffs = vUrlDest.lastIndexOf('@');
		if (vOffs > 1)
		{
			if (vUrlDest.charAt(vOffs-1) == '@') vOffs--;
			vUrlDest = vUrlDest.substring(vOffs);			
		}
		else if (vUrlDest.startsWith("//"))
		{
			vUrlDest = vUrlDest.substring(1);
		}
		else if (vUrlDest.startsWith("..."))
		{
			// Walks back one hierarchy index per "...". With three ancestors and one "...", index
			// 2 is used. An empty hierarchy keeps the current agent.
			int vPosHier = this.hGetHier().size();
			do {				
				if (vPosHier > 0) vPosHier--;
				if (vUrlDest.length() > 3) vUrlDest = vUrlDest.substring(4);
				else vUrlDest = "";
			} while (vUrlDest.startsWith("..."));
			if (vPosHier < this.hGetHier().size()) vAgent = (IWAgent)this.hGetHier().get(vPosHier);
		}
		else if (vUrlDest.startsWith(".@/"))
		{
			vUrlDest = vUrlDest.substring(3);
		}
		
		return vAgent.hGetAgentParRef(vUrlDest);
	}	
	
	/**
	 * Wraps wGoToNext: any exception is published and null is returned instead.
	 */
	public final IHDialog hGoToNext() {
		IHDialog vResult = null;
		try {
			vResult = wGoToNext();
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		return vResult;
	}

	public void hInitFromDialogPrec(IHDialog pDialogBase) {
		hSetDialogPrec(pDialogBase);
		hSetContext(pDialogBase.hGetContext());
		// Copies the list so later pushes or pops on this dialog leave the predecessor's hierarchy
		// intact.
		if (pDialogBase instanceof IWADialog) hSetHier(new ArrayList( ((IWADialog)pDialogBase).hGetHier()));  
		else hSetHier(new ArrayList());
		xInitVarFromDialog(pDialogBase);
	}
	protected void xInitVarFromDialog(IHDialog pDialogBase) {
		if (pDialogBase instanceof HDialogBase) {
			// Adopts the predecessor's map reference rather than copying it, and marks the
			// variables locked when that map exists.
			fVars = ((HDialogBase)pDialogBase).xGetRefVars();
			if (fVars != null) fVarsLocked = true;
		}
		else {
			Iterator vIt = pDialogBase.hGetVars();
			while(vIt.hasNext()) {
				hSetVar((String)vIt.next(), vIt.next());
			}
		}
	}
	
	public final void hInitFromQueryString(String pQueryString) throws Exception {
		Map vQs = HParamsQueryString.hParseQueryString(pQueryString);
		String[] vValues = null;
		// Parsed values are string arrays; only the first "cdaction" and "param" values are used,
		// and the full map then goes to a query-string initializer if one is registered.
		vValues = (String[])vQs.get("cdaction");
		if (vValues != null) this.hSetCdAction(vValues[0]);
		vValues = (String[])vQs.get("param");
		if (vValues != null) this.hSetParam(vValues[0]);
		IHInitParamsQS vInitParams = (IHInitParamsQS)hGetParamsInitializer(IHInitParamsQS.class);
		if (vInitParams != null) {
			vInitParams.hInitFromMap( this, vQs);
		}
	}
	
	public final void hSetHier(List pHier) {
		fHier = pHier;
	}
	
	/**
	 * Language changes are ignored by agent dialogs.
	 */
	public final void hSetLangue(String pLangue) {}
	
	public final void hWriteUrlInInstance(Writer pWriter) throws Exception {
		// Writes "/" plus each ancestor's agent path, then this agent's path. Ancestors A and B
		// with agent C give "/pA/pB/pC" if those are the paths. Subclasses then append parameters.
		for (int i=0 ; i < fHier.size(); i++)
		{
			pWriter.write('/');
			pWriter.write(((IWAgent)fHier.get(i)).hGetAgentPath());
		}
		pWriter.write('/');
		pWriter.write(fAgent.hGetAgentPath());
		wWriteUrlParam(pWriter);
	}
	
	public final String hGetUrlInInstance() throws Exception {
		// The writer is borrowed from a pool and must be released in finally; the text is copied
		// out first because the buffer is reused.
		StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
		String vResult = null;
		try {
			hWriteUrlInInstance(vWriter);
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
			hWriteUrlInUnivers(vWriter);
			vResult = vWriter.getBuffer().substring(0);
		} finally {
			HPoolBuffer.get().hFreeStringWriter(vWriter);
		}
		return vResult;
	}
	public final void hWriteUrlInUnivers(Writer pWriter) throws Exception {
		// The same path as hWriteUrlInInstance, prefixed with "/i/" and the instance ID, so it
		// names the agent across the whole universe.
		pWriter.write("/i");
		pWriter.write('/');
		pWriter.write(hGetInstance().hGetID());
		for (int i=0 ; i < fHier.size(); i++)
		{
			pWriter.write('/');
			pWriter.write(((IWAgent)fHier.get(i)).hGetAgentPath());
		}
		pWriter.write('/');
		pWriter.write(fAgent.hGetAgentPath());
		wWriteUrlParam(pWriter);		
	}

	public String toString()
	{
		StringBuilder vBuf = new StringBuilder(256);
		vBuf.append("<dialogue cdAction=\"");
		vBuf.append(this.hGetCdAction());
		vBuf.append("\" param=\"");
		vBuf.append(this.fParam1);
		vBuf.append("\" classe=\"");
		vBuf.append(this.getClass().getName());
		vBuf.append("\">");
		vBuf.append(fAgent);
		if (fHier != null) {
			// Emits one opening tag per ancestor, then the same number of closing tags, so the
			// ancestors appear nested.
			for (int i=0; i < fHier.size(); i++)
			{
				vBuf.append("<hier agent=\"");
				vBuf.append(((IWAgent)fHier.get(i)).hGetAgentPath());
				vBuf.append("\">");
			}
			for (int i=0; i < fHier.size(); i++)
			{
				vBuf.append("</hier>");
			}
		}		
		vBuf.append("</dialogue>");
		return vBuf.toString();		
	}

	protected IHDialog wGetNext()  throws Exception{
		IHDialog vResult = null;
		// Stays on this dialog while its agent reports it active; otherwise it keeps climbing the
		// hierarchy.
		if (fAgent.hIsActif(this))vResult = this;
		else vResult = wGoToNext();
		return vResult;
	}	
	protected IHDialog wGetPrec() throws Exception {
		IHDialog vResult = null;
		if (fAgent.hIsActif(this))vResult = this;
		else vResult = wGoToPrec();
		return vResult;
	}	
	protected IHDialog wGoTo() throws Exception {
		// The destination URL is taken from the param field, as set by hInitFromQueryString.
		IHDialog vResult = hGoTo(fParam1);
		if (vResult == null) throw HLogMgr.hNewException("L'url '"+fParam1+"' ne correspond \u00e0 aucun agent dans le contexte du dialogue "+this);
		return vResult;
	}	
	protected IHDialog wGoToNext()  throws Exception {
		IHDialog vResult = this;
		if (fHier.size() > 0) {
			// Creates a dialog on the nearest ancestor, then drops from that dialog's hierarchy
			// the entry at this dialog's last index. Setting "GetNext" makes that ancestor either
			// stay, if active, or climb again, ending at the home service once the hierarchy is
			// empty.
			vResult = ((IWAgent)fHier.get(fHier.size()-1)).hNewDialog(this);
			((IWADialog)vResult).hGetHier().remove(fHier.size()-1);
			vResult.hSetCdAction("GetNext");
		} else {
			vResult = wRetourAccueil();
		}
		return vResult;
	}		
	protected IHDialog wGoToPrec()  throws Exception {
		IHDialog vResult = this;
		if (fHier.size() > 0) {
			// Same climb as wGoToNext, tagged "GetPrec" so the ancestor applies wGetPrec instead.
			vResult = ((IWAgent)fHier.get(fHier.size()-1)).hNewDialog(this);
			((IWADialog)vResult).hGetHier().remove(fHier.size()-1);
			vResult.hSetCdAction("GetPrec");
		} else {
			vResult = wRetourAccueil();
		}
		return vResult;
	}		
	protected IHDialog wQuit() throws Exception {
		IWADialog vResult = new HDialogQuitter(this);
		vResult.hSetCdAction("Quit");
		return vResult;
	}	
	protected IHDialog wRetourAccueil()  throws Exception {
		// The universe's home service is where every climb stops once no ancestor remains.
		IHDialog vResult = hGetUnivers().hGetServiceAccueil().hNewDialog(this);
		return vResult;
	}		
	
	/**
	 * Hook for subclasses to append URL parameters; the base writes nothing and returns false.
	 */
	protected boolean wWriteUrlParam(Writer pWriter) throws Exception {
		return false;
	}

	protected IHDialog xExecute() throws Exception{
		// An unknown or null action code leaves the result as this dialog, so it is shown again.
		IHDialog vResult = this;
		String vCdAction = this.hGetCdAction();
		if ("GoToNext".equals(vCdAction)){
			vResult = wGoToNext();
		}
		else if ("GetNext".equals(vCdAction)){
			vResult = wGetNext();
		}		
		else if ("GoToPrec".equals(vCdAction)){
			vResult = wGoToPrec();
		}
		else if ("GetPrec".equals(vCdAction)){
			vResult = wGetPrec();
		}		
		else if ("GoTo".equals(vCdAction)){
			vResult = wGoTo();
		}		
		else if ("Quit".equals(vCdAction)) {
			vResult = wQuit();
		}
		else if ("RetourAccueil".equals(vCdAction)) {
			vResult = wRetourAccueil();
		}
		return vResult;
	}}
