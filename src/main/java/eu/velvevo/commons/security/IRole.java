package eu.velvevo.commons.security;

/**
 * Un rôle.
 *
 */
public interface IRole {
    /**
     * @return Le nom du rôle.
     */
    public String getName();

    /**
     * @return Le role parent de ce rôle.
     */
    public IRole getSuperRole();
}
