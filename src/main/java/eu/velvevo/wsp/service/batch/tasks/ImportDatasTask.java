/*
 * Imports data from a URL into a workspace through the universe's import service. Attributes are
 * kept as raw strings and variables in them are replaced only when run executes. File access is
 * confined by the importPathRoot static property: file: URLs resolve inside that folder, and any
 * other URL that ends in a file, including one nested in jar: URLs, is refused while the property
 * is declared. The import dialog receives the opened stream, and its reported error or any
 * exception marks the task Failed.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.wsp.service.importer.SvcImportDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Tache de lancement de l'import de donnees.
 */
public class ImportDatasTask extends BatchWspTaskBase {
  /**
   * Propriete statique : Le repertoire de base dans lequel on doit importer les Url de type file  
   * Les fichiers importes doivent obligatoirement se trouver dans ce repertoire.
   */
  public static final String CONFIG_IMPORT_PATH_ROOT = "importPathRoot";

  
  /** 
   * Nom du service d'import dans l'univers
   */
  public static String sSvcImportName = "import";

  /** Nom de la balise principale (l'import en lui meme) */
  public static final String TAG_IMPORTDATAS = "importDatas"; 
  
  /** Attribut definissant le Wsp cible de l'import */
  public static final String ATT_WSP_CODE = "wspCode";
  /** Attribut definissant la racine dans le Wsp cible */
  public static final String ATT_REF_URI_TARGET = "refUriTarget";
  /** Attribut definissant le remplacement ou non (true/false) de la donne cible */
  public static final String ATT_REPLACE_TARGET = "replaceTarget";
  /** Attribut definissant L'url d'ou est importe la donnee */
  public static final String ATT_URL_TO_IMPORT = "urlToImport";


  
  /** Code du WSP cible, racine de l'import */
  protected String fWspCode;
  /**
   * Raw attribute value; variables are replaced at run time.
   */
  protected String fRefUriTarget;
  /**
   * Read as a boolean through Options.isTrue only after variable replacement.
   */
  protected String fReplaceTarget;
  protected String fUrlToImport;
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog ;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fRefUriTarget = pAtts.getValue(ATT_REF_URI_TARGET);
    fReplaceTarget = pAtts.getValue(ATT_REPLACE_TARGET);
    fUrlToImport = pAtts.getValue(ATT_URL_TO_IMPORT);
    // Returning itself routes child elements to xStartElement, which ignores them all.
    return this ;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      checkRestrictions();
      URL vUrl ;
      String vUrlStr = replaceVars(fUrlToImport, fContext);
      // The file: prefix is matched case-insensitively, so FILE:x.xml takes this branch.
      if(vUrlStr.regionMatches(true, 0, "file:", 0, "file:".length())) {
        IServiceData vRootProp = fTaskDef.getStaticProps(CONFIG_IMPORT_PATH_ROOT);
        if(vRootProp != null) {
          String vRootPath = vRootProp.getString(fContext.getDialog(), fContext.getService(), null);
          // A declared but empty root refuses every file: import.
          if(vRootPath.length() == 0) throw new ScException("Import datas with file: protocole is not allowed.");
          File vRootFile = new File(vRootPath).getCanonicalFile();
          File vFile = new File(vRootFile, vUrlStr.substring("file:".length())).getCanonicalFile();
          if(!vFile.toPath().startsWith(vRootFile.toPath())) throw new ScException("This file path is not allowed : " + vUrlStr);
          if(!vFile.exists()) throw new ScException("File to import is not found in the import area : " + vUrlStr);
          vUrl = vFile.toURI().toURL();
        } else {
          // Without the property, a file: URL is opened as given.
          vUrl = new URL(vUrlStr);
        }
      } else {
        vUrl = new URL(vUrlStr);
        URL vInner = vUrl;
        while("jar".equals(vInner.getProtocol())) vInner = new URL(vInner.getPath());
        // When the property is declared, file-backed access is allowed only through the checked
        // file: branch above.
        if("file".equals(vInner.getProtocol()) && fTaskDef.getStaticProps(CONFIG_IMPORT_PATH_ROOT) != null) throw new ScException("This file path is not allowed : " + vUrlStr);
      }
      SvcImportDialog vImportDialog = (SvcImportDialog) fContext.getService().getUniverse().getService(sSvcImportName).newDialog(fContext.getDialog()); 
      vImportDialog.setParamWspTarget(replaceVars(fWspCode, fContext));
      vImportDialog.setParamRefUriTarget(replaceVars(fRefUriTarget, fContext));
      vImportDialog.setParamReplaceTarget(Options.isTrue(replaceVars(fReplaceTarget, fContext)));
      InputStream vIn = vUrl.openStream();
      try {
        vImportDialog.setParamStream(vIn);
        vImportDialog.executeDialog();
        // The import service reports failure through getError rather than by throwing, so it is
        // checked here separately.
        if(vImportDialog.getError() != null) {
          vEndStatus = StatusTask.Failed;
          fErrorMsg = vImportDialog.getError() ;
          if (sTraceBatchErrors.isEnabled()) {
            LogMgr.publishMessage(fErrorMsg);
          }
        } 
      } finally {
        // The stream is closed whether the import succeeds, reports an error or throws.
        vIn.close();
      }
    } catch (Exception pEx) {
      vEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(pEx);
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
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    if(fStatus == StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

}
