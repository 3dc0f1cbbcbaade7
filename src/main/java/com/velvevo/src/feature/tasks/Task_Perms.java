package com.velvevo.src.feature.tasks;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Définition des permissions pour les séries de tâches ({@link ISrcTasksServer}).
 */
public interface Task_Perms {

  /** read.task<br>Accès aux données prochainTask, maintenant, lastTask, ... de l'IsrvTasks. */
  public static final IPermission read_task = PermissionMgr.GLOBAL.getOrCreate("read.task", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** read.task.search<br>Autorise à utiliser la doAction "search" de l'ISrvTasks. */
  public static final IPermission read_task_search = PermissionMgr.GLOBAL.getOrCreate("read.task.search", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** write.task<br>Autorise les opérations de création, déplacement, renommage, suppression, modification dans l'ISrcTasksServer.	*/
  public static final IPermission write_task = PermissionMgr.GLOBAL.getOrCreate("write.task", Node_Perms.write_node, ISrcNode.PERM_APPLY_ON);

  /** write.task.create<br>Autorise la création des nouvelles entrées dans l'ISrcTasksServer. */
  public static final IPermission write_task_create = PermissionMgr.GLOBAL.getOrCreate("write.task.create", write_task, ISrcNode.PERM_APPLY_ON);

  /** write.task.delete<br>Autorise la suppression des entrées dans l'ISrcTasksServer. */
  public static final IPermission write_task_delete = PermissionMgr.GLOBAL.getOrCreate("write.task.delete", write_task, ISrcNode.PERM_APPLY_ON);

  /** write.task.update<br>Autorise le renommage et la modification des entrées dans l'ISrcTasksServer. */
  public static final IPermission write_task_update = PermissionMgr.GLOBAL.getOrCreate("write.task.update", write_task, ISrcNode.PERM_APPLY_ON);
}
