package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;

import java.util.Iterator;

/**
 * Type d'item : défini par un item de l'atelier (son "holder"), il fournit les modules qui traitent les items de ce type.
 */
public interface IItemType extends IObjectType {

  /**
   * Accès réservé à l'atelier qui gère le cycle de vie des types.
   */
  public interface IItemTypeInternal extends IItemType, IObjectType.IObjectTypeInternal {

    /** Le type doit être recompilé (un type dont il dérive a changé). */
    public void resetType() throws Exception;

    /** Le type est retiré de l'atelier. */
    public void removeType() throws Exception;
  }

  /** L'item qui définit ce type. */
  public IItemDef getItemHolder();

  /** Signature par défaut des items de ce type. */
  public String getSignatureType() throws Exception;

  /** True si ce type est pUriType ou en dérive. */
  public boolean isTypeDerivedFrom(String pUriType);

  /** Premier module de ce type qui est une instance de pClass, null si aucun. */
  public IHModule getModuleByClass(Class<?> pClass);

  /**
   * Module de nom pName à retenir pour un item (ou sous-item) de signature pSgn : le module déclaré pour cette signature
   * s'il existe, sinon celui du type. Null si aucun.
   */
  public IHModule getSgnModule(String pName, String pSgn);

  /**
   * Module whose code the type definition declares for saving. Null when none is declared or no
   * module has that code.
   */
  public IHModuleSave getModuleSave();

  /**
   * Module whose code the type definition declares for renaming. Null when none is declared or no
   * module has that code.
   */
  public IHModuleRename getModuleRename();

  /**
   * Module whose code the type definition declares for identification. Null when none is declared
   * or no module has that code.
   */
  public IHModuleIdentif getModuleIdentif();

  /** Statut de compilation du type. */
  public int getCompilStatus();

  /** Problèmes de compilation du type ({@link IItemProblem}). */
  @SuppressWarnings("rawtypes")
  public Iterator getCompilProblems();

  /** Statut de contenu attendu pour les items de ce type : 1 fichier, 2 dossier. */
  public int getItemContentStatus();

  /** Relance la compilation du type. */
  public void compilAgain() throws Exception;
}
