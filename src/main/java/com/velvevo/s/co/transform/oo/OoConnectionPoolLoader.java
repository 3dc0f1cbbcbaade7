/*
 * Reads the connection pool setup from an XML configuration through SAX callbacks. The root
 * element obtains the pool by reflection, calling the static get method of a class loaded through
 * HTransformerOo's office class loader, and applies the pool-wide path attributes. Each
 * ooConnection element below it then yields a new connection from that pool, configured from its
 * attributes and added to the pool. The root must be handled first, since fPool is set only there.
 */
package com.velvevo.s.co.transform.oo;

import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandlerBase;

import org.xml.sax.Attributes;

public class OoConnectionPoolLoader extends HInitAppSaxHandlerBase {

  public static final String TAG_CONNECTIONPOOL="ooConnectionPool";
  public static final String TAG_CONNECTION="ooConnection";
  public static final String TAG_CONN_ATT_HOST = "host";
  public static final String TAG_CONN_ATT_PORT = "port";  
  public static final String TAG_CONN_ATT_PIPEMODE = "pipeMode"; 
  public static final String TAG_CONN_ATT_PIPENAME = "pipeName";
  public static final String TAG_CONN_ATT_AUTOLAUCNH = "autoLaunch";
  public static final String TAG_CONN_ATT_MAXCNXATTEMPTS = "maxCnxAttempts";
  public static final String TAG_CONN_ATT_RECHECKINTERVAL = "reCheckInterval";
  public static final String TAG_CONN_ATT_PROFILEPATH = "profilePath";
  public static final String TAG_CONN_ATT_HEADLESS = "headless";
  public static final String TAG_POOL_ATT_LOCALTEMPDIR = "localTempDir";
  public static final String TAG_POOL_ATT_LOCALTODISTPATHREGEX = "localToDistPathRegex";
  public static final String TAG_POOL_ATT_LOCALTODISTPATHREPL = "localToDistPathRepl";
  
  /**
   * Loaded through the office class loader, so this class is reached only by name and used through
   * IOoConnectionPool.
   */
  public static final String CLASS_CONNECTIONPOOL="com.velvevo.s.oo.transform.OoConnectionPool";

  protected IOoConnectionPool fPool=null;


   
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()){
      ClassLoader vClsLoader = HTransformerOo.getOoClassLoader();
      Class vPoolCls = vClsLoader.loadClass(CLASS_CONNECTIONPOOL);
      // A static no-argument method named get, invoked with a null target; a failure here throws
      // out of the callback.
      fPool = (IOoConnectionPool)vPoolCls.getDeclaredMethod("get", (Class[])null).invoke(null, (Object[])null);
      // An absent pool attribute leaves the pool's value untouched.
      String vTempDir = pAttributes.getValue(TAG_POOL_ATT_LOCALTEMPDIR);
      if (vTempDir!=null) fPool.setLocaltempDir(vTempDir);     
      String vLocalToDistPathRegex = pAttributes.getValue(TAG_POOL_ATT_LOCALTODISTPATHREGEX);
      if (vLocalToDistPathRegex!=null) fPool.setLocalToDistPathRegex(vLocalToDistPathRegex);
      String vLocalToDistPathRepl = pAttributes.getValue(TAG_POOL_ATT_LOCALTODISTPATHREPL);
      if (vLocalToDistPathRepl!=null) fPool.setLocalToDistPathRepl(vLocalToDistPathRepl);
    
      
    } else {
      // The local name is empty when namespaces are not processed, so the qualified name is used
      // instead.
      String vEltName = (pLocalName == null || pLocalName.length() == 0) ? pQName : pLocalName;
      // Elements other than ooConnection return false and create nothing.
      if (!TAG_CONNECTION.equals(vEltName))
        return false;
      
        IOoConnection vCon = fPool.createConnection();
        String vHost = pAttributes.getValue(TAG_CONN_ATT_HOST);
        if (vHost!=null) vCon.setHost(vHost);
        String vPort = pAttributes.getValue(TAG_CONN_ATT_PORT);
        // A non-numeric port, attempt count or interval makes parseInt or parseLong throw
        // NumberFormatException out of this callback.
        if (vPort!=null) vCon.setPort(Integer.parseInt(vPort));
        String vPipeName = pAttributes.getValue(TAG_CONN_ATT_PIPENAME);
        if (vPipeName!=null) vCon.setPipeName(vPipeName);
        String vPipeMode = pAttributes.getValue(TAG_CONN_ATT_PIPEMODE);
        // parseBoolean gives true only for "true" in any letter case, so pipeMode="yes" sets
        // false.
        if (vPipeMode!=null) vCon.setPipeMode(Boolean.parseBoolean(vPipeMode));
        String vAutoLaunch = pAttributes.getValue(TAG_CONN_ATT_AUTOLAUCNH);
        if (vAutoLaunch!=null) vCon.setAutoLaunch(Boolean.parseBoolean(vAutoLaunch));
        String vMaxCnxAttempts = pAttributes.getValue(TAG_CONN_ATT_MAXCNXATTEMPTS );
        if (vMaxCnxAttempts!=null) vCon.setMaxCnxAttempts(Integer.parseInt(vMaxCnxAttempts));
        String vReCheckInterval = pAttributes.getValue(TAG_CONN_ATT_RECHECKINTERVAL );
        if (vReCheckInterval!=null) vCon.setReCheckInterval(Long.parseLong(vReCheckInterval));
        // In the check below, a colon at index 0 or 1, as in C:\data\profile, counts as a folder
        // path, while file:/data/profile, with its colon at index 4, is kept as given.
        String vProfilePath = pAttributes.getValue(TAG_CONN_ATT_PROFILEPATH );
        // The office takes the profile as a URL: a folder path (no scheme, e.g. target/data/oo/profile) is made
        // into the URL of that folder, relative to the working folder like the other paths of the init-app file.
        if (vProfilePath!=null) vCon.setProfilePath(vProfilePath.indexOf(':') > 1 ? vProfilePath : new java.io.File(vProfilePath).getAbsoluteFile().toURI().toString());
        String vHeadless = pAttributes.getValue(TAG_CONN_ATT_HEADLESS );
        if (vHeadless!=null) vCon.setHeadless(Boolean.parseBoolean(vHeadless));
        // Added only after all attributes are applied.
        fPool.addConnectionToPool(vCon);
    }  
    return true;
  }

}
