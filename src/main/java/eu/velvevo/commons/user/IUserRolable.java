package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IUserRoles;
import eu.velvevo.commons.security.RolesSet;

import java.util.Collection;

/**
 * Configuration particulière de roles pour un user.
 * Interface destinée à être implantée par les users <code>IUser</code>.
 * Pas obligatoire mais permet à ceux ci d'associer une liste de rôles à ajouter ou à retirer par rapport à ceux des User ou des Group auxquels ils sont rattachés.
 * <p>Prenons un exemple: supposons une liste de rôles définis en valeur textuelle:
 * <code>PROUT, PLOUF, BUMP</code>. Supposons que le nom de ces rôles n'est pas fixe mais est issu d'une configuration éditable par l'admin.
 * Sans cette interface, impossible de définir par exemple un user qui ne possède que le rôle <code>PROUT</code>, ou de forcer le rôle
 * <code>BUMP</code> dans le scope d'un user... Il faudrait encoder le rôle "en dur" dans la configuration du user, et si cet encodage ne correspond plus
 * au code défini dans la conf roles gérée par l'admin rien ne va plus :-( <br/>
 * C'est pour cela que cette interface est intéressante : elle permet de spécifier dans le user quels roles "additive" il lui faut ajouter ou retirer.
 * l'implentation dans le user doit alors utiliser deux listes liées : une liste de roles ajoutée (<code>getGrantedRoles</code>, et une liste de roles retirée
 * <code>getRefusedRoles()</code> par rapport à ceux définis par son scope... La méthode <code>overrideRoles</code> applique ces modifications.
 */
public interface IUserRolable extends IUserRoles {
  /**
   * Property keys for the two lists returned by getGrantedRoles and getRefusedRoles. overrideRoles
   * applies both lists to the RolesSet it is given and returns the result. Granted roles are added
   * to the roles coming from the user's users or groups, and refused roles are taken away from
   * them.
   */
  public final static String PROP_GRANTEDROLES = "grantedRoles";
  public final static String PROP_REFUSEDROLES = "refusedRoles";
  public final static String ROLE_DEFAULT = "~default";
  /**
   * Roles ajoutés au Set défini par les Users ou Group auxquels ils sont rattachés.
   */
  public Collection<String> getGrantedRoles();
  /**
   * Roles retirés au Set défini par les Users ou Group auxquels ils sont rattachés.
   */
  public Collection<String> getRefusedRoles();
  /**
   * Apporte au Set de roles passés en paramètre les modifications nécessaires définies par l'instance.
   */
  public void overrideRoles(RolesSet pRoles);
}
