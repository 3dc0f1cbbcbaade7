/*
 * Base class for batch tasks, which also parse their own XML definition as SAX fragment handlers.
 * It holds the state shared by every task: definition, init dialog, run context, id, status, end
 * time and error message. Subclasses call xSetStatus at the start and end of run, and
 * buildRichStatus reads the status and error back. Its static helpers substitute ${name} variables
 * from a BatchContext into plain strings or whole JSON trees of lists and maps. The JSON helper
 * copies only the branches that change.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TaskBase extends FragmentSaxHandlerBase implements IBatchTask {

  public static TracePoint sTraceBatchErrors = TraceMgr.register(TaskBase.class.getName());
  protected SvcBatch.TaskDef fTaskDef;
  protected SvcBatchDialog fInitDialog;
  protected BatchContext fContext;
  protected String fId;

  /**
   * Volatile, so a thread other than the one running the task reads the latest status; it starts
   * as NotStarted.
   */
  protected volatile StatusTask fStatus = StatusTask.NotStarted;
  /**
   * Stays -1 until xSetStatus records Finished or Failed.
   */
  protected long fEndTime = -1;
  protected ILogMsg fErrorMsg;

  /**
   * Group 1 captures the name between ${ and }, which may contain word characters, $, {, dots and
   * hyphens.
   */
  public static Pattern sMatchVar = Pattern.compile("\\$\\{([\\w\\${\\.\\-]*)\\}"); //$NON-NLS-1$

  /**
   * Remplace les variables ${...} d'une chaine par leur valeur dans le contexte et renvoie la nouvelle chaine
   * 
   * @return la chaine d'origine si elle ne contient aucune variable, sinon une nouvelle chaine.
   */
  public static String replaceVars(String pString, BatchContext pContext) {
    if (pString == null) {
      return null;
    } else if (pString.indexOf("${") < 0) { //$NON-NLS-1$
      return pString;
    }
    Matcher vMatcher = sMatchVar.matcher(pString);
    StringBuilder vResult = new StringBuilder();
    int vOffset = 0;
    while (vMatcher.find()) {
      String vVarName = vMatcher.group(1);
      BatchContext.VarValue vVar = pContext.getVariable(vVarName);
      // Text between matches is copied as is. With x bound to 1, a${x}b gives a1b. An unbound ${y}
      // is dropped, so a${y}b gives ab. An unbound ${$z} keeps $z.
      if (vOffset < vMatcher.start()) {
        vResult.append(pString, vOffset, vMatcher.start());
      }
      if (vVar != null) {
        vResult.append(vVar.getValueAsString());
      } else if (vVarName.startsWith("$")) { //$NON-NLS-1$
        vResult.append(vVarName);
      }
      vOffset = vMatcher.end();
    }
    if (vOffset < pString.length()) {
      vResult.append(pString, vOffset, pString.length());
    }
    return vResult.toString();
  }

  /**
   * Permet de remplacer les variables dans tous les Strings d'un objet JSON (chaine, map, liste). La structure JSON ne sera pas
   * modifiée. Mais si un String doit être modifié, alors c'est tout l'arbre jusqu'à la structure altérée qui sera cloné.
   */
  @SuppressWarnings("unchecked")
  public static Object deepReplaceVarsInJson(Object pJson, BatchContext pContext) {
    if (pJson == null) {
      return null;
    } else if (pJson.getClass() == String.class) {
      return replaceVars((String) pJson, pContext);
    } else if (pJson instanceof List) {
      List<Object> vList = (List<Object>) pJson;
      List<Object> vNewList = vList;
      for (int i = 0; i < vList.size(); i++) {
        Object vObject = vList.get(i);
        Object vNewObj = deepReplaceVarsInJson(vObject, pContext);
        // The list is copied at the first element whose value changed, and later elements are set
        // into the copy. The input list is therefore never modified; an unchanged list comes back
        // as the same instance.
        if (vNewList != vList) {
          vNewList.set(i, vNewObj);
        } else if (vNewObj != vObject) {
          vNewList = new ArrayList<>(vList);
          vNewList.set(i, vNewObj);
        }
      }
      return vNewList;
    } else if (pJson instanceof Map) {
      Map<String, Object> vMap = (Map<String, Object>) pJson;
      Map<String, Object> vNewMap = vMap;
      for (Map.Entry<String, Object> vEntry : vMap.entrySet()) {
        Object vNewObj = deepReplaceVarsInJson(vEntry.getValue(), pContext);
        // Maps follow the same copy-on-first-change rule. Entries are still read from the original
        // map, while puts go only to the HashMap copy.
        if (vNewMap != vMap) {
          vNewMap.put(vEntry.getKey(), vNewObj);
        } else if (vNewObj != vEntry.getValue()) {
          vNewMap = new HashMap<>(vMap);
          vNewMap.put(vEntry.getKey(), vNewObj);
        }
      }
      return vNewMap;
    }
    return pJson;
  }

  @Override
  public String getId() {
    return fId;
  }

  @Override
  public void setId(String pId) {
    fId = pId;
  }

  @Override
  public BatchContext getContext() {
    return fContext;
  }

  @Override
  public void setContext(BatchContext pContext) {
    fContext = pContext;
  }

  @Override
  public StatusTask getStatus() {
    return fStatus;
  }

  @Override
  public long getEndTime() {
    return fEndTime;
  }

  @Override
  public boolean isSynchRequired() {
    return false;
  }

  /**
   * Met à jour le status, et l'heure de fin si la tâche est terminée ou en échec.
   */
  protected void xSetStatus(StatusTask pNewStatus) {
    // fEndTime is written before the volatile status, so a thread that reads the new status also
    // sees the matching end time.
    if ((pNewStatus == StatusTask.Finished || pNewStatus == StatusTask.Failed)) {
      fEndTime = System.currentTimeMillis();
    }
    this.fStatus = pNewStatus;
  }

  protected void checkRestrictions() {
    fTaskDef.checkRestrictions(fInitDialog);
  }

  protected void xWriteError(IXmlWriter pXmlWriter) throws Exception {
    // Writes nothing when no error message was recorded.
    if (fErrorMsg != null) {
      pXmlWriter.writeOpenTag("error"); //$NON-NLS-1$
      fErrorMsg.writeAsXmlFormat(pXmlWriter, true);
      pXmlWriter.writeCloseTag("error"); //$NON-NLS-1$
    }
  }
}
