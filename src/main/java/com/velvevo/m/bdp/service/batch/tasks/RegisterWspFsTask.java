/*
 * Creates a workspace through the repository's file-system workspace provider, using the wspCode
 * attribute read when the task definition is parsed. The run method marks the task Pending and
 * checks the task definition's restrictions. It then casts the repository's provider to
 * FsWspProvider and calls hCreateWsp with the code and three null arguments. Any exception sets a
 * Failed status, stores the message and, if tracing is enabled, publishes it. The finally block
 * always records the end status.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspfs.FsWspProvider;

import org.xml.sax.Attributes;

public class RegisterWspFsTask extends TaskBase {

  protected String fWspCode;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    // The code is kept exactly as read; unlike SpecifyRolesTask, run applies no ${...}
    // substitution to it.
    fWspCode = pAtts.getValue("wspCode");
    return null;
  }

  @Override
  public boolean isSynchRequired() {
    // SequenceTask reports synchronisation as required as soon as one of its sub tasks does, so
    // any sequence containing this task inherits true.
    return true;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      checkRestrictions();
      SvcBatch vService = fContext.getService();
      IRepository vRepos = vService.getRepository(fContext.getDialog());
      // The cast throws ClassCastException when the provider is not an FsWspProvider; the catch
      // below turns that into a Failed status with its message.
      FsWspProvider vWspProv = (FsWspProvider) vRepos.getWspProvider();
      vWspProv.hCreateWsp(fWspCode, null, null, null);
    } catch (Exception e) {
      vEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("wspCode", fWspCode);
    pXmlWriter.writeAttribute("status", getStatus().name());
    if (fStatus == StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

}
