/*
 * Exposes a wrapped sub source system as a tree of XslFilterSrcNode objects, together with an
 * ordered list of bindings that pair URI regular expressions with optional XSL stylesheets for two
 * directions, foreign to sc and sc to foreign. Each stylesheet lives in its own source system and
 * is found by path there, then compiled to Templates on first use and cached on the binding.
 * getBinding returns the first binding with a rule that matches a node's URI, so the order in
 * which bindings are created decides priority. publishDefinition writes the whole configuration
 * back as SAX elements, in the form that XslFilterSrcSystemLoader reads. An optional class loader
 * built from classPaths is used to load a named XSLT processor class.
 */
package eu.velvevo.src.impl.xslfilter;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.system.ISrcSystem;
import com.velvevo.src.system.SrcSystemWrapperBase;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.util.xml.SaxAttributes;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;

/**
 * SrcSystem gérant une arborescence virtuelle de ressources transformées par xsl.
 * 
 */
public class XslFilterSrcSystem extends SrcSystemWrapperBase {

  /**
   * none is the default, and publishDefinition leaves it out of the published attributes.
   */
  public enum ViewAsFilePath {
    foreign, sc, none
  }

  /**
   * Order matters: getBinding stops at the first match, so earlier bindings take precedence.
   */
  protected List<Binding> fBindings = new ArrayList<>();
  protected ViewAsFilePath fViewAsFilePath = ViewAsFilePath.none;
  /**
   * Set only by setClassLoader; while null, a named processor class is loaded with Class.forName
   * instead.
   */
  protected ClassLoader fClassLoader;
  /**
   * Kept as given, before property replacement, so publishDefinition writes back the original
   * classPaths string.
   */
  protected String fClassUrls;

  /**
   * Règle de matching d'une uri de ressource par expression régulière.
   * 
   */
  public static class UriMatching {
    protected Pattern fRegExp = null;

    public UriMatching(Pattern pRegExp) {
      fRegExp = pRegExp;
    }

    public boolean isMatch(ISrcNode pSrc) {
      // matches() requires the whole URI to match; for example ".*\\.xsl" matches "a/b.xsl", while
      // "xsl" alone does not.
      return fRegExp.matcher(pSrc.getSrcUri()).matches();
    }

    public void publishDefinition(ContentHandler pHandler, SaxAttributes pAtts) throws Exception {
      pAtts.reset();
      pAtts.add("", "regexp", "regexp", fRegExp.pattern());
      pHandler.startElement("", "uriMatching", "uriMatching", pAtts);
      pHandler.endElement("", "uriMatching", "uriMatching");
    }

  }

  /**
   * Inner, non-static class, so getTransformerFactory can read the enclosing system's
   * fClassLoader.
   */
  public class Binding {
    protected List<UriMatching> fMatchRules = new ArrayList<>();
    protected ISrcSystem fSc2ForeignSystem = null;
    protected String fSc2ForeignPath = null;
    protected ISrcSystem fForeign2ScSystem = null;
    protected String fForeign2ScPath = null;
    protected String fProcessor = null;
    protected Templates fSc2ForeignXsl = null;
    protected Templates fForeign2ScXsl = null;

    /**
     * Returns true as soon as any rule matches; a binding with no rules never matches.
     */
    public boolean isMatch(ISrcNode pSrc) {
      for (UriMatching vUriMatching : fMatchRules) {
        if (vUriMatching.isMatch(pSrc)) { return true; }
      }
      return false;
    }

    /**
     * Ajoute la rêgle de matching.
     * 
     * @param pRegExp
     */
    public void addUriMatching(String pRegExp) {
      // The pattern is compiled here, so an invalid expression fails with PatternSyntaxException
      // while the configuration is loading rather than when a node is matched.
      UriMatching vMatch = new UriMatching(Pattern.compile(pRegExp));
      fMatchRules.add(vMatch);
    }

    /**
     * Initialise le processeur. Valeur null ou vide: utilise le processeur internal de scenari.
     * 
     * @param pProcessor
     */
    public void setProcessor(String pProcessor) {
      fProcessor = pProcessor;
    }

    public void setForeign2ScSrc(ISrcSystem pSrcSystem, String pPath) {
      fForeign2ScSystem = pSrcSystem;
      fForeign2ScPath = pPath;
    }

    public void setSc2ForeignSrc(ISrcSystem pSrcSystem, String pPath) {
      fSc2ForeignSystem = pSrcSystem;
      fSc2ForeignPath = pPath;
    }

