/*
 * Registers the root permissions in the global manager when the interface is first initialized: DO
 * and DATA at the top, five action permissions under DO.
 */
package eu.velvevo.commons.security;

/** Statiquement défini  */
public interface Root_Perms {
    /**
     * A null applyOn lets assertApplyOn accept any object type.
     */
    public static final IPermission DO       = PermissionMgr.GLOBAL.getOrCreate("DO"      , null, null);
    public static final IPermission DATA     = PermissionMgr.GLOBAL.getOrCreate("DATA"    , null, null);
    /**
     * DO is registered above, so it exists as parent here; an existing same-name permission is
     * returned unchanged.
     */
    public static final IPermission deploy   = PermissionMgr.GLOBAL.getOrCreate("deploy"  , DO, null);
    public static final IPermission use      = PermissionMgr.GLOBAL.getOrCreate("use"     , DO, null);
    public static final IPermission admin    = PermissionMgr.GLOBAL.getOrCreate("admin"   , DO, null);
    public static final IPermission read     = PermissionMgr.GLOBAL.getOrCreate("read"    , DO, null);
    public static final IPermission write    = PermissionMgr.GLOBAL.getOrCreate("write"   , DO, null);

}
