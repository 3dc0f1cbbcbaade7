package eu.velvevo.commons.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Set of role names, with at most one role per group prefix.
 */
public class RolesSet extends HashSet<String> {

	/**
	 * Shared empty instance. Add and remove throw, but other mutators inherited from HashSet are
	 * not overridden.
	 */
	public static final RolesSet	EMPTY_ROLESSET		= new RolesSet() {
																									@Override
																									public boolean add(String pRole) {
																										throw new UnsupportedOperationException();
																									}

																									@Override
																									public boolean remove(Object pObj) {
																										throw new UnsupportedOperationException();
																									}
																								};

	/**
	 * Any role's name in a {@link RolesSet} composed with a group prefix is associated with this separator. For example, the
	 * role's group "admin" is associated to the role name "admin:superadmin".
	 * <p>
	 * A user having the role "admin:superadmin" cannot have the role "admin:otheradmin". That's why when adding a role to this rolesSet,
	 * any older role starting with same group will be overridden.
	 */
	public static final char			GROUP_SEPARATOR		= ':';


	public RolesSet() {
		super();
	}

	public RolesSet(Collection<String> pC) {
		super(pC);
	}

	@Override
	public boolean add(String pRole) {
		int vGroupSep = pRole.indexOf(GROUP_SEPARATOR);
		// A separator at index 0 defines no group, so ":x" is added without removing anything.
		if (vGroupSep > 0) {
			// The prefix keeps the separator, so "admin:a" replaces "admin:b" but leaves
			// "administrator:x" untouched.
			String vGroup = pRole.substring(0, vGroupSep + 1);
			Iterator<String> vIt = iterator();
			while (vIt.hasNext()) {
				String vRole = vIt.next();
				if (vRole.startsWith(vGroup)) {
					vIt.remove();
				}
			}
		}
		// Returns false only when the same role was already present, in which case the loop above
		// removed it and it is added back.
		return super.add(pRole);
	}
}
