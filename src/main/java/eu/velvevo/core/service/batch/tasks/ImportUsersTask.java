/*
 * Applies changes to user accounts described in the task body. createOrUpdate holds a list of user
 * property maps parsed by a XON sub-handler. delete holds account names separated by whitespace,
 * and disableAll names a user type or "all". Parsing only stores these three parts. run applies
 * them in a fixed order: create or update, then delete, then disable every non-super-admin user of
 * the chosen type. The first exception skips the remaining steps and marks the task Failed.
 */
package eu.velvevo.core.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.tasks.TaskBase;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserUpdater;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ImportUsersTask extends TaskBase {
	public static final String TAG_IMPORTUSERS = "importUsers";
	public static final String TAG_DISABLE_ALL = "disableAll";
	public static final String TAG_DELETE = "delete";
	public static final String TAG_CREATE_OR_UPDATE = "createOrUpdate";
	
	/**
	 * Parses the children of createOrUpdate into plain objects. Its result is read when that
	 * element ends.
	 */
	protected XonParser.XsonSaxHandler fSubHandler = new XonParser.XsonSaxHandler();
	/**
	 * Each of these three fields stays null when its element is absent, and run skips that step.
	 */
	protected List<Object> fCreateOrUpdates;
	protected String fDeletes;
	protected String fDisableAll;
	
	/**
	 * Non-null only between the start and the end of delete, so text anywhere else is ignored.
	 */
	protected StringBuilder fSb;

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		return this;
	}

	/**
	 * Returns true for the three known elements and false for any other, which is not stored.
	 */
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == TAG_CREATE_OR_UPDATE) {
			fSubHandler.initSaxHandlerForChildren(getXMLReader());
		} else if (pLocalName == TAG_DELETE){
			fSb = new StringBuilder();
		} else if (pLocalName == TAG_DISABLE_ALL){
			// A later disableAll replaces the type from an earlier one.
			fDisableAll = pAttributes.getValue("userType");
		} else {
			return false;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		if (pLocalName == TAG_CREATE_OR_UPDATE) {
			// The parsed content must be a list at top level, or the later cast to a list of maps
			// fails at run time.
			fCreateOrUpdates = (List<Object>)fSubHandler.getLoadedObject();
		} else if (pLocalName == TAG_DELETE){
			// The buffer is cleared so text after the delete element is not collected.
			fDeletes = fSb.toString();
			fSb = null;
		}
	}
	
	
	@Override
	public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
		if (fSb != null) {
			fSb.append(pCh, pStart, pLength);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
		try {
			checkRestrictions();
			IUserMgr vUserMgr = fContext.getService().getUniverse().getUserMgr();
			IUserUpdater vUserUpdater = vUserMgr.getAdapted(IUserUpdater.class);
			if (fCreateOrUpdates != null) {
				// Variables are replaced at run time, using the task's context. Each map must hold
				// the account name under "account".
				List<Map<String, Object>> vUsers = (List<Map<String, Object>>)deepReplaceVarsInJson(fCreateOrUpdates,fContext);
				for(Map<String, Object> vProps:vUsers){
					vUserUpdater.updateUser((String)vProps.get("account"), vProps);
				}
			}
			if (fDeletes != null) {
				String vDeletes = replaceVars(fDeletes,fContext);
				// Uses StringTokenizer's default delimiters, which are space, tab, newline,
				// carriage return and form feed. For example, "u1\n  u2" deletes u1, then u2.
				StringTokenizer vTok = new StringTokenizer(vDeletes);
				while(vTok.hasMoreElements()){
					vUserUpdater.deleteUser(vTok.nextToken());
				}
			}
			if (fDisableAll != null) {
				IUserBrowser vUserBrowser = vUserMgr.getAdapted(IUserBrowser.class);
				// "all" gives a null type filter. Any other value must match a UserType constant
				// name exactly, or valueOf throws and the task fails.
				IUser.UserType vFilterType = fDisableAll.equals("all")?null:IUser.UserType.valueOf(fDisableAll);
				Map<String, Object> vProps = new HashMap<String, Object>();
				// The same property map, with the string value "true", is sent for every user.
				vProps.put("isDisabled","true");
				for(Iterator<IUser> vIt = vUserBrowser.listUsers(vFilterType, null, false); vIt.hasNext();){
					IUser vUser = vIt.next();
					// Super administrators are never disabled by this step.
					if (!vUser.isSuperAdmin()) {
						vUserUpdater.updateUser(vUser.getAccount(), vProps);
					}
				}
			}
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
	 * Writes an empty element unless the task failed. Only a failed task gets the error output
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
