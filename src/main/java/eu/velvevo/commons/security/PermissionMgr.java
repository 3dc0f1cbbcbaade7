package eu.velvevo.commons.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Permet de gérer les "types" de permission du système.
 * <p>
 * Permet de fluidifier l'extension d'un logiciel grâce à une indépendance entre ses vocabulaires
 * de ressources et les rôles utilisés (2 modèles en large séparations).
 *
 */
public class PermissionMgr {
    /**
     * Root manager with no parent. The Root_Perms constants are registered here.
     */
    public static final PermissionMgr GLOBAL = new PermissionMgr();

    /**
     * Null for GLOBAL. Lookups that miss in fPerms go on up this chain.
     */
    protected final PermissionMgr fParentMgr;
    protected final Map<String, IPermission> fPerms = new HashMap<>();

    /**
     * Being an inner class, each Permission keeps a reference to the manager that created it.
     */
    protected class Permission implements IPermission {
        protected String fName;
        protected int fSystemRights;
        protected IPermission fParentPerm;
        protected PermApplyOn fApplyOn;

        protected Permission(String pName, IPermission pParent, int pSystemRights, PermApplyOn pApplyOn) {
            fName = pName;
            fParentPerm = pParent;
            fSystemRights = pSystemRights;
            fApplyOn = pApplyOn;
        }

        @Override
        public String getName() {
            return fName;
        }

        @Override
        public int getSystemRights() {
            return fSystemRights;
        }

        @Override
        public IPermission getParent() {
            return fParentPerm;
        }

        @Override
        public PermApplyOn getApplyOn() {
            return fApplyOn;
        }

        @Override
        public boolean assertApplyOn(PermApplyOn pMustApplyOn) {
            // A null target type applies to every type. Otherwise the same PermApplyOn instance is
            // required.
            if(fApplyOn==null)  return true;
            else 				return fApplyOn==pMustApplyOn;
        }

        @Override
        public String toString() {
            return buildFullName(new StringBuilder()).toString();
        }

        /**
         * Parent names come first, joined by '/', so "read" under "DO" gives "DO/read". The parent
         * must be of this class, or the cast fails.
         */
        protected StringBuilder buildFullName(StringBuilder pSb) {
            if(fParentPerm!=null) {
                ((Permission)fParentPerm).buildFullName(pSb);
                pSb.append("/");
            }
            pSb.append(fName);
            return pSb;
        }

    }

    protected PermissionMgr() {
        fParentMgr = null;
    }

    public PermissionMgr(PermissionMgr pParent) {
        fParentMgr = pParent;
    }

    /**
     *
     * Crée si besoin une nouvelle permission dans le référentiel associé.
     * <p>
     * L'ensemble des permissions se retrouve dans un arbre de filiation.
     * @param pPermName Le nom du permission
     * @param pParent   La permission parent dans la filiation
     * @return La permission créée du référentiel
     */
    public synchronized IPermission getOrCreate(String pPermName, IPermission pParent) {
        // A name already present here or in a parent manager is returned as is. The parent, rights
        // and type passed in are then ignored, in every overload.
        IPermission vPerm = getIfExist(pPermName);
        if(vPerm!=null)
            return vPerm;
        else
            return createPerm(pPermName, pParent, 0, null);
    }
    /**
     * Crée si besoin une nouvelle permission dans le referentiel associé.
     * <p>
     * @param pPermName Nom de la permission
     * @param pParent   Permission parent
     * @param pApplyOn  Type d'objet sur lequel s'applique la permission
     * @return La permission
     */
    public synchronized IPermission getOrCreate(String pPermName, IPermission pParent, PermApplyOn pApplyOn) {
        IPermission vPerm = getIfExist(pPermName);
        if(vPerm!=null)
            return vPerm;
        else
            return createPerm(pPermName, pParent, 0, pApplyOn);
    }

    /**
     * Crée si besoin une nouvelle permission dans le referentiel associé de permissions.
     * <p>
     * Il est possible d'associer un droit système à la permission.
     * @param pPermName Nom de la permission
     * @param pParent   Permission parent
     * @param pSystemRight Le droit système associé à cette permission
     * @return La permission créée
     */
    public synchronized IPermission getOrCreate(String pPermName, IPermission pParent, int pSystemRight) {
        IPermission vPerm = getIfExist(pPermName);
        if(vPerm!=null)
            return vPerm;
        else
            return createPerm(pPermName, pParent, pSystemRight, null);
    }

    /**
     * Crée si besoin une nouvelle permission dans le referentiel associé de permissions.
     * @param pPermName Nom de la permission
     * @param pParent   Permission parent
     * @param pSystemRight  Le droit système associé à cette permission
     * @param pApplyOn      Type d'objet sur lequel s'applique la permission
     * @return La permission
     */
    public synchronized IPermission getOrCreate(String pPermName, IPermission pParent, int pSystemRight, PermApplyOn pApplyOn) {
        IPermission vPerm = getIfExist(pPermName);
        if(vPerm!=null)
            return vPerm;
        else
            return createPerm(pPermName, pParent, pSystemRight, pApplyOn);
    }

    /**
     * Liste hiérarchiquement (remonte les mgr parents) à la recherche d'une permission correspondant au nom en paramètre.
     *
     * @param pPermName Le nom de la permission à rechercher
     * @return La permission ou NULL si introuvable
     */
    public synchronized IPermission getIfExist(String pPermName) {
        // The parent manager's lock is taken while this one is still held.
        IPermission vPerm = fPerms.get(pPermName);
        if(vPerm!=null)
            return vPerm;
        else
            return fParentMgr != null?
                fParentMgr.getIfExist(pPermName)
              : null;
    }

    protected IPermission createPerm(String pPermName, IPermission pParent, int pSystemRight, PermApplyOn pApplyOn) {
        // Callers must hold this manager's lock. put replaces any permission of the same name in
        // this map, so getIfExist must be checked first.
        assert Thread.holdsLock(this);
        IPermission vPerm = new Permission(pPermName, pParent, pSystemRight, pApplyOn);
        fPerms.put(pPermName, vPerm);
        return vPerm;
    }

}
