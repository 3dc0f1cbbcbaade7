/*
 * A runtime output component: for each formation instance it creates an `HAgentSortie`, and at
 * initialisation it binds the type's source definition to this component and its XML node.
 */
package com.velvevo.m.co.composant.sortie;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.sortie.HAgentSortie;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import org.w3c.dom.Element;

public class WComposantSortie extends WComposant {
	/**
	 * Stays `IAgentData.NULL` until `wInit` has run.
	 */
	protected IAgentData fSource = IAgentData.NULL;

	public IAgentData hGetSource() {
		return fSource;
	}

	public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception {
		IWAgent vResult = new HAgentSortie(this, pInstance);
		return vResult;
	}

	@Override
	protected void wInit(Element pNodeRoot, IHSource pSource) throws Exception {
		try {
			// The result of `wSetComposant` for this component is kept here, rather than the
			// type's own `fSource`.
			fSource = ((HComposantTypeSortie) fComposantType).hGetSource().wSetComposant(this, pNodeRoot, pSource);
		} catch (Exception e) {
			// Adds a note naming the `Source` field to any error and rethrows it.
			throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 l'initialisation du champ 'Source'");
		}
	}
}
