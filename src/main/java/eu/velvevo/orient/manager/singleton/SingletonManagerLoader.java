/*
 * Handles the root XML element of a singleton manager configuration. It resolves the name through
 * system properties, reuses or registers a SingletonMgr under that name, and can set the storage
 * property key that holds the singleton's record id.
 */
package eu.velvevo.orient.manager.singleton;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.orient.init.ManagerLoader;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class SingletonManagerLoader extends ManagerLoader{
  /** {@inheritDoc} */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()){
      String vCounterName = SystemPropsParser.replaceProps(pAttributes.getValue("name"));
      IStManager vStMgr = fDbDriver.getManager(vCounterName);
      SingletonMgr vCounterMgr;
      // A manager already registered under this name is reused only if it is a SingletonMgr; a
      // manager of any other type under the same name is replaced by a new SingletonMgr.
      if(vStMgr != null && vStMgr instanceof SingletonMgr){
        vCounterMgr = (SingletonMgr)vStMgr;
      }else{
        vCounterMgr = new SingletonMgr(vCounterName, fDbDriver);
        fDbDriver.addManager(vCounterMgr);
      }
      
      String vPropKey = pAttributes.getValue("propKeySingletonStorage");
      if(vPropKey != null){
        // The key can be changed only before the singleton RID has been resolved; after that,
        // setPropKeySingletonStorage throws.
        vCounterMgr.setPropKeySingletonStorage(SystemPropsParser.replaceProps(vPropKey));
      }
      fDbDriver.addManager(vCounterMgr);
      return true;
    }
    return false;
  }
}
