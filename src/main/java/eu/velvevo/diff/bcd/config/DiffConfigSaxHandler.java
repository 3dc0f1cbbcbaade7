/*
 * Builds the analyzer configuration of a diff engine while a SAX parser reads a configuration XML.
 * Each element tag (elt, attr, text, comment, pi, document and their Child forms) creates a holder
 * that is pushed on a stack. The holder gets a matcher from its attributes, from a refId, or a
 * match-all default. A nested holder registers its matcher in its parent analyzer's schema, or in
 * the bag/seq/alt container open in that parent. A top-level holder inside contextAnalyzers
 * registers in the root schema. Forward refIds stay as placeholders until diffConfig closes; then
 * they are resolved and catch-all matchers are appended for node types that lack one.
 */
package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.analyzer.AttrAnalyzer;
import eu.velvevo.diff.bcd.analyzer.CommentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.DocumentAnalyzer;
import eu.velvevo.diff.bcd.analyzer.EltHomonymAnalyzer;
import eu.velvevo.diff.bcd.analyzer.TextAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer.IDiffAnalyzerParentable;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.bcd.engine.DiffSchema.IAnalyzerMatcher;
import eu.velvevo.diff.bcd.engine.ISchemaContainer;
import eu.velvevo.diff.bcd.engine.ISchemaContainer.EContainerType;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Permet de créer/construire un {@link DiffEngine engine} à partir d'un fichier xml de configuration.
 * 
 */
public class DiffConfigSaxHandler extends FragmentSaxHandlerBase {
  /**
   * Closing this tag resolves pending refIds and adds the default matchers, so it must be the
   * outermost tag.
   */
  public static final String TAG_DIFFCONFIG = "diffConfig";

  protected DiffEngine fEngine;
  /**
   * Root schema. The constructor installs it in the engine, so the engine sees every matcher added
   * here while parsing goes on.
   */
  protected DiffSchema fContextFinder;
  /**
   * Set only between the start and end of contextAnalyzers, and only read for holders opened while
   * the stack is empty.
   */
  protected boolean fInContext;
  /**
   * Open matcher elements, innermost last. analyzer, bag, seq and alt tags act on this last
   * holder.
   */
  protected ArrayList<MatcherHolder> fStackHolders = new ArrayList<MatcherHolder>();
  /**
   * id to matcher. A refId looked up at start-tag time only finds ids declared earlier; ids
   * declared later are found at the end of diffConfig.
   */
  protected Map<String, IAnalyzerMatcher> fMatcherDic = new HashMap<String, IAnalyzerMatcher>();
  /**
   * Each holder that got at least one RefIdMatcher child appears here exactly once, because it is
   * added only when its ref list is first created.
   */
  protected List<MatcherHolder> fHoldersWithSubRefIds = new ArrayList<MatcherHolder>();
  /**
   * Placeholders registered directly in the root schema. The list is created lazily, so it stays
   * null when there are none.
   */
  protected List<RefIdMatcher> fRefIdsMatcherFromContext;
  /**
   * Fed by the prefix-mapping callbacks, so prefixes resolve as declared at the current point of
   * the document.
   */
  protected SaxNsResolver fNsResolver = new SaxNsResolver();

  /**
   * Pour stocker un matcher dans la stack. Cela permet de savoir si de possibles matchers fils sont définis.
   * 
   */
  protected static class MatcherHolder {

    /**
     * Type code set from the tag: 1 elt, 2 attr, 3 text, 7 pi, 8 comment, 9 document. The same
     * code selects the default analyzer and the schema list the matcher goes into.
     */
    protected short fNodeType;
    /**
     * True for the Child forms of the tags; passed along with the type wherever the matcher is
     * registered.
     */
    protected boolean fChildOnly;
    protected IAnalyzerMatcher fMatcher;
    protected List<RefIdMatcher> fSubRefsIdMatchers;
    /**
     * Open bag/seq/alt containers inside this holder's schema. The top one receives sub matchers,
     * and the first one is created in the schema itself.
     */
    protected List<ISchemaContainer> fContainerStack;

