package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Dialogue du service d'accès aux sources d'un espace de travail : lecture, écriture, suppression,
 * copie, déplacement, renommage, duplication, restrictions de rôles et mise à jour de champs.
 * Une éventuelle erreur survenue durant l'action est conservée dans fError.
 */
public class SvcWspSrcDialog extends SvcDialogBase {
	public static final String CDACTION_GETSRC = "GetSrc";
	public static final String CDACTION_PUTSRC = "PutSrc";
	public static final String CDACTION_COPYTO = "CopyTo";
	public static final String CDACTION_MOVETO = "MoveTo";
	public static final String CDACTION_RENAME = "Rename";
	public static final String CDACTION_DUPLICATE = "Duplicate";
	public static final String CDACTION_DELETE = "Delete";
	public static final String CDACTION_SETSPECIFIEDROLES = "SetSpecifiedRoles";
	public static final String CDACTION_UPDATEFIELDS = "UpdateFields";

	public static String sSvcWspSrcReader = "SvcWspSrcReader";
	public static String sSvcWspSrcSender = "SvcWspSrcSender";

	// Paramètres
	protected String fParamRefUri = null;
	protected List<String> fParamRefUris = null;
	protected InputStream fParamStream = null;
	protected Map<String, Object> fParamOptions = null;

	// Retours
	protected IHWorkspace fWorkspace = null;
	protected ISrcNode fSrcNode = null;
	protected List<ISrcNode> fSrcNodes = null;
	protected ILogMsg fError = null;

	public SvcWspSrcDialog(SvcWspSrc pService) {
		super(pService);
	}

	/** Ref de l'objet cible */
	public void setParamRefUri(String pRefUri) {
		fParamRefUri = pRefUri;
	}

	public String getParamRefUri() {
		return fParamRefUri;
	}

	/** Refs des objets sources */
	public void setParamRefUris(List<String> pParamRefUris) {
		fParamRefUris = pParamRefUris;
	}

	public List<String> getParamRefUris() {
		return fParamRefUris;
	}

	/** Stream de contenu de l'objet */
	public void setParamStream(InputStream pParamStream) {
		fParamStream = pParamStream;
	}

	public InputStream getParamStream() {
		return fParamStream;
	}

	/** Options éventuelles à considérer pour les dialogues souvent complexes */
	public void setParamOptions(Map<String, Object> pParamOptions) {
		fParamOptions = pParamOptions;
	}

	public Map<String, Object> getParamOptions() {
		return fParamOptions;
	}

	@Override
	public Object getParamsInitializer(IExecFrame pExecFrame) {
		return sSvcWspSrcReader;
	}

	@Override
	public Object getDialogResult(IExecFrame pExecFrame) {
		return sSvcWspSrcSender;
	}

	public IHWorkspace getWorkspace() {
		return fWorkspace;
	}

	public ISrcNode getSrcNode() {
		return fSrcNode;
	}

	public List<ISrcNode> getSrcNodes() {
		return fSrcNodes;
	}

	public ILogMsg getError() {
		return fError;
	}

	@Override
	protected String getDefaultCdAction() {
		return CDACTION_GETSRC;
	}

