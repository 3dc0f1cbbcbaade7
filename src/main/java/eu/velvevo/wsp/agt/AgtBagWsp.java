package eu.velvevo.wsp.agt;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.core.agt.impl.AgtBagBase;
import eu.velvevo.core.agt.impl.AgtPrincRefFactory;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.module.bsbinding.IModuleBsBinding;
import eu.velvevo.wsp.module.bsbinding.ModuleBsBinding;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implémentation de base d'un {@link IAgtBag register} d'{@link IAgent}s
 */
public class AgtBagWsp extends AgtBagBase {

	/**
	 * Les uri vers les contenus qui commencent par ce préfixe pointent vers le wsp_master de la source du behavior sheet
	 */
	public static final String SRCURI_WSPMASTER = "/~wspMaster/";

	protected static final IAgent[] NOAGTS = new IAgent[0]; 

	protected ISrcNode fSrcNode;

	/**
	 * Liste des agents chargés de séquence. Ces agents ne sont pas compris dans un context particulier ils peuvent servir à tous les contextes 
	 */
	protected Map<String, Object> fAgtList = new HashMap<String, Object>();

	/**
	 * Liste des agents actifs pour chaque context.
	 */
	protected Map<String, Map<IAgtPrincRef, IAgent>> fContexts = new HashMap<String, Map<IAgtPrincRef, IAgent>>();

	/**
	 * Convertit l'uriId d'une ressource en 'agtUriId' utilisé comme agtId pour les objets chargés depuis cette ressource 
	 * @param pRefUri
	 * @return agtBagId
	 */
	protected static String getAgtBagIdFromRefUri(String pRefUri) {
		// Encodes a refUri as a bag id by turning each '/' into '\' and appending ';' so the bag
		// id stays separate from a nodeId that follows it. For example "/a/b.xml" gives
		// "\a\b.xml;".
		StringBuilder vSb = PoolBuffers.popStringBuilder();
		int vLength = pRefUri.length();
		for (int i = 0; i < vLength; i++) {
			char vC = pRefUri.charAt(i);
			if (vC == '/') {
				vSb.append('\\'); // Mapping sur le '\'
			} else {
				vSb.append(vC);
			}
		}
		vSb.append(';'); // AgtBagId terminé par ';' pour le séparer de nodeId
		return PoolBuffers.getStringAndFreeStringBuilder(vSb);
	}
	
	/**
	 * Convertit un agtBagId en refUri de la ressource
	 * @param pAgtBagId
	 * @return la refUri de la ressource
	 */
	protected static String getRefUriFromAgtBagId(String pAgtBagId) {
		// Reverses getAgtBagIdFromRefUri and expects the final char to be the ';' terminator, so
		// "\a\b.xml;" gives "/a/b.xml". An empty input yields "".
		StringBuilder vSb = PoolBuffers.popStringBuilder();
		int vLength = pAgtBagId.length() - 1; // On supprime le ';' de fin
		for (int i = 0; i < vLength; i++) {
			char vC = pAgtBagId.charAt(i);
			if (vC == '\\') {
				vSb.append('/'); // Mapping inverse du '\'
			} else {
				vSb.append(vC);
			}
		}
		return PoolBuffers.getStringAndFreeStringBuilder(vSb);
	}	
	
	/**
	 * Wraps a source node so that paths starting with SRCURI_WSPMASTER resolve in the workspace
	 * master instead of the current workspace.
	 */
	protected static class SrcNodeAgt extends SrcNodeWrapper {

		public SrcNodeAgt(ISrcNode pSubSource) {
			super(pSubSource);
		}

		@Override
		protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
			// Child nodes are wrapped too, so the wspMaster prefix keeps working in nodes reached
			// from this one.
			return new SrcNodeAgt(pSubSource);
		}
		