    public MatcherHolder(short pNodeType, boolean pChildOnly) {
      fNodeType = pNodeType;
      fChildOnly = pChildOnly;
    }

    /**
     * Assigns a default analyzer chosen by node type, but only when none is set and the matcher is
     * a MatcherAbstract, so a RefIdMatcher is never touched. For example, an elt tag without an
     * analyzer gets an EltHomonymAnalyzer when it closes. A pi tag without an explicit analyzer
     * fails here with an exception.
     */
    public void ensureAnalyzerInited() {
      if (fMatcher.getAnalyzer() == null && (fMatcher instanceof MatcherAbstract)) {
        IDiffAnalyzer vDefaultAn;
        switch (fNodeType) {
        case 1:
          vDefaultAn = new EltHomonymAnalyzer();
          break;
        case 2:
          vDefaultAn = new AttrAnalyzer();
          break;
        case 3:
          vDefaultAn = new TextAnalyzer();
          break;
        case 7:
          throw new ScException("TODO PI analyzer to declare !");
        case 8:
          vDefaultAn = new CommentAnalyzer();
          break;
        case 9:
          vDefaultAn = new DocumentAnalyzer();
          break;
        default:
          throw new ScException("Node type unnown : " + fNodeType);
        }
        ((MatcherAbstract)fMatcher).fAnalyzer = vDefaultAn;
      }
    }

    /**
     * The analyzer must implement IDiffAnalyzerParentable, or the cast fails. The schema is
     * created on first use and stored in the analyzer, so later calls return the same schema.
     */
    public DiffSchema getOrCreateSchema() {
      ensureAnalyzerInited();
      IDiffAnalyzerParentable vAn = (IDiffAnalyzerParentable)fMatcher.getAnalyzer();
      DiffSchema vSchema = (DiffSchema)vAn.getSchema();
      if (vSchema == null) {
        vSchema = new DiffSchema();
        vAn.setSchema(vSchema);
      }
      return vSchema;
    }

    /**
     * Falls back to the schema itself when no container is open, which includes after every
     * container has been popped.
     */
    public ISchemaContainer getContainer() {
      return fContainerStack != null && !fContainerStack.isEmpty() ? fContainerStack.get(fContainerStack.size() - 1) : getOrCreateSchema();
    }

    /**
     * The sub matcher goes into the current container under its own type and childOnly flag. Only
     * an exact RefIdMatcher is recorded for later resolution.
     */
    public void addSubMatcher(MatcherHolder pSubMatcher, List<MatcherHolder> pHoldersWithRefs) {
      getContainer().addAnalyzerMatcher(pSubMatcher.fNodeType, pSubMatcher.fChildOnly, pSubMatcher.fMatcher);
      if (pSubMatcher.fMatcher.getClass() == RefIdMatcher.class) {
        if (fSubRefsIdMatchers == null) {
          fSubRefsIdMatchers = new ArrayList<RefIdMatcher>();
          pHoldersWithRefs.add(this);
        }
        fSubRefsIdMatchers.add((RefIdMatcher)pSubMatcher.fMatcher);
      }
    }

    /**
     * Nesting example: a seq inside a bag leaves the stack as [bag, seq], and seq was added to bag
     * rather than to the schema.
     */
    public void addContainer(EContainerType pType) {
      if (fContainerStack == null) {
        fContainerStack = new ArrayList<ISchemaContainer>(3);
        fContainerStack.add(getOrCreateSchema().addContainer(pType));
      } else {
        fContainerStack.add(getContainer().addContainer(pType));
      }
    }

    /**
     * Precondition: a container was pushed by a matching bag/seq/alt start tag. It is called on
     * the current holder when that tag closes.
     */
    public void popContainer() {
      fContainerStack.remove(fContainerStack.size() - 1);
    }

