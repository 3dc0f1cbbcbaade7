/*
 * Represents, inside one workspace, a source that lives in another workspace, addressed by a uri
 * whose second segment is the target workspace code and whose remainder is the source uri there.
 * getStatelessNode resolves that uri to a proxy already registered here, to the target node
 * itself, to a pending import node or to a null node, and caches the answer in the thread
 * database's retained objects keyed by this node. getSrcId can turn a pending import into a real
 * proxy and then replaces the cached entry. fillField reports uris from whichever form was
 * resolved.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksMUNamed;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.config.WspOdb_Perms;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeToImport;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueScIdAliases;
import eu.velvevo.wspodb.struct.lib.prx.ValueProxy;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.prx.NetProxyEngine;

public class OdbTransientSrcNode extends OdbReadOnlySrcNode {
	/**
	 * Global switch shared by all instances: while false, getStatelessNode never creates an import
	 * node and getSrcId never builds a proxy.
	 */
	public static boolean sEnableProxy = false;

	/*
	 * Uri : /wspCodedBase]/srcUriInOtherWsp]
	 * 
	 */
	protected String fTargetWspCode;
	/**
	 * Both targets are parsed once in the constructor; fTargetSrcUri keeps its leading slash and
	 * is passed as is to findNodeByUri in the target workspace.
	 */
	protected String fTargetSrcUri;

	/**
	 * Returns the segment between the second and third slash, e.g. "/t/ws1/a/b" gives "ws1";
	 * without a slash after that segment indexOf yields -1 and substring throws.
	 */
	public static String extractWspCodedFromTransientUri(String pSpecialSrcUri) {
		int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
		int vEnd = pSpecialSrcUri.indexOf('/', vStart);
		return pSpecialSrcUri.substring(vStart, vEnd);
	}

	/**
	 * Returns everything from the third slash on, slash included, e.g. "/t/ws1/a/b" gives "/a/b".
	 */
	public static String extractSrcUriFromTransientUri(String pSpecialSrcUri) {
		int vStart = pSpecialSrcUri.indexOf('/', 1) + 1; // on saute le premier segment (le wspCoded ciblé) 
		vStart = pSpecialSrcUri.indexOf('/', vStart); // on recommence à chercher juste après ce vStart.
		return pSpecialSrcUri.substring(vStart);
	}

	/**
	 * Drops only the first segment, e.g. "/t/ws1/a/b" gives "ws1/a/b"; fillField reports this
	 * under DATAKEY_ITFULLURIINOWNERWSP.
	 */
	public static String extractFullUriFromTransientUri(String pSpecialSrcUri) {
		int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
		return pSpecialSrcUri.substring(vStart);
	}

	public OdbTransientSrcNode(OdbWspDefinition pWspDef, String pUri) {
		super(pWspDef, pUri);
		fTargetWspCode = extractWspCodedFromTransientUri(pUri);
		fTargetSrcUri = extractSrcUriFromTransientUri(pUri);
	}

	/**
	 * Only a pending import, with pCreateIfNone and sEnableProxy both set, leads to a write; an
	 * id-backed node answers by itself and every other case gives null.
	 */
	@Override
	public String getSrcId(boolean pCreateIfNone) {
		StatelessSrcNode vStatelessSrcNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
		String vSrcId;
		if (vStatelessSrcNode instanceof StatelessSrcNodeToImport) {
			if (pCreateIfNone && sEnableProxy) {
				StatelessSrcNodeToImport vStatelessToImport = (StatelessSrcNodeToImport) vStatelessSrcNode;
				IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
				IValueSrcContentId<?> vResult;
				// Inside an open transaction the proxy is written through a separately acquired
				// database, closed afterwards; the thread database's retained objects and level-1
				// cache are then cleared so nothing cached before that outside write is reused.
				if (vDb.isInTransaction()) {
					IDatabase vNewDb = fWspDefinition.getDbDriver().acquireDatabase();
					try {
						vResult = NetProxyEngine.getOrCreateProxy(vStatelessToImport.getBase(), (OdbWspDefinition) vStatelessToImport.getWspDefBase(), vNewDb,
								fWspDefinition);
					} finally {
						vNewDb.close();
					}
					vDb.getRetainedObjects().clear();// On est couillu => on change la db sousjacente de la nodeNegotiation pour cette écriture. Du coup vaux mieux s'assurer qu'on a plus rien en cache en dehors de cette écriture
					vDb.getLevel1Cache().clear();
				} else {
					vResult = NetProxyEngine.getOrCreateProxy(vStatelessToImport.getBase(), (OdbWspDefinition) vStatelessToImport.getWspDefBase(), vDb,
							fWspDefinition);
				}

				// On succède à la création du prx => on peut lier le statelessNode entre ceNode et le vrai statelessNode, et dispatcher un move
				vSrcId = SrcFeatureIds.buildSrcIdFromIdValue(vResult.getExtension(WspOdbTypes.PROXY).getPublicScId());
				vStatelessSrcNode = this.getStatelessNodeFromMaster(vResult);
				vDb.getRetainedObjects().put(this, vStatelessSrcNode);
				fWspDefinition.dispatchSrcMoveIntraWsp(this, createWspSrcNode(vStatelessSrcNode.getSrcUri()), true);
			} else {
				vSrcId = null;
			}
		} else if (vStatelessSrcNode instanceof StatelessSrcNodeId) {
			vSrcId = ((StatelessSrcNodeId) vStatelessSrcNode).getSrcId(pCreateIfNone);
		} else {
			vSrcId = null;
		}
		return vSrcId;
	}

	@Override
	protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
		// Keys are compared by identity, so callers must pass the shared constants. A node in this
		// workspace reports its own uri, one in another workspace an external special uri built
		// from its master value, and a pending import keeps this transient uri.
		if (pDataKey == SrcFeatureFields.DATAKEY_URI) {
			if (pStatelessNode == null) {
				pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
			}
			if (!(pStatelessNode instanceof StatelessSrcNodeToImport)) {
				if (pStatelessNode.getWspDef().getWspCode().equals(fWspDefinition.getWspCode())) {
					pFieldsToCollect.setData(pDataKey, pStatelessNode.getSrcUri());
				} else {
					pFieldsToCollect.setData(pDataKey, OdbExternalSrcNode.buildSpecialSrcUriExtNode(pStatelessNode.getMasterValue()));
				}
			} else {
				pFieldsToCollect.setData(pDataKey, fUri);
			}
		} else if (pDataKey == IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP) {
			pFieldsToCollect.setData(pDataKey, extractFullUriFromTransientUri(fUri));
		} else {
			pStatelessNode = super.fillField(pFieldsToCollect, pDataKey, pStatelessNode);
		}
		// Returning the resolved node lets the caller pass it back for the next key without
		// resolving again.
		return pStatelessNode;
	}

	@Override
	public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
		IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();

		// initialisation paresseuse de l'objet
		StatelessSrcNode vResult = (StatelessSrcNode) vDb.getRetainedObjects().get(this);
		if (vResult != null) {
			return vResult;
		}
		// Each ONeedRetryException restarts the lookup; the counter is tested before incrementing,
		// so the seventh failure (6 > 5) is wrapped and thrown.
		int vCountRetry = 0;
		do {
			try {
				// Vérifier si cette node existe bien en tant que sourceProxy dans ce même wsp
				OdbWspDefinition vBaseWspDef = fWspDefinition.getWspProvider().getWspDefinition(fTargetWspCode);
				if (vBaseWspDef != null) {
					ISrcNode vBase = vBaseWspDef.getSrcRootContent().findNodeByUri(fTargetSrcUri);
					if ((vBase != null) && (vBase instanceof OdbWspSrcNodeAbstract)) {
						StatelessSrcNode vBaseStateless = ((OdbWspSrcNodeAbstract) vBase).getStatelessNode(ScSecurity.isEnhancedSecurity());

						// ATTENTION, si wspExtIt, il ne faudra pas se retrouver avec n'importe quoi dans vBaseStateless...
						// peut-on renvoyer une src spéciale extBase ?
						if ((vBaseStateless != null) && (vBaseStateless instanceof StatelessSrcNodeId)) {
							StatelessSrcNodeId vTargetStatelessId = (StatelessSrcNodeId) vBaseStateless;

							IValueSrcContentId<?> vPrx = findProxyInWsp(vTargetStatelessId, vDb);
							if (vPrx != null) {
								vResult = this.getStatelessNodeFromMaster(vPrx);
							}
							// si le wsp propriétaire est un wspExtIt, on accepte si le wsp cible est public
							if (vResult == null && fWspDefinition.isExtIt() && vBaseWspDef.isPublicWsp()) {
								vResult = vTargetStatelessId;
							}
							if (vResult == null && sEnableProxy) {
								if (ScSecurity.isEnhancedSecurity()) {
									// With enhanced security the read_baseClone permission is
									// checked against the target's roles before the import node is
									// built.
									fWspDefinition.getWspProvider().getExtPoints().checkPermission(WspOdb_Perms.read_baseClone, SrcFeatureRoles.getRoles(vTargetStatelessId));
								}
								vResult = StatelessSrcNodeToImport.newNodeToImport(vDb, fWspDefinition, vTargetStatelessId, vBaseWspDef);
								IValueSrcContent<?> vWspValue = (IValueSrcContent<?>) vDb.loadValue(fWspDefinition.getWspRid());
								StatelessSrcNode vWspRoot = fWspDefinition.createStatelessSrcContentFromValue(vWspValue);
								// The import node is parented under this workspace's root, loaded
								// from its rid.
								vResult.setNodeLnkParent(vWspRoot);
							}
						}
					}
				}
				if (vResult == null) {
					vResult = newStatelessNodeNull();
				}

				// The null node is cached as well, so a miss is not looked up again on this
				// database.
				vDb.getRetainedObjects().put(this, vResult);
				break;
			} catch (ONeedRetryException e) {
				if (vCountRetry++ > 5) {
					throw LogMgr.wrapMessage(e, "Too many tries failed in getStatelessNode() for : " + fUri);
				}
				LogMgr.removeException(e);
			}
		} while (true);
		return vResult;
	}

	/**
	 * Looks the base node's physical ScId up in the ScId-to-rid proxy index kept as reverse links
	 * on this workspace's master root; with no index or no ScId nothing is found.
	 */
	protected IValueSrcContentId<?> findProxyInWsp(StatelessSrcNodeId pBaseNode, IDatabase pDb) {
		if (pBaseNode == null) {
			return null;
		}
		IRecordStruct<IValueSrcContent<?>> vWspRoot = (IRecordStruct<IValueSrcContent<?>>) pDb.load(fWspDefinition.getRootRidMaster());
		ValueRevLinksMUNamed vProxies = vWspRoot.getRevLinks(WspOdbTypes.REVLINKS_PROXY_WSP);
		if (vProxies != null) {
			String vMainId = pBaseNode.getPhysicScId(false);
			if (vMainId == null) {
				return null;
			}
			IValueSrcContentId<?> vResult = findProxyInWspMap(vMainId, vProxies, pDb);
			if (vResult != null) {
				return vResult;
			}
			// Le proxy n'a pas été trouvé pour le mainId => cherche par les aliases
			// Si aliases, reindexe le proxy avec le nouveau mainId
			IValueSrcContent<?> vBaseValue = pBaseNode.getWritableValue(false);
			if (vBaseValue != null) {
				ValueScIdAliases vAliases = vBaseValue.getExtension(WspOdbTypes.SCID_ALIASES);
				if (vAliases != null) {
					// On the first alias that hits, the proxy is rekeyed in its own transaction:
					// its public ScId becomes the base's current ScId and the old one is kept as
					// an alias, so later lookups by main id succeed; any failure rolls back and is
					// rethrown wrapped.
					for (int i = 0; i < vAliases.size(); i++) {
						String vScIdAlias = vAliases.get(i).getScIdIfExist();
						IValueSrcContentId<?> vPrxNode = findProxyInWspMap(vScIdAlias, vProxies, pDb);
						if (vPrxNode != null) {
							String vNewMainScId = vBaseValue.getExtension(WspOdbTypes.SCID).getScIdIfExist();
							pDb.begin();
							try {
								ValueProxy vPrx = vPrxNode.getExtension(WspOdbTypes.PROXY);
								String vOldMainScId = vPrx.getPublicScId();
								vPrx.setPublicScId(vNewMainScId);
								vPrx.addPublicScIdAlias(vOldMainScId);
								pDb.save(vPrxNode.getMainRecord());
							} catch (Throwable e) {
								pDb.rollback();
								throw TunneledException.wrap(e);
							}
							pDb.commit();
							return vPrxNode;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * An entry whose record is missing or holds no source content id is logged as a broken index
	 * and treated as not found.
	 */
	protected IValueSrcContentId<?> findProxyInWspMap(String pScId, ValueRevLinksMUNamed pProxies, IDatabase pDb) {
		ORID vPrx = pProxies.getPojo().get(pScId);
		if (vPrx != null) {
			IRecordStruct<IValue<?>> vPrxRec = (IRecordStruct<IValue<?>>) pDb.load(vPrx);
			if (vPrxRec != null && vPrxRec.getValue() instanceof IValueSrcContentId) {
				return (IValueSrcContentId<?>) vPrxRec.getValue();
			} else {
				LogMgr.publishException("Proxy index in wsp broken for ScId : " + pScId);
			}
		}
		return null;
	}
}
