package eu.velvevo.wsp.module.gen;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IItemDef;

import java.util.List;

/**
 * Module de génération d'un type d'item (code "gen_&lt;type de génération&gt;") : fournit les générateurs statiques qui
 * publient un item racine de ce type, et le contexte de leurs générations.
 */
public interface IModuleGen extends IHModule {

  /**
   * Contexte d'une génération de l'item racine pRootItem.
   *
   * @param pSkin habillage choisi (null : l'habillage par défaut du module).
   * @param pDialog dialogue à l'origine de la génération (son contexte et son utilisateur).
   */
  public IContext createContext(IItemDef pRootItem, ISkin pSkin, IDialog pDialog) throws Exception;

  /**
   * Un générateur statique libre (pris dans le pool du module, créé si aucun n'est libre).
   */
  public IGeneratorStatic popStaticGenerator() throws Exception;

  /**
   * Rend au pool un générateur obtenu par {@link #popStaticGenerator()}, une fois sa génération terminée.
   */
  public void freeStaticGenerator(IGeneratorStatic pGenerator);

  /**
   * Habillages proposés pour cette génération.
   */
  public List<ISkin> listSkins() throws Exception;
}
