/*
 * Runs a BeanShell script taken from the text content of the task body. Parsing only collects the
 * text, and any child element is rejected. run evaluates the script with the dialog, the task and
 * the dialog's parameters bound as variables. It marks the task Failed when evaluation throws or
 * returns any non-null value, and Finished otherwise.
 */
package eu.velvevo.core.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.tasks.TaskBase;

import bsh.Interpreter;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BeanshellTask extends TaskBase {
	
	/**
	 * SAX may split text across several characters calls. Appending in arrival order rebuilds the
	 * whole script.
	 */
	protected StringBuilder fScript = new StringBuilder();

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		return this;
	}
	
	/**
	 * The body must be plain text. Any element throws and stops the parsing of the body.
	 */
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		throw new ScException("Tags not allowed in beanShell task");
	}
	
	@Override
	public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
		fScript.append(pCh, pStart, pLength);
	}
	
	/**
	 * A non-null script result is the failure signal. For example, a script that returns "no
	 * source" ends Failed with the message "no source".
	 */
	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
		try {
			checkRestrictions();
			Interpreter vInterpreter = new Interpreter();
			vInterpreter.set("vDialog", fContext.getDialog());
			vInterpreter.set("vTask", this);
			Map<String, Object> vProps = fContext.getDialog().getParamProps();
			if (vProps != null) {
				for (Map.Entry<String, Object> vEntry : vProps.entrySet()) {
					// Parameters are set after vDialog and vTask, so a parameter with one of those
					// names replaces that variable.
					vInterpreter.set(vEntry.getKey(), vEntry.getValue());
				}
			}
			Object vResult = vInterpreter.eval(fScript.toString());
			if (vResult != null) {
				fErrorMsg = new LogMsg(vResult.toString());
				vEndStatus = IBatchTask.StatusTask.Failed;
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
	 * Always writes open and close tags around the error output, even when the task has not
	 * failed.
	 */
	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId);
		pXmlWriter.writeAttribute("status", getStatus().name());
		pXmlWriter.writeEndOpenTag();
		xWriteError(pXmlWriter);
		pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
	}

}
