package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;
import com.velvevo.xsldom.xalan.templates.StylesheetRoot;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Union;
import org.w3c.dom.Document;

/**
 * Effectue une migration à l'aide d'une feuille de style sur une série de fichiers du projet.
 */
public class MigrateXslTask extends MatchingTask {

  /**
   * Base dir to work on <tt>basedir</tt>, defaults to '.'. 
   */
  protected File fBaseDir = null;

  /** The stylesheet to use <tt>style</tt> */
  protected String fStyle = null;

  /** vector holding <param> elements */
  protected Vector fParams = new Vector();

  /** vector holding <outputproperty> elements */
  protected Vector fOutputProperties = new Vector();

  /** XPath filter <tt>filterXPath</tt> */
  protected String fFilterXPath = null;

  /** XPath filter namespaces <tt>filterXPathNs</tt> */
  protected String fFilterXPathNs = null;
  
  /** XPath object */
  protected XPath fXPath = null;

  /** Compiled stylesheet */
  protected StylesheetRoot fStylesheet; 

  /**
   * Stays null until the first fileset is added; execute skips it when null.
   */
  protected ArrayList fFilesets = null;

  /**
   * Created on the first added collection; every collection is merged into this single union.
   */
  protected Union fResources = null;

	
  /**
   * Genere une nouvelle URL.<br>
   * On remplace ou ajoute l'extension pNewExtension a partir du dernier point rencontre dans url.<br>
   * Ainsi :
   * <ul>
   * <li>replaceExtension("dir/file.txt", ".xml") = "dir/file.xml"</li>
   * <li>replaceExtension("dir/file", ".xml") = "dir/file.xml"</li>
   * <li>replaceExtension("dir/file.txt.bak", ".xml") = "dir/file.txt.xml"</li>
   * </ul>
   *
   * @param pUrl - url de reference
   * @param pNewExtension - nouvelle extension
   * @return l'URL specifie de maniere a remplacer ou ajouter l'extension.
   */
  public static String replaceExtension(String pUrl, String pNewExtension){
    // Cherche le dernier point
    int vIdx = pUrl.lastIndexOf('.');
    // The last dot anywhere in the string counts, even in a directory name: ("dir.v1/file",
    // ".xml") gives "dir.xml".
    if (vIdx >= 0) {
      // An extension without a leading dot keeps the existing dot: ("a.txt", "xml") gives "a.xml".
      if(pNewExtension.startsWith(".")) {
      	// Enleve l'extension et remplace
      	return pUrl.substring(0, vIdx).concat(pNewExtension);
      } else {
      	// Conserve le point et ajoute la nouvelle extension
      	return pUrl.substring(0, vIdx + 1).concat(pNewExtension);
      }
    } else {
      // Concatene et ajoute la nouvelle extension
      if(pNewExtension.startsWith(".")) {
        return pUrl.concat(pNewExtension);
      } else {
        // No dot in the URL and none in the extension: ("a", "xml") gives "a.xml".
        return pUrl + "." + pNewExtension;
      }
    }
  }

  /**
   * Fonction de validation, a surdefinir
   *
   */
  protected void validate() {
  }

  /**
   * Execute la tache et applique la feuille de style aux fichiers indiques.
   */
  public void execute() throws BuildException {
    Project vProject = getProject();

    try{
      // Runs before the stylesheet check, so an override can check or complete the settings first.
      validate();

      if (fStyle == null) {
        throw new BuildException("no stylesheet specified");
      }
      
      if (fBaseDir == null) {
        // Travaille sur le repertoire de base du projet
        fBaseDir = vProject.resolveFile(".");
      }
      vProject.log("- Execute XSL '" + fStyle +"'", Project.MSG_INFO);
      
      // Filesets are processed before resource collections.
      if (fFilesets != null) {
        Iterator itFSets = fFilesets.iterator();
        while (itFSets.hasNext()) {
          FileSet fs = (FileSet)itFSets.next();
          DirectoryScanner ds = fs.getDirectoryScanner(getProject());
          String[] includedFiles = ds.getIncludedFiles();
          for (int i = 0; i < includedFiles.length; i++) {
            if(process(ds.getBasedir(), includedFiles[i])) {
              vProject.log("migrateXsl on '" + includedFiles[i] + "'", Project.MSG_INFO);
            }
          }
        }        
      }
      if (fResources != null) {
        Iterator itRes = fResources.iterator();
        while (itRes.hasNext()) {
          // Every resource must be an AntResourceSrcNode; any other type fails the cast, which is
          // caught and logged below.
          ISrcNode vSrcNode = ((AntResourceSrcNode)itRes.next()).getSrcNode();
          if(process(vSrcNode)){
            vProject.log("migrateXsl on '" + vSrcNode.getSrcUri() + "'", Project.MSG_INFO);
          }
        }        
      }
    } catch(Exception e){
      // Any failure is logged at error level and the build continues.
      vProject.log(e.getMessage(), Project.MSG_ERR);
      e.printStackTrace();
    } finally {
      // Clears the compiled stylesheet and filter so the next execution recompiles them from the
      // current settings.
      fStylesheet = null;
      fXPath = null;
    }
  }

