package com.velvevo.m.co.ant;

import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.SourceTreeHandler;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Parameter;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.selectors.ResourceSelector;
import org.apache.tools.ant.types.selectors.BaseExtendSelector;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Selecteur ANT effectuant une procedure XPath sur le contenu du fichier et ne selectionnant
 * que le fichier si l'ocmposant XPath est ok.
 */
public class XpathSelector extends BaseExtendSelector implements ResourceSelector {

  /** l'expression filterXPath */
  private String fFilterXPath = null;

  /** Les prefixes utilises dans le filtre XPath */
  private String fFilterXPathNs = null;
  
  /** L'objet XPath*/
  private XPath fXPath = null;

  /** Les prefixes avec lesquels fXPath a ete compile (repris a l'execution) */
  private PrefixResolver fResolver = null;

  /** Nom du parametre de l'expression XPath, POUR ANT */
  public static final String EXPRESSION_XPATH = "filterXPath";

  /** * Nom du parametre contenant los prefixes du pour le filtre XPATH, POUR ANT */
  public static final String EXPRESSION_NS = "filterXPathNs";

  /**
   * @return une representation text de ce selecteur.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer("{xpathselector expression: ");
    buf.append(fFilterXPath);
    buf.append("}");
    return buf.toString();
  }

  /**
   * Sets the parameter for any used filters.
   * 
   * @param pParameters The parameters for the filer being used.
   */
  public void setParameters(Parameter[] pParameters) {
    super.setParameters(pParameters);
    // Names are matched case-insensitively; an unknown name records an error instead of throwing.
    if (pParameters != null) {
      for (int i = 0; i < pParameters.length; i++) {
        String paramname = pParameters[i].getName();
        if (EXPRESSION_XPATH.equalsIgnoreCase(paramname)) {
          fFilterXPath = pParameters[i].getValue();
        } else if (EXPRESSION_NS.equalsIgnoreCase(paramname)) {
          fFilterXPathNs = pParameters[i].getValue();
        } else {
          setError("Invalid parameter " + paramname);
        }
      }
    }
  }

  /**
   * Verifie le parametrage
   */
  public void verifySettings() {
    // Only recording the error; Ant's validate reports it when the selector is used.
    if (fFilterXPath == null)
      setError("The filterXPath attribute is required");
  }

  /**
   * Indique si le fichier est selecto
   * 
   * @param basedir the base directory the scan is being done from (Impossible de differentier basedir et filename)
   * @param pFilename the filename of the file to check
   * @param file a File object (maybe a directory) for the file to check
   * @return boolean true si la selection est realise
   * @effects une exception si une erreur survient lors du parsing SAX/DOM du fichier
   */
  public boolean isSelected(File basedir, String pFilename, File file) {
    // Basedir and filename are ignored; only the File is examined.
    return isSelected(new FileResource(file));
  }
  
  
  /**
   * Indique si la ressource est selectionnee.
   */
  public boolean isSelected(Resource pRes) {
    XPathContext vXPathCtx = null;
    DocumentImpl vDoc = null;
    // Triggers verifySettings, so a missing filterXPath or an invalid parameter fails here.
    validate();
    // Directories are always selected so the scan can descend into them.
    if(pRes.isDirectory()) {
      return true;
    }
    XPath vXPath;
    try {
      vXPath = getXPath();
    } catch(Exception e) {
      LogMgr.addMessage(e, "Could not compile Xpath "+fFilterXPath);
      getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
      throw new BuildException(e);
    }
    // An empty expression selects every resource.
    if(vXPath == null) {
      return true;
    }
    // Contenu XPath ?
    try {
      InputStream vInput = pRes.getInputStream();
      if(vInput != null) {
        // The reader comes from a shared pool and must go back to it in the finally block.
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        InputSource vSaxSource = new InputSource();
        try {
          vSaxSource.setByteStream(vInput);
          // For source nodes, entities and the system id resolve relative to the node, so relative
          // references in the document work.
          if(pRes instanceof AntResourceSrcNode) {
            vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(((AntResourceSrcNode)pRes).getSrcNode(), null));
            vSaxSource.setSystemId(SrcFeaturePaths.getXmlSystemId(((AntResourceSrcNode)pRes).getSrcNode()));
          }
          SourceTreeHandler vContentHandler = new SourceTreeHandler();
          vDoc = (DocumentImpl) vContentHandler.getRoot();
          vXmlReader.setContentHandler(vContentHandler);
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
          vXmlReader.parse(vSaxSource);
        } catch(Exception e) {
          // The parse failure is annotated, then wrapped into a BuildException by the outer catch.
          throw LogMgr.addMessage(e, "Le parsing du fichier " + pRes + " a échoué.");
        } finally {
          try {
            if(vInput != null) {
              vInput.close();
            }
          } catch(Exception e) {
            LogMgr.publishException(e);
          }
          // Returned to the pool even when parsing fails.
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
      }
    } catch(Exception e) {
      LogMgr.addMessage(e, "Could not get InputStream from "+pRes.toLongString());
      getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
      throw new BuildException(e);
    }
    try {
      vXPathCtx = new XPathContext();
      // The selection result is the XPath value converted to boolean.
      XObject vRes = vXPath.execute(vXPathCtx, vDoc, fResolver);
      return vRes.bool();
    } catch (Exception e) {
      LogMgr.addMessage(e, "Could not execute Xpath : "+fXPath);
      getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
      throw new BuildException(e);
    }

  }

  /**
   * Retourne le filtre XPath qui a ete compile.
   * @return L'objet compile du filte XPath
   */
  protected XPath getXPath() throws Exception {

    // Compiled once and cached for later calls; changing the parameters afterwards has no effect
    // on it.
    if (fXPath == null && fFilterXPath != null && fFilterXPath.length() > 0) {
      PrefixResolver vResolver;
      // Namespace prefixes are only used when declared; otherwise the default resolver applies.
      if(fFilterXPathNs != null && fFilterXPathNs.length() > 0) {
        vResolver = new PrefixResolverStatic();
        ((PrefixResolverStatic)vResolver).parseNsDecl(fFilterXPathNs);
      } else {
        vResolver = new PrefixResolverStatic();
      }
      fXPath = new XPath(fFilterXPath, null, vResolver, XPath.SELECT);
      fResolver = vResolver;
    }
    return fXPath;
  }

}
