/*
 * Creates a workspace as a batch task, from one root workspace type plus optional option types
 * declared in the task's XML, then optionally runs sub-tasks against it. While the definition is
 * parsed, xStartElement resolves each type definition through the pack manager into fWspTypeDef
 * and hands the createParams content to a JSON sub-handler, whose result xEndElement stores. run()
 * loads each type's wsptype.xml, attaches the options to the root, and asks the workspace provider
 * to create the workspace. It then publishes the new code into context variables, and
 * buildRichStatus later reports the status and that code.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspOption;
import eu.velvevo.wsp.repos.wsptype.WspType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class CreateWspTask extends SequenceTask {
  
  public static final String TAG_CREATEWSP = "createWsp";
  public static final String ATT_VAR_CREATED_WSP_CODE = "varCreatedWspCode";
  public static final String TAG_CREATEPARAMS = "createParams";
  
  /** Le parser json; */
  protected XonParser.XsonSaxHandler fSubHandler = new XonParser.XsonSaxHandler();
  
  /**
   * Name of the context variable that receives the created workspace code; variables in it are
   * replaced at run time, and null means no variable is set.
   */
  protected String fVarCreatedWsp = null;
  
  protected Map<String, Object> fCreateParams = null;
  
  /**
   * Root type at index 0, options after it in declared order; stays null until the first
   * definition element is parsed.
   */
  protected List<IWspTypeDef> fWspTypeDef = null;
  
  protected IWspDefinition fWspDefCreated;
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    fVarCreatedWsp = pAtts.getValue(ATT_VAR_CREATED_WSP_CODE);
    return this;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_CREATEPARAMS) {
      // The children of createParams are parsed as JSON by the sub-handler; the loaded object is
      // read back when the closing tag arrives.
      fSubHandler.initSaxHandlerForChildren(getXMLReader());
    } else if (pLocalName == "wspTypeDef" || pLocalName == "wspOptionDef") {
      String vKey = pAttributes.getValue("key");
      if (vKey == null) throw new ScException("WspTypeDef key not definied.");
      // A single version attribute pins both bounds to the same value; otherwise minVersion and
      // maxVersion are read separately and either may be absent.
      String vMaxVersion, vMinVersion, vVersion = pAttributes.getValue("version");
      if (vVersion != null) {
        vMaxVersion = vMinVersion = vVersion;
      } else {
        vMaxVersion = pAttributes.getValue("maxVersion");
        vMinVersion = pAttributes.getValue("minVersion");
      }
      String vLang = pAttributes.getValue("lang");
      IPackMgr vPack = ((SvcBatch) fInitDialog.getService()).getRepository(fInitDialog).getPackMgr();
      // The first wspTypeDef declared is the root type, the next ones are its options.
      IWspTypeDef vWspTypeDef = vPack.findWspTypeDef(vKey, vLang, new ScVersion(vMinVersion), new ScVersion(vMaxVersion), fWspTypeDef != null);
      if (vWspTypeDef == null) throw LogMgr.newException("WspTypeDef %s does not exist.", vKey);
      // The first definition must be a root type and each later one must be an option, so
      // declaring an option first or two roots fails the whole parse.
      if (fWspTypeDef == null) {
        fWspTypeDef = new ArrayList<>();
        if (vWspTypeDef.isOption()) throw LogMgr.newException("WspTypeDef %s is an option, not a WspType root definition.", vKey);
        fWspTypeDef.add(vWspTypeDef);
      } else {
        if (!vWspTypeDef.isOption()) throw LogMgr.newException("WspTypeDef %s is not an option, but a WspType root definition.", vKey);
        fWspTypeDef.add(vWspTypeDef);
      }
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return false;
    
  }
  
  @Override
  @SuppressWarnings("unchecked")
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_CREATEPARAMS) {
      fCreateParams = (Map<String, Object>) fSubHandler.getLoadedObject();
    }
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    // Saves the caller's current workspace so the finally block can restore it after sub-tasks
    // have seen the new one.
    BatchContext.VarValue vCurrentWsp = fSubTasks != null ? fContext.getVariable("_CurrrentWsp") : null;
    try {
      // - Positionner les variables de contexte
      try {
        checkRestrictions();
        // A task with no type definitions ends as Failed with this message instead of failing on
        // the list access below.
        if (fWspTypeDef == null) throw LogMgr.newException("No wspTypeDef declared");
        // - Créer le wsp
        IWspTypeDef vWspTypeDef = fWspTypeDef.get(0);
        IRepository vRepos = fContext.getService().getRepository(fContext.getDialog());
        WspType vWspType = loadWsptype(vRepos, vWspTypeDef);
        // Starts at 1 because index 0 is the root; each option is loaded like the root and cast to
        // WspOption.
        for (int i = 1; i < fWspTypeDef.size(); i++) {
          IWspTypeDef vWspOptionDef = fWspTypeDef.get(i);
          vWspType.getOptions().add((WspOption) loadWsptype(vRepos, vWspOptionDef));
        }
        // Context variables are substituted deep inside the JSON params on every run, so the same
        // definition can create differently named workspaces.
        fWspDefCreated = vRepos.getWspProvider().createWsp((Map<String, Object>) deepReplaceVarsInJson(fCreateParams, fContext), vWspType.getXmlAsBlob()
            .getInputStream(true), vWspType.fillWspDefProperties(null));
        if(fVarCreatedWsp != null)
          fContext.setVariable(replaceVars(fVarCreatedWsp, fContext), fWspDefCreated.getWspCode(), true);
        // Sub-tasks find the workspace they should act on through this variable.
        if (fSubTasks != null)
          fContext.setVariable("_CurrrentWsp", vRepos.getWsp(fWspDefCreated.getWspCode(), true), false );
      } catch (Exception e) {
        // Any failure during creation marks the task Failed and records the message, which also
        // skips the sub-tasks.
        vEndStatus = IBatchTask.StatusTask.Failed;
        fErrorMsg = LogMgr.getMessage(e);
        if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
      }
      // - Traiter les sous-taches
      if (vEndStatus != IBatchTask.StatusTask.Failed && fSubTasks != null) {
        vEndStatus = runSequence(vEndStatus);
      }
    } finally {
      // Runs even if the sub-task sequence throws, so the task never stays Pending.
      xSetStatus(vEndStatus);
      if (fSubTasks != null) fContext.setVariable("_CurrrentWsp", vCurrentWsp);
    }
    
  }
  
  protected WspType loadWsptype(IRepository pRepos, IWspTypeDef pWspTypeDef) throws Exception, FileNotFoundException {
    // The resource is searched with the definition's exact version as both lower and upper bound,
    // and wsptype.xml is read from the folder found.
    File vFile = new File(pRepos.getResMgr()
        .searchLocalRes(pWspTypeDef.getKeyResWspType(), pWspTypeDef.getLang(), pWspTypeDef.getVersion(), pWspTypeDef.getVersion()).getLocalFile(),
        "wsptype.xml");
    WspType vWspType = pRepos.parseWspType(new FileInputStream(vFile));
    return vWspType;
  }
  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    // Only present once creation succeeded.
    if (fWspDefCreated != null) pXmlWriter.writeAttribute("wspCodeCreated", fWspDefCreated.getWspCode());
    pXmlWriter.writeEndOpenTag();
    // - Générer l'erreur
    xWriteError(pXmlWriter);
    // - Générer les sous-taches
    if (this.fSubTasks != null) {
      // Each sub-task writes its own status element nested inside this task's element.
      for (int i = 0; i < this.fSubTasks.size(); i++) {
        fSubTasks.get(i).buildRichStatus(pXmlWriter);
      }
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
}