    /**
     * Returns null while no foreign-to-sc system has been set; otherwise it compiles once and
     * caches the result. A resolver rooted at the stylesheet node and the node's system id let
     * relative includes and imports resolve inside the same source.
     */
    public Templates getForeign2ScXsl() throws Exception {
      if (fForeign2ScXsl == null && fForeign2ScSystem != null) {
        TransformerFactory vTransfFact = getTransformerFactory();
        ISrcNode vXslSrc = com.velvevo.src.feature.paths.SrcFeaturePaths.findNodeByPath(fForeign2ScSystem.getStartSrcNode(), fForeign2ScPath, false);
        vTransfFact.setURIResolver(com.velvevo.src.feature.paths.SrcFeaturePaths.newSrcNodeResolver(vXslSrc, null));
        fForeign2ScXsl = vTransfFact
            .newTemplates(new StreamSource(vXslSrc.newInputStream(false), com.velvevo.src.feature.paths.SrcFeaturePaths.getXmlSystemId(vXslSrc)));
      }
      return fForeign2ScXsl;
    }

    /**
     * Same lazy compile-and-cache as getForeign2ScXsl, using the sc-to-foreign system and path.
     */
    public Templates getSc2ForeignXsl() throws Exception {
      if (fSc2ForeignXsl == null && fSc2ForeignSystem != null) {
        TransformerFactory vTransfFact = getTransformerFactory();
        ISrcNode vXslSrc = com.velvevo.src.feature.paths.SrcFeaturePaths.findNodeByPath(fSc2ForeignSystem.getStartSrcNode(), fSc2ForeignPath, false);
        vTransfFact.setURIResolver(com.velvevo.src.feature.paths.SrcFeaturePaths.newSrcNodeResolver(vXslSrc, null));
        fSc2ForeignXsl = vTransfFact
            .newTemplates(new StreamSource(vXslSrc.newInputStream(false), com.velvevo.src.feature.paths.SrcFeaturePaths.getXmlSystemId(vXslSrc)));
      }
      return fSc2ForeignXsl;
    }

    /**
     * Writes a binding element containing, in order, its match rules, an optional xsltConfig, then
     * xslForeign2Sc and xslSc2Foreign, each wrapping its source system's own definition; the
     * shared attributes object is reset before each element.
     */
    public void publishDefinition(ContentHandler pHandler, SaxAttributes pAtts) throws Exception {
      pAtts.reset();
      pHandler.startElement("", "binding", "binding", pAtts);

      for (UriMatching vMatchRule : fMatchRules) {
        vMatchRule.publishDefinition(pHandler, pAtts);
      }

      // A null or empty processor means the built-in default is used, so no xsltConfig is written.
      if (fProcessor != null && fProcessor.length() > 0) {
        pAtts.reset();
        pAtts.add("", "processor", "processor", fProcessor);
        pHandler.startElement("", "xsltConfig", "xsltConfig", pAtts);
        pHandler.endElement("", "xsltConfig", "xsltConfig");
      }

      if (fForeign2ScSystem != null) {
        pAtts.reset();
        pAtts.add("", "path", "path", fForeign2ScPath);
        pHandler.startElement("", "xslForeign2Sc", "xslForeign2Sc", pAtts);
        fForeign2ScSystem.publishDefinition(pHandler);
        pHandler.endElement("", "xslForeign2Sc", "xslForeign2Sc");
      }
      if (fSc2ForeignSystem != null) {
        pAtts.reset();
        pAtts.add("", "path", "path", fSc2ForeignPath);
        pHandler.startElement("", "xslSc2Foreign", "xslSc2Foreign", pAtts);
        fSc2ForeignSystem.publishDefinition(pHandler);
        pHandler.endElement("", "xslSc2Foreign", "xslSc2Foreign");
      }

      pHandler.endElement("", "binding", "binding");

    }

