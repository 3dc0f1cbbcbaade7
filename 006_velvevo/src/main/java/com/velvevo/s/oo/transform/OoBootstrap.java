/*
 * Keeps one shared UNO connection to an office process and hands out objects built from it. The
 * bootstrap context, its service manager and a desktop are created lazily on first use and kept in
 * static fields shared by all callers. Most entry points are synchronized on the class so that
 * creating or replacing these fields does not race. When a call on a cached object throws, the
 * context and service manager are bootstrapped again and the call is retried on the fresh
 * connection; a failure of the retry reaches the caller. The dump methods print an object's UNO
 * types, methods and properties to standard output.
 */
package com.velvevo.s.oo.transform;

import com.sun.star.beans.Property;
import com.sun.star.beans.XIntrospection;
import com.sun.star.beans.XIntrospectionAccess;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XTypeProvider;
import com.sun.star.reflection.XIdlMethod;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

public class OoBootstrap {
  
  /**
   * Context from Bootstrap.bootstrap, which starts or connects to the office process. It is null
   * until first needed and is replaced whenever a call through it fails.
   */
  protected static XComponentContext sBootstrapContext = null;
  
  protected static XMultiComponentFactory sServiceMgr = null;
  
  /**
   * Cached desktop; getDesktop probes it before each reuse.
   */
  protected static XDesktop sDesktop = null;

  /**
   * Static access only; no instances are made.
   */
  private OoBootstrap(){
    
  }
  
  public static synchronized XComponentContext getBootstrap() throws Exception{
    // Repeated calls return the same context without checking whether it is still alive.
    if(sBootstrapContext==null) sBootstrapContext = Bootstrap.bootstrap();
    return sBootstrapContext;
  }

  public static synchronized XMultiComponentFactory getServiceMgr() throws Exception{
    if(sBootstrapContext==null) sBootstrapContext = Bootstrap.bootstrap();
    // The catch only helps on the first fetch of the manager, because once sServiceMgr is set no
    // call that could throw is made.
    try{
      if(sServiceMgr==null) sServiceMgr = sBootstrapContext.getServiceManager();
    } catch(Exception vE){
      sBootstrapContext = Bootstrap.bootstrap();
      sServiceMgr = sBootstrapContext.getServiceManager();
    }
    return sServiceMgr;
  }
  
  public static synchronized Object createDesktop() throws Exception{
    if(sBootstrapContext==null) sBootstrapContext = Bootstrap.bootstrap();
    try{
      if(sServiceMgr==null) sServiceMgr = sBootstrapContext.getServiceManager();
      // A new Desktop instance is created on every call; only getDesktop caches one.
      return sServiceMgr.createInstanceWithContext("com.sun.star.frame.Desktop",sBootstrapContext);
    } catch(Exception vE){
      sBootstrapContext = Bootstrap.bootstrap();
      sServiceMgr = sBootstrapContext.getServiceManager();
      return sServiceMgr.createInstanceWithContext("com.sun.star.frame.Desktop",sBootstrapContext);
    }
  }
  
  public static synchronized Object getDesktop() throws Exception{
    if(sDesktop==null){
      sDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, createDesktop());
    } else {
      try{
        // A cheap call on the cached desktop serves as a probe. If the office process behind it is
        // gone, the call throws, and the context, manager and desktop are all rebuilt.
        sDesktop.getComponents().hasElements();
      } catch(Exception vE){
        sBootstrapContext = Bootstrap.bootstrap();
        sServiceMgr = sBootstrapContext.getServiceManager();
        sDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, createDesktop());
      }
    }
    return sDesktop;
  }

  public static synchronized XComponentLoader getComponentLoader() throws Exception{
    // The loader is the same desktop object, queried for its XComponentLoader interface.
    return (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class,getDesktop());
  }

  public static synchronized Object createService(String pService) throws Exception{
    if(sBootstrapContext==null) sBootstrapContext = Bootstrap.bootstrap();
    try{
      if(sServiceMgr==null) sServiceMgr = sBootstrapContext.getServiceManager();
      return sServiceMgr.createInstanceWithContext(pService, sBootstrapContext);
    } catch(Exception vE){
      sBootstrapContext = Bootstrap.bootstrap();
      sServiceMgr = sBootstrapContext.getServiceManager();
      return sServiceMgr.createInstanceWithContext(pService, sBootstrapContext);
    }
  }

  public static XIntrospection getIntrospection() throws Exception{
    if(sBootstrapContext==null) sBootstrapContext = Bootstrap.bootstrap();
    try {
      if(sServiceMgr==null) sServiceMgr = sBootstrapContext.getServiceManager();
      return (XIntrospection) UnoRuntime.queryInterface(XIntrospection.class, sServiceMgr.createInstanceWithContext("com.sun.star.beans.Introspection", sBootstrapContext));    
    } catch(Exception vE){
      sBootstrapContext = Bootstrap.bootstrap();
      sServiceMgr = sBootstrapContext.getServiceManager();
      return (XIntrospection) UnoRuntime.queryInterface(XIntrospection.class, sServiceMgr.createInstanceWithContext("com.sun.star.beans.Introspection", sBootstrapContext));
    }
  }

  public static void dumpTypes(String pTitle, Object pObject){
    System.out.println();
    System.out.println("*****************************************");
    System.out.println(pTitle);
    //Types
    System.out.println("*** Types ****");
    // queryInterface yields null when the object lacks the interface, hence the fallback message.
    XTypeProvider vProv = (XTypeProvider) UnoRuntime.queryInterface(XTypeProvider.class, pObject);
    if(vProv!=null){
      Type[] vTypes = vProv.getTypes();
      for(int i = 0 ; i < vTypes.length; i++){
        System.out.println(vTypes[i].getTypeName());
      }
    } else {
      System.out.println("XTypeProvider notSupported.");
    }
  }

  
  public static void dumpInfo(String pTitle, Object pObject) throws Exception{
    // Introspection runs before anything is printed, so a broken connection throws without partial
    // output.
    XIntrospectionAccess vIntrsopectObj = getIntrospection().inspect(pObject);
    System.out.println();
    System.out.println("*****************************************");
    System.out.println(pTitle);
    //Types
    System.out.println("*** Types ****");
    XTypeProvider vProv = (XTypeProvider) UnoRuntime.queryInterface(XTypeProvider.class, pObject);
    if(vProv!=null){
      Type[] vTypes = vProv.getTypes();
      for(int i = 0 ; i < vTypes.length; i++){
        System.out.println(vTypes[i].getTypeName());
      }
    } else {
      System.out.println("XTypeProvider notSupported.");
    }
    if(vIntrsopectObj!=null){
      //Methods
      System.out.println("*** Methods ****");
      // -1 sets every bit of the concept mask, so no method or property is filtered out by
      // concept.
      XIdlMethod[] vMethods = vIntrsopectObj.getMethods(-1);
      for(int i = 0 ; i < vMethods.length; i++){
        System.out.println(vMethods[i].getName());
      }
      System.out.println();
      System.out.println("*** Properties ***");
      Property[] vProps = vIntrsopectObj.getProperties(-1);
      for(int i = 0 ; i < vProps.length; i++){
        System.out.println(vProps[i].Name);
      }    
    } else {
      System.out.println("*** Methods & Properties ****");
      System.out.println("Introspection notSupported.");
    }
  }

}
