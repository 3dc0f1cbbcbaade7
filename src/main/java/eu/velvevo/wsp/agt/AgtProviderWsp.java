package eu.velvevo.wsp.agt;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.impl.AgtPrincRefFactory;
import eu.velvevo.core.dialog.IContext;

/**
 * IAgtProvider permettant de charger les agents en fonction des bagId et princRef du workspace
 */
public class AgtProviderWsp implements IAgtProvider {
	
	protected IHWorkspace fWsp;
	
	/**
	 * Implémentation de {@link IAgtPrincRef} dans un contexte WSP
	 */
	static protected class AgtPrincRefWsp extends AgtPrincRefFactory.AgtPrincRef {
 
		protected String fRefUri;
		
		public AgtPrincRefWsp(String pAgtBagId, String pNodeId, String pRole, String pAxis, String pRefUri) {
			super(pAgtBagId, pNodeId, pRole , pAxis);
			fRefUri = pRefUri;
		}

		public String getRefUri() {
			return fRefUri;
		}

		@Override
		public IAgtPrincRef switchAxis(CharSequence pAxis) {
			return new AgtPrincRefWsp(fAgtBagId, fNodeId, fRole, AgtPrincRefFactory.getAxisAsString(pAxis), fRefUri);
		}

		@Override
		public IAgtPrincRef switchRole(CharSequence pRole, CharSequence pAxis) {
			return new AgtPrincRefWsp(fAgtBagId, fNodeId, AgtPrincRefFactory.getRoleAsString(pRole), AgtPrincRefFactory.getAxisAsString(pAxis), fRefUri);
		}

		@Override
		public IAgtPrincRef switchNode(CharSequence pNodeId, CharSequence pRole, CharSequence pAxis) {
			return new AgtPrincRefWsp(fAgtBagId, AgtPrincRefFactory.getNodeIdAsString(pNodeId), AgtPrincRefFactory.getRoleAsString(pRole), AgtPrincRefFactory.getAxisAsString(pAxis), fRefUri);
		}			
	}
	
	
	public AgtProviderWsp(IHWorkspace pWsp) {
		fWsp = pWsp;
	}

	@Override
	public IAgent getAgtPrincByRef(CharSequence pAgtPrincRef, IContext pContext)  throws Exception {
		IAgtPrincRef vAgtPrincRef = AgtPrincRefFactory.getAgtPrincRef(pAgtPrincRef);
		if(vAgtPrincRef == null) return null;
		IAgtBag vAgtBag = getAgtBagByRef(vAgtPrincRef, pContext);
		if(vAgtBag == null) return null;
		return vAgtBag.getAgtPrinc(vAgtPrincRef, pContext);
	}
	