    /**
     * Builds a new factory on each call. A non-empty processor name is loaded through the
     * enclosing class loader when one is set, otherwise through Class.forName; the class needs a
     * public no-arg constructor and must be a TransformerFactory, or the cast fails. With no name,
     * the built-in TransformerFactoryImpl is used.
     */
    protected TransformerFactory getTransformerFactory() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
      TransformerFactory vTransfFact = null;
      if (fProcessor != null && fProcessor.length() > 0) {
        if (fClassLoader != null) {
          vTransfFact = (TransformerFactory) (fClassLoader.loadClass(fProcessor)).newInstance();
        } else {
          vTransfFact = (TransformerFactory) Class.forName(fProcessor).newInstance();
        }
      }
      if (vTransfFact == null) {
        vTransfFact = new TransformerFactoryImpl();
      }
      return vTransfFact;
    }
  }

  /**
   * Création et ajout d'un nouveau binding.
   */
  public Binding createNewBinding() {
    // Appended last, so it loses to every binding already created when URIs overlap.
    Binding vBd = new Binding();
    fBindings.add(vBd);
    return vBd;
  }

  /**
   * Initialise la propriété viewAsFilePath.
   * 
   * @param pViewAsFilePath
   */
  public void setViewAsFilePath(ViewAsFilePath pViewAsFilePath) {
    fViewAsFilePath = pViewAsFilePath;
  }

  /**
   * Null or empty gives none; any other value must exactly equal a constant name ("foreign", "sc"
   * or "none"), or valueOf throws IllegalArgumentException.
   */
  public void setViewAsFilePath(String pViewAsFilePath) {
    if (pViewAsFilePath == null || pViewAsFilePath.length() == 0) {
      fViewAsFilePath = ViewAsFilePath.none;
    } else {
      fViewAsFilePath = ViewAsFilePath.valueOf(pViewAsFilePath);
    }
  }

  public void setClassLoader(String pClassPaths) throws Exception {
    fClassUrls = pClassPaths;
    // Separators may be surrounded by spaces; for example "a.jar ; lib/b.jar" gives two entries,
    // "a.jar" and "lib/b.jar".
    String[] vPaths = fClassUrls.split("\\s*;\\s*");
    if (vPaths != null && vPaths.length > 0) {
      URL[] vUrls = new URL[vPaths.length];
      for (int i = 0; i < vPaths.length; i++) {
        // System property references are replaced in each entry before it is turned into a
        // canonical file URL.
        String vPath = SystemPropsParser.replaceProps(vPaths[i]);
        vUrls[i] = new File(vPath).getCanonicalFile().toURI().toURL();
      }
      ClassLoader vParentLoader = null;
      // The thread context loader becomes the parent when it can be read; if a SecurityException
      // is thrown, the loader is built without an explicit parent.
      try {
        vParentLoader = Thread.currentThread().getContextClassLoader();
      } catch (SecurityException ex) {
      }

      if (vParentLoader != null) {
        fClassLoader = new java.net.URLClassLoader(vUrls, vParentLoader);
      } else {
        fClassLoader = new java.net.URLClassLoader(vUrls);
      }
    }
  }

  @Override
  public void publishDefinition(ContentHandler pHandler) throws Exception {
    // The same attributes object is passed on to each binding, which resets it before writing its
    // own elements.
    SaxAttributes vAtts = new SaxAttributes(2);

    // The type attribute names the loader class, so reading this definition back goes through
    // XslFilterSrcSystemLoader.
    vAtts.add("", "type", "type", XslFilterSrcSystemLoader.class.getName());
    if (fViewAsFilePath != ViewAsFilePath.none) {
      vAtts.add("", "viewAsFilePath", "viewAsFilePath", fViewAsFilePath.name());
    }
    if (fClassUrls != null) {
      vAtts.add("", "classPaths", "classPaths", fClassUrls);
    }
    pHandler.startElement("", "source", "source", vAtts);

    for (Binding vBinding : fBindings) {
      vBinding.publishDefinition(pHandler, vAtts);
    }

    // The wrapped system's definition is nested inside source after all bindings.
    fSubSourceSystem.publishDefinition(pHandler);
    pHandler.endElement("", "source", "source");
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception {
    // Each call wraps a new filter node around the sub system's current start node.
    return new XslFilterSrcNode(this, this.fSubSourceSystem.getStartSrcNode());
  }

  /**
   * Returns null when no binding matches the node's URI.
   */
  public Binding getBinding(XslFilterSrcNode pSrc) {
    for (Binding vBinding : fBindings) {
      if (vBinding.isMatch(pSrc)) { return vBinding; }
    }
    return null;
  }

  /**
   * Crée un fichier temporaire, supprimé à l'arrêt de la JVM.
   * 
   * @param pSrcNode
   * @throws Exception
   */
  public File createTmpFile(XslFilterSrcNode pSrcNode) throws Exception {
    // The content name is used as the prefix, with the default temp directory and ".tmp" suffix;
    // File.createTempFile rejects prefixes shorter than three characters.
    File vResult = File.createTempFile(pSrcNode.getContentName(), null, null);
    vResult.deleteOnExit();
    return vResult;
  }

}
