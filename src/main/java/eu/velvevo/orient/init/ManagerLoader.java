/*
 * Base for manager element loaders, which get the current database driver before parsing.
 */
package eu.velvevo.orient.init;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.IDbDriver;

public abstract class ManagerLoader extends FragmentSaxHandlerBase {

	protected IDbDriver fDbDriver;

	public void setDbDriver(IDbDriver pDbDriver) {
		fDbDriver = pDbDriver;
	}
}
