/*
 * Configures the blob manager when the root XML element is reached. It reuses the manager
 * registered under "blobManager" or creates one, and swaps between the strict and permissive
 * classes to match the permissive attribute. It then applies an optional pathRoot with system
 * properties substituted, and returns true only for the root element.
 */
package eu.velvevo.orient.manager.blob;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.orient.init.ManagerLoader;

import org.xml.sax.Attributes;

public class BlobManagerLoader extends ManagerLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      BlobStMgr vBlobMgr = (BlobStMgr) fDbDriver.getManager("blobManager");
      boolean vPermissive = Options.isTrue(pAttributes.getValue("permissive"));

      if (vBlobMgr == null) {
        vBlobMgr = (vPermissive ? new BlobStMgrPermissive(fDbDriver) : new BlobStMgr(fDbDriver));
        fDbDriver.addManager(vBlobMgr);
      } else if (vPermissive && vBlobMgr.getClass() == BlobStMgr.class) {
        vBlobMgr = new BlobStMgrPermissive(fDbDriver);
        fDbDriver.addManager(vBlobMgr);
      } else if (!vPermissive && vBlobMgr.getClass() == BlobStMgrPermissive.class) {
        vBlobMgr = new BlobStMgr(fDbDriver);
        fDbDriver.addManager(vBlobMgr);
      }
      String vPathRoot = pAttributes.getValue("pathRoot");
      if (vPathRoot != null && vPathRoot.length() > 0) {
        vBlobMgr.setRootPath(SystemPropsParser.replaceProps(vPathRoot));
      }
      return true;
    }
    return false;
  }
}
