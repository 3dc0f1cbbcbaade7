package eu.velvevo.wsp.service.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.history.History_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions checked by SvcHistoryDialog, one per cdAction, each built on the matching
 * History_Perms permission. The dialog checks trash actions against the trashed node (null when
 * listing) and history actions against the live node.
 */
public interface SvcHistory_Perms
{
  /** Permission de lecture (afficher la liste des versions des noeuds archivés) */
  IPermission ListHistoryNodes = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.history#ListHistoryNodes",
    History_Perms.read_history,
    ISrcNode.PERM_APPLY_ON);

  /** Permission de lecture (afficher la liste des versions des noeuds supprimés) */
  IPermission ListTrashedNodes = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.history#ListTrashedNodes",
    History_Perms.read_trash,
    ISrcNode.PERM_APPLY_ON);

  /** Permission restauration une version archivée */
  IPermission RestoreFromHistory = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.history#RestoreFromHistory",
    History_Perms.restore_history,
    ISrcNode.PERM_APPLY_ON);

  /** Permission restauration d'un item supprimé */
  IPermission RestoreFromTrash = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.history#RestoreFromTrash",
    History_Perms.restore_trash,
    ISrcNode.PERM_APPLY_ON);

  /** Permission suppression d'une version archivée */
  IPermission DeletePermanentlyFromHistory = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.history#DeletePermanentlyFromHistory",
    History_Perms.deletePermanently_history,
    ISrcNode.PERM_APPLY_ON);
  
  /** Permission suppression d'un item supprimé */
  IPermission DeletePermanentlyFromTrash = PermissionMgr.GLOBAL.getOrCreate(
    "dialog.history#DeletePermanentlyFromTrash",
    History_Perms.deletePermanently_trash,
    ISrcNode.PERM_APPLY_ON);

}
