package com.velvevo.m.co.user;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Permission nommée demandée à un IAccessControl (remplace java.security.acl.Permission, retiré de Java 14).
 * Une seule instance par nom : getOrCreate() rend toujours le même objet pour un même nom,
 * les permissions se comparent donc par identité.
 */
public final class UserPermission {

  /**
   * Permissions déjà créées, par nom.
   */
  protected static final ConcurrentHashMap<String, UserPermission> sPermissions = new ConcurrentHashMap<String, UserPermission>();

  /**
   * Retourne la permission de nom pName, créée au premier appel.
   */
  public static UserPermission getOrCreate(String pName) {
    // The fast path avoids creating an object. A null name makes ConcurrentHashMap throw
    // NullPointerException here, before the constructor's check.
    UserPermission vPerm = sPermissions.get(pName);
    if (vPerm != null) return vPerm;
    vPerm = new UserPermission(pName);
    // putIfAbsent makes concurrent first calls all get the stored instance. The losing object is
    // discarded, which keeps comparison by identity valid.
    UserPermission vPrev = sPermissions.putIfAbsent(pName, vPerm);
    return vPrev != null ? vPrev : vPerm;
  }

  protected final String fName;

  protected UserPermission(String pName) {
    if (pName == null) throw new IllegalArgumentException("Permission name is null");
    fName = pName;
  }

  /**
   * Nom de la permission (ex : "workspace.content.read").
   */
  public String getName() {
    return fName;
  }

  public String toString() {
    return fName;
  }
}
