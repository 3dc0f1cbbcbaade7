/*
 * Exposes a trashed source through a uri of the form
 * "/~history~trash/<scId>/<contentName>[/<subPath>]", built by the two buildSpecialSrcUriTrash
 * helpers and parsed back by the static extractors. getStatelessNode resolves the ScId, can check
 * the owner workspace, walks the sub path, and caches only owner-checked results per thread
 * database. The node serves as its own restorable aspect: restoreNode and deletePermanentlyNode
 * each run an optimistic update on the resolved node inside a transaction, and a restore also
 * notifies listeners on both the trash uri and the restored live uri.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IRestorableNodeAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.InputStream;

public class OdbTrashedSrcNode extends OdbReadOnlySrcNode implements IRestorableNodeAspect {

	/**
	 * The ScId is the segment after the prefix, e.g. "/~history~trash/ab/doc.xml" gives "ab"; with
	 * no slash after it substring throws and the error is rethrown naming the uri.
	 */
	public static String extractScIdFromTrashUri(String pSpecialSrcUri) {
		try {
			int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
			int vEnd = pSpecialSrcUri.indexOf('/', vStart);
			return pSpecialSrcUri.substring(vStart, vEnd);
		} catch (Exception e) {
			throw LogMgr.wrapMessage(e, "Uri for TrashedSrcNode not wellformed : " + pSpecialSrcUri);
		}
	}

	/**
	 * Skips prefix, ScId and content name and returns the rest, e.g. "sub/x" for
	 * ".../ab/doc.xml/sub/x", or null when no slash follows the content name or that slash is the
	 * last character.
	 */
	public static String extractSubPathFromTrashUri(String pSpecialSrcUri) {
		int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
		vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
		vStart = pSpecialSrcUri.indexOf('/', vStart);
		return vStart > 0 && vStart < pSpecialSrcUri.length() - 1 ? pSpecialSrcUri.substring(vStart + 1) : null;
	}

	/**
	 * True as soon as any slash follows the content name.
	 */
	public static boolean isSubPathInTrashUri(String pSpecialSrcUri) {
		int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
		vStart = pSpecialSrcUri.indexOf('/', vStart);
		vStart = pSpecialSrcUri.indexOf('/', vStart + 1);
		return vStart > 0;
	}

	public static String buildSpecialSrcUriTrash(StatelessSrcNode pNode) {
		StringBuilder vSb = new StringBuilder(64);
		vSb.append("/~history~trash/");
		vSb.append(pNode.getMasterValue().getExtension(WspOdbTypes.SCID).getScId());
		vSb.append('/');
		vSb.append(pNode.getContentName());
		return vSb.toString();
	}

	public static String buildSpecialSrcUriTrash(IValueSrcContentId<?> pNode) {
		StringBuilder vSb = new StringBuilder(64);
		vSb.append("/~history~trash/");
		vSb.append(pNode.getPublicScId());
		vSb.append('/');
		vSb.append(pNode.getContentName());
		return vSb.toString();
	}

	public OdbTrashedSrcNode(OdbWspDefinition pWspDef, String pUri) {
		super(pWspDef, pUri);
	}

	@Override
	public Object getAspect(ISrcAspectDef pDefinition) {
		if (pDefinition == IRestorableNodeAspect.TYPE) {
			return this;
		} else {
			return super.getAspect(pDefinition);
		}
	}

	/**
	 * Without a sub path the id is built straight from the ScId in the uri, with no database
	 * lookup; a sub-path node asks the parent and never creates an id.
	 */
	@Override
	public String getSrcId(boolean pCreateIfNone) {
		if (isSubPathInTrashUri(fUri)) {
			return super.getSrcId(false);
		} else {
			return SrcFeatureIds.buildSrcIdFromIdValue(extractScIdFromTrashUri(fUri));
		}
	}

	/**
	 * runThis returns the update object, whose result is the restored node; events are dispatched
	 * only after commit, once for the trash uri and once for the node's live uri.
	 */
	@Override
	public ISrcNode restoreNode(final Object... pOptions) throws Exception {
		IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
		vDb.begin();
		OptimisticUpdateAbstract<StatelessSrcNode> vResult;
		try {
			vResult = new OptimisticUpdateAbstract<StatelessSrcNode>(vDb) {
				@Override
				protected void execute() throws Exception {
					StatelessSrcNodeId vStatelessNode = (StatelessSrcNodeId) getStatelessNode(ScSecurity.isEnhancedSecurity());
					vStatelessNode.restoreNode(pOptions);
					fResult = vStatelessNode;
				}
			}.runThis();
		} catch (Throwable e) {
			vDb.rollback();
			throw TunneledException.wrap(e);
		}
		vDb.commit();
		fWspDefinition.dispatchSrcContentChanged(this, vResult, true);
		fWspDefinition.dispatchSrcContentChanged(createWspSrcNode(vResult.getResult().getSrcUri()), vResult, true);
		return vResult.getResult();
	}

	/**
	 * Same transaction pattern as restoreNode, but no change event is dispatched.
	 */
	@Override
	public void deletePermanentlyNode(final Object... pOptions) {
		IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
		vDb.begin();
		try {
			new OptimisticUpdateAbstract<Void>(vDb) {
				@Override
				protected void execute() throws Exception {
					StatelessSrcNodeId vStatelessNode = (StatelessSrcNodeId) getStatelessNode(ScSecurity.isEnhancedSecurity());
					vStatelessNode.deletePermanentlyNode(pOptions);

				}
			}.run();
		} catch (Throwable e) {
			vDb.rollback();
			throw TunneledException.wrap(e);
		}
		vDb.commit();
	}

	@Override
	public int getContentStatus() {
		return getStatelessNode(ScSecurity.isEnhancedSecurity()).getContentStatusInTrash();
	}

	@Override
	protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
		// The live uri is the resolved stateless node's own uri, where the trashed content lives.
		if (pDataKey == SrcFeatureHistory.DATAKEY_LIVEURI) {
			if (pStatelessNode == null) {
				pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
			}
			pFieldsToCollect.setData(pDataKey, pStatelessNode.getSrcUri());
		} else {
			pStatelessNode = super.fillField(pFieldsToCollect, pDataKey, pStatelessNode);
		}
		return pStatelessNode;
	}

	@Override
	public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
		IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

		// initialisation paresseuse de l'objet
		StatelessSrcNode vResult = pCheckWspOwner ? (StatelessSrcNode) vDb.getRetainedObjects().get(this) : null;
		if (vResult != null) {
			return vResult;
		}
		vResult = getStatelessNodeFromScId(extractScIdFromTrashUri(fUri));
		if (pCheckWspOwner) {
			vResult = checkOwnerWsp(vResult, false);
		}
		// A failed owner check or unknown ScId gives a null node; otherwise the sub path, if any,
		// is walked from the ScId's node.
		if (vResult != null) {
			String vSubPath = extractSubPathFromTrashUri(fUri);
			if (vSubPath != null) {
				vResult = (StatelessSrcNode) SrcFeaturePaths.findNodeByPath(vResult, vSubPath, false);
			}
		} else {
			vResult = newStatelessNodeNull();
		}
		if (pCheckWspOwner) vDb.getRetainedObjects().put(this, vResult);
		return vResult;
	}

	@Override
	public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
		return super.newInputStream(pEnsureBuffered);
	}

}
