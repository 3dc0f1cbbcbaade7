/*
 * Collects the rename elements of a task body into a plan that maps each old account to a new one.
 * run then hands the whole plan in one call to the user manager's IUsersRenamable adapter, and the
 * task ends Finished or Failed depending on whether that call throws.
 */
package eu.velvevo.core.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.tasks.TaskBase;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class RenameUsersTask extends TaskBase {
	public static final String TAG_RENAMEUSERS = "renameUsers";
	public static final String TAG_RENAME = "rename";
	public static final String ATT_OLDACCOUNT = "oldAccount";
	public static final String ATT_NEWACCOUNT = "newAccount";

	
	/**
	 * Looks up the new account from the map. An account with no entry yields null, and when two
	 * rename elements share an oldAccount the later one wins, so a to b and then a to c maps a to
	 * c.
	 */
	public static class RenamingPlan extends HashMap<String, String> implements IUsersRenamable.IUsersRenamingPlan {

		@Override
		public String getNewAccount(String pOldAccount) {
			return get(pOldAccount);
		}
		
	}
	
	/**
	 * One plan per task instance. It is filled while the body is parsed and read once in run.
	 */
	protected RenamingPlan fRenamingPlan = new RenamingPlan();

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		return this;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == TAG_RENAME) {
			fRenamingPlan.put(pAttributes.getValue(ATT_OLDACCOUNT), pAttributes.getValue(ATT_NEWACCOUNT));
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Passes the plan as it stands to the adapter after checkRestrictions. Any exception,
	 * including one from the checks, marks the task Failed and records its message.
	 */
	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
		try {
			checkRestrictions();
			IUserMgr vUserMgr = fContext.getService().getUniverse().getUserMgr();
			IUsersRenamable vUsersRenamable = vUserMgr.getAdapted(IUsersRenamable.class);
			vUsersRenamable.renameUsers(fRenamingPlan);
		} catch (Exception e) {
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if (sTraceBatchErrors.isEnabled()) {
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			xSetStatus(vEndStatus);
		}
	}

	/**
	 * Writes an empty element unless the task failed. In that case the error output is written
	 * inside open and close tags.
	 */
	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId);
		pXmlWriter.writeAttribute("status", getStatus().name());
		if (fStatus == IBatchTask.StatusTask.Failed) {
			pXmlWriter.writeEndOpenTag();
			xWriteError(pXmlWriter);
			pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
		}else {
			pXmlWriter.writeEndEmptyTag();
		}
	}

}
