/*
 * Carries one request to the batch service. Parameters reach it through setters, from the
 * initializer named by sParamsInit, before execution. xExecuteDialog reads the action code and
 * does one of three things: it starts a task from fParamStream asynchronously or synchronously,
 * fetches a registered task by fParamTaskId, or removes that task. The task obtained is kept in
 * fTask, and getDialogResult turns it into the response. fParamRequest is what
 * TaskDef.checkRestrictions inspects.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcBatchDialog extends SvcDialogBase {
   public static final String CDACTION_Execute = "Execute"; // Traitement en asynchrone
   public static final String CDACTION_ExecuteSynchronous = "ExecuteSynchronous"; // Traitement synchrone (mais on aura toujours le résumé des variables publiables lors de la sortie)
   public static final String CDACTION_GetStatus = "GetStatus"; // permet d'obtenir le statut du traitement lancé en asyncrone
   public static final String CDACTION_Close = "Close"; // Permet de fermer le traitement, qui sera retiré de la mémoire.

   /**
    * Initialiseur des paramètres du dialogue.
    */
   public static String sParamsInit = "SvcBatchReader";

   /**
    * Either an InputStream or a Reader, the two types createAndExecuteTask accepts.
    */
   protected Object fParamStream;
   /**
    * Id used by GetStatus and Close.
    */
   protected String fParamTaskId;
   protected Map<String, Object> fParamProps;
   protected HttpServletRequest fParamRequest;

   /**
    * Task produced by the last action, or null when none was created or found.
    */
   protected IBatchTask fTask;

   public SvcBatchDialog(SvcBatch pService) {
      super(pService);
   }

   @Override
   public Object getParamsInitializer(IExecFrame pExecFrame) {
      // The initializer name comes from the static field, so changing it affects every dialog of
      // this class.
      return sParamsInit;
   }

   @Override
   public final Object getDialogResult(IExecFrame pExecFrame) {
      // Close answers only with a status: 200 if a task was removed, 404 if the id was unknown.
      if (CDACTION_Close == getCdAction()) {
         if (fTask != null) {
            return new HttpRespSimpleStatus(HttpServletResponse.SC_OK);
         }
         return new HttpRespSimpleStatus(HttpServletResponse.SC_NOT_FOUND);
      }
      // Other actions send the task's result or its id through ResultBatch, or 404, e.g. a
      // GetStatus with an id that was never registered or already reclaimed.
      return ((fTask != null) ? new ResultBatch(fTask) : new HttpRespError(HttpServletResponse.SC_NOT_FOUND));
   }

   @Override
   protected final String getDefaultCdAction() {
      // With no action given, the request starts an asynchronous task.
      return CDACTION_Execute;
   }

   public HttpServletRequest getParamRequest() {
      return fParamRequest;
   }

   public void setParamRequest(HttpServletRequest pParamRequest) {
      fParamRequest = pParamRequest;
   }

   public void setParamStream(InputStream pTaskStream) {
      fParamStream = pTaskStream;
   }

   public void setParamStream(Reader pTaskStream) {
      fParamStream = pTaskStream;
   }

   public void setParamTaskId(String pParamTaskId) {
      fParamTaskId = pParamTaskId;
   }

   public Map<String, Object> getParamProps() {
      return fParamProps;
   }

   public void setParamProps(Map<String, Object> pParamProps) {
      fParamProps = pParamProps;
   }

   public IBatchTask getTask() {
      return fTask;
   }

   @Override
   protected final IDialog xExecuteDialog() throws Exception {
      IDialog vResult = this;
      String vCdAction = getCdAction();
      SvcBatch vService = (SvcBatch) fService;
      // The permission check runs before any action, but only when enhanced security is on.
      if (ScSecurity.isEnhancedSecurity())
         getUniverse().checkPermission(SvcBatch_Perms.Execute); // Security check
      if (CDACTION_Execute == vCdAction) {
         fTask = vService.createAndExecuteTask(this, fParamStream, false);
      } else if (CDACTION_ExecuteSynchronous == vCdAction) {
         fTask = vService.createAndExecuteTask(this, fParamStream, true);
      } else if (CDACTION_GetStatus == vCdAction) {
         fTask = vService.getTask(fParamTaskId);
      } else if (CDACTION_Close == vCdAction) {
         // A non-null return means the id was registered, which getDialogResult reports as 200.
         fTask = vService.closeTask(fParamTaskId);
      } else {
         // Action codes other than the four above are left to the base dialog.
         vResult = super.xExecuteDialog();
      }
      return vResult;
   }
}
