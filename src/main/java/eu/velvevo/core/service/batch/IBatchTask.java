package eu.velvevo.core.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Being a Runnable, a task is run either directly in the caller's thread or handed to the service
 * executor.
 */
public interface IBatchTask extends Runnable {

   /**
    * Only Finished and Failed produce the full XML report in ResultBatch. The other states answer
    * 202 with the task id.
    */
   public enum StatusTask {
      NotStarted, Pending, Finished, Failed;
   }

   /**
    * Appelé à la création de la tache (hors contexte)
    * 
    * @param pTaskDef la définition de la tache.
    * @param pDialog le dialogue appelant.
    * @param pAttrs les attributs de l'élément xml de la tache.
    * @return null si rien dans la event parsing de la tache.
    */
   FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAttrs) throws Exception;

   /**
    * Positionne l'Id de la tache
    */
   void setId(String pId);

   /**
    * Set by SvcBatch only when the task is registered for asynchronous execution. The id is then
    * the key used by GetStatus and Close.
    */
   String getId();

   /**
    * @return l'état courant de la tache.
    */
   StatusTask getStatus();

   /**
    * Construction d'un rich report
    * 
    * @param pXmlWriter le writer xml
    */
   void buildRichStatus(IXmlWriter pXmlWriter) throws Exception;

   /**
    * Moyen d'interroger une tache pour savoir si elle a besoin d'une exécution synchrone
    * 
    * @return si la tache a besoin d'une exécution synchrone
    */
   boolean isSynchRequired();

   /**
    * Permet de savoir l'heure de fin d'exécution d'une tache, et permet ainsi d'optimiser la mémoire en recyclant les taches plus anciennes.
    * 
    * @return l'heure de fin d'exécution en ms ou une valeur négative ou nulle si la tache n'est pas terminée
    */
   long getEndTime();

   /**
    * En cas d'une tache découpée en plusieurs sous parties (qui nécessite dans ce cas un contexte pour la communication des variables).
    */
   BatchContext getContext();

   /**
    * En cas d'une tache découpée en plusieurs sous parties (qui nécessite dans ce cas un contexte pour la communication des variables).
    */
   void setContext(BatchContext pContext);
}
