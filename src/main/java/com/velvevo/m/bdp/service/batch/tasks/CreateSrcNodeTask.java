/*
 * Creates a file or folder node at a source URI inside a workspace, then optionally runs nested
 * sub-tasks in that node's context. initTask reads the attributes once; run finds the workspace
 * from the wspCode attribute or from the _CurrrentWsp context variable, expands variables in the
 * URI, creates the node and records its URI and id. While sub-tasks run, _CurrrentSrcUri points at
 * the new node and is put back afterwards. buildRichStatus reports the created URI, the id, the
 * error and each sub-task's status.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

public class CreateSrcNodeTask extends SequenceTask{
  
  public static final String TAG_CREATESRCNODE = "createSrcNode";
  
  public static final String ATT_WSP_CODE = "wspCode";
  public static final String ATT_VAR_SC_ID_CREATED = "varScIdCreated";
  public static final String ATT_SRC_URI = "srcUri";
  public static final String ATT_TYPE = "type";
  public static final String TYPE_FOLDER = "folder";
  public static final String TYPE_FILE = "file";
  
  /**
   * Raw attribute values; wspCode, srcUri and varScIdCreated go through replaceVars only at run
   * time, against the current context.
   */
  protected String fWspCode;
  protected String fSrcUri;
  protected boolean fFolder;
  protected String fVarScIdCreated;
  
  /**
   * Set only after the node is created, so buildRichStatus leaves these attributes out when
   * creation never happened.
   */
  protected String fSrcUriCreated;
  protected String fScIdCreated;
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fSrcUri = pAtts.getValue(ATT_SRC_URI);
    fVarScIdCreated = pAtts.getValue(ATT_VAR_SC_ID_CREATED);
    // Only the exact value folder selects a folder; a missing or any other type attribute gives a
    // file.
    fFolder = TYPE_FOLDER.equals(pAtts.getValue(ATT_TYPE));
    return this;
  }
  
  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    // The caller's current source URI is saved before it is overwritten, and only when sub-tasks
    // exist, so the finally block can restore it.
    BatchContext.VarValue vCurrentSrcUri = fSubTasks != null ? fContext.getVariable("_CurrrentSrcUri") : null;
    try {
      checkRestrictions();
      IHWorkspace vWsp;
      // - Récupérer le workspace cible
      if (fWspCode == null) {
        // -- Cas du workspace fournit par contexte
        BatchContext.VarValue vVal = fContext.getVariable("_CurrrentWsp");
        // Without wspCode, the task needs an enclosing task to have set _CurrrentWsp.
        if (vVal == null) throw LogMgr.newException("No workspace found in the task context.");
        vWsp = (IHWorkspace) vVal.getValue();
      } else {
        // -- Cas du workspace fournit dans la définition de la tache
        String vWspCode = replaceVars(fWspCode, fContext);
        // The code is expanded before the lookup, so the error below shows the expanded code, not
        // the raw attribute.
        vWsp = fContext.getService().getRepository(fContext.getDialog()).getWsp(vWspCode, true);
        if (vWsp == null) throw LogMgr.newException("Workspace code '%s' not found.", vWspCode);
      }
      String vSrcUri = replaceVars(fSrcUri, fContext);
      if (vSrcUri == null)  throw LogMgr.newException("No srcUri found.");
      ISrcNode vNode = vWsp.findNodeByUri(vSrcUri);
      // The node is looked up by URI, then created as a folder or a file according to fFolder.
      if (fFolder) vNode.createAsFolder(); else vNode.createAsFile();
      fSrcUriCreated = vNode.getSrcUri();
      fScIdCreated = SrcFeatureIds.getSrcId(vNode);
      // When varScIdCreated is set, the variable with its expanded name receives the new node's
      // id.
      if (fVarScIdCreated != null) fContext.setVariable(replaceVars(fVarScIdCreated, fContext), fScIdCreated, true);
      // - Traiter les sous-taches
      if (fSubTasks != null && vEndStatus != IBatchTask.StatusTask.Failed) {
        // - On mémorise le srcuri courant
        fContext.setVariable("_CurrrentSrcUri", fSrcUriCreated, false );
        // Sub-tasks see _CurrrentSrcUri set to the created node; runSequence's result replaces the
        // end status.
        vEndStatus = runSequence(vEndStatus);
      }
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    } finally {
      xSetStatus(vEndStatus);
      // Restores the saved value even when creation or a sub-task failed.
      if (fSubTasks != null) fContext.setVariable("_CurrrentSrcUri", vCurrentSrcUri );
    }
  }
  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    if (fSrcUriCreated != null) pXmlWriter.writeAttribute("srcUriCreated", fSrcUriCreated);
    if (fScIdCreated != null) pXmlWriter.writeAttribute("scIdCreated", fScIdCreated);
    pXmlWriter.writeEndOpenTag();
    // - Générer l'erreur
    xWriteError(pXmlWriter);
    // - Générer les sous-taches
    if (fSubTasks != null) {
      // Each sub-task writes its own element nested inside this task's element.
      int vSubTaskCount = fSubTasks.size();
      for (int i = 0; i < vSubTaskCount; i++) {
        fSubTasks.get(i).buildRichStatus(pXmlWriter);
      }
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
  
}
