/*
 * Builds an item type lazily from XML definitions and serves its modules, under the object's own
 * lock. The first call that needs compiled state runs xEnsureCompiled. It parses the holder's
 * definition through DefSaxHandler; an fsParent element there makes the parent type parse its own
 * definition into this same target, recursively. Overlays are parsed next, and then every module
 * is linked. Module loaders created for each module element register their modules through
 * setModule, which files them by code or, when the element carries sgn, by signature. xReset drops
 * all compiled state, so the next accessor compiles again.
 */
package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Type d'item d'un atelier, défini par un item (son holder, un "ss" dérivé de root.ss.xml). Le type est compilé au premier accès
 * à ses modules : la définition du type parent (fsParent) est lue d'abord, puis celle du holder, puis les surcharges déclarées par
 * le type d'atelier. Définition :
 * 
 * <pre>
 * &lt;... (élément racine quelconque)&gt;
 *   &lt;fsParent uri="/~system/xxx.ss.xml"/&gt;                      (ou espace="" code="")
 *   &lt;bdp classSignature="" contentStatus="file|folder"&gt;
 *     &lt;enregistrement codeModule=""/&gt; &lt;identification codeModule=""/&gt; &lt;renommage codeModule=""/&gt;
 *   &lt;/bdp&gt;
 *   &lt;module type="classe du chargeur (HModuleLoader)" code="" [sgn="signature"]&gt;...&lt;/module&gt;
 * &lt;/...&gt;
 * </pre>
 * <p>
 * Un module déclaré avec un attribut sgn ne sert qu'aux items (ou sous-items) de cette signature ({@link #getSgnModule}).
 * </p>
 */
public class ItemType implements IItemType.IItemTypeInternal {

  /**
   * Local names matched by DefSaxHandler in the definition and overlay XML.
   */
  public static final String TAG_PARENT = "fsParent";
  public static final String TAG_PARENT_ATT_URI = "uri";
  public static final String TAG_PARENT_ATT_SPACE = "espace";
  public static final String TAG_PARENT_ATT_CODE = "code";
  public static final String TAG_BDP = "bdp";
  public static final String TAG_BDP_ATT_SIGNATURE = "classSignature";
  public static final String TAG_BDP_ATT_CONTENTSTATUS = "contentStatus";
  public static final String TAG_SAVE = "enregistrement";
  public static final String TAG_IDENTIF = "identification";
  public static final String TAG_RENAME = "renommage";
  public static final String TAG_XXX_ATT_CODEMODULE = "codeModule";
  public static final String TAG_MODULE = "module";
  public static final String TAG_MODULE_ATT_SGN = "sgn";

  /** Statuts de compilation. */
  public static final int COMPIL_NOTDONE = 0;
  public static final int COMPIL_OK = 1;
  public static final int COMPIL_WARNING = 2;
  /**
   * Stays in place once set: addCompilProblem never downgrades an error to a warning.
   */
  public static final int COMPIL_ERROR = -1;

  /**
   * Resolves parent type URIs, both in isTypeDerivedFrom and when an fsParent element is parsed.
   */
  protected IHWorkspace fWsp;

  protected IItem fItemHolder;

  /** Surcharges (XML) lues après la définition du holder, null si aucune. */
  protected String[] fOverlays;

  /** Modules par code, null tant que le type n'est pas compilé. */
  protected Map<String, IHModule> fModules = null;

  /** Modules propres à une signature : signature -> (code -> module). */
  protected Map<String, Map<String, IHModule>> fSgnModules = null;

  /** Signature dont les modules sont en cours de chargement (attribut sgn du tag module), null sinon. */
  protected String fLoadingSgn = null;

  /**
   * Direct parent only; it is set solely while this type itself is compiled, never by ancestors
   * parsed into it.
   */
  protected String fUriParent = null;

  /**
   * Each classSignature read overwrites the previous one. Since the parent is parsed when fsParent
   * is met, later holder elements and then overlays win.
   */
  protected String fSignature = null;

  /**
   * 1 means file, 2 means folder; this value is kept when no bdp element gives contentStatus.
   */
  protected int fItemContentStatus = 1;

  /**
   * Codes looked up in fModules by getModuleSave, getModuleIdentif and getModuleRename; a null
   * code makes those getters return null.
   */
  protected String fCdModuleSave = null;
  protected String fCdModuleIdentif = null;
  protected String fCdModuleRename = null;

