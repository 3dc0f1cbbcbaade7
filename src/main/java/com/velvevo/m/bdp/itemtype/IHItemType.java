package com.velvevo.m.bdp.itemtype;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import java.util.List;

/**
 * Type d'item de l'ancien modèle (items identifiés par espace et code, HItem) : lui-même un item de l'espace
 * "~system", défini par un fichier XML (fsParent, bdp, modules ; cf. XItemTypeSaxHandler) qui déclare ses modules.
 * Successeur : eu.velvevo.wsp.objecttype.IItemType.
 */
public interface IHItemType {

  /** L'id (entier) du type, porté par les items de ce type (HItemDef.fIdSs). */
  public int hGetId();

  /**
   * Space holding the type's definition item; together with hGetCode it forms the value returned
   * by hGetUri.
   */
  public String hGetSpace();

  public String hGetCode();

  /** L'uri du type (HQCode.hGetUri(espace, code)). */
  public String hGetUri();

  /** La signature par défaut des items de ce type (attribut classSignature). */
  public String hGetItemTypeSignature();

  /** Vrai si ce type est le type d'uri pUriSs ou en hérite (fsParent). */
  public boolean hIsDerivedFrom(String pUriSs) throws Exception;

  public IHWorkspace hGetWorkspace();

  public IHRepository hGetRepository();

  /** Le format du contenu des items de ce type (attribut "format" du type). */
  public String hGetContentFormat() throws Exception;

  /**
   * Looks up a module by the code under which the type's XML definition declares it.
   */
  public IHModule hGetModule(String pCdModule) throws Exception;

  /** Le module de ce nom adapté à la signature pSgn d'un item. */
  public IHModule hGetSgnModule(String pName, String pSgn) throws Exception;

  /** Ajoute à pTarget les modules du type qui sont des instances de pClass. */
  public void hListModulesByClass(List pTarget, Class pClass) throws Exception;

  /**
   * Shortcuts to the type's save and rename modules, among those returned by hGetModule.
   */
  public IHModuleSave hGetModuleSave() throws Exception;

  public IHModuleRename hGetModuleRename() throws Exception;
}