  /**
   * Processes the given input xml file and writes the result
   * back into the same file.
   *
   * @param baseDir the base directory for resolving files
   * @param xmlFile file to process relative to the baseDir directory.
   * 
   * @exception BuildException if the processing fails.
   */
  protected boolean process(File baseDir, String xmlFile) throws BuildException {
    try {
      // Builds a node rooted at the scanner's base dir, then looks up the included file by its
      // relative path.
      ISrcNode vFile = FsMiniFactory.newNodeFromCanonicalFile(baseDir, true).findNodeByUri(xmlFile);
      return process(vFile);
    } catch(BuildException e) {
      // BuildException passes through unwrapped; other failures are annotated, logged at info
      // level and wrapped.
      throw e;
    } catch(Exception e)  {
      LogMgr.addMessage(e, "Failed to process " + baseDir + "/" + xmlFile);
      getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
      throw new BuildException(e);
    }
  }

  protected boolean process(ISrcNode pSrc) throws BuildException {    
    Project vProject = getProject();

    // Deleted in the finally block when set.
    File outFile = null;
    try {
      // Returns false for directories and for documents rejected by the filter; a nonexistent node
      // is only logged and still returns true.
      int vSt = pSrc.getContentStatus();
      // 2 : répertoire
      if (vSt == 2) {
        vProject.log("Skipping " + pSrc.getSrcUri() + " it is a directory.", Project.MSG_VERBOSE);
        return false;
      }

      // 1 : fichier
      if (vSt == 1) {
        // The whole DOM is loaded before the output stream opens, because the result overwrites
        // this same node.
        Document vDoc = SrcFeatureCachedObjects.getDom(pSrc, true);
        XPath vXPath = getXPath();
        XPathContext vXpathCtx = new XPathContext();
        // No filter expression means every file is transformed.
        if (vXPath != null) {
          XObject vRes = vXPath.execute(vXpathCtx, vDoc, new PrefixResolverStatic(vDoc));
          if (!vRes.bool()) {
            return false;
          }
        }

        // Initialisation de la transformation
        try {
          Transformer vTransf = createTransformer(vXpathCtx);
          // The stylesheet can read the URI of the file being migrated through the pCurrentItemUri
          // parameter.
          vTransf.setParameter("pCurrentItemUri", pSrc.getSrcUri());
          // Relative references in the stylesheet resolve against the node being processed.
          vTransf.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
          ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
          vTransf.transform(new DOMSource(vDoc), new StreamResult(vBuf));
          OutputStream vOut = pSrc.newOutputStream(false);
          try {
            vBuf.writeTo(vOut);
          } finally {
            // Closed even when the write fails.
            vOut.close();
          }
        } catch(TransformerException e) {
          throw e;
        }

      } else {
        vProject.log("File '" + pSrc.getSrcUri() + " does not exist. Ignored", Project.MSG_INFO);
      }
    } catch(BuildException e) {
      throw e;
    } catch (Exception e) {
      LogMgr.addMessage(e, "Failed to process " + pSrc.getSrcUri());
      getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
      throw new BuildException(e);
    } finally {
      // Suppression des fichiers temporaires
      if (outFile != null) {
        outFile.delete();
      }
    }
    return true;
  }