    /**
     * Replaces each placeholder in this holder's schema with the matcher registered under its id.
     * Precondition: at least one ref was recorded, which holds for every holder in the refs list.
     */
    public void resolveRefMatchers(Map<String, IAnalyzerMatcher> pDict) {
      DiffSchema vAnFinder = getOrCreateSchema();
      for (RefIdMatcher vRef : fSubRefsIdMatchers) {
        vRef.resolveRef(vAnFinder, pDict);
      }
    }
  }

  /**
   * Pour factoriser la recherche de l'analyseur
   */
  public static abstract class MatcherAbstract implements IAnalyzerMatcher {
    /**
     * Written directly by MatcherHolder and createAnalyzer, as well as through setAnalyzer.
     */
    protected IDiffAnalyzer fAnalyzer;

    @Override
    public IDiffAnalyzer getAnalyzer() {
      return fAnalyzer;
    }

    /**
     * Returns this so creation and assignment can be chained.
     */
    public IAnalyzerMatcher setAnalyzer(IDiffAnalyzer pAnalyzer) {
      fAnalyzer = pAnalyzer;
      return this;
    }
  }

  /**
   * Matcher acceptant tous les noeuds.
   */
  public static class DefaultMatcher extends MatcherAbstract {
    public DefaultMatcher() {
    }

    /**
     * Used for the catch-all matchers appended at the end of diffConfig.
     */
    public DefaultMatcher(IDiffAnalyzer pAnalyzer) {
      fAnalyzer = pAnalyzer;
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      return true;
    }
  }

  /**
   * Plusieurs noms de même type (contient donc un tableau des paires ns lName acceptées)
   */
  public static class NamesMatcher extends MatcherAbstract {
    /**
     * Flat pairs: the namespace at even indexes, the local name at the following odd index. A null
     * in either slot means any.
     */
    protected String[] fCouplesNsLName;

    /**
     * Values are interned because isMatch compares them by identity. The list must have an even
     * size, or isMatch reads past the end of the array.
     */
    public NamesMatcher(List<String> pCouplesNsLName) {
      fCouplesNsLName = new String[pCouplesNsLName.size()];
      for (int i = 0; i < fCouplesNsLName.length; i++) {
        String vStr = pCouplesNsLName.get(i);
        fCouplesNsLName[i] = vStr != null ? vStr.intern() : null;
      }
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      // Steps two slots per pair and returns on the first hit. For example, the pair (null, null)
      // from "*:*" matches every node, (ns, null) matches any name in ns, and (null, "a") matches
      // "a" in any namespace.
      for (int i = 0; i < fCouplesNsLName.length;) {
        String vNs = fCouplesNsLName[i++];
        String vLName = fCouplesNsLName[i++];
        if (vNs != null) {
          if (vLName == null) {
            if (pNode.getNs() == vNs) return true;
          } else {
            if (pNode.getLName() == vLName && pNode.getNs() == vNs) return true;
          }
        } else {
          if (vLName == null) return true;
          else {
            if (pNode.getLName() == vLName) return true;
          }
        }
      }
      return false;
    }
  }

  public static class LNameMatcher extends MatcherAbstract {
    protected String fLName;
    protected String fNs;

    /**
     * pLName must not be null. A null namespace leaves fNs null, and the namespace is then not
     * checked at all.
     */
    public LNameMatcher(String pLName, String pNs) {
      fLName = pLName.intern();
      if (pNs != null) {
        fNs = pNs.intern();
      }
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      // Identity comparison, so a match needs the node's names to be the same interned string
      // instances.
      if (fNs != null) return pNode.getLName() == fLName && pNode.getNs() == fNs;
      else return pNode.getLName() == fLName;
    }
  }

  public static class NsMatcher extends MatcherAbstract {
    protected String fNs;

    public NsMatcher(String pNs) {
      // pNs must not be null, because it is interned.
      fNs = pNs.intern();
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      return pNode.getNs() == fNs;
    }
  }

