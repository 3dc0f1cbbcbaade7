package com.velvevo.m.bdp.service.batch.tasks;

import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspfs.FsWspProvider;

import org.xml.sax.Attributes;

/** Comme son nom l'indique cette tache supprime un wsp. Les paramètres sont dans les attributs. */
public class DeleteWspTask extends TaskBase {

  /** Le code du wsp */
  protected String fWspCode;

  /** On a le choix de supprimer le contenu du wsp ou pas. */
  protected boolean fDropContent = false;

  /** On a le choix de supprimer les générations ou pas. */
  protected boolean fDropGen = false;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    // On récupère l'attribut wspCode. Puis des booleans (optionnels)
    fWspCode = pAtts.getValue("wspCode");
    // Boolean.parseBoolean is true only for "true", ignoring case. A missing attribute keeps both
    // the content and the generations.
    fDropContent = Boolean.parseBoolean(pAtts.getValue("dropContent"));
    fDropGen = Boolean.parseBoolean(pAtts.getValue("dropGenerations"));
    return null; // On ne s'enregistre pas chez le Xml Parser
  }

  // Exécution synchronisée requise
  @Override
  public boolean isSynchRequired() {
    return true;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      SvcBatch vService = fContext.getService();
      IRepository vRepos = vService.getRepository(fContext.getDialog());
      // Only a file system provider is accepted. Any other provider type fails this cast, and the
      // task ends as Failed.
      FsWspProvider vWspProv = (FsWspProvider) vRepos.getWspProvider();
      // fWspCode is used as read, without replaceVars, so ${...} in it is not resolved.
      vWspProv.deleteWsp(fWspCode, fDropContent, fDropGen);
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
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
    // The element stays empty unless the task failed. In that case it holds an error child.
    if (fStatus == IBatchTask.StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      // - Générer l'erreur
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false; // On se désinscrit
  }

}