	@Override
	public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, IAgent pFrom, CharSequence pRole, CharSequence pAxis)  throws Exception {
		String vRefUri = resolveSrcPath(pSrcPath, pFrom); 
		if(vRefUri == null) return null;
		// No nodeId is set, so the reference designates the source itself.
		return new AgtPrincRefWsp(AgtBagWsp.getAgtBagIdFromRefUri(vRefUri), null, AgtPrincRefFactory.getRoleAsString(pRole), AgtPrincRefFactory.getAxisAsString(pAxis), vRefUri);	
	}
	
	
	@Override
	public IAgtBag getAgtBagByRef(IAgtPrincRef pAgtPrincRef, IContext pContext) throws Exception {
		String vRefUri;
		// Exact class match only. Subclasses and other refs go through decoding the bag id.
		if(pAgtPrincRef.getClass() == AgtPrincRefWsp.class) {
			vRefUri = ((AgtPrincRefWsp) pAgtPrincRef).getRefUri();
		} else {
			vRefUri = AgtBagWsp.getRefUriFromAgtBagId(pAgtPrincRef.getAgtBagId());
		}
	
		// An empty refUri (for example from "src:") has no bag.
		if(vRefUri.length() == 0) return null;
		ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(fWsp.findNodeByUri(""), vRefUri);
		if(vNode == null) return null;
		ICachedObjectAspect vCachedAgtBag = vNode.getAspect(IAgtBag.AGTBAG_ASPECT_TYPE);
		if(vCachedAgtBag == null) return null;
		// The bag comes from the node's cached aspect, so callers share one bag per node.
		return (IAgtBag) vCachedAgtBag.getCachedObject(IAgtBag.AGTBAG_ASPECT_TYPE, true);
	}

	@Override
	public String resolveSrcPath(String pSrcPath, IAgent pCurrentAgt) {
		if(SrcFeaturePaths.isPathId(pSrcPath)){
			// Ici il s'agit d'un path basé sur un sourceId
			ISrcNode vNode = SrcFeatureIds.findNodeById(fWsp.findNodeByUri(""), pSrcPath);
			String vRefUri = SrcFeatureIds.getRefUri(vNode);
			// Falls back to the raw path when the id resolves to no refUri.
			return (vRefUri != null) ? vRefUri : pSrcPath;
		} else {
			String vUri;
			if(SrcFeaturePaths.isPathAbsolute(pSrcPath)) {
				// Si ce n'est pas un pathId, le path peut aussi prendre 3 syntaxes :
				// - src:
				// - wsp:
				// - des url absolues
				vUri = pSrcPath;
			} else {
				vUri = resolvePathToUri(pSrcPath, pCurrentAgt);
			}

			// Enfin seulement si le ws est idAware on refUriStore le path 
			if(fWsp.getWspDefinition().isIdAware()) {
				// wspMaster uris are kept as they are because they are resolved by SrcNodeAgt, not
				// in this workspace.
				return vUri.startsWith(AgtBagWsp.SRCURI_WSPMASTER) ? vUri : SrcFeatureIds.getRefUri(fWsp.findNodeByUri(vUri));
			} else {
				return vUri;
			}
		}
	}
	
	/**
	 * Resolve path as prefixed by wsp: or src: to an uri, regarding to the current agent 
	 * @param pSrcPath
	 * @param pCurrentAgt
	 * @return the uri resolved
	 */
	protected String resolvePathToUri(String pSrcPath, IAgent pCurrentAgt) {
		String vPath = pSrcPath;
		if(pSrcPath.startsWith("wsp:") || pSrcPath.startsWith("src:")) {
			// "src:" alone gives "". "src:/a" is returned as "/a" without normalisation, while
			// "src:a" becomes "/a" and is resolved below.
			if(pSrcPath.length() == 4) {
				return "";
			} else if(pSrcPath.charAt(4) == '/') {
				// we have path src:value AND src:/value
				return pSrcPath.substring(4);
			} else {
				vPath = "/" + pSrcPath.substring(4);
			}
		} else if(pSrcPath.startsWith("bs:")) {
			// Si on utilise l'alias bs:
			String vBsUri = pCurrentAgt.getAgtType().getBehaviorSheet().getBsSrcNode().getSrcUri();
			// Drops the leading '/' and the last 4 chars of the sheet uri, so "/lib/bs.xml" with
			// "bs:x" gives "/~wspMaster/lib/bs/x".
			vPath = AgtBagWsp.SRCURI_WSPMASTER + vBsUri.substring(1, vBsUri.length() - 4) + "/" + pSrcPath.substring(3);
		} else  if(pSrcPath.startsWith("bswsp:")) {
			// Si on utilise l'alias bswsp:
			vPath = AgtBagWsp.SRCURI_WSPMASTER + pSrcPath.substring(6);
		}else if(pSrcPath.startsWith("bsco:")) {
			// Si on utilise l'alias bsco:
			String vBsUri = pCurrentAgt.getAgtType().getBehaviorSheet().getBsSrcNode().getSrcUri();
			int vOffsetParent = vBsUri.lastIndexOf('/');
			// For "/lib/bs.xml", vParent is "lib/", so "bsco:x" gives "/~wspMaster/lib/_common/x".
			// A uri without a '/' gives "".
			String vParent = vOffsetParent < 0 ? "" : vBsUri.substring(1, vOffsetParent+1);
			vPath = AgtBagWsp.SRCURI_WSPMASTER + vParent + "_common/" + pSrcPath.substring(5);
		} else if(pSrcPath.indexOf(":") >= 0) {
			// Si l'alias n'est pas connu, on le trace
			LogMgr.publishTrace("Utilisation d'un alias inconnu : " + pSrcPath);
		}
		
		// On normalise le path et on le resolve si c'est un path relatif (dans le wsp la source est une ressource id aware)
		return SrcFeaturePaths.resolvePath2Uri(vPath, pCurrentAgt.getSrc().getSrcUri(), true);
	}
	
	
}
