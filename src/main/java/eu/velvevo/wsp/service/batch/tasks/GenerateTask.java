/*
 * Runs generators configured by a batch task element and reports their progress as an XML status
 * tree. The generator type comes either from the type attribute or from nested type elements; each
 * nested element becomes a cloned sub-task linked to this one through fParent. run resolves the
 * root item and its gen_ module, builds a destination folder inside destPathRoot, and drives a
 * static generator synchronously through ThreadGen. It then runs the sub-tasks in order. When
 * coalescing, a task that finds an identical pending generation redirects its status and rich
 * status to that task instead of generating.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * <pre>
 * 	&lt;generate [wspCode=\"{ICodeWsp}\"] [rootItemUri=\"{ItemUri}\"] [destPath=\"{path}\"] > 
 *     &lt;type code=\"{codeTypegen}\">
 *     &lt;/type>
 *     &lt;param key=\"..\" value=\"..\">
 *     &lt;param key=\"..\" value=\"..\">
 *     &lt;type code=\"..\">
 *       &lt;param key=\"..\" value=\"..\">
 *     &lt;/type>
 *   &lt;/generate>
 *   
 *   <generate type=\"{codeTypegen}\" [wspCode=\"...\"] [rootItemUri=\"...\"] [destPath=\"...\"][coalesceIfPending=\"...\"] />
 *  wspCode : the containing wsp.
 *  rootItemUri : the path of the root item in the wsp.
 *  type : the code of the generator. e.g. "html_folder1itempage"
 *  destPath: path relative to destPathRoot declared in the task's declaration. The resulting folder must stay inside destPathRoot.
 *  coalesceIfPending : if true the generation is not performed if there is another current pending generation for the same root item, type and destination folder.
 *              The rich status of this generation give the status of the other pending generation.
 *  destPathRoot: root of destPath in this env. If empty (""), destPath is used as is.
 *  
 * </pre>
 */
public class GenerateTask extends BatchWspTaskBase implements Cloneable, ThreadGen.ICallback{

  
  /**
   * Key of the static task-definition property read by xCreateFolderDest; a non-empty value is the
   * folder every destination must resolve inside.
   */
  public static final String PROP_DESTPATHROOT = "destPathRoot" ;
  
  protected String fWspCode ;
  protected String fRootItemUri;
  protected String fDestPath;
  protected String fType = null ;
  /**
   * Filled from param elements and applied to the generator after callerDialog, so a param with
   * key callerDialog replaces it; for a duplicate key the last value wins.
   */
  protected HashMap<String, String> fParams = new HashMap<String, String>() ;
  
  protected boolean fCoalesceIfPending = false;
  
  /**
   * Null only for the top-level task; sub-tasks point to the task whose type element contained
   * them.
   */
  protected GenerateTask fParent = null ;
  /**
   * Set when coalescing finds an identical pending generation; from then on getStatus and the rich
   * status come from that task.
   */
  protected volatile GenerateTask fRedirectTask = null ;
  protected List<GenerateTask> fSubGenList = null ;