  /**
   * Compiles the stylesheet.
   * @return le transformer configuré
   */
  protected Transformer createTransformer(XPathContext pXpathCtx) throws Exception {

    // The stylesheet is compiled once per execution and shared by every file; a new Transformer is
    // still created per file.
    if (fStylesheet == null) {
      Project vProject = getProject();
      File vStylesheetFile = vProject.resolveFile(fStyle);
      // The style path is resolved by the project, not against basedir.
      fStylesheet = (StylesheetRoot)new TransformerFactoryImpl().newTemplates(new StreamSource(vStylesheetFile));
      
    }

    Transformer vTransformer = fStylesheet.newTransformer();

    // Ajoute les parametres
    for (Enumeration e = fParams.elements(); e.hasMoreElements();) {
      XSLTProcess.Param p = (XSLTProcess.Param) e.nextElement();
      // Parameters are passed as the raw expression string.
      vTransformer.setParameter(p.getName(), p.getExpression());
    }

    // Ajoute les proprietes de sortie
    for (int i = 0; i < fOutputProperties.size(); i++) {
      XSLTProcess.OutputProperty vProperty = (XSLTProcess.OutputProperty) fOutputProperties.elementAt(i);
      vTransformer.setOutputProperty(vProperty.getName(), vProperty.getValue());
    }
    return vTransformer;
  }

  /**
   * Retourne le filtre XPath qui a ete compile.
   * @return L'objet compile du filte XPath
   */
  protected XPath getXPath() throws Exception {

    // Compiled once and cached until execute clears it; a null or empty filter yields null,
    // meaning no filtering.
    if (fXPath == null && fFilterXPath != null && fFilterXPath.length() > 0) {
      PrefixResolver vResolver;
      // Namespace declarations are only parsed when given; otherwise the default resolver is used.
      if(fFilterXPathNs != null && fFilterXPathNs.length() > 0) {
        vResolver = new PrefixResolverStatic();
        ((PrefixResolverStatic)vResolver).parseNsDecl(fFilterXPathNs);
      } else {
        vResolver = new PrefixResolverStatic();
      }
      fXPath = new XPath(fFilterXPath, null, vResolver, XPath.SELECT);
    }
    return fXPath;
  }

  /* METHODES LIEES AUX TACHES ANT */

  /**
   * Creation d'un nouveau parametre
   * @return l'objet cree par ANT.
   */
  public XSLTProcess.Param createParam() {
    XSLTProcess.Param p = new XSLTProcess.Param();
    fParams.addElement(p);
    return p;
  }

  /**
   * Creation d'une nouvelle propriete de sortie.
   * @return l'objet cree par ANT.
   */
  public XSLTProcess.OutputProperty createOutputProperty() {
    XSLTProcess.OutputProperty p = new XSLTProcess.OutputProperty();
    fOutputProperties.addElement(p);
    return p;
  }

  /**
   * Définit le répertoire de base <br>
   * Parametres dans le build.xml
   * @param pDir - Répertoire de base
   */
  public void setBasedir(File pDir) {
    fBaseDir = pDir;
  }

  /**
   * Enregistre la source XML comme ensemble de fichiers <br>
   * Parametres dans le build.xml
   * @param  pFileset  a single fileset
   */
  public void addFileset(FileSet pFileset) {
    if (fFilesets == null) {
      fFilesets = new ArrayList();
    }
    fFilesets.add(pFileset);
  }

  /**
   * La feuille de style utilisee<br/>
   * Parametres dans le build.xml
   * @param pStyle - la feuille de style.
   */
  public void setStyle(String pStyle){
    fStyle = pStyle;
  }

  /**
   * Définit le filte XPath <br/>
   * Parametres dans le build.xml
   * @param pFilterXpath - l'expression XPath
   */
  public void setFilterXPath(String pFilterXpath) {
    fFilterXPath = pFilterXpath;
  }

  /**
   * Definit les prefixes de l'espace de nom verifie par le filtre XPath.<br/>
   * Parametres dans le build.xml
   * @param pFilterXpathNs - les prefixes comme attribut XML
   */
  public void setFilterXPathNs(String pFilterXpathNs) {
    fFilterXPathNs = pFilterXpathNs;
  }

  /**
   * Recupere toutes les resources indiquees
   *
   * @param rc The collection of resources
   */
  public void add(ResourceCollection rc) {
    if (fResources == null) {
      fResources = new Union();
    }
    fResources.add(rc);
  }
}
