package eu.velvevo.wsp.service.comment;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Each permission is created under a parent: manage_comment under admin_node, read_comment under
 * read_node, write_comment under write_node. The "any comment" delete and update rights hang under
 * manage_comment, while the own-comment, respond, create and close rights hang under
 * write_comment.
 */
public interface SvcComment_Perms {

  /** Droit global de gestion des commentaires. */
  public static final IPermission manage_comment = PermissionMgr.GLOBAL.getOrCreate("manage.comment", Node_Perms.admin_node, ISrcNode.PERM_APPLY_ON);
  /** Droit de lecture sur le commentaire. */
  public static final IPermission read_comment = PermissionMgr.GLOBAL.getOrCreate("read.comment", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  /** Droit d'écriture sur le commentaire. */
  public static final IPermission write_comment = PermissionMgr.GLOBAL.getOrCreate("write.comment", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);
  /** Droit de supprimer n'importe quel commentaire. */
  public static final IPermission delete_comment = PermissionMgr.GLOBAL.getOrCreate("delete.comment", manage_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de modifier n'importe quel commentaire. */
  public static final IPermission update_comment = PermissionMgr.GLOBAL.getOrCreate("update.comment", manage_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de clore n'importe quel thread. */
  public static final IPermission close_threadComment = PermissionMgr.GLOBAL.getOrCreate("close.threadComment", write_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de création de thread sur le commentaire. */
  public static final IPermission create_threadComment = PermissionMgr.GLOBAL.getOrCreate("create.threadComment", write_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de supprimer le commentaire fourni en paramètre. */
  public static final IPermission delete_myComment = PermissionMgr.GLOBAL.getOrCreate("delete.myComment", write_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit d'ajout d'une réponse sur le commentaire. */
  public static final IPermission respondTo_comment = PermissionMgr.GLOBAL.getOrCreate("respondTo.comment", write_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de modifier le commentaire. */
  public static final IPermission update_myComment = PermissionMgr.GLOBAL.getOrCreate("update.myComment", write_comment, ISrcNode.PERM_APPLY_ON);

  // Dialogues associés aux droits
  /** Droit sur la commande List. */
  public static final IPermission List = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#List", read_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit sur la commande Close. */
  public static final IPermission Close = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Close", close_threadComment, ISrcNode.PERM_APPLY_ON);
  /** Droit sur la commande Create. */
  public static final IPermission Create = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Create", create_threadComment, ISrcNode.PERM_APPLY_ON);
  /** Droit de supprimer n'importe quel commentaire. */
  public static final IPermission Delete = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Delete", delete_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de supprimer le commentaire fourni en paramètre. */
  public static final IPermission Delete_AsCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Delete.AsCurrentUser", delete_myComment, ISrcNode.PERM_APPLY_ON);
  /** Droit sur la commande Respond. */
  public static final IPermission Respond = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Respond", respondTo_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de modifier n'importe quel commentaire. */
  public static final IPermission Update = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Update", update_comment, ISrcNode.PERM_APPLY_ON);
  /** Droit de modifier le commentaire fourni en paramètre. */
  public static final IPermission Update_AsCurrentUser = PermissionMgr.GLOBAL.getOrCreate("dialog.comment#Update.AsCurrentUser", update_myComment, ISrcNode.PERM_APPLY_ON);
}
