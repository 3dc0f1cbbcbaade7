package com.velvevo.m.bdp.service.batch.tasks;

import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Lance une liste de sous tâches dans l'ordre de leur déclaration. Par défaut, cette liste est arrêtée dès qu'une des sous
 * tâches est en erreur. Si l'attribut haltOnError est initialisé à false, cet arrêt n'intervient pas.
 * 
 */
public class SequenceTask extends TaskBase {

  public static final String TAG_SEQUENCE = "sequence"; //$NON-NLS-1$

  public static final String ATT_HALT_ON_ERROR = "haltOnError"; //$NON-NLS-1$

  protected boolean fHaltOnError = true;

  protected List<IBatchTask> fSubTasks = new ArrayList<>();

  /**
   * Initialise la séquence de tâche avec le flag halt-on-error
   */
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;

    String vStop = pAtts.getValue(ATT_HALT_ON_ERROR);
    // Only the exact value "false" turns halting off; a missing attribute, "False" or "no" keeps
    // it on.
    fHaltOnError = vStop == null || !vStop.equals("false"); //$NON-NLS-1$

    // Returning this makes the sequence the handler for its child elements, and each one becomes a
    // sub task.
    return this;
  }

  /**
   * Lors de la lecture de la définition XML de la séquence de tâche
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The service builds the sub task from the element; a null result leaves the list unchanged.
    IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
    if (vTask != null) {
      fSubTasks.add(vTask);
    }
    return vTask != null; // retourne false si tache inconnue
  }

  @Override
  public boolean isSynchRequired() {
    // True as soon as one sub task needs synchronous execution; an empty sequence returns false.
    for (int i = 0; i < fSubTasks.size(); i++) {
      if (fSubTasks.get(i).isSynchRequired()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      vEndStatus = runSequence(vEndStatus);
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  protected StatusTask runSequence(StatusTask pEndStatus) {
    try {
      for (int i = 0; i < fSubTasks.size(); i++) {
        IBatchTask vSubTask = fSubTasks.get(i);
        // Every sub task runs with the same context object as the sequence.
        vSubTask.setContext(fContext);
        // Hook for subclasses, called after the context is set and before each sub task runs.
        initBeforeSubTaskCall();
        vSubTask.run();
        // With haltOnError false, a failure only marks the sequence Failed, and the remaining sub
        // tasks still run.
        if (vSubTask.getStatus() == StatusTask.Failed) {
          pEndStatus = StatusTask.Failed;
          if (fHaltOnError) { // Arret de la séquence
            return pEndStatus;
          }
        }
      }
    } catch (Exception e) {
      pEndStatus = StatusTask.Failed;
      LogMgr.removeException(e); // Trace effectuée par les tâches. Evite une double trace
    }
    return pEndStatus;
  }

  protected void initBeforeSubTaskCall() {

  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId); //$NON-NLS-1$
    pXmlWriter.writeAttribute("status", getStatus().name()); //$NON-NLS-1$
    pXmlWriter.writeEndOpenTag();
    // Sub task statuses are nested inside this element in declaration order.
    for (int i = 0; i < fSubTasks.size(); i++) {
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

  public boolean isHaltOnError() {
    return fHaltOnError;
  }

  public void setHaltOnError(boolean pHaltOnError) {
    fHaltOnError = pHaltOnError;
  }

}
