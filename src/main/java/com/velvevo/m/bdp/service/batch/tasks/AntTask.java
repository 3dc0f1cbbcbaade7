package com.velvevo.m.bdp.service.batch.tasks;

import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.HashMap;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.helper.AntXMLContext;
import org.apache.tools.ant.helper.ProjectHelper2;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AntTask extends TaskBase {

  public static final String PROP_BASEDIR = "basedir";

  /** Le projet ANT */
  protected Project fProject = null;

  /** Handler qui va nous permettre de suivre la construction du projet ANT */
  protected DefaultHandler fSubHandler = null;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fProject = new Project();
    AntXMLContext vContext = new AntXMLContext(fProject);

    // - Ces deux références sont nécessaires à la construction du projet
    fProject.addReference("ant.parsing.context", vContext);
    fProject.addReference("ant.targets", vContext.getTargets());

    // - On définit la liste chainées des contextes de parcours/parsing de la
    // struture
    vContext.setCurrentTargets(new HashMap<>());

    // - On construit notre handler intermédiaire sur le projet
    fSubHandler = new ProjectHelper2.RootHandler(vContext, new ProjectHelper2.MainHandler());

    return this; // On s'enregistre chez le Xml Parser
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // - On récupère les événements de début d'element
    fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
    return true; // On se désinscrit pas pour pouvoir tout passer
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // - On reconstruit les blocks de texte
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
    // - On récupère les événements de fin d'element
    fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      // - On applique le basedir
      String vBaseDir = fTaskDef.getStaticProps(AntTask.PROP_BASEDIR).getString(fContext.getDialog(), fContext.getService(), null);
      if (vBaseDir != null)
        fProject.setBasedir(vBaseDir);

      // - On exécute le projet
      fProject.executeTarget(fProject.getDefaultTarget());

    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();

    // - Générer l'erreur
    xWriteError(pXmlWriter);

    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
