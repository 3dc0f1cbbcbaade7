/*
 * Sets allowed and denied roles per account on one source node of a workspace, as declared by
 * allowRoles and denyRoles child elements. initTask reads the wspCode and srcUri attributes and
 * returns the task itself, so xStartElement receives the child elements and collects them. run
 * resolves the workspace and node, with ${...} variables substituted from the batch context or
 * context variables as fallbacks. It then applies every allow entry before any deny entry, and
 * always calls saveRolesSpecif afterwards. Failures end in a Failed status whose message
 * buildRichStatus writes as an error child.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.SvcBatch;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

public class SpecifyRolesTask extends TaskBase {

  public static final String TAG_SPECIFY_ROLES = "specifyRoles"; //$NON-NLS-1$
  public static final String ATT_WSP_CODE = "wspCode"; //$NON-NLS-1$
  public static final String ATT_SRC_URI = "srcUri"; //$NON-NLS-1$

  public static final String TAG_ALLOW_ROLES = "allowRoles"; //$NON-NLS-1$
  public static final String TAG_DENY_ROLES = "denyRoles"; //$NON-NLS-1$
  public static final String ATT_ACCOUNT = "account"; //$NON-NLS-1$
  public static final String ATT_ROLES = "roles"; //$NON-NLS-1$

  protected String fWspCode = null;
  protected String fSrcUri = null;
  /**
   * Both lists stay null until a matching child element is parsed, and run skips a null list.
   */
  protected List<SpecRoles> fAllowRoles = null;
  protected List<SpecRoles> fDenyRoles = null;

  public static class SpecRoles {
    protected String fAccount;
    protected String fRoles;
  }

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fSrcUri = pAtts.getValue(ATT_SRC_URI);
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Each allowRoles or denyRoles child becomes one SpecRoles entry, kept in document order. Any
    // other element returns false to report it as unhandled.
    if (pLocalName == TAG_ALLOW_ROLES) {
      SpecRoles vSpecRoles = new SpecRoles();
      vSpecRoles.fAccount = pAttributes.getValue(ATT_ACCOUNT);
      vSpecRoles.fRoles = pAttributes.getValue(ATT_ROLES);
      if (fAllowRoles == null) {
        fAllowRoles = new ArrayList<>();
      }
      fAllowRoles.add(vSpecRoles);
    } else if (pLocalName == TAG_DENY_ROLES) {
      SpecRoles vSpecRoles = new SpecRoles();
      vSpecRoles.fAccount = pAttributes.getValue(ATT_ACCOUNT);
      vSpecRoles.fRoles = pAttributes.getValue(ATT_ROLES);
      if (fDenyRoles == null) {
        fDenyRoles = new ArrayList<>();
      }
      fDenyRoles.add(vSpecRoles);
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      checkRestrictions();
      IHWorkspace vWsp;
      // Without a wspCode attribute, the workspace is taken from the _CurrrentWsp context
      // variable, and a missing variable fails the task. Otherwise the code may contain ${...}
      // variables and is looked up in the repository, and an unknown code fails the task.
      if (fWspCode == null) {
        BatchContext.VarValue vVal = fContext.getVariable("_CurrrentWsp"); //$NON-NLS-1$
        if (vVal == null) {
          throw LogMgr.newException("No workspace found in the task context."); //$NON-NLS-1$
        }
        vWsp = (IHWorkspace) vVal.getValue();
      } else {
        String vWspCode = replaceVars(fWspCode, fContext);
        vWsp = fContext.getService().getRepository(fContext.getDialog()).getWsp(vWspCode, true);
        if (vWsp == null) {
          throw LogMgr.newException("Workspace code '%s' not found.", vWspCode); //$NON-NLS-1$
        }
      }

      String vSrcUri = replaceVars(fSrcUri, fContext);
      // replaceVars returns null only for null input, so this branch runs only when no srcUri
      // attribute was given. It falls back to the _CurrrentSrcUri variable, then to an empty
      // string.
      if (vSrcUri == null) {
        BatchContext.VarValue vVal = fContext.getVariable("_CurrrentSrcUri"); //$NON-NLS-1$
        if (vVal != null) {
          vSrcUri = vVal.getValueAsString();
        } else {
          vSrcUri = ""; //$NON-NLS-1$
        }
      }
      ISrcNode vNode = vWsp.findNodeByUri(vSrcUri);
      IRolesSpecifier vRoleSpecifier = vNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
      // saveRolesSpecif runs even when an entry throws, so entries applied before the failure are
      // still passed to it. The exception still reaches the outer catch and marks the task Failed.
      try {
        if (fAllowRoles != null) {
          for (SpecRoles vSpecRole : fAllowRoles) {
            String vAccount = replaceVars(vSpecRole.fAccount, fContext);
            String vRoles = replaceVars(vSpecRole.fRoles, fContext);
            // Account and roles are substituted for each entry at run time.
            // ObjectConverter.getStringList turns the roles string into the array wrapped here as
            // a list.
            vRoleSpecifier.setAllowedRoles(vAccount, Arrays.asList(ObjectConverter.getStringList(vRoles)));
          }
        }
        if (fDenyRoles != null) {
          for (SpecRoles vSpecRole : fDenyRoles) {
            String vAccount = replaceVars(vSpecRole.fAccount, fContext);
            String vRoles = replaceVars(vSpecRole.fRoles, fContext);
            vRoleSpecifier.setDeniedRoles(vAccount, Arrays.asList(ObjectConverter.getStringList(vRoles)));
          }
        }
      } finally {
        vRoleSpecifier.saveRolesSpecif();
      }
    } catch (Exception e) {
      vEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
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
    pXmlWriter.writeAttribute("taskId", fId); //$NON-NLS-1$
    pXmlWriter.writeAttribute("status", getStatus().name()); //$NON-NLS-1$
    // Only a failed task gets child content, the error element from xWriteError; otherwise the
    // element is closed empty.
    if (fStatus == StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }

}
