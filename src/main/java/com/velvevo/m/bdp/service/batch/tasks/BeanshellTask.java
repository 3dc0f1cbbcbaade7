/*
 * Runs a BeanShell script taken from the element's text. The characters callback collects the
 * text, nested elements are refused, and run evaluates the collected script once with the batch
 * dialog and this task bound. buildRichStatus then reports the task id, the status and any error.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import bsh.Interpreter;

import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Une tache Beanshell : le script est le contenu texte de l'élément.
 * 
 */
public class BeanshellTask extends TaskBase {

  /**
   * Grows with every characters callback, so text the parser splits into several chunks is joined
   * before run evaluates it.
   */
  protected StringBuilder fScript = new StringBuilder();

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    return this; // On s'enregistre chez le Xml Parser
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Any child element aborts parsing, because the script must be plain text only.
    throw new ScException("Tags not allowed in beanShell task");
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    fScript.append(pCh, pStart, pLength);
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      // On crée un interpreter
      Interpreter vInterpreter = new Interpreter();

      // Scripts can reach the batch dialog as vDialog and this task as vTask.
      vInterpreter.set("vDialog", fContext.getDialog());
      vInterpreter.set("vTask", this);

      Object vResult = vInterpreter.eval(fScript.toString());

      // Any non-null result fails the task and becomes the error text; only a null result counts
      // as success.
      if (vResult != null) {
        fErrorMsg = new LogMsg(vResult.toString());
        vEndStatus = IBatchTask.StatusTask.Failed;
      }
    } catch (Exception e) {
      // Restriction, parse and evaluation errors also end as Failed, with the exception's message.
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
    } finally {
      // Runs on every path, so the task never stays Pending.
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
