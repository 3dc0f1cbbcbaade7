/*
 * Registers a workspace stored in local folders with the repository's file-system workspace
 * provider. Attributes are read once at init and no child elements are parsed. The task asks for
 * synchronised execution because the repository is shared, and any failure, including a context or
 * provider of another kind, ends as Failed with its message.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import com.velvevo.m.bdp.service.batch.tasks.TaskBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.service.batch.BatchWspContext;
import eu.velvevo.wspfs.FsWspProvider;

import org.xml.sax.Attributes;

/**
 * Enregistre un nouvel WSP FS loge sur la machine et situe au chemin donne.
 * <pre>
 * Attributs : 
 *   wspCode=\"{ICodeWsp}\"
 *   wspFolderContent=\"{path}\"
 *   [wspFolderGen=\"{path}\"]       
 * </pre>
 */

public class RegisterWspFsTask extends TaskBase {
  protected String fWspCode;
  protected String fWspFolderContent;
  /**
   * Optional; stays null when the wspFolderGen attribute is absent and is passed on as null.
   */
  protected String fWspFolderGen;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue("wspCode");
    fWspFolderContent = pAtts.getValue("wspFolderContent");
    fWspFolderGen = pAtts.getValue("wspFolderGen");
    // Null means no handler for child elements, so the task takes no nested content.
    return null ;
  }

  @Override
  public boolean isSynchRequired() {
    // Car on fait appel a un objet partage (le repository).
    return true;
  }
  
  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      IRepository vRepos = ((BatchWspContext)fContext).getRepository();
      // Casting assumes the repository uses the file-system provider; otherwise the
      // ClassCastException is caught below and the task fails.
      FsWspProvider vWspProv = (FsWspProvider) vRepos.getWspProvider();
      vWspProv.hCreateWsp(fWspCode, fWspFolderContent, fWspFolderGen, null);
    } catch (Exception pEx) {
      vEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(pEx);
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
    pXmlWriter.writeAttribute("status",  getStatus().name());
    if(fStatus == StatusTask.Failed) {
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