  public static class QnameMatcher extends MatcherAbstract {
    protected String fQName;

    public QnameMatcher(String pQName) {
      fQName = pQName.intern();
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      // Compares the whole prefixed name, so the same namespace under another prefix does not
      // match.
      return pNode.getQName() == fQName;
    }
  }

  /**
   * Appel dynamique la classe fourni pour faire le Match
   */
  public static class CustomMatcher extends MatcherAbstract {
    protected IDiffCustomAnalyzerMatcher fMatcher;

    @SuppressWarnings("unchecked")
    public CustomMatcher(String pCustomClass, Attributes pAtts, SaxNsResolver pNsResolver) {
      try {
        Class<IDiffCustomAnalyzerMatcher> vClassMatcher = (Class<IDiffCustomAnalyzerMatcher>)Class.forName(pCustomClass);
        fMatcher = vClassMatcher.newInstance();
        fMatcher.initFromXml(pAtts, pNsResolver);

      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Instantiate custom matcher faield : " + pCustomClass);
      }
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      return fMatcher.isMatch(pNode);
    }
  }

  /**
   * Pour les références d'analyseurs, dans le contexte ou dans d'autres key.
   */
  public static class RefIdMatcher implements IAnalyzerMatcher {
    /**
     * Placeholder that never matches and has no analyzer. It copies the holder's type and
     * childOnly so that the replacement targets the same list it was registered in.
     */
    protected short fNodeType;
    protected boolean fChildOnly;
    protected String fRefId;

    public RefIdMatcher(MatcherHolder pNewHolder, String pRefId) {
      fNodeType = pNewHolder.fNodeType;
      fChildOnly = pNewHolder.fChildOnly;
      fRefId = pRefId;
    }

    @Override
    public boolean isMatch(IDiffNode pNode) {
      return false;
    }

    @Override
    public IDiffAnalyzer getAnalyzer() {
      return null;
    }

    /**
     * An unknown id is only logged, and the placeholder stays in place, matching nothing.
     */
    public void resolveRef(DiffSchema pSchema, Map<String, IAnalyzerMatcher> pHolderDic) {
      IAnalyzerMatcher vMatcher = pHolderDic.get(fRefId);
      if (vMatcher != null) {
        pSchema.replaceAnalyzerMatcher(fNodeType, fChildOnly, this, vMatcher);
      } else {
        LogMgr.publishException("DiffConfig : Matcher with refId not found : " + fRefId);
      }
    }
  }

  /**
   * Pour tokeniser les éléments du type ns:lname|ns:lname|ns:lname|ns:lname|ns:lname
   */
  public static List<String> parseNames(String pNames, SaxNsResolver pNsResolver) {
    // Trace of "p:a|*:b|c": the first token gives (ns of p, "a"), the second gives (null, "b"),
    // and the third, which has no colon, gives (default ns, "c"). The result has six entries.
    List<String> vCouplesNsLName = new ArrayList<String>();
    int vStartQName = 0;
    do {
      int vEnd = pNames.indexOf('|', vStartQName);
      // Searches backward from the '|', so a colon found before the token start belongs to an
      // earlier token and is discarded.
      int vSep = pNames.lastIndexOf(':', vEnd < 0 ? pNames.length() : vEnd);
      if (vSep < vStartQName) {
        vSep = -1;
      }
      String vLName;
      if (vSep < 0) {
        vCouplesNsLName.add(pNsResolver.getNsForPrefix(""));
        vLName = pNames.substring(vStartQName, vEnd < 0 ? pNames.length() : vEnd);
      } else {
        if (vStartQName == vSep - 1 && pNames.charAt(vStartQName) == '*') {
          vCouplesNsLName.add(null); // * ns
        } else if (pNames.charAt(vStartQName) == '{') {
          // The form is "{uri}:lname": the last colon is the separator and vSep - 1 drops the '}'.
          // This is why a uri may itself contain colons.
          vCouplesNsLName.add(pNames.substring(vStartQName + 1, vSep - 1).intern());
        } else {
          vCouplesNsLName.add(pNsResolver.getNsForQname(pNames, vStartQName, vSep));
        }
        vLName = pNames.substring(vSep + 1, vEnd < 0 ? pNames.length() : vEnd);
      }
      if (vLName.length() == 1 && vLName.charAt(0) == '*') {
        vCouplesNsLName.add(null);// * lname
      } else {
        vCouplesNsLName.add(vLName);
      }
      // After the last token vEnd is -1, so the start becomes 0 and the loop stops.
      vStartQName = vEnd + 1;
    } while (vStartQName > 0);
    return vCouplesNsLName;
  }