	/**
	 * Every action returns this dialog. An exception thrown by any action is caught and kept in
	 * fError instead of being rethrown. Unknown action codes are handed to the parent class.
	 */
	@Override
	protected IDialog xExecuteDialog() throws Exception {
		IDialog vResult = this;
		String vCdAction = getCdAction();
		try {
			// Action de récup d'un node de sources
			if (CDACTION_GETSRC.equals(vCdAction)) {
				// findSrcs never throws for a lookup failure. It sets fError and returns, leaving
				// fSrcNode and fSrcNodes unchanged, so the null checks below then skip the work.
				findSrcs();

				// Écriture du contenu d'un node de sources
			} else if (CDACTION_PUTSRC.equals(vCdAction)) {
				findSrcs();
				if (fSrcNode != null) {
					SrcFeatureStreams.writeFrom(fSrcNode, fParamStream);
				}
				// Suppression d'un node de sources
			} else if (CDACTION_DELETE.equals(vCdAction)) {
				// A single ref and a list of refs can be deleted in the same call.
				findSrcs();
				if (fSrcNode != null) {
					fSrcNode.removeSrc();
				}
				if (fSrcNodes != null) {
					for (ISrcNode vNode : fSrcNodes) {
						vNode.removeSrc();
					}
				}
				// Copy/Move
			} else if (CDACTION_COPYTO.equals(vCdAction) || CDACTION_MOVETO.equals(vCdAction)) { // copie ou déplacement d'items vers une autre foldérisation
				findSrcs();
				// Doit forcément exister.
				if (fSrcNode != null) {
					// Une seule source à déplacer/copier
					if (fSrcNodes.size() == 1) {
						ISrcNode vSrc = fSrcNodes.get(0);
						// fSrcNode is the destination folder here. The target is its child named
						// after the source's own content name.
						ISrcNode vDst = fSrcNode.findNodeChild(vSrc.getContentName());
						if (CDACTION_MOVETO.equals(vCdAction)) {
							SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
						} else {
							SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
						}
						// On remplace la source par le résultat de la copie pour mettre à jour le client
						fSrcNodes.set(0, vDst);
						// Plusieurs sources à déplacer/copier
					} else {
						// All target names are chosen before anything is copied or moved, so the
						// renaming plan holds every source/target pair.
						HRenamingPlanSet vPlan = new HRenamingPlanSet();
						List<String> vNamesAdded = new ArrayList<String>(fSrcNodes.size());
						List<ISrcNode> vTargets = new ArrayList<ISrcNode>(fSrcNodes.size());
						for (ISrcNode vFrom : fSrcNodes) {
							String vTargetName = vFrom.getContentName();
							// Only names already taken within this request are renamed. For
							// "a.xml", "a.xml" the second becomes "a_1.xml", or "a_2.xml" if a
							// child "a_1.xml" already exists.
							if (vNamesAdded.contains(vTargetName)) { // Chercher un nouveau nom car 2 sources avec même nom
								ISrcNode vTarget;
								// The split is on the first dot, so "a.b.xml" gives "a_1.b.xml".
								int vFirstPoint = vTargetName.indexOf('.');
								if (vFirstPoint < 0) vFirstPoint = vTargetName.length();
								String vPrefix = vTargetName.substring(0, vFirstPoint) + "_";
								String vSuffix = vTargetName.substring(vFirstPoint, vTargetName.length());
								int vCounter = 1;
								// Incrémente le suffixe numérique jusqu'à trouver un nom libre (statut -1)
								do {
									// The counter starts at 1 and is incremented after use. The
									// loop ends at the first child whose content status is -1 and
									// whose name this batch has not taken yet.
									vTargetName = vPrefix + (vCounter++) + vSuffix;
									vTarget = fSrcNode.findNodeChild(vTargetName);
								} while (vTarget.getContentStatus() != -1 || vNamesAdded.contains(vTargetName));
							}
							vNamesAdded.add(vTargetName); // On le garde en mémoire s'il y a plusieurs item de plusieurs sources à copier.
							ISrcNode vTarget = fSrcNode.findNodeChild(vTargetName);
							vTargets.add(vTarget);
							vPlan.addRenamingEntry(vFrom, vTarget);
						}
						// The plan is cleared in finally so that it is not left set after this
						// request, even when a copy or move fails midway.
						WspSrcUtil.setCurrentRenamingPlan(vPlan);
						try {
							for (int i = 0; i < fSrcNodes.size(); i++) {
								ISrcNode vFrom = fSrcNodes.get(i);
								ISrcNode vTarget = vTargets.get(i);
								if (CDACTION_MOVETO.equals(vCdAction)) {
									SrcFeatureCopyMove.move(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
								} else {
									SrcFeatureCopyMove.copy(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
								}
								// On utilise les cibles notifiées comme source dans l'objet pour mettre à jour le client
								fSrcNodes.set(i, vTarget);
							}
						} finally {
							WspSrcUtil.setCurrentRenamingPlan(null);
						}
					}
				}
			} else if (CDACTION_RENAME.equals(vCdAction) || CDACTION_DUPLICATE.equals(vCdAction)) { // renommage ou duplication d'un item
				findSrcs();
				// Doit forcément exister.
				if (fSrcNode != null && fSrcNodes.size() == 1) {
					ISrcNode vSrc = fSrcNodes.get(0);
					ISrcNode vDst = fSrcNode;
					if (CDACTION_RENAME.equals(vCdAction)) {
						// SrcFeatureCopyMove.ITEB_FAIL_MOVE : notifier si la cible existe déjà
						SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
					} else {
						// On garde l'original inchangé // SrcFeatureCopyMove.ITEB_FAIL_COPY : notifier si la cible existe déjà
						SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_COPY);
					}
				}
				// Assigner les rôles de restrictions
			} else if (CDACTION_SETSPECIFIEDROLES.equals(vCdAction)) {
				findSrcs();
				if (fSrcNode != null) {
					// Each options entry is keyed by the user spec. A Map value supplies its
					// "allowedRoles" and "deniedRoles" lists; any other value, null included, sets
					// both to null.
					IRolesSpecifier vRoleSpecifier = fSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
					try {
						for (Map.Entry<String, Object> vUserSpec : fParamOptions.entrySet()) {
							if (vUserSpec.getValue() != null && vUserSpec.getValue() instanceof Map) {
								@SuppressWarnings("unchecked")
								Map<String, Collection<String>> vRolesSpec = (Map<String, Collection<String>>) vUserSpec.getValue();
								// A missing "allowedRoles" or "deniedRoles" key gives null, the
								// same as the non-Map branch.
								vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), vRolesSpec.get("allowedRoles"));
								vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), vRolesSpec.get("deniedRoles"));
							} else {
								vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), null);
								vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), null);
							}
						}
					} finally {
						// Saving in finally stores the entries applied before a failing one.
						vRoleSpecifier.saveRolesSpecif();
					}
				}
			} else if (CDACTION_UPDATEFIELDS.equals(vCdAction)) {
				findSrcs();
				if (fSrcNode != null) {
					IFieldsUpdaterAspect vFieldsUpdater = fSrcNode.getAspect(IFieldsUpdaterAspect.TYPE);
					if (vFieldsUpdater != null) {
						// Field updates are bracketed by startUpdateFields/endUpdateFields, and
						// the end call runs even if an update throws. Nothing is updated when the
						// node has no fields updater.
						vFieldsUpdater.startUpdateFields();
						try {
							for (Map.Entry<String, Object> vField : fParamOptions.entrySet()) {
								// Keys are interned before being passed as field names.
								vFieldsUpdater.updateField(vField.getKey().intern(), vField.getValue());
							}
						} finally {
							vFieldsUpdater.endUpdateFields();
						}
					}
				}
			} else {
				vResult = super.xExecuteDialog();
			}
		} catch (Exception e) {
			fError = LogMgr.getMessage(e);
		}
		return vResult;
	}

	protected void findSrcs() throws Exception {
		try {
			// getParam() names the workspace. Its failure message reuses the same value.
			fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
		} catch (Exception e) {
			LogMgr.addMessage(e, "Fail to get workspace : " + getParam());
			fError = LogMgr.getMessage(e);
			return;
		}
		if (fWorkspace == null) {
			fError = new LogMsg("Workspace '" + getParam() + "' unknown.");
			return;
		}
		if (fParamRefUri != null) {
			try {
				// Refs are resolved from the workspace root, the node at uri "".
				fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUri);
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUri);
				fError = LogMgr.getMessage(e);
				return;
			}
		}
		if (fParamRefUris != null) {
			try {
				ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
				// The list keeps the order of fParamRefUris. If one ref fails, fSrcNodes is left
				// empty, so no action works on the nodes resolved before it.
				fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
				for (String vRefUri : fParamRefUris) {
					fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
				}
			} catch (Exception e) {
				fSrcNodes = new ArrayList<ISrcNode>();
				LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
				fError = LogMgr.getMessage(e);
				return;
			}
		}
	}

}
