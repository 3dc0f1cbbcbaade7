/*
 * Runs a generation by loading build.xml from the publication root into an Ant project and
 * executing its default target, with the root dialog and agent as references and string generator
 * properties as user properties. During the build, copyXxxPath2DestUri exports resources described
 * by semicolon-separated src/dst parameters into the destination tree. It caches each result in
 * fResources so repeated requests reuse the first destination. createPage binds each page to its
 * destination node, and wTreatStackPages runs once the build has finished. initDestination must
 * run first, since it clears the cache and picks the URL encoding from properties.
 */
package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.co.ant.ResultatTask;
import com.velvevo.m.co.ant.TransformTask;
import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.ant.BuildPageTask;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.IXxxUri;
import com.velvevo.m.ge.generator.base.DestLockException;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.m.ge.generator.base.Page;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.transform.SrcFeatureTransform;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntGenerator extends GeneratorStatic {
 

  public static final String KEYPROPERTY_DESTURLMODE = "destination.url";
  public static final String DESTURLMODE_RELATIVE = "relative";
  public static final String DESTURLMODE_ABSURI = "absoluteUri";
  public static final String KEYPROPERTY_DESTURLFORMAT = "destination.url.format";
  public static final String DESTURLFORMAT_FILE = "file";
  public static final String DESTURLFORMAT_URL = "url";
  public static final String DESTURLFORMAT_URLLATIN = "urlLatin";
  public static final String KEYPROPERTY_DEST_PURGE = "destination.purge";

  /**
   * Registers the transform, resultat and buildPage tasks and loads core classes through this
   * class's loader, so build.xml can use those task names; callers still have to call init()
   * afterwards, as xGenerate does.
   */
  public static Project createAntProject() {
    Project vProject = new Project();
    vProject.setCoreLoader(AntGenerator.class.getClassLoader());
    vProject.addTaskDefinition("transform", TransformTask.class);
    vProject.addTaskDefinition("resultat", ResultatTask.class);
    vProject.addTaskDefinition("buildPage", BuildPageTask.class);
    return vProject;
  }

  /**
   * L'agent dialog racine qui a servit a lancer la génération.
   */
  protected IAgtDialogNavigable fRootDialog = null;

  /**
   * Maps a cache key to the destination URI already produced: the whole logical URL for mutable
   * destinations, otherwise the dst path alone; emptied by initDestination.
   */
  protected Map fResources = new HashMap();

  public AntGenerator() {
    this.fUrlEncoding = null;
  }

  @Override
  public boolean initDestination() {
    // Only a successful base initialisation resets the root dialog, the resource cache and the
    // encoding; destination.url.format 'url' gives UTF-8, 'urlLatin' gives ISO-8859-1, and 'file',
    // any other value or no value leaves URLs unencoded.
    if (super.initDestination()) {
      fRootDialog = null;
      fResources.clear();
      String vPropFormat = (String) getProperty(KEYPROPERTY_DESTURLFORMAT);
      if (vPropFormat != null) {
        if (vPropFormat.equals(DESTURLFORMAT_URL)) {
          fUrlEncoding = "UTF-8";
        } else if (vPropFormat.equals(DESTURLFORMAT_URLLATIN)) {
          fUrlEncoding = "ISO-8859-1";
        } else {
          fUrlEncoding = null;
        }
      } else {
        fUrlEncoding = null;
      }
      return true;
    }
    return false;
  }

  @Override
  public String resolveDestUri2DestUrl(String pDestUri) throws Exception {
    String vProp = (String) getProperty(KEYPROPERTY_DESTURLMODE);
    // Only the exact value 'relative' yields a URL relative to the current destination URI;
    // 'absoluteUri' and an absent property both take the other branch, which encodes the URI only
    // when an encoding was chosen.
    if (vProp != null && vProp.equals(DESTURLMODE_RELATIVE)) {
      return buildRelativeUrl(getCurrentContext().fCurrentDestUri, pDestUri, fUrlEncoding);
    } else {
      return fUrlEncoding != null ? HUrl.hEncode(pDestUri, fUrlEncoding) : pDestUri;
    }
  }

  @Override
  protected void initGenerateByDiff(IContext pContext) throws Exception, IOException, DestLockException {
    // Pas de génération par différence : on purge la destination sauf si la purge est désactivée
    fModeGenerateByDiff = false;
    String vPurge = (String) getProperty(KEYPROPERTY_DEST_PURGE);
    // The destination is purged unless destination.purge is exactly 'no'; any other value, or
    // none, resets it.
    if (vPurge == null || !vPurge.equals("no")) {
      wResetDestination(pContext);
    }
  }

  @Override
  public void wDeleteDynamicFiles(IContext pContext) throws Exception {
    wResetDestination(pContext);
  }

  @Override
  public String copyXxxPath2DestUri(String pUrlLogique, IDialog pDialog, Object pOwner) throws Exception {
    // A null logical URL yields an empty string; otherwise parameters are read from a
    // semicolon-separated string holding src=, dst= and optional transform or copy flags.
    if (pUrlLogique == null) {
      return "";
    }
    try {
      String vUrlSrc = null;
      ISrcNode vSrc = null;

      String vUrlDst = null;
      ISrcNode vDst = null;

      // Phase 1 : on regarde si une resource est déjà en cours de transfert on également si elle a déjà été transférée
      String vDestUri = null;
      // The first 'dst=' match also falls inside a 'mutabledst=' or 'overidedst=' parameter, so
      // those spellings name the destination too; the value runs to the next ';' or to the end.
      int vIdx = pUrlLogique.indexOf("dst=");
      if (vIdx < 0) {
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'dst' : " + pUrlLogique);
      }
      int vIdx2 = pUrlLogique.indexOf(';', vIdx);
      vUrlDst = vIdx2 > 0 ? pUrlLogique.substring(vIdx + 4, vIdx2) : pUrlLogique.substring(vIdx + 4);
      String vKey;
      // The lastIndexOf tests check whether the prefix starts at or before the matched value: for
      // 'src=img/a.png;mutabledst=res/a.png', 'dst=' is found at 21, the value 'res/a.png' starts
      // at 25 and 'mutabledst=' at 14, so the destination is mutable.
      boolean vIsMutableDst = pUrlLogique.lastIndexOf("mutabledst=", vIdx + 4) >= 0;
      boolean vIsOverideDst = pUrlLogique.lastIndexOf("overidedst=", vIdx + 4) >= 0;
      // A mutable destination is cached under the whole logical URL, so only an identical request
      // reuses it; otherwise the dst path is the key, and overidedst skips the lookup so the
      // export is redone, though its result is still stored.
      if (vIsMutableDst) {
        vDestUri = (String) fResources.get(pUrlLogique);
        vKey = pUrlLogique;
      } else {
        vDestUri = vIsOverideDst ? null : (String) fResources.get(vUrlDst);
        vKey = vUrlDst;
      }
      if (vDestUri != null) {
        return vDestUri;
      }

      // Phase 2 : on va chercher la source
      vIdx = pUrlLogique.indexOf("src=");
      if (vIdx < 0) {
        throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'src' : " + pUrlLogique);
      }
      vIdx2 = pUrlLogique.indexOf(';', vIdx);
      vUrlSrc = vIdx2 > 0 ? pUrlLogique.substring(vIdx + 4, vIdx2) : pUrlLogique.substring(vIdx + 4);
      IXxxUri pXxxUri = resolveXxxPath(vUrlSrc, pDialog, pOwner);
      vSrc = getSourceFromXxxUri(pXxxUri, pDialog);
      int vStatusSrc = vSrc.getContentStatus();
      // A source with a status of -1 or lower yields an empty URL before anything is cached, so a
      // later request for the same key tries again.
      if (vStatusSrc <= -1) {
        return "";
      }

      // Phase 3 : on crée la destination
      vDst = SrcFeaturePaths.findNodeByPath(fDestRoot, vUrlDst, false);
      int vStatusDst = vDst.getContentStatus();
      // A mutable destination already taken (status other than -1) is replaced by a sibling; a
      // status of -1 is what ends the search below.
      if (vIsMutableDst && vStatusDst != -1) {
        String vName = vDst.getContentName();
        String vExt = "";
        // The name is split at the first dot after position 0, so 'a.tar.gz' gives 'a' and
        // '.tar.gz', while '.htaccess' keeps no extension.
        int vInsertPoint = vName.indexOf('.', 1);
        if (vInsertPoint > 0) {
          vExt = vName.substring(vInsertPoint);
          vName = vName.substring(0, vInsertPoint);
        }
        do {
          // Each try builds the sibling path '../name_id.ext' from a random number passed to
          // encodeId, repeating until the node found has status -1.
          String vId = encodeId((int) (Math.random() * 456975.0)); // id à 4 positions
          vDst = SrcFeaturePaths.findNodeByPath(vDst, "../" + vName + '_' + vId + vExt, false);
          vStatusDst = vDst.getContentStatus();
        } while (vStatusDst != -1);
      }
      // The key is recorded before the copy or transform runs, so it keeps pointing at this
      // destination even when those later steps fail.
      fResources.put(vKey, vDst.getSrcUri());

      // Phase 4 : on charge les transformations
      vIdx = pUrlLogique.indexOf(";asNode:transform=");
      // Skipping the 8 characters of ';asNode:' leaves a query string beginning 'transform=', and
      // the transformed node then replaces the source for the steps below.
      if (vIdx > 0) {
        TfmParams vTransform = TfmParams.newTfmParamsByQueryString(pUrlLogique.substring(vIdx + 8), null);
        vSrc = SrcFeatureTransform.transformAsNode(vSrc, vTransform, false);
        vStatusSrc = vSrc.getContentStatus();
      }
      // ';asNode:transform=' has a colon before 'transform=', so it does not match this search;
      // only a plain ';transform=' parameter selects the content transform branch.
      vIdx = pUrlLogique.indexOf(";transform=");

      // Phase 5 : on copie la ressource
      if (vIdx < 0) {
        // With ';copy=res', a source of status 2 is swapped for its own child of the same name,
        // e.g. folder 'icons' becomes 'icons/icons'.
        if (vStatusSrc == 2 && pUrlLogique.indexOf(";copy=res") > 0) {
          vSrc = vSrc.findNodeChild(vSrc.getContentName());
          vStatusSrc = vSrc.getContentStatus();
        }
        try {
          // When both sides have status 2 the folders are merged, keeping existing destination
          // entries; any other pair is copied with replacement.
          if (vStatusSrc == 2 && vStatusDst == 2) {
            xOverideFolder(vSrc, vDst);
          } else {
            SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
          }
        } catch (Exception e) {
          // A failed copy is logged as a warning and the partial destination removed, but
          // execution continues and the destination URI is still returned.
          LogMgr.addMessage(e, "Echec à la copie de la ressource '" + pUrlLogique + "' d'Url '" + vUrlSrc + "' dans " + pDialog,
              ILogMsg.LogType.Warning, new Object[0]);
          addTrace(LogMgr.getMessage(e));
          // On efface ce qui a pu etre créé
          try {
            xRemoveDst(vDst);
          } catch (Exception ee) {
          }
        }
      } else {
        // The substring after the ';' again starts at 'transform=', and the transformed bytes are
        // written to the destination; both streams are closed in finally blocks even if writing
        // fails.
        TfmParams vTransform = TfmParams.newTfmParamsByQueryString(pUrlLogique.substring(vIdx + 1), null);
        IByteStream vStream = SrcFeatureTransform.transformContent(vSrc, vTransform);
        try {
          OutputStream vOutputStream = vDst.newOutputStream(false);
          try {
            vStream.writeIn(vOutputStream);
          } finally {
            if (vOutputStream != null) {
              vOutputStream.close();
            }
          }
        } finally {
          if (vStream != null) {
            vStream.closeStream();
          }
        }
      }
      return vDst.getSrcUri();
    } catch (Exception e) {
      // Any other failure, including a missing dst or src parameter, is logged as a warning,
      // traced, and reported as an empty URL.
      LogMgr.addMessage(e, "Echec à la transformation de la ressource '" + pUrlLogique + "' dans " + pDialog + ".",
          ILogMsg.LogType.Warning, new Object[0]);
      addTrace(LogMgr.getMessage(e));
      return "";
    }
  }

  @Override
  public IPage createPage(IAgtDialogPage pDialog, ITemplatePage pTemplatePage) throws Exception {
    // A page already done is returned unchanged; otherwise the page URL picks the destination,
    // with a 'mutabledst:' prefix stripped and the node handed to xLookForFreeDst.
    Page vResult = findOrAddPage(pDialog, pTemplatePage);
    if (vResult.isDone()) {
      return vResult;
    }
    final String vPathFile = pDialog.getPageUrl();
    if (vPathFile.startsWith("mutabledst:")) {
      final String vMutablePathFile = vPathFile.substring("mutabledst:".length());
      vResult.setDestFile(xLookForFreeDst(SrcFeaturePaths.findNodeByPath(fDestRoot, vMutablePathFile, false)));
    } else {
      vResult.setDestFile(SrcFeaturePaths.findNodeByPath(fDestRoot, vPathFile, false));
    }
    return vResult;
  }

  @Override
  protected void xGenerate(IContext pContext) throws Exception {
    // Création de l'agent dialog racine
    ICtxAdapterAgtProvider vAgtProvider = pContext.getAdapted(ICtxAdapterAgtProvider.class);
    // The root agent comes from the context's agent provider; without it no generation can start.
    IAgent vAgent = vAgtProvider.getAgtPrincByRef(ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, pContext);
    if (vAgent == null) {
      throw LogMgr.newException("L'agent racine de la génération est introuvable.");
    }
    fRootDialog = (IAgtDialogNavigable) vAgent.newDialog();
    // On redéfinit la hiérarchie à vide car c'est le root.
    fRootDialog.setHierarchy(new ArrayList<IAgent>());
    fRootDialog.setContext(pContext);
    // Création du projet Ant
    Project vProject = createAntProject();
    // init() must follow createAntProject before properties and references are set; the base
    // directory is the publication root and vFolderDest gives build.xml the destination path.
    vProject.init();
    vProject.setBasedir(SrcFeatureAlternateUrl.getFilePath(fPubRoot));
    vProject.setUserProperty("vFolderDest", SrcFeatureAlternateUrl.getFilePath(fDestRoot));
    // Référence à l'agent (générique)
    vProject.addReference("vDialog", fRootDialog);
    // Together with vDialog, exposes the root dialog's agent to build.xml tasks as the reference
    // vAgent.
    vProject.addReference("vAgent", fRootDialog.getAgent());
    // Les paramètres d'édition
    for (Iterator vIt = getProperties(); vIt.hasNext();) {
      Map.Entry vEntry = (Map.Entry) vIt.next();
      // Only String values are copied; set as user properties before build.xml is parsed, they
      // cannot be overridden by property definitions in that file.
      if (vEntry.getValue() != null && vEntry.getValue() instanceof String) {
        vProject.setUserProperty((String) vEntry.getKey(), (String) vEntry.getValue());
      }
    }

    // The build reports through AntLogger so its messages become generator traces, only the
    // default target is executed, and wTreatStackPages runs after that target completes.
    String vPathFile = SrcFeatureAlternateUrl.getFilePath(fPubRoot.findNodeChild("build.xml"));

    // Configuration Ant
    ProjectHelper.getProjectHelper();

    // Le logger
    vProject.addBuildListener(new AntLogger(this));

    // Chargement du fichier xml ant
    ProjectHelper.configureProject(vProject, new File(vPathFile));
    // Exécution
    vProject.executeTarget(vProject.getDefaultTarget());

    // Génération des pages
    wTreatStackPages();
  }

  /**
   * Merges a source folder into a destination folder: children where both sides have status 2 are
   * merged recursively, children absent at the destination (status -1) are copied, and any other
   * existing destination child is left as it is.
   */
  protected void xOverideFolder(ISrcNode pSrc, ISrcNode pDst) throws Exception {
    ArrayList vList = new ArrayList();
    pSrc.listChildrenNodes(vList);
    for (int i = 0; i < vList.size(); i++) {
      ISrcNode vSrcCh = (ISrcNode) vList.get(i);
      ISrcNode vDstCh = pDst.findNodeChild(vSrcCh.getContentName());
      int vStatusDst = vDstCh.getContentStatus();
      if (vSrcCh.getContentStatus() == 2 && vStatusDst == 2) {
        xOverideFolder(vSrcCh, vDstCh);
      } else if (vStatusDst == -1) {
        SrcFeatureCopyMove.copy(vSrcCh, vDstCh, SrcFeatureCopyMove.ITEB_REPLACE);
      }
    }
  }

}
