/*
 * Turns an XML task description into a running batch task. createAndExecuteTask parses the stream
 * with a pooled SAX reader, and the root element's local name selects a TaskDef registered through
 * wAddTaskDef. The TaskDef's class is instantiated and initialised, and may take over the child
 * elements. The task then gets a new context bound to the dialog and runs either on the calling
 * thread, or under a random hex id stored in fTasksInUse and handed to the executor of the
 * "executor" service. fTasksInUse is shared by lookup, close, unload and memory reclaiming, and
 * each access holds its monitor.
 */
package eu.velvevo.core.service.batch;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SvcBatch extends SvcBase implements IMemoryOwner {

   /**
    * Declaration of one kind of task: element name, task class, static properties and optional
    * regexps limiting which requests may start it.
    */
   public static class TaskDef {
      protected String fLocalName = null;
      protected String fClassName = null;
      protected Class<IBatchTask> fClassTask = null;
      protected Map<String, IServiceData> fStaticProps = null;
      
      protected Pattern fRegexpOnRemoteIp = null; // ip de celui qui appelle
      protected Pattern fRegexpOnRemoteHostName = null; // host de celui qui appelle
      protected Pattern fRegexpOnServerScheme = null; // le scheme de la requête http utilisé pour appeler
      protected Pattern fRegexpOnServerName = null; // le serveur de la requête http utilisé pour appeler 
      protected Pattern fRegexpOnServerPort = null; // le port de la requête http utilisé pour appeler
      
      /**
       * Pour l'optim, c'est exécuté qu'une seule fois (fait en cache).
       */
      
      public Class<IBatchTask> getClassTask() throws Exception {
         // The class is resolved from fClassName on first call and then reused; a class given
         // through setClassTask skips the lookup.
         if (fClassTask == null) {
            // The cast is unchecked, so a class that does not implement IBatchTask only fails when
            // its instance is used in startTask.
            fClassTask = (Class<IBatchTask>) Class.forName(fClassName);
         }
         return fClassTask;
      }
      
      public void setClassTask(Class pClass) {
         fClassTask = pClass;
      }
      
      public String getClassName() {
         return fClassName;
      }

      public void setClassName(String pClassName) {
         fClassName = pClassName;
      }

      public String getLocalName() {
         return fLocalName;
      }

      public void setLocalName(String pLocalName) {
         fLocalName = pLocalName;
      }
      
      public Map getStaticProps() {
         return fStaticProps;
      }

      public IServiceData getStaticProps(String pKey) {
         // Null when no static property was ever added.
         if (fStaticProps == null) return  null;
         return fStaticProps.get(pKey);
      }
      
      public void addStaticProps(String pKey, IServiceData pData) {
         // The map is created on first add; a later value for the same key replaces the earlier
         // one.
         if (fStaticProps == null) { fStaticProps = new HashMap<String, IServiceData>(); }
         fStaticProps.put(pKey, pData);
      }
      
      public Pattern getRegexpOnRemoteIp() {
         return fRegexpOnRemoteIp;
      }

      /**
       * A null argument removes the restriction; a malformed pattern throws PatternSyntaxException
       * here rather than at request time. The other four setters follow the same rule.
       */
      public void setRegexpOnRemoteIp(String pRegexpOnRemoteIp) {
         if (pRegexpOnRemoteIp != null) {
            fRegexpOnRemoteIp = Pattern.compile(pRegexpOnRemoteIp);
         }
         else  {
            fRegexpOnRemoteIp = null;
         }
      }

      public Pattern getRegexpOnRemoteHostName() {
         return fRegexpOnRemoteHostName;
      }

      public void setRegexpOnRemoteHostName(String pRegexpOnRemoteHostName) {
         if (pRegexpOnRemoteHostName != null) {
            fRegexpOnRemoteHostName = Pattern.compile(pRegexpOnRemoteHostName);
         }
         else  {
            fRegexpOnRemoteHostName = null;
         }
      }

      public Pattern getRegexpOnServerScheme() {
         return fRegexpOnServerScheme;
      }

      public void setRegexpOnServerScheme(String pRegexpOnServerScheme) {
         if (pRegexpOnServerScheme != null) {
            fRegexpOnServerScheme = Pattern.compile(pRegexpOnServerScheme);
         }
         else  {
            fRegexpOnServerScheme = null;
         }
      }

      public Pattern getRegexpOnServerName() {
         return fRegexpOnServerName;
      }

      public void setRegexpOnServerName(String pRegexpOnServerName) {
         if (pRegexpOnServerName != null) {
            fRegexpOnServerName = Pattern.compile(pRegexpOnServerName);
         }
         else  {
            fRegexpOnServerName = null;
         }
      }

      public Pattern getRegexpOnServerPort() {
         return fRegexpOnServerPort;
      }

      public void setRegexpOnServerPort(String pRegexpOnServerPort) {
         if (pRegexpOnServerPort != null) {
            fRegexpOnServerPort = Pattern.compile(pRegexpOnServerPort);
         }
         else  {
            fRegexpOnServerPort = null;
         }
      }
      
      /**
       * Throws ScException at the first restriction the request fails, checked in the order host,
       * ip, server name, scheme, port. A null pattern skips its check, and a dialog without a
       * request skips all of them. matches() needs the whole value to fit, so a port pattern "443"
       * rejects both 8080 and 8443.
       */
      public void checkRestrictions(SvcBatchDialog pDialog) {
         HttpServletRequest vReq = pDialog.getParamRequest();
         if (vReq == null) return;
         if (fRegexpOnRemoteHostName != null && !fRegexpOnRemoteHostName.matcher(vReq.getRemoteHost()).matches()) throw new ScException("Remote host '" + vReq.getRemoteHost() + "'"+" not allowed for task "+fLocalName);
         if (fRegexpOnRemoteIp != null && !fRegexpOnRemoteIp.matcher(vReq.getRemoteAddr()).matches()) throw new ScException("Remote ip '" + vReq.getRemoteAddr() + "'"+" not allowed for task "+fLocalName);
         if (fRegexpOnServerName != null && !fRegexpOnServerName.matcher(vReq.getServerName()).matches()) throw new ScException("Server name called '" + vReq.getServerName() + "'"+" not allowed for task "+fLocalName);
         if (fRegexpOnServerScheme != null && !fRegexpOnServerScheme.matcher(vReq.getScheme()).matches()) throw new ScException("Server scheme called '" + vReq.getScheme() + "'"+" not allowed for task "+fLocalName);
         // The port is turned into its decimal text so the pattern applies to a string.
         if (fRegexpOnServerPort != null && !fRegexpOnServerPort.matcher(Integer.toString(vReq.getServerPort())).matches()) throw new ScException("Server port called '" + vReq.getServerPort() + "'"+" not allowed for task "+fLocalName);
      }
 
   }

   /**
    * Inner, non-static class so it can call the enclosing service's startTask; it handles the root
    * element of the task stream.
    */
   public class TaskSaxHandler extends FragmentSaxHandlerBase {
      protected SvcBatchDialog fDialog;
      protected IBatchTask fTask = null;

      public TaskSaxHandler(SvcBatchDialog pDialog) {
         fDialog = pDialog;
      }

      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
         // The task is kept in fTask so createAndExecuteTask can read it once parsing ends; an
         // unknown element name aborts the parse.
         fTask = SvcBatch.this.startTask(this, fDialog, pUri, pLocalName, pQName, pAttributes);
         if (fTask == null) {
            throw new Exception("Task unknown : " + pLocalName);
         }
         return false;
      }
   }

   /**
    * Default lifetime in ms of a finished task: 120000, that is two minutes. It is copied into
    * fClearTaskTimeout when a service is built, so a later change only affects services built
    * afterwards.
    */
   public static long sClearTaskTimeout = 120000L;
   protected AtomicInteger sCounter = new AtomicInteger(1);

   /**
    * One random source shared by all service instances for task ids.
    */
   protected static Random sRandom = new SecureRandom();

   /**
    * Stays null until initAndLinkServices sets it.
    */
   protected Executor fExecutor = null;

   protected long fClearTaskTimeout = sClearTaskTimeout;
   /**
    * Keyed by element local name; a second definition with the same name replaces the first.
    */
   protected Map<String, TaskDef> fTasksDef = new HashMap<String, TaskDef>();
   /**
    * Keyed by hex id; only tasks run asynchronously are put here, synchronous ones are never
    * registered.
    */
   protected Map<String, IBatchTask> fTasksInUse = new HashMap<String, IBatchTask>();

   public SvcBatch() {
      // Registered at construction so MemoryMgr can call freeMemory; undone in unloadService.
      MemoryMgr.registerMemoryOwner(this);
   }

   /**
    * Code du service de l'univers qui fournit le dépôt des ateliers (IRepositoryHandler) aux
    * tâches ; attribut "codeServiceRepository" de la déclaration du service.
    */
   protected String fCodeServiceRepos = "repos";

   public void setCodeServiceRepository(String pCode) {
      fCodeServiceRepos = pCode;
   }

   /**
    * @return le dépôt des ateliers du service fCodeServiceRepos de l'univers.
    */
   public IRepository getRepository(SvcBatchDialog pDialog) {
      // Looked up on every call, not cached.
      Object vSvc = getUniverse().getService(fCodeServiceRepos);
      // instanceof is false for null too, so a missing service and a service of another type both
      // throw.
      if (!(vSvc instanceof IRepositoryHandler)) throw new ScException("Service '" + fCodeServiceRepos + "' providing the repository for batch service '" + getSvcCode() + "' is missing.");
      return ((IRepositoryHandler) vSvc).getRepository();
   }

   @Override
   public final ISvcDialog newDialog() {
      return new SvcBatchDialog(this);
   }

   /**
    * pStreamTask must be an InputStream or a Reader; any other type fails the Reader cast. For an
    * asynchronous run, the returned task may still be running.
    */
   public IBatchTask createAndExecuteTask(SvcBatchDialog pDialog, Object pStreamTask, boolean pSynchronous) throws Exception {
      TaskSaxHandler vTaskSaxHandler = new TaskSaxHandler(pDialog);
      // The reader is borrowed from the pool, and the finally block gives it back even when
      // parsing throws.
      XMLReader vXMLReader = PoolXmlReader.singleton().popXmlReader(true, false);
      try {
         vTaskSaxHandler.initSaxHandlerForRoot(vXMLReader);
         InputSource vSource;
         if (pStreamTask instanceof InputStream) {
            vSource = new InputSource((InputStream) pStreamTask);
         } else {
            vSource = new InputSource((Reader) pStreamTask);
         }
         vXMLReader.parse(vSource);
      } finally {
         PoolXmlReader.singleton().freeXmlReader(vXMLReader);
      }
      IBatchTask vTask = vTaskSaxHandler.fTask;
      if (vTask != null) {
         // initTask ran during parsing, before this point, so the task had no context at that
         // time.
         vTask.setContext(createBatchContext().initContext(pDialog));
         // Runs on the caller's thread when the caller asks for it or the task itself requires it.
         if (!pSynchronous && !vTask.isSynchRequired()) {
            synchronized (fTasksInUse) {
               // On génère l'id de la tache et on l'enregistre dans la liste des taches.
               String vId = Long.toHexString(sRandom.nextLong());
               // Redraws on collision; ids are unpadded hex, so nextLong 255 gives "ff" and -1
               // gives "ffffffffffffffff".
               while (fTasksInUse.containsKey(vId)) {
                  vId = Long.toHexString(sRandom.nextLong());
               }
               vTask.setId(vId);
               // Registered before execution starts so a status request sent right after the reply
               // finds it.
               fTasksInUse.put(vId, vTask);
            }
            // Needs fExecutor from initAndLinkServices.
            fExecutor.execute(vTask);
         } else {
            // No id is set and nothing is registered, so this task cannot later be fetched or
            // closed by id.
            vTask.run();
         }
      }
      return vTask;
   }

   /**
    * Every task of this service gets a new context from here; subclasses may supply another type.
    */
   protected BatchContext createBatchContext() {
      // The workspace tasks (eu.velvevo.wsp.service.batch.tasks) cast their context to BatchWspContext.
      return new eu.velvevo.wsp.service.batch.BatchWspContext();
   }

   /**
    * Null for an unknown id or one already closed or reclaimed.
    */
   public IBatchTask getTask(String pId) {
      synchronized (fTasksInUse) {
         return fTasksInUse.get(pId);
      }
   }

   /**
    * Subclasses of pClassTask match too; the matches are copied under the lock so callers can
    * iterate without it.
    */
   public List<IBatchTask> getTasksByClass(Class pClassTask) {
      List<IBatchTask> vResult = new ArrayList<IBatchTask>();
      synchronized (fTasksInUse) {
         for (IBatchTask vTask : fTasksInUse.values()) {
            if (pClassTask.isAssignableFrom(vTask.getClass())) {
               vResult.add(vTask);
            }
         }
      }
      return vResult;
   }

   /**
    * Removes the entry whatever the task's status and returns it, or null if unknown; the task
    * itself is not signalled.
    */
   public IBatchTask closeTask(String pId) throws Exception {
      synchronized (fTasksInUse) {
         return fTasksInUse.remove(pId);
      }
   }

   public IBatchTask startTask(FragmentSaxHandlerBase pParentSaxHanlder, SvcBatchDialog pDialog, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Only the local name selects the definition; the namespace plays no part.
      TaskDef vTaskDef = fTasksDef.get(pLocalName);
      if (vTaskDef != null) {
         // The task class needs an accessible no-argument constructor.
         IBatchTask vTask = vTaskDef.getClassTask().newInstance();
         FragmentSaxHandlerBase vSubSaxHandler = vTask.initTask(vTaskDef, pDialog, pAttributes);
         // A non-null handler is attached to the parser so it receives the children of the task
         // element.
         if (vSubSaxHandler != null) {
            vSubSaxHandler.initSaxHandlerForChildren(pParentSaxHanlder.getXMLReader());
         }
         return vTask;
      }
      // Null lets TaskSaxHandler report the unknown element.
      return null;
   }

   public void wAddTaskDef(TaskDef pTaskDef) throws Exception {
      // The local name must be set before adding, since it becomes the key.
      fTasksDef.put(pTaskDef.getLocalName(), pTaskDef);
   }

   @Override
   public void initAndLinkServices() throws Exception {
      super.initAndLinkServices();
      // A missing service throws ScException below; a service of another type fails this cast.
      ISvcExecutor vExecutor = (ISvcExecutor) getUniverse().getService("executor");
      if (vExecutor == null) {
         throw new ScException("Executor service named 'executor' is required for service '" + getSvcCode() + "', but was not found.");
      }
      fExecutor = vExecutor.getExecutor();
   }

   @Override
   public void unloadService() throws Exception {
      super.unloadService();
      synchronized (fTasksInUse) {
         // Only drops the registry entries; running tasks are not stopped.
         fTasksInUse.clear();
      }
      MemoryMgr.unregisterMemoryOwner(this);
   }

   @Override
   public long freeMemory(int pPriority) throws Exception {
      long vCleaned = 0;
      synchronized (fTasksInUse) {
         long vLimit = System.currentTimeMillis() - fClearTaskTimeout;
         for (Iterator<Map.Entry<String, IBatchTask>> vIt = fTasksInUse.entrySet().iterator(); vIt.hasNext();) {
            Map.Entry<String, IBatchTask> vEntry = vIt.next();
            long vEndTime = vEntry.getValue().getEndTime();
            if ((vEndTime > 0) && (vEndTime < vLimit)) {
               // Removing through the iterator allows deletion during the loop.
               vIt.remove();
               vCleaned += 500; // Une tache pendante, cela vaut approximativement 500 octets en mémoire.
            }
         }
      }
      return vCleaned;
   }

}
