package eu.velvevo.commons.security;

/**
 * Une permission sur un "type" init à la création du système (référentiel de permissions).
*/
public interface IPermission {
    /**
     * @return Le nom de la permission.
     */
    public String getName();

    /**
     * @return Les droits systèmes associés à la permission
     */
    public int getSystemRights();

    /**
     * @return La permission parente de cette permission.
     */
    public IPermission getParent();

    /**
     * @return Le type d'objet auquel la permission peut s'appliquer
     */
    public PermApplyOn getApplyOn();

    /**
     * Indique si la permission s'applique sur le type d'objet spécifié.
     *
     * @param pMustApplyOn Le type d'objet spécifié
     * @return TRUE si la permission s'applique sur le type d'objet spécifié.
     */
    public boolean assertApplyOn(PermApplyOn pMustApplyOn);
}
