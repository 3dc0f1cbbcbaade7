/*
 * Handles the shared-tree manager element while a driver loads its managers: at the root element
 * it reuses a storage manager already registered under ISharedTreeStMgr.NAME, or creates a
 * SharedTreeStMgr and adds it to the driver, then returns true.
 */
package eu.velvevo.orient.manager.sharedtree;

import eu.velvevo.orient.init.ManagerLoader;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class SharedTreeManagerLoader extends ManagerLoader {

   @Override
   protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {

      if (isRootElt()) {
         ISharedTreeStMgr vMgr;
         IStManager vStMgr = fDbDriver.getManager(ISharedTreeStMgr.NAME);
         if (vStMgr != null && vStMgr instanceof ISharedTreeStMgr) {
            vMgr = (ISharedTreeStMgr) vStMgr;
         } else {
            vMgr = new SharedTreeStMgr(fDbDriver);
            fDbDriver.addManager(vMgr);
         }
         return true;
      }
      // Elements other than the root are not handled here.
      return false;
   }

}
