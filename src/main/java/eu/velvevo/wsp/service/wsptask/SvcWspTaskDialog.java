/*
 * Runs one workspace task action chosen by the dialog's action code. Each action first calls
 * loadParams, which resolves the workspace and then, as far as the parameters ask, a source node,
 * one task by path and a list of tasks by id. The action then uses those fields: it returns them
 * as they are, scans the node for tasks, creates a task, or writes the stream into a task through
 * xWriteTask. Any exception thrown by an action is turned into fError instead of leaving the
 * dialog, so callers must check getError() as well as the result fields.
 */
package eu.velvevo.wsp.service.wsptask;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.module.save.task.HModuleSaveTask;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;
import com.velvevo.src.feature.tasks.ISrcTaskMgr;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dialogue du service des tâches d'un espace de travail : récupération, recherche, création
 * et mise à jour de tâches. Une éventuelle erreur survenue durant l'action est conservée dans fError.
 */
public class SvcWspTaskDialog extends SvcDialogBase {
	public static final String CDACTION_GETTASK = "GetTask";
	public static final String CDACTION_GETTASKS = "GetTasks";
	public static final String CDACTION_FINDTASKS = "FindTasks";
	public static final String CDACTION_ADDTASK = "AddTask";
	public static final String CDACTION_UPDATETASK = "UpdateTask";

	/**
	 * These names are what getParamsInitializer and getDialogResult return for every execution;
	 * they are static but not final, so a change affects every dialog of this class.
	 */
	public static String sSvcWspTaskReader = "SvcWspTaskReader";
	public static String sSvcWspTaskSender = "SvcWspTaskSender";

	// Paramètres
	protected String fParamRefUriFrom = null;
	/**
	 * Resolved as a path from the workspace root, not as a ref id, unlike fParamRefUriFrom.
	 */
	protected String fParamTaskRefUri = null;
	/**
	 * Each id is looked up by content id; an id with no content, or whose content is not a task,
	 * is skipped without any error.
	 */
	protected List<String> fParamTaskSrcIds = null;
	protected InputStream fParamStream = null;
	protected Map<String, Object> fParamOptions = null;

	// Retours
	protected IHWorkspace fWorkspace = null;
	protected ISrcNode fSrcNode = null;
	protected ISrcTask fTask = null;
	protected List<ISrcTask> fTasks = null;
	protected ILogMsg fError = null;

	public SvcWspTaskDialog(SvcWspTask pService) {
		super(pService);
	}

	/** Ref de la tâche cible */
	public void setParamTaskRefUri(String pTaskId) {
		fParamTaskRefUri = pTaskId;
	}

	public String getParamTaskRefUri() {
		return fParamTaskRefUri;
	}

	/** Ref du noeud source */
	public void setParamRefUriFrom(String pRefUri) {
		fParamRefUriFrom = pRefUri;
	}

	public String getParamRefUriFrom() {
		return fParamRefUriFrom;
	}

	/** Ids des tâches cibles */
	public void setParamTaskSrcIds(List<String> pParamRefUris) {
		fParamTaskSrcIds = pParamRefUris;
	}

	public List<String> getParamTaskSrcIds() {
		return fParamTaskSrcIds;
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
		return sSvcWspTaskReader;
	}

	@Override
	public Object getDialogResult(IExecFrame pExecFrame) {
		return sSvcWspTaskSender;
	}

	public IHWorkspace getWorkspace() {
		return fWorkspace;
	}

	public ISrcNode getSrcNode() {
		return fSrcNode;
	}

	public ISrcTask getTask() {
		return fTask;
	}
	
	public List<ISrcTask> getTasks() {
		return fTasks;
	}

	public ILogMsg getError() {
		return fError;
	}

	@Override
	protected String getDefaultCdAction() {
		// Returns null, so this class implies no action; an action code matching none of the
		// branches below goes to the base class.
		return null;
	}

