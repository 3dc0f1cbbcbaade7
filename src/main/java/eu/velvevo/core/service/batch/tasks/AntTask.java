/*
 * Runs an Ant build written inline in the body of a batch task definition. initTask creates a
 * fresh Ant Project and wires an AntXMLContext to Ant's ProjectHelper2 root handler. Every SAX
 * event of the body is then forwarded to that handler, so Ant itself parses the body into targets
 * of fProject. run sets the base directory, exposes the dialog, the task and the dialog's
 * parameters as project references, attaches a TaskLogger, and executes the default target.
 * initTask must therefore come before any SAX event, and both before run.
 */
package eu.velvevo.core.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.tasks.TaskBase;

import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.m.co.ant.TransformTask;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.helper.AntXMLContext;
import org.apache.tools.ant.helper.ProjectHelper2;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AntTask extends TaskBase {

	/**
	 * Static property key. When the task definition holds it, its resolved string becomes the
	 * project's base directory at run time.
	 */
	public static final String PROP_BASEDIR = "basedir";
	
	/**
	 * Created in initTask, filled while the body is parsed, and executed in run. Each task
	 * instance has its own project.
	 */
	protected Project fProject = null;
	/**
	 * Set only by initTask. Every forwarding method below calls it, so none of them may be called
	 * before initTask.
	 */
	protected DefaultHandler fSubHandler = null;

	
	/**
	 * The core loader is set before init so Ant resolves classes through this class's loader. Init
	 * loads Ant's built-in definitions, and "transform" and "srcNode" are then added as the extra
	 * names usable in the body.
	 */
	public static Project createAntProject() {
		Project vProject = new Project();
		vProject.setCoreLoader(AntTask.class.getClassLoader());
		vProject.init();
		vProject.addTaskDefinition("transform", TransformTask.class);
		vProject.addDataTypeDefinition("srcNode", AntResourceSrcNode.class);
		return vProject;
	}
	
	
	/**
	 * Returns this task as the handler for the body's SAX events. It also prepares the Ant parsing
	 * state those events feed.
	 */
	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		fProject = createAntProject();
		AntXMLContext vContext = new AntXMLContext(fProject);
		// ProjectHelper2's handlers look up their parsing context and target map under these two
		// reference names.
		fProject.addReference("ant.parsing.context", vContext);
		fProject.addReference("ant.targets", vContext.getTargets());
		// An empty current-target map gives this parse its own target collection.
		vContext.setCurrentTargets(new HashMap<>());
		// The body's parser gave its locator before this task took over: Ant's handlers need one.
		vContext.setLocator(new org.xml.sax.helpers.LocatorImpl());
		// No build file either: a project without basedir takes the folder the program runs in.
		vContext.setBuildFile(new java.io.File(".").getAbsoluteFile());
		// The root handler starts with the main handler, which accepts the project element and
		// builds targets and tasks into fProject.
		fSubHandler = new ProjectHelper2.RootHandler(vContext, new ProjectHelper2.MainHandler());
		return this;
	}
	
	/**
	 * Every element goes to Ant. Returning true marks it as handled here.
	 */
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
		return true;
	}
	
	@Override
	public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
		fSubHandler.characters(pCh, pStart, pLength);
	}
	
	@Override
	public void endDocument() throws SAXException {
		fSubHandler.endDocument();
	}
	
	@Override
	public void endPrefixMapping(String pPrefix) throws SAXException {
		fSubHandler.endPrefixMapping(pPrefix);
	}
	
	@Override
	public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
		fSubHandler.ignorableWhitespace(pCh, pStart, pLength);
	}
	
	@Override
	public void processingInstruction(String pTarget, String pData) throws SAXException {
		fSubHandler.processingInstruction(pTarget, pData);
	}
	
	@Override
	public void setDocumentLocator(Locator pLocator) {
		fSubHandler.setDocumentLocator(pLocator);
	}
	
	@Override
	public void skippedEntity(String pName) throws SAXException {
		fSubHandler.skippedEntity(pName);
	}
	
	@Override
	public void startDocument() throws SAXException {
		fSubHandler.startDocument();
	}
	
	
	@Override
	public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
		fSubHandler.startPrefixMapping(pPrefix, pUri);
	}
	
	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		// End tags go to Ant too, which closes the matching target or task.
		fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
	}
	
	
	/**
	 * Moves through Pending and ends as Finished, or as Failed when any step throws.
	 */
	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
		Throwable vError = null;
		try {
			checkRestrictions();
			IServiceData vBaseDirData = fTaskDef.getStaticProps(PROP_BASEDIR);
			if (vBaseDirData != null) {
				// The base directory value is resolved against the current dialog and service.
				fProject.setBasedir(vBaseDirData.getString(fContext.getDialog(), fContext.getService(), null));
			}
			// The dialog and the task become Ant references. The dialog parameters are added
			// afterwards, so a parameter with the same name replaces the earlier reference.
			fProject.addReference("vDialog", fContext.getDialog());
			fProject.addReference("vTask", this);
			Map<String, Object> vProps = fContext.getDialog().getParamProps();
			if (vProps != null) {
				for (Map.Entry<String, Object> vEntry : vProps.entrySet()) {
					fProject.addReference(vEntry.getKey(), vEntry.getValue());
				}
			}			
			// The logger is attached just before execution, so only events of this run reach it.
			fProject.addBuildListener(new TaskLogger(this));
			// Only the project's default target is executed. The targets it depends on run as Ant
			// orders them.
			fProject.executeTarget(fProject.getDefaultTarget());
		} catch (Exception e) {
			vError = e;
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if (sTraceBatchErrors.isEnabled()) {
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			// Runs in finally, so listeners get the build-finished event on failure too, carrying
			// the error or null.
			fProject.fireBuildFinished(vError);
			xSetStatus(vEndStatus);
		}
	}

	/**
	 * Writes an element named after the task's local name, carrying taskId and status. The error
	 * output goes inside it, and the element is always written with open and close tags.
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
