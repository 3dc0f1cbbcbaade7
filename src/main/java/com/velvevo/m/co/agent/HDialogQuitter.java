package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

import java.util.ArrayList;

/**
 * Dialogue qui termine le dialogue d'agent qu'il quitte : même agent, même contexte et même
 * hiérarchie, le dialogue quitté pour précédent. Il reste sur lui-même et n'a pas de page de
 * résultat.
 */
public class HDialogQuitter extends HADialog {

	public static final String CDACTION_QUIT = "Quit";

	public HDialogQuitter(HADialog pDialogQuitte) {
		super();
		fAgent = pDialogQuitte.hGetAgent();
		hSetContext(pDialogQuitte.hGetContext());
		hSetDialogPrec(pDialogQuitte);
		// The hierarchy list is copied, so changing this dialog's list leaves the quitted dialog's
		// list alone. A null hierarchy becomes an empty list.
		hSetHier(pDialogQuitte.hGetHier() != null ? new ArrayList(pDialogQuitte.hGetHier()) : new ArrayList());
	}

	public Object hGetPageResultat() {
		// There is no page of its own, so quitting displays nothing.
		return null;
	}

	protected String wGetDefaultCdAction() {
		return CDACTION_QUIT;
	}

	/**
	 * Quitter est l'état final : aucune action ne mène ailleurs.
	 */
	protected IHDialog xExecute() throws Exception {
		return this;
	}
}