  /**
   * Factory pour créer le {@link IAnalyzerMatcher} en fonction des attributs du tag.
   */
  public static IAnalyzerMatcher parseAnalyzerMatcher(Attributes pAttributes, SaxNsResolver pNsResolver) {
    // Checked in this order: name, names, lname with ns, qname, ns, customMatcher. A null return
    // lets the caller fall back to refId or match-all. Example: name="p:a" gives LNameMatcher("a",
    // ns of p).
    String vName = pAttributes.getValue("name");
    if (vName != null) {
      int vSep = vName.indexOf(':');
      if (vSep < 0) return new LNameMatcher(vName, pNsResolver.getNsForPrefix("")); // lname avec ns par défaut
      else return new LNameMatcher(vName.substring(vSep + 1), pNsResolver.getNsForQname(vName, 0, vSep)); // qname
    } else {
      String vNames = pAttributes.getValue("names");
      if (vNames != null) {
        List<String> vCouplesNsLName = parseNames(vNames, pNsResolver);
        return new NamesMatcher(vCouplesNsLName);
      } else {
        String vLName = pAttributes.getValue("lname");
        if (vLName != null) {
          return new LNameMatcher(vLName, pAttributes.getValue("ns")); // cas : avec lname et ns
        } else {
          String vQName = pAttributes.getValue("qname");
          if (vQName != null) return new QnameMatcher(vQName);
          else {
            String vNs = pAttributes.getValue("ns");
            if (vNs != null) return new NsMatcher(vNs);
            else {
              String vCustom = pAttributes.getValue("customMatcher");
              if (vCustom != null) return new CustomMatcher(vCustom, pAttributes, pNsResolver);
              else return null;
            }
          }
        }
      }
    }
  }