  /**
   * Replaced, not cleared, by xReset, so iterators already handed out by getCompilProblems stay on
   * their own copy.
   */
  protected List<IItemProblem> fCompilProblems = new ArrayList<IItemProblem>();

  protected int fCompilStatus = COMPIL_NOTDONE;

  public ItemType(IHWorkspace pWsp, IItem pItemHolder, String[] pOverlays) {
    fWsp = pWsp;
    fItemHolder = pItemHolder;
    fOverlays = pOverlays;
  }

  @Override
  public IItemDef getItemHolder() {
    return fItemHolder;
  }

  @Override
  public synchronized String getSignatureType() throws Exception {
    xEnsureCompiled();
    return fSignature;
  }

  @Override
  public boolean isTypeDerivedFrom(String pUriType) {
    // The holder URI test needs no compilation; only the parent walk does.
    if (pUriType == null) return false;
    if (pUriType.equals(fItemHolder.getSrcUri())) return true;
    String vUriParent;
    // The lock is released before recursing into the parent, so a thread never holds two type
    // locks along the chain. The vParent != this test stops a type naming itself from looping.
    synchronized (this) {
      xEnsureCompiled();
      vUriParent = fUriParent;
    }
    if (vUriParent == null) return false;
    IItemType vParent = fWsp.hGetItemType(vUriParent);
    return vParent != null && vParent != this && vParent.isTypeDerivedFrom(pUriType);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T extends IHModule> T getModule(String pCdModule) {
    xEnsureCompiled();
    return pCdModule != null ? (T) fModules.get(pCdModule) : null;
  }

  @Override
  public synchronized IHModule getSgnModule(String pName, String pSgn) {
    xEnsureCompiled();
    // Signature-specific modules shadow the type's module of the same name. For example, with sgn
    // "x" declaring code "edit", getSgnModule("edit","x") returns that module and
    // getSgnModule("edit","y") falls back to fModules.
    if (pSgn != null && fSgnModules != null) {
      Map<String, IHModule> vModules = fSgnModules.get(pSgn);
      if (vModules != null) {
        IHModule vModule = vModules.get(pName);
        if (vModule != null) return vModule;
      }
    }
    return pName != null ? fModules.get(pName) : null;
  }

  @Override
  public synchronized IHModule getModuleByClass(Class<?> pClass) {
    xEnsureCompiled();
    // Searches only type-wide modules in declaration order; signature modules are ignored.
    for (IHModule vModule : fModules.values()) {
      if (pClass.isInstance(vModule)) return vModule;
    }
    return null;
  }

  @Override
  public IHModuleSave getModuleSave() {
    return this.<IHModuleSave> getModule(xCdModuleSave());
  }

  @Override
  public IHModuleRename getModuleRename() {
    return this.<IHModuleRename> getModule(xCdModuleRename());
  }

  @Override
  public IHModuleIdentif getModuleIdentif() {
    return this.<IHModuleIdentif> getModule(xCdModuleIdentif());
  }

  protected synchronized String xCdModuleSave() {
    xEnsureCompiled();
    return fCdModuleSave;
  }

  protected synchronized String xCdModuleRename() {
    xEnsureCompiled();
    return fCdModuleRename;
  }

  protected synchronized String xCdModuleIdentif() {
    xEnsureCompiled();
    return fCdModuleIdentif;
  }

  @Override
  public synchronized void setModule(String pCdModule, IHModule pModule) {
    // Modules are routed by fLoadingSgn, which DefSaxHandler sets from the sgn attribute while a
    // module element is being read. Without sgn they go to fModules, which only exists while
    // compiling. A repeated code replaces the earlier module but keeps its original position in
    // the LinkedHashMap.
    if (fLoadingSgn != null) {
      if (fSgnModules == null) fSgnModules = new HashMap<String, Map<String, IHModule>>();
      Map<String, IHModule> vModules = fSgnModules.get(fLoadingSgn);
      if (vModules == null) {
        vModules = new LinkedHashMap<String, IHModule>();
        fSgnModules.put(fLoadingSgn, vModules);
      }
      vModules.put(pCdModule, pModule);
    } else {
      fModules.put(pCdModule, pModule);
    }
  }

  @Override
  public synchronized void addCompilProblem(IItemProblem pProblem) {
    fCompilProblems.add(pProblem);
    // Problems of type "Error" force COMPIL_ERROR; any other type only yields COMPIL_WARNING.
    // Warning then error gives -1, and error then warning still gives -1.
    if (IItemProblemTypes.ERROR.equals(pProblem.getProblemType())) fCompilStatus = COMPIL_ERROR;
    else if (fCompilStatus != COMPIL_ERROR) fCompilStatus = COMPIL_WARNING;
  }

  @Override
  public synchronized int getCompilStatus() {
    xEnsureCompiled();
    return fCompilStatus;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public synchronized Iterator getCompilProblems() {
    xEnsureCompiled();
    // Returns an iterator over a snapshot, so later problems added during a recompile are not seen
    // by the caller.
    return new ArrayList<IItemProblem>(fCompilProblems).iterator();
  }

  @Override
  public synchronized int getItemContentStatus() {
    xEnsureCompiled();
    return fItemContentStatus;
  }

  @Override
  public synchronized void compilAgain() throws Exception {
    // Recompiles at once, unlike resetType and removeType, which only drop the state and leave
    // compilation to the next accessor.
    xReset();
    xEnsureCompiled();
  }

  @Override
  public synchronized void resetType() throws Exception {
    xReset();
  }

  @Override
  public synchronized void removeType() throws Exception {
    xReset();
  }

  protected void xReset() {
    fModules = null;
    fSgnModules = null;
    fLoadingSgn = null;
    fUriParent = null;
    fSignature = null;
    fItemContentStatus = 1;
    fCdModuleSave = null;
    fCdModuleIdentif = null;
    fCdModuleRename = null;
    fCompilProblems = new ArrayList<IItemProblem>();
    fCompilStatus = COMPIL_NOTDONE;
  }

  /**
   * Compile le type s'il ne l'est pas : définition du parent, du holder, puis surcharges ; enfin les modules sont liés. Un échec
   * est noté comme problème de compilation.
   */
  protected void xEnsureCompiled() {
    assert Thread.holdsLock(this);
    // fModules is set before parsing, so reentrant calls made during compilation return
    // immediately on partial state instead of recursing. A failed compilation also counts as done
    // until the next reset.
    if (fModules != null) return;
    fModules = new LinkedHashMap<String, IHModule>();
    // Set before parsing so that problems reported during compilation can lower it to warning or
    // error.
    fCompilStatus = COMPIL_OK;
    try {
      // If the holder definition fails, the outer catch skips the overlays and module linking.
      xParseDefinitionInto(this);
      if (fOverlays != null) for (String vOverlay : fOverlays) {
        if (vOverlay == null) continue;
        try {
          // Each overlay failure is recorded on its own, and the remaining overlays are still
          // read.
          xParseInto(this, new InputSource(new StringReader(vOverlay)));
        } catch (Exception e) {
          addCompilProblem(new ItemProblem(IItemProblemTypes.ERROR, "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", LogMgr.getMessage(e).readAsTextFormat(true)));
        }
      }
      // Iterating over a copy keeps the loop valid if linking registers further modules through
      // setModule.
      for (IHModule vModule : new ArrayList<IHModule>(fModules.values())) {
        vModule.wLinkModules();
      }
      if (fSgnModules != null) for (Map<String, IHModule> vModules : fSgnModules.values()) {
        for (IHModule vModule : vModules.values())
          vModule.wLinkModules();
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Compiling item type %s failed.", fItemHolder.getSrcUri());
      addCompilProblem(new ItemProblem(IItemProblemTypes.ERROR, "system.echecCompilation", "Echec à la compilation du type d'item.", LogMgr.getMessage(e).readAsTextFormat(true)));
    }
  }

  /**
   * Lit la définition de ce type dans pTarget (ce type ou un type dérivé qui hérite de lui) : la définition du parent de ce type
   * est lue d'abord.
   */
  protected void xParseDefinitionInto(ItemType pTarget) throws Exception {
    ISrcNode vSrc = fItemHolder.getSrcNode();
    InputStream vIn = vSrc != null ? vSrc.newInputStream(false) : null;
    // A holder with no source node, or one whose stream cannot be opened, is reported as a
    // compilation error by xEnsureCompiled.
    if (vIn == null) throw LogMgr.newException("Item type definition not found : %s", fItemHolder.getSrcUri());
    try {
      xParseInto(pTarget, new InputSource(vIn));
    } finally {
      vIn.close();
    }
  }

  protected void xParseInto(ItemType pTarget, InputSource pInput) throws Exception {
    // The reader is borrowed from a shared pool and must be returned even if parsing throws.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      DefSaxHandler vHandler = new DefSaxHandler(pTarget);
      vHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(pInput);
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /**
   * Lit une définition de type d'item dans fTarget.
   */
  protected class DefSaxHandler extends FragmentSaxHandlerBase {
    /**
     * Either the type being compiled or, when this handler belongs to an ancestor, the derived
     * type that inherits its definition.
     */
    protected ItemType fTarget;
    protected boolean fInBdp = false;

    DefSaxHandler(ItemType pTarget) {
      fTarget = pTarget;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // The root element's name is not checked; only its children are interpreted.
      if (isRootElt()) return true;
      if (pLocalName == TAG_PARENT) {
        String vUriParent = pAttributes.getValue(TAG_PARENT_ATT_URI);
        if (vUriParent == null) {
          String vSpace = pAttributes.getValue(TAG_PARENT_ATT_SPACE);
          String vCode = pAttributes.getValue(TAG_PARENT_ATT_CODE);
          // Builds the URI from espace and code: espace="sys" or "/sys" with code="t.ss.xml" gives
          // "/sys/t.ss.xml", and an empty or missing espace gives "/t.ss.xml". The uri attribute,
          // when present, takes precedence.
          if (vCode != null) vUriParent = (vSpace != null && vSpace.length() > 0 ? (vSpace.startsWith("/") ? vSpace : "/" + vSpace) : "") + "/" + vCode;
        }
        if (vUriParent == null) throw LogMgr.newException("Parent of item type is not specified.");
        // Seul le premier niveau (le type compilé lui-même) retient son parent direct.
        if (fTarget == ItemType.this) fTarget.fUriParent = vUriParent;
        IItemType vParent = fWsp.hGetItemType(vUriParent);
        if (!(vParent instanceof ItemType)) throw LogMgr.newException("Parent item type '%s' not found.", vUriParent);
        // Only a parent that resolves to the target itself is rejected here.
        if (vParent == fTarget) throw LogMgr.newException("Item type '%s' derives from itself.", vUriParent);
        ((ItemType) vParent).xParseDefinitionInto(fTarget);
      } else if (pLocalName == TAG_BDP) {
        fInBdp = true;
        String vSgn = pAttributes.getValue(TAG_BDP_ATT_SIGNATURE);
        if (vSgn != null) fTarget.fSignature = vSgn;
        String vContentStatus = pAttributes.getValue(TAG_BDP_ATT_CONTENTSTATUS);
        // Only "folder" gives 2; any other value, such as "file", gives 1.
        if (vContentStatus != null) fTarget.fItemContentStatus = "folder".equals(vContentStatus) ? 2 : 1;
      } else if (fInBdp && pLocalName == TAG_SAVE) {
        // Codes are only honoured inside bdp; the same tags elsewhere fall through to return
        // false.
        fTarget.fCdModuleSave = pAttributes.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fInBdp && pLocalName == TAG_IDENTIF) {
        fTarget.fCdModuleIdentif = pAttributes.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (fInBdp && pLocalName == TAG_RENAME) {
        fTarget.fCdModuleRename = pAttributes.getValue(TAG_XXX_ATT_CODEMODULE);
      } else if (pLocalName == TAG_MODULE) {
        String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
        if (vType == null) throw LogMgr.newException("Attribute 'type' of module '%s' is missing.", pAttributes.getValue(TAG_XXX_ATT_CODE));
        Object vLoader = Class.forName(vType).getDeclaredConstructor().newInstance();
        if (vLoader instanceof HModuleLoader) ((HModuleLoader) vLoader).setObjectType(fTarget);
        // Set before the loader takes over parsing, so setModule calls made while this element is
        // read land in the signature map.
        fTarget.fLoadingSgn = pAttributes.getValue(TAG_MODULE_ATT_SGN);
        ((IFragmentSaxHandler) vLoader).initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      } else {
        // Returns false for elements not handled here.
        return false;
      }
      return true;
    }

    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      if (pLocalName == TAG_BDP) fInBdp = false;
      else if (pLocalName == TAG_MODULE) fTarget.fLoadingSgn = null;
    }
  }

  /** Types de problèmes. */
  protected interface IItemProblemTypes {
    /**
     * Only ERROR is compared; any other problem type counts as a warning in addCompilProblem.
     */
    String ERROR = "Error";
    String WARNING = "Warning";
  }

  @Override
  public String toString() {
    return "<itemType uri=\"" + fItemHolder.getSrcUri() + "\"/>";
  }
}
