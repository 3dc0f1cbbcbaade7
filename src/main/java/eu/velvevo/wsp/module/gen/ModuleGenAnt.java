/*
 * Generation module for an item type that publishes through Ant generators. The Loader reads
 * "code" and "pub" from the single root element and registers the module on the type.
 * createContext builds an agent context whose provider binds the root-generation alias to the root
 * item's agent bag. popStaticGenerator and freeStaticGenerator share a pool of AntGenerator
 * instances bound to the publication folder; both are synchronized on the module. A popped
 * generator comes back to the pool only through freeStaticGenerator.
 */
package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.ant.AntGenerator;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.ContextAgt;
import eu.velvevo.core.agt.impl.CtxAdapterAgtInputs;
import eu.velvevo.core.agt.impl.CtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Module de génération d'un type d'item par le générateur Ant (AntGenerator), déclaré par :
 * 
 * <pre>
 * &lt;module type="eu.velvevo.wsp.module.gen.ModuleGenAnt$Loader" code="gen_&lt;type&gt;" pub="dossier de publication (relatif à la définition du type)"/&gt;
 * </pre>
 * 
 * Le dossier de publication contient le build.xml. L'agent racine de la génération ("@;") est l'agent principal de l'item
 * racine.
 */
public class ModuleGenAnt extends HModule implements IModuleGen {

  /**
   * Resolved from the node of the type's item holder; set only by Loader, which rejects null.
   */
  protected String fPubPath = null;

  /** Générateurs libres. */
  protected List<IGeneratorStatic> fFreeGenerators = new ArrayList<IGeneratorStatic>();

  public ModuleGenAnt(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  @Override
  public IContext createContext(IItemDef pRootItem, ISkin pSkin, IDialog pDialog) throws Exception {
    // The root item's node is looked up by its uri in its own workspace, and it must carry the
    // agent bag aspect or creation throws.
    ISrcNode vSrc = pRootItem.getWorkspace().findNodeByUri(pRootItem.getSrcUri());
    ICachedObjectAspect vBagCache = vSrc.getAspect(IAgtBag.AGTBAG_ASPECT_TYPE);
    if (vBagCache == null) throw LogMgr.newException("Item '%s' has no agents.", pRootItem.getSrcUri());
    CtxAdapterAgtProvider vAgtProvider = new CtxAdapterAgtProvider(pRootItem.getWorkspace().findNodeByUri("").getAspect(IAgtProvider.AGTPROVIDER_ASPECT_TYPE));
    // The bag is fetched with the refresh flag forced to true on each context creation, whereas
    // ModuleBsBinding follows sCheckRefreshBs.
    vAgtProvider.putAliasForAgtBag(ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, (IAgtBag) vBagCache.getCachedObject(IAgtBag.AGTBAG_ASPECT_TYPE, true));
    // With no dialog the context gets a null parent context; every context gets its own
    // CtxAdapterAgtInputs.
    ContextAgt vContext = new ContextAgt(pDialog != null ? pDialog.getContext() : null);
    vContext.setAgtProvider(vAgtProvider);
    vContext.setAgtDatas(new CtxAdapterAgtInputs());
    return vContext;
  }

  @Override
  public synchronized IGeneratorStatic popStaticGenerator() throws Exception {
    // Reuses the most recently freed generator first. Example: freeing A then B makes the next
    // pops return B, then A, then a newly built generator.
    if (!fFreeGenerators.isEmpty()) return fFreeGenerators.remove(fFreeGenerators.size() - 1);
    // The path is resolved only when a new generator is needed, so a missing folder shows up only
    // when the pool is empty.
    ISrcNode vPubRoot = SrcFeaturePaths.findNodeByPath(((IItemType) fType).getItemHolder().getSrcNode(), fPubPath, true);
    // A folder whose content status is not 2 is rejected with the same exception as a missing one.
    if (vPubRoot == null || vPubRoot.getContentStatus() != 2) throw LogMgr.newException("Publication folder '%s' of generator '%s' not found.", fPubPath, fCdModule);
    AntGenerator vGen = new AntGenerator();
    vGen.setPubRoot(vPubRoot);
    return vGen;
  }

  @Override
  public synchronized void freeStaticGenerator(IGeneratorStatic pGenerator) {
    // The contains check keeps the same generator from being pooled twice, so two callers cannot
    // pop one instance at once.
    if (!fFreeGenerators.contains(pGenerator)) fFreeGenerators.add(pGenerator);
  }

  @Override
  public List<ISkin> listSkins() throws Exception {
    // No skins are offered, and createContext does not read pSkin.
    return Collections.emptyList();
  }

  /** Chargeur du module (voir la classe). */
  public static class Loader extends HModuleLoader {

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Only the root element is handled; every child element returns false.
      if (!isRootElt()) return false;
      String vCode = pAttributes.getValue("code");
      if (vCode == null) throw LogMgr.newException("Attribute 'code' of a generator module is missing.");
      ModuleGenAnt vModule = new ModuleGenAnt(fType, vCode);
      vModule.fPubPath = pAttributes.getValue("pub");
      if (vModule.fPubPath == null) throw LogMgr.newException("Attribute 'pub' of generator module '%s' is missing.", vCode);
      // Registered only after both attributes have been checked, so a failing declaration
      // registers nothing.
      fType.setModule(vCode, vModule);
      return true;
    }
  }
}