  public DiffConfigSaxHandler(DiffEngine pEngine) {
    fEngine = pEngine;
    fContextFinder = new DiffSchema();
    fEngine.setAnalyzerFinder(fContextFinder);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Tags are compared by identity with literals, which requires the parser to hand over interned
    // local names. The method always returns false.
    if (pLocalName == TAG_DIFFCONFIG) {
    } else if (pLocalName == "contextAnalyzers") {
      fInContext = true;
    } else if (pLocalName == "analyzer") {
      // Applies to the innermost open holder, and the type attribute is a class name. An analyzer
      // tag outside every element tag fails because the stack is empty.
      createAnalyzer(getCurrentHolder(), pAttributes.getValue("type"), pAttributes);
    } else if (pLocalName == "bag") {
      getCurrentHolder().addContainer(EContainerType.bag);
    } else if (pLocalName == "seq") {
      getCurrentHolder().addContainer(EContainerType.sequence);
    } else if (pLocalName == "alt") {
      getCurrentHolder().addContainer(EContainerType.alternative);
    } else {
      // Unrecognized tags create no holder, so nothing is pushed and their end tags pop nothing.
      MatcherHolder vNewHolder = null;
      if (pLocalName == "elt") {
        vNewHolder = new MatcherHolder((short) 1, false);
      } else if (pLocalName == "eltChild") {
        vNewHolder = new MatcherHolder((short) 1, true);
      } else if (pLocalName == "attr") {
        vNewHolder = new MatcherHolder((short) 2, false);
      } else if (pLocalName == "attrChild") {
        vNewHolder = new MatcherHolder((short) 2, true);
      } else if (pLocalName == "text") {
        vNewHolder = new MatcherHolder((short) 3, false);
      } else if (pLocalName == "textChild") {
        vNewHolder = new MatcherHolder((short) 3, true);
      } else if (pLocalName == "comment") {
        vNewHolder = new MatcherHolder((short) 8, false);
      } else if (pLocalName == "commentChild") {
        vNewHolder = new MatcherHolder((short) 8, true);
      } else if (pLocalName == "pi") {
        vNewHolder = new MatcherHolder((short) 7, false);
      } else if (pLocalName == "piChild") {
        vNewHolder = new MatcherHolder((short) 7, true);
      } else if (pLocalName == "document") {
        vNewHolder = new MatcherHolder((short) 9, false);
      }
      if (vNewHolder != null) {
        vNewHolder.fMatcher = parseAnalyzerMatcher(pAttributes, fNsResolver);
        if (vNewHolder.fMatcher == null) {
          String vRefId = pAttributes.getValue("refId");
          if (vRefId != null) {
            // An earlier id reuses the same matcher instance, so the analyzer assigned to it is
            // shared. An unknown id becomes a placeholder resolved at the end of diffConfig.
            IAnalyzerMatcher vM = fMatcherDic.get(vRefId);
            if (vM != null) vNewHolder.fMatcher = vM;
            else vNewHolder.fMatcher = new RefIdMatcher(vNewHolder, vRefId);
          } else {
            vNewHolder.fMatcher = new DefaultMatcher();
          }
        }
        String vId = pAttributes.getValue("id");
        // Registered even for a match-all or placeholder matcher, so later refs get exactly that
        // object.
        if (vId != null) {
          fMatcherDic.put(vId, vNewHolder.fMatcher);
        }
        // Nested holders go to their parent, and top-level ones go to the root only inside
        // contextAnalyzers. A holder that fits neither case is still pushed and gets an analyzer,
        // but is registered nowhere.
        if (fStackHolders.size() > 0) {
          MatcherHolder vParent = getCurrentHolder();
          vParent.addSubMatcher(vNewHolder, fHoldersWithSubRefIds);
        } else if (fInContext) {
          fContextFinder.addAnalyzerMatcher(vNewHolder.fNodeType, vNewHolder.fChildOnly, vNewHolder.fMatcher);
          if (vNewHolder.fMatcher.getClass() == RefIdMatcher.class) {
            if (fRefIdsMatcherFromContext == null) fRefIdsMatcherFromContext = new ArrayList<RefIdMatcher>();
            fRefIdsMatcherFromContext.add((RefIdMatcher)vNewHolder.fMatcher);
          }
        }
        // Pushed before its analyzer is created, so nested element, container and analyzer tags
        // attach to this holder.
        fStackHolders.add(vNewHolder);
        String vTypeAn = pAttributes.getValue("analyzer");
        // Shorthand for a nested analyzer tag that has a type attribute.
        if (vTypeAn != null) createAnalyzer(vNewHolder, vTypeAn, pAttributes);
      }
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_DIFFCONFIG) {
      // Refs are resolved before defaults are added, so isDefaultMatcherNeeded sees the final
      // lists.
      if (fHoldersWithSubRefIds != null) {
        for (MatcherHolder vHolder : fHoldersWithSubRefIds) {
          vHolder.resolveRefMatchers(fMatcherDic);
        }
      }
      if (fRefIdsMatcherFromContext != null) {
        for (RefIdMatcher vMatcher : fRefIdsMatcherFromContext) {
          vMatcher.resolveRef(fContextFinder, fMatcherDic);
        }
      }
      // A default is appended only when no list exists or its last entry is not already a
      // DefaultMatcher. A user catch-all declared last therefore suppresses the default.
      if (isDefaultMatcherNeeded((short) 9)) fContextFinder.addAnalyzerMatcher((short) 9, false, new DefaultMatcher(new DocumentAnalyzer()));
      if (isDefaultMatcherNeeded((short) 1)) fContextFinder.addAnalyzerMatcher((short) 1, false, new DefaultMatcher(new EltHomonymAnalyzer()));
      if (isDefaultMatcherNeeded((short) 3)) fContextFinder.addAnalyzerMatcher((short) 3, false, new DefaultMatcher(new TextAnalyzer()));
      if (isDefaultMatcherNeeded((short) 8)) fContextFinder.addAnalyzerMatcher((short) 8, false, new DefaultMatcher(new CommentAnalyzer()));
      if (isDefaultMatcherNeeded((short) 2)) fContextFinder.addAnalyzerMatcher((short) 2, false, new DefaultMatcher(new AttrAnalyzer()));
      // no default analyzer is registered for processing instructions
      if (isDefaultMatcherNeeded((short) 7)) {
      }
    } else if (pLocalName == "elt" || pLocalName == "eltChild" || pLocalName == "attr" || pLocalName == "attrChild" || pLocalName == "text" || pLocalName == "textChild" || pLocalName == "comment" || pLocalName == "commentChild"
      || pLocalName == "pi" || pLocalName == "piChild" || pLocalName == "document") {
      // Closing fills in a default analyzer if none was set, after all children have been
      // attached.
      MatcherHolder vHolder = fStackHolders.remove(fStackHolders.size() - 1);
      vHolder.ensureAnalyzerInited();
    } else if (pLocalName == "bag" || pLocalName == "seq" || pLocalName == "alt") {
      // Container tags pair with the holder that is still current, so they must close inside that
      // holder's element.
      getCurrentHolder().popContainer();
    } else if (pLocalName == "contextAnalyzers") {
      fInContext = false;
    }
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    fNsResolver.startPrefixMapping(pPrefix, pUri);
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fNsResolver.endPrefixMapping(pPrefix);
  }

