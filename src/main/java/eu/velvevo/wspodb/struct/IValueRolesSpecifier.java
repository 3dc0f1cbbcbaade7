package eu.velvevo.wspodb.struct;

import eu.velvevo.commons.user.IRolesSpecifier;

/**
 * Interface déclarée pour une Values dans une structure afin de signifier que la value supporte l'interface IRolesSpecifier.
 *
 */
public interface IValueRolesSpecifier extends IRolesSpecifier {
}