  /**
   * 0 before generation, 1 once the generator is configured, then the value the generator reports
   * after closing the destination; volatile so a status read from another thread sees the latest
   * value.
   */
  protected volatile int fGenStatusDest = 0;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog ;
    fWspCode = pAtts.getValue("wspCode");
    fRootItemUri = pAtts.getValue("rootItemUri");
    fDestPath = pAtts.getValue("destPath");
    fType = pAtts.getValue("type") ;
    String vCoalesce = pAtts.getValue("coalesceIfPending");
    fCoalesceIfPending = vCoalesce != null && Boolean.parseBoolean(vCoalesce);
    // Returning itself as child handler only when no type attribute is given lets the nested form
    // parse its type and param children; the one-line form gets no child parsing.
    return (fType == null) ? this : null ;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName == "param") {
      fParams.put(pAttributes.getValue("key"), pAttributes.getValue("value"));
    } else if(pLocalName == "type") {
      // clone clears only the sub-task list, so the sub-task starts with its own empty list of
      // nested generations.
      GenerateTask vSubGen = (GenerateTask) this.clone();
      vSubGen.fType = pAttributes.getValue("code");
      vSubGen.fParent = this ;
      if(fSubGenList == null) fSubGenList = new ArrayList<GenerateTask>();
      fSubGenList.add(vSubGen);
      // The SAX reader now feeds the elements inside this type element to the sub-task, so its
      // param children fill the sub-task's parameters.
      vSubGen.initSaxHandlerForChildren(this.getXMLReader());
    }
    return false;
  }

  
  @Override
  public void run() {
    xSetStatus(StatusTask.Pending) ;
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      // A top-level task without a type only runs its sub-tasks.
      if(fType != null) {
        checkRestrictions();
        // Cherche le workspace
        IHWorkspace vWsp = ((BatchWspContext)fContext).findWsp(fWspCode);
        // Retrouve l'uri de l'item de depart
        String vUri = SrcFeaturePaths.findUriByPath(vWsp.findNodeByUri(""), fRootItemUri, "", false);
        IItemDef vItem = vWsp.hGetItemDef(vUri);
        if(vItem == null) throw new Exception("Root item " + fRootItemUri + " in Workspace " + fWspCode + " is unknown.");
        // Lance le generateur ..
        IItemType vItemType = vItem.getItemType();
        // For example, type html_folder1itempage looks up module gen_html_folder1itempage on the
        // root item's type.
        final IModuleGen vModuleGen = (IModuleGen) vItemType.getModule("gen_" + fType);
        if(vModuleGen == null) throw new Exception("Generator type '" + fType + "' for root item " + fRootItemUri + " in Workspace " + fWspCode + " is unknown.");
        String vTypeGen = fType;
        String vUriSubInst = null;
        // Sub-tasks get a folder named from the chain of types, such as a_b; a top-level typed
        // task uses its type as folder name.
        if(fParent != null) {  // Sauf quand le type de generation est override au niveau de la task
          vUriSubInst = xBuildUriSubInst(new StringBuilder()).toString();
        }
        // Cree le folder de destination 
        final ISrcNode vFolderDest = xCreateFolderDest(vTypeGen, vUriSubInst);
        IContext vGenContext = vModuleGen.createContext(vItem, null, fContext.getDialog());
        // On travaille avec un generateur static.
        final IGeneratorStatic vGen = vModuleGen.popStaticGenerator();
        vGen.setDestRoot(vFolderDest);
        // The loop repeats only on the coalescing path when no identical task exists and the
        // destination is not write-locked, waiting for the destination to become free.
        do {
          ThreadGen vThreadGen = new ThreadGen(); 
          // A false result means another generation holds this destination.
          if(vGen.initDestination()) {
            try {
              // Parametre le generateur et la thread de generation.
              fGenStatusDest = 1;
              vGen.setProperty("callerDialog", fContext) ; 
              for(Map.Entry<String, String> vParam : fParams.entrySet()) {
                vGen.setProperty(vParam.getKey(), vParam.getValue());
              }
              vThreadGen.setCallback(this) ;
              vThreadGen.setProps(vModuleGen, vGen, vGenContext) ;
            } catch (Exception pEx) {
              LogMgr.addMessage(pEx, "Generation failed.", ILogMsg.LogType.FatalError);
              fErrorMsg = LogMgr.getMessage(pEx);
              vGen.addTrace(fErrorMsg);
              vGen.closeDestination(true);
              throw pEx;
            }
            // run is called directly, so generation completes on this thread before the task's
            // status is set.
            vThreadGen.run() ;
            break ;
          } else if(fCoalesceIfPending){
            List<IBatchTask> vTasks = fContext.getService().getTasksByClass(GenerateTask.class);
            for(IBatchTask vTask : vTasks) {
              // Each other GenerateTask, including its sub-tasks, is searched for the same root
              // item, type, destination path and workspace.
              if(vTask != this) {
                GenerateTask vSame = ((GenerateTask)vTask).lookForSameGen(this);
                if(vSame != null) {
                  fRedirectTask = vSame ;
                  // Returning here skips this task's sub-tasks; the finally still sets Finished,
                  // but getStatus then reports the redirect target's status.
                  return ;
                }
              }
            }
            if(DestLockMgr.get().isDestWriteLocked(vFolderDest)) throw new Exception("This folder destination is locked and coalescing generators is unvailable.");
          } else {
            throw new Exception("Generation already working in this folder destination.");
          }
        }while(true);
      } 
      // Sub-tasks run one after another with this task's context; any failed one marks this task
      // Failed while the rest still run.
      if(fSubGenList != null) {
        for(int i = 0; i < fSubGenList.size(); i++) {
          GenerateTask vSubGen = fSubGenList.get(i);
          vSubGen.setContext(fContext) ;
          vSubGen.run();
          if(vEndStatus == StatusTask.Finished && vSubGen.getStatus() == StatusTask.Failed) {
            vEndStatus = StatusTask.Failed;
          }
        }
      }
    } catch (Exception pEx) {
      // Any exception, including the unknown item or generator cases above, ends as Failed with
      // its message kept for the rich status.
      vEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(pEx);
      if (sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      xSetStatus(vEndStatus);
    }
  }
  
  /**
   * Depth-first search: returns this task when all four fields match, else the first match found
   * among its sub-tasks, else null.
   */
  protected GenerateTask lookForSameGen(GenerateTask pGenerateTask) {
    // Comparaison du root item, du type, du nom du dossier de destination et du nom du wsp destination
    if(pGenerateTask.fRootItemUri.equals(fRootItemUri) && pGenerateTask.fType.equals(fType) && pGenerateTask.fDestPath.equals(fDestPath) && pGenerateTask.fWspCode.equals(fWspCode)) {
      return this;
    }
    if(fSubGenList != null) {
      for(GenerateTask vTask : fSubGenList) {
        GenerateTask vSame = vTask.lookForSameGen(pGenerateTask);
        if(vSame != null) return vSame;
      }
    }
    return null ;
  }
  
  /**
   * Appends the types from the outermost typed ancestor down, joined by underscores; with parent
   * type a and own type b the builder holds a_b.
   */
  protected StringBuilder xBuildUriSubInst(StringBuilder pBuilder) {
    if(fParent != null && fParent.fType != null) {
      fParent.xBuildUriSubInst(pBuilder);
      pBuilder.append("_");
    }
    if(fType != null) pBuilder.append(fType);
    return pBuilder;
  }

  
  @Override
  public StatusTask getStatus() {
    if(fRedirectTask != null) return fRedirectTask.getStatus();
    return super.getStatus();
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // A redirected task writes the other task's tree under its own task id.
    if(fRedirectTask != null) fRedirectTask.xBuildRichStatus(pXmlWriter, fId);
    else                      xBuildRichStatus(pXmlWriter, fId);
  }

  protected void xBuildRichStatus(IXmlWriter pXmlWriter,  String pIdTask) throws Exception {
    if(fRedirectTask != null) { fRedirectTask.xBuildRichStatus(pXmlWriter, pIdTask); return ;}
    // The top-level task writes the task element with its attributes; a typed sub-task writes a
    // type element with its own stored status.
    if(fParent == null) {
      pXmlWriter.writeStartTag(fTaskDef.getLocalName()) ;
      pXmlWriter.writeAttribute("taskId", pIdTask);
      pXmlWriter.writeAttribute("wspCode", fWspCode);
      pXmlWriter.writeAttribute("rootItemUri", fRootItemUri);
      pXmlWriter.writeAttribute("destPath", fDestPath);
      if(fType != null) {
        pXmlWriter.writeAttribute("type", fType);
        pXmlWriter.writeAttribute("genStatus", GeneratorStatic.getGenStatusDest(fGenStatusDest));
      }
      pXmlWriter.writeAttribute("status", getStatus().name());
    } else if(fType != null){
      pXmlWriter.writeStartTag("type");
      pXmlWriter.writeAttribute("code", fType);
      pXmlWriter.writeAttribute("status", fStatus.name());
      pXmlWriter.writeAttribute("genStatus", GeneratorStatic.getGenStatusDest(fGenStatusDest));
    }
    // The element is left open for error text and nested type elements when sub-tasks exist or the
    // task failed; otherwise it is closed empty.
    if(fSubGenList != null && fSubGenList.size() > 0) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      for(int i = 0; i < fSubGenList.size(); i++) {
        fSubGenList.get(i).buildRichStatus(pXmlWriter);
      }
      if(fParent == null) pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      else if(fType != null) pXmlWriter.writeCloseTag("type");
    } else if (fStatus == StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      if(fParent == null) pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
      else if(fType != null) pXmlWriter.writeCloseTag("type");
    } else {
      pXmlWriter.writeEndEmptyTag() ;
    }
  }
  

  
  protected ISrcNode xCreateFolderDest(String pGenType, String pUriSubInst) throws Exception {
    String vPathRoot = fTaskDef.getStaticProps(PROP_DESTPATHROOT).getString(fContext.getDialog(), fContext.getService(), null);
    // An empty destPathRoot means destPath is used as given, with no containment check.
    File vRoot = vPathRoot.length() > 0 ?  (new File(vPathRoot)).getCanonicalFile() : null ;
    File vDest = (vRoot != null) ?  (new File(vRoot, fDestPath)) : (new File(fDestPath)) ; 
    // With destPathRoot /data/gen, destPath site and type html, the folder is /data/gen/site/html.
    if (pUriSubInst == null) {
      vDest = new File(vDest, pGenType);
    } else {
      vDest = new File(vDest, pUriSubInst);
    }
    // Canonicalising before the check resolves .. segments, so destPath ../x ends outside the root
    // and is refused; Path.startsWith compares whole components, so /data/genX does not pass for
    // /data/gen.
    vDest = vDest.getCanonicalFile() ;
    if(vRoot != null && ! vDest.toPath().startsWith(vRoot.toPath())) throw LogMgr.newException("Destination folder is not in the " + PROP_DESTPATHROOT + " declared in the task definition.");
    return FsMiniFactory.newNodeFromCanonicalFile(vDest, true);
  }

  
  @Override
  protected Object clone() throws CloneNotSupportedException {
    GenerateTask vSubTask = (GenerateTask) super.clone();
    vSubTask.fSubGenList = null;
    return vSubTask;
  }

  @Override
  public void onProgressGen(ThreadGen pThreadGen, StepGen pStep) {
    // The destination status is captured once the destination is closed; checked exceptions are
    // wrapped because the callback method cannot throw them.
    if(pStep == StepGen.afterCloseDest) {
      try {
        fGenStatusDest = pThreadGen.getGen().getDestStatus();
      } catch (Exception pEx) {
        throw TunneledException.wrap(pEx);
      }
    }
  }

}
