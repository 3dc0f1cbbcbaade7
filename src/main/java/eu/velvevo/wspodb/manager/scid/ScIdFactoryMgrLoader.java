/*
 * On the root element of a manager definition, registers a ScIdFactoryMgr on the driver unless one
 * is already stored under MGRKEY_SCIDFACTORY.
 */
package eu.velvevo.wspodb.manager.scid;

import eu.velvevo.orient.init.ManagerLoader;
import eu.velvevo.wspodb.config.WspOdbSchema;

import org.xml.sax.Attributes;

public class ScIdFactoryMgrLoader extends ManagerLoader {

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (isRootElt()) {
			// on charge le gestionnaire si pas déjà ajouté
			ScIdFactoryMgr vScIdMgr = (ScIdFactoryMgr) fDbDriver.getManager(WspOdbSchema.MGRKEY_SCIDFACTORY);
			if (vScIdMgr == null) {
				fDbDriver.addManager(new ScIdFactoryMgr(fDbDriver));
			}
			// Only the root element returns true; any other element returns false without touching
			// the driver.
			return true;
		}
		return false;
	}
}
