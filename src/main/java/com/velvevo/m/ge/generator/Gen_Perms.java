package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Définition des permissions sur les générations (publications produites à partir d'un noeud source).
 */
public interface Gen_Perms {

  /** read.gen<br>Lecture d'une génération (informations, téléchargement) : suppose la lecture du noeud. */
  public static final IPermission read_gen = PermissionMgr.GLOBAL.getOrCreate("read.gen", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);

  /** generate<br>Lancement d'une génération. */
  public static final IPermission generate = PermissionMgr.GLOBAL.getOrCreate("generate", Root_Perms.use, ISrcNode.PERM_APPLY_ON);
}