		@Override
		public ISrcContent findContentByPath(String pPath, boolean pFromFile) {
			if(pPath.startsWith(SRCURI_WSPMASTER)) {
				// Cutting at length-1 keeps the prefix's final '/', so "/~wspMaster/x/y" is looked
				// up as "/x/y".
				return getSubSrcNode().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE).getWspMaster().findNodeByUri(pPath.substring(SRCURI_WSPMASTER.length()-1)); 
			} else {
				return super.findContentByPath(pPath, pFromFile);
			}
		}
		
		@Override
		public ISrcContent findContentByUri(String pUri) {
			if(pUri.startsWith(SRCURI_WSPMASTER)) {
				return getSubSrcNode().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE).getWspMaster().findNodeByUri(pUri.substring(SRCURI_WSPMASTER.length()-1)); 
			} else {
				return super.findContentByUri(pUri);
			}
		}
		@Override
		public ISrcNode findNodeByPath(String pPath, boolean pFromFile) {
			if(pPath.startsWith(SRCURI_WSPMASTER)) {
				return getSubSrcNode().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE).getWspMaster().findNodeByUri(pPath.substring(SRCURI_WSPMASTER.length()-1)); 
			} else {
				return super.findNodeByPath(pPath, pFromFile);
			}
		}
		
		@Override
		public ISrcNode findNodeByUri(String pUri) {
			if(pUri.startsWith(SRCURI_WSPMASTER)) {
				return getSubSrcNode().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE).getWspMaster().findNodeByUri(pUri.substring(SRCURI_WSPMASTER.length()-1)); 
			} else {
				return super.findNodeByUri(pUri);
			}
		}
	}
	
	
	public AgtBagWsp(IAgtProvider pAgtProvider, ISrcNode pSrcNode) throws Exception {
		// The bag id is derived from the node's refUri, and the provider decodes it back to find
		// this bag.
		super(pAgtProvider, getAgtBagIdFromRefUri(SrcFeatureIds.getRefUri(pSrcNode)));
		fSrcNode = new SrcNodeAgt(pSrcNode);
	}

	@Override
	public IAgtPrincRef newAgtPrincRef(CharSequence pNodeId, CharSequence pRole, CharSequence pAxis) {
		return new AgtProviderWsp.AgtPrincRefWsp(fAgtBagId, AgtPrincRefFactory.getNodeIdAsString(pNodeId), AgtPrincRefFactory.getRoleAsString(pRole),
				AgtPrincRefFactory.getAxisAsString(pAxis), fSrcNode.getSrcUri());
	}

	/**
	 * Synchronized because fContexts and fAgtList are plain HashMaps filled lazily here and pruned
	 * by checkBs.
	 */
	@Override
	public synchronized IAgent getAgtPrinc(IAgtPrincRef pAgtPrincRef, IContext pContext) throws Exception {
		String vCodeContext = pContext.getContextCode();

		// Runs before the lookup so that contexts using a reloaded behavior sheet are dropped and
		// rebuilt below.
		if (ModuleBsBinding.sCheckRefreshBs)
			checkBs();

		// On cherche dans les agents princ du context	
		Map<IAgtPrincRef, IAgent> vMapAgts = fContexts.get(vCodeContext);
		// Si c'est le premier appel du context, on charge les agt princ
		if (vMapAgts == null) {
			List<IModuleBsBinding.IBsBinding> vBsBindings = getBsBindings(pContext);
			if (vBsBindings != null) {
				// On charge tous les agt princ de la bag
				for (IModuleBsBinding.IBsBinding vBsBinding : vBsBindings) {
					// On commence par regarder si on a déjà chargé les agents associés à ce behavior sheet
					Object vAgts = fAgtList.get(vBsBinding.getBsUri());
					if (vAgts == null) {
						// S'ils ne sont pas déjà utilisé par un autre context, on les charges
						vAgts = loadAgts(vBsBinding);
						// Si aucun agent ne peut être chargé pour cette source, on enregistre qu'il n'y en a pas pour ne pas recalculer pour chaque context
						fAgtList.put(vBsBinding.getBsUri(), (vAgts == null) ? NOAGTS : vAgts);
					}
					if (vAgts != null) {
						if (vMapAgts == null) {
							vMapAgts = new HashMap<IAgtPrincRef, IAgent>();
						}
						// A fAgtList value is either a single IAgent or an IAgent[], matching what
						// loadAgts returns.
						if (vAgts.getClass().isArray()) {
							IAgent[] vAgtArray = ((IAgent[]) vAgts);
							for (int i = 0; i < vAgtArray.length; i++) {
								IAgent vAgent = vAgtArray[i];
								// The agent code serves as the key, so lookups depend on the
								// equals and hashCode of the IAgtPrincRef.
								vMapAgts.put((IAgtPrincRef) vAgent.getAgtCode(), vAgent);
							}
						} else {
							IAgent vAgent = (IAgent) vAgts;
							vMapAgts.put((IAgtPrincRef) vAgent.getAgtCode(), vAgent);
						}
					}
				}
			}
			// Si aucun agent princ n'est valable dans ce contexte
			fContexts.put(vCodeContext, (vMapAgts != null) ? vMapAgts : Collections.<IAgtPrincRef, IAgent>emptyMap());
		}
		if (vMapAgts == null) {
			return null;
		} else {
			// Si la référence provient d'une autre bag, on la reconstruit dans cette bag avant de chercher
			if (pAgtPrincRef.getAgtBagId().equals(getAgtBagId())) {
				return vMapAgts.get(pAgtPrincRef);
			} else {
				// TODO : a corriger si doit être en refUri ou en agtUriId
				IAgtPrincRef vAgtPrincRef = newAgtPrincRef(pAgtPrincRef.getNodeId(), pAgtPrincRef.getRole(), pAgtPrincRef.getAxis());
				return vMapAgts.get(vAgtPrincRef);
			}
		}
	}

	/**
	 * Charge les agents du behavior sheet référencé 
	 * @param pBsBinding
	 * @return les agents du behavior sheet
	 * @throws Exception
	 */
	protected Object loadAgts(IModuleBsBinding.IBsBinding pBsBinding) throws Exception {	
		// Returns null when no agent is created, the agent itself when there is one, and an
		// IAgent[] when there are several.
		IBehaviorSheet vBs = pBsBinding.getBs();
		if(vBs != null) {	
			Element vRootSrcElement = getRootSrcElement();
			if(vRootSrcElement != null) {
				List<IAgent> vAgtsList = new ArrayList<IAgent>(); 
				// With false, only the root definition is loaded. The whole sheet is loaded (true)
				// only once the root element is known to allow agent creation.
				IAgtType.IAgtTypeInternal vAgtType = vBs.getAgentTypePrinc(false); // On vérifie si l'agent racine est instanciable
				if(vAgtType.isOnlyRootDefinitionLoaded()) {
					// Si on a pas réellement chargé le behavior sheet, on vérifie si on peut le charger et on relance véritablement
					if(vAgtType.isAgtCreatable(vRootSrcElement, fSrcNode, this)) {
						vAgtType = vBs.getAgentTypePrinc(true);
						vAgtType.createAgents(this, fSrcNode, vRootSrcElement, vAgtsList);
					}
				} else {
					vAgtType.createAgents(this, fSrcNode, vRootSrcElement, vAgtsList);
				}
				switch(vAgtsList.size()) {
					case 0 :
						return null;
					case 1 :
						return vAgtsList.get(0);
					default :
						return vAgtsList.toArray(new IAgent[vAgtsList.size()]);
				}
			}			
		}
		return null;
	}
	
	/**
	 * A read error is logged and removed, and the call returns null just as it does for a missing
	 * document.
	 */
	protected Element getRootSrcElement() throws Exception {
		try {
			Document vDoc = SrcFeatureCachedObjects.getDom(fSrcNode, true);
			if (vDoc == null) {
				return null;
			} else {
				return vDoc.getDocumentElement();
			}	
		} catch (Exception e) {
			// En cas d'erreur à la lecture de la source, aucun élément racine n'est renvoyé
			LogMgr.removeException(e);
			return null;
		}
	}
	
	/**
	 * Renvoie la liste des sources de behavior sheet associé au contexte
	 * @param pContext
	 * @return la liste des sources de behavior sheet associé au contexte
	 * @throws Exception 
	 */
	protected List<IModuleBsBinding.IBsBinding> getBsBindings(IContext pContext) throws Exception {
		IItemType vItemType = fSrcNode.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
		if (vItemType == null) {
			return null;
		}
		IHModule vModule = vItemType.getModule("bsBinding");
		// The instanceof check also rejects null.
		if ((vModule != null) && (vModule instanceof IModuleBsBinding)) {
			return ((IModuleBsBinding) vModule).getBsList(pContext.getContextCode());
		}
		return null;
	}

	/**
	 * Detects behavior sheets whose cached object has been replaced. It drops their agents and
	 * every context map holding one of them, so getAgtPrinc rebuilds those contexts.
	 */
	protected void checkBs() throws Exception {
		Iterator<Map.Entry<String, Object>> vIt = fAgtList.entrySet().iterator();
		while (vIt.hasNext()) {
			Map.Entry<String, Object> vEntry = vIt.next();
			IBehaviorSheet vCurrentBs;
			if (vEntry.getValue().getClass().isArray()) {
				// NOAGTS has no agent to get a sheet from, so it is never refreshed here.
				if (vEntry.getValue() == NOAGTS)
					continue;
				// The first agent stands for the whole entry, since all agents in an entry come
				// from one binding's sheet.
				vCurrentBs = ((IAgent[]) vEntry.getValue())[0].getAgtType().getBehaviorSheet();
			} else {
				vCurrentBs = ((IAgent) vEntry.getValue()).getAgtType().getBehaviorSheet();
			}
			IBehaviorSheet vNewBs = (IBehaviorSheet) vCurrentBs.getBsSrcNode().getAspect(IBehaviorSheet.BS_ASPECT_TYPE)
					.getCachedObject(IBehaviorSheet.BS_ASPECT_TYPE, true);
			if (vNewBs != vCurrentBs) {
				vIt.remove();
				// FIXME : heuuu c'est pas très clean tout ça tout de même
				Iterator<Map<IAgtPrincRef, IAgent>> vCtxIt = fContexts.values().iterator();
				while (vCtxIt.hasNext()) {
					Iterator<IAgent> vAgIt = vCtxIt.next().values().iterator();
					while (vAgIt.hasNext()) {
						IAgent vAgt = vAgIt.next();
						if (vAgt.getAgtType().getBehaviorSheet() == vCurrentBs) {
							// The whole context map is dropped, so the remaining agents of that
							// context need no further checks.
							vCtxIt.remove();
							break;
						}
					}
				}
			}

		}

	}

}
