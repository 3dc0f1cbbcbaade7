/*
 * Keeps, for one item type, the behavior sheet bindings read from the module declaration and
 * returns the ones that apply to a given context. The Loader builds the module on the root
 * element, registers it on the type, then appends one binding for each "bs" child in document
 * order. getBsList filters the list by context. Each binding then finds its sheet when asked, by
 * path from the node of the type's item holder, and reads it from that node's cached-object
 * aspect. fBindings is filled during loading and only read afterwards.
 */
package eu.velvevo.wsp.module.bsbinding;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Module des feuilles de comportement d'un type d'item, déclaré par :
 * 
 * <pre>
 * &lt;module type="eu.velvevo.wsp.module.bsbinding.ModuleBsBinding$Loader" code="bsBinding"&gt;
 *   &lt;bs uri="chemin de la feuille (relatif à la définition du type)" [context="code de contexte"]/&gt;
 * &lt;/module&gt;
 * </pre>
 * 
 * Une feuille sans contexte sert dans tous les contextes.
 */
public class ModuleBsBinding extends HModule implements IModuleBsBinding {

  /** Si true, les agents d'une feuille de comportement modifiée depuis leur création sont recréés. */
  public static boolean sCheckRefreshBs = true;

  /**
   * Filled only by Loader, in declaration order, which getBsList keeps.
   */
  protected List<BsBinding> fBindings = new ArrayList<BsBinding>();

  public ModuleBsBinding(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public List<IBsBinding> getBsList(String pContextCode) throws Exception {
    // A new list is built on each call, so callers may change it without touching fBindings.
    // Example: with (a, context "x") and (b, no context), getBsList("x") gives [a, b] and
    // getBsList("y") gives [b]. A null pContextCode keeps only the bindings that have no context.
    List<IBsBinding> vResult = new ArrayList<IBsBinding>(fBindings.size());
    for (BsBinding vBinding : fBindings) {
      if (vBinding.fContext == null || vBinding.fContext.equals(pContextCode)) vResult.add(vBinding);
    }
    return vResult;
  }

  /**
   * Inner, non-static class so that getBs can reach the enclosing module's fType; this is why
   * Loader creates it through fModule.new.
   */
  protected class BsBinding implements IBsBinding {
    protected String fUri;
    protected String fContext;

    @Override
    public String getBsUri() {
      return fUri;
    }

    @Override
    public IBehaviorSheet getBs() throws Exception {
      // The uri is resolved from the node of the type's item holder, so fType must be an IItemType
      // here.
      ISrcNode vFrom = ((IItemType) fType).getItemHolder().getSrcNode();
      ISrcNode vBsNode = SrcFeaturePaths.findNodeByPath(vFrom, fUri, true);
      // A missing node, or one whose content status is not 1, gives null with only a trace and no
      // exception.
      if (vBsNode == null || vBsNode.getContentStatus() != 1) {
        LogMgr.publishTrace("Behavior sheet not found : %s", fUri);
        return null;
      }
      ICachedObjectAspect vCache = vBsNode.getAspect(IBehaviorSheet.BS_ASPECT_TYPE);
      // Also null when the node has no behavior sheet aspect; sCheckRefreshBs is read on every
      // call.
      return vCache != null ? (IBehaviorSheet) vCache.getCachedObject(IBehaviorSheet.BS_ASPECT_TYPE, sCheckRefreshBs) : null;
    }
  }

  /** Chargeur du module (voir la classe). */
  public static class Loader extends HModuleLoader {
    protected ModuleBsBinding fModule = null;

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // The root element must come first, since fModule stays null until it is read.
      if (isRootElt()) {
        String vCode = pAttributes.getValue("code");
        if (vCode == null) vCode = "bsBinding";
        fModule = new ModuleBsBinding(fType, vCode);
        fType.setModule(vCode, fModule);
      } else if ("bs".equals(pLocalName)) {
        // The uri is checked before the binding is added, so a missing uri throws and leaves
        // fBindings unchanged.
        BsBinding vBinding = fModule.new BsBinding();
        vBinding.fUri = pAttributes.getValue("uri");
        vBinding.fContext = pAttributes.getValue("context");
        if (vBinding.fUri == null) throw LogMgr.newException("Attribute 'uri' of a behavior sheet binding is missing.");
        fModule.fBindings.add(vBinding);
      } else {
        return false;
      }
      return true;
    }
  }
}