	@Override
	protected IDialog xExecuteDialog() throws Exception {
		IDialog vResult = this;
		String vCdAction = getCdAction();
		try {
			if (CDACTION_GETTASK.equals(vCdAction)) {
				// GetTask and GetTasks only load parameters: the answer is fTask or fTasks as
				// filled by loadParams, or fError.
				loadParams();
			} else if (CDACTION_GETTASKS.equals(vCdAction)) {
				loadParams();
			} else if (CDACTION_FINDTASKS.equals(vCdAction)) {
				loadParams();
				// loadParams leaves fSrcNode null without an error when fParamRefUriFrom is null,
				// so FindTasks reports the missing node itself, but only if no earlier error was
				// recorded.
				if (fError == null && fSrcNode == null) {
					fError = new LogMsg("RefUriFrom '" + fParamRefUriFrom + "' unknown.");
				}
				if (fError != null) {
					return vResult;
				}
				// A fresh list replaces any tasks loadParams found from fParamTaskSrcIds; it stays
				// empty when the node has no task handler.
				fTasks = new ArrayList<ISrcTask>();
				ISrcTaskHandler vTaskHandler = fSrcNode.getAspect(ISrcTaskHandler.TYPE);
				if (vTaskHandler != null) {
					Iterator<ISrcTask> vTasks = vTaskHandler.scanTasks(Options.mapToOptions(fParamOptions));
					while (vTasks.hasNext()) {
						fTasks.add(vTasks.next());
					}
				}
			} else if (CDACTION_ADDTASK.equals(vCdAction)) {
				loadParams();
				if (fError != null) {
					return vResult;
				}
				// The new task is always created by the task manager of the workspace root,
				// whatever fParamRefUriFrom names; its content then comes from fParamStream.
				ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
				ISrcTaskMgr vActManager = vRootWsp.getAspect(ISrcTaskMgr.TYPE);
				fTask = vActManager.createTask(Options.mapToOptions(fParamOptions));
				xWriteTask();
			} else if (CDACTION_UPDATETASK.equals(vCdAction)) {
				loadParams();
				// If fParamTaskRefUri is null, no task is loaded and UpdateTask does nothing,
				// without setting fError.
				if (fTask != null) {
					xWriteTask();
				}
			} else {
				vResult = super.xExecuteDialog();
			}
		} catch (Exception e) {
			fError = LogMgr.getMessage(e);
		}
		return vResult;
	}

	/**
	 * Ecrit le flux sur la tâche : si le type de son item l'enregistre par un HModuleSaveTask, le flux est une commande de
	 * mise à jour (stk:updateTask) que ce module applique et ajoute à la tâche ; sinon il en est le contenu.
	 */
	protected void xWriteTask() throws Exception {
		// The task's source URI is resolved as a path from the root; if no item is found, vType
		// stays null and the stream is written as plain task content.
		ISrcContent vItem = SrcFeaturePaths.findNodeByPath(fWorkspace.findNodeByUri(""), fTask.getSrcUri(), false);
		IItemType vType = vItem != null ? vItem.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE) : null;
		if (vType != null && vType.getModuleSave() instanceof HModuleSaveTask) {
			vType.getModuleSave().hSaveItem(vItem.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE), null, new HStreamHandler(fParamStream), -1, null);
		} else {
			SrcFeatureStreams.writeFrom(fTask, fParamStream);
		}
	}

	protected void loadParams() throws Exception {
		try {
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
		// Every lookup below starts from this root node. Each failing step returns at once, so the
		// fields handled after it keep their previous values.
		ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
		if (fParamRefUriFrom != null) {
			try {
				fSrcNode = SrcFeatureIds.findNodeByRefUri(vRootWsp, fParamRefUriFrom);
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUriFrom);
				fError = LogMgr.getMessage(e);
				return;
			}
		}
		if (fParamTaskRefUri != null) {
			ISrcContent vContent = SrcFeaturePaths.findNodeByPath(vRootWsp, fParamTaskRefUri, false);
			if (vContent == null) {
				fError = new LogMsg("TaskRefUri '" + fParamTaskRefUri + "' unknown.");
				return;
			}
			fTask = vContent.getAspect(ISrcTask.TYPE);
			if (fTask == null) {
				// The message also appends the string form of the content that was found.
				fError = new LogMsg("RefUri '" + fParamTaskRefUri + "' is not a task." + vContent);
				return;
			}
		}
		if (fParamTaskSrcIds != null) {
			try {
				// If one lookup throws, fTasks is not reset and keeps the tasks resolved before
				// the failing id, while fError records the failure.
				fTasks = new ArrayList<ISrcTask>(fParamTaskSrcIds.size());
				for (String vTaskId : fParamTaskSrcIds) {
					ISrcContent vContent = SrcFeatureIds.findContentById(vRootWsp, vTaskId);
					if (vContent != null) {
						ISrcTask vTask = vContent.getAspect(ISrcTask.TYPE);
						if (vTask != null) {
						    fTasks.add(vTask);
						}
					}	
				}
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to get tasks for taskIds : " + Arrays.toString(fParamTaskSrcIds.toArray()));
				fError = LogMgr.getMessage(e);
				return;
			}
		}

	}

}