  protected boolean isDefaultMatcherNeeded(short pNodeType) {
    // Only the childOnly=false list is checked, and only its last entry.
    List<IAnalyzerMatcher> vList = fContextFinder.getAnalyzers(pNodeType, false);
    if (vList == null) return true;
    else {
      return vList.get(vList.size() - 1).getClass() != DefaultMatcher.class;
    }
  }

  protected MatcherHolder getCurrentHolder() {
    // Precondition: a holder is open, or this throws IndexOutOfBoundsException.
    return fStackHolders.get(fStackHolders.size() - 1);
  }

  @SuppressWarnings("unchecked")
  protected void createAnalyzer(MatcherHolder pHolder, String pType, Attributes pAttributes) {
    IDiffAnalyzer vAn = null;
    try {
      if (pType != null) {
        Class<IDiffAnalyzer> vC = null;
        vC = (Class<IDiffAnalyzer>)Class.forName(pType);
        vAn = vC.newInstance();
      } else {
        pHolder.ensureAnalyzerInited();
        vAn = pHolder.fMatcher.getAnalyzer();
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "DiffConfig : analyzer not found : " + pType);
    }
    try {
      ((MatcherAbstract)pHolder.fMatcher).fAnalyzer = vAn;
      if (vAn instanceof IDiffAnalyzerInitFromXml) {
        // A returned handler is given the XML reader so that it processes the analyzer tag's
        // children in place of this handler.
        IFragmentSaxHandler vHandler = ((IDiffAnalyzerInitFromXml)vAn).initFromXml(pAttributes, fNsResolver);
        if (vHandler != null) {
          vHandler.initSaxHandlerForChildren(getXMLReader());
        }
      }
    } catch (Exception e1) {
      LogMgr.publishException(e1, "DiffConfig : analyzer init failed : " + pType);
    }
  }

}
