/*
 * Declares the permissions checked by the workspace generation dialog, one per dialog action and
 * one per option such as a custom destination or skin path. Each is fetched or created in the
 * global PermissionMgr under a "dialog.wspGen#..." key, is tied to an underlying generator, node
 * or pack permission, and applies to source nodes.
 */
package eu.velvevo.wsp.service.gen;

import com.velvevo.m.ge.generator.Gen_Perms;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.pack.Pack_Perms;

public interface SvcWspGen_Perms
{

  IPermission GetGenInfo = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#GetGenInfo",
    Gen_Perms.read_gen,
    ISrcNode.PERM_APPLY_ON);

  IPermission GetGenInfo_customDestPath = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#GetGenInfo.customDestPath",
    Gen_Perms.read_gen,
    ISrcNode.PERM_APPLY_ON);
    
  IPermission Generate = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#Generate",
    Gen_Perms.generate,
    ISrcNode.PERM_APPLY_ON);

  IPermission Generate_customDestPath = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#Generate.customDestPath",
    Gen_Perms.generate,
    ISrcNode.PERM_APPLY_ON);

  /**
   * Unlike the other generation options, a custom skin path is tied to node read permission rather
   * than to a generator permission.
   */
  IPermission Generate_customSkinPath = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#Generate.customSkinPath",
    Node_Perms.read_node,
    ISrcNode.PERM_APPLY_ON);

  IPermission Download = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#Download",
    Gen_Perms.read_gen,
    ISrcNode.PERM_APPLY_ON);

  IPermission Download_customDestPath = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#Download.customDestPath",
    Gen_Perms.read_gen,
    ISrcNode.PERM_APPLY_ON);

  /**
   * Installing a generation as a pack maps to the matching pack-install permission: one for skin
   * packs, one for workspace packs.
   */
  IPermission InstallGenAsPack_skinPack = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#InstallGenAsPack.skinPack",
    Pack_Perms.install_skinPack,
    ISrcNode.PERM_APPLY_ON);

  IPermission InstallGenAsPack_wspPack = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.wspGen#InstallGenAsPack.wspPack",
    Pack_Perms.install_wspPack,
    ISrcNode.PERM_APPLY_ON);

}
