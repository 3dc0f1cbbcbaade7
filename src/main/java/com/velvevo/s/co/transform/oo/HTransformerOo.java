/*
 * Runs document conversions through a sub-transformer that is loaded by class name through a class
 * loader able to reach the office's UNO classes, and forwards every transform and query to it. The
 * sub-transformer is created once per instance on first use and receives this transformer's code
 * and the properties stored by wSetProperty, so properties must be set before that first call.
 * Static helpers, shared by all instances and cached in static fields, build that class loader and
 * read the installed office version; the office program folder comes from sOoProgramFolderUrl when
 * set, else from InstallationFinder.
 */
package com.velvevo.s.co.transform.oo;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.lib.loader.InstallationFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;


public class HTransformerOo extends HTransformer {

  protected static ClassLoader sOoClassLoader = null;
  public static String sOoProgramFolderUrl = null;
  /**
   * Resource path, relative to this class's package, of the folder put first in the built class
   * loader.
   */
  public static String sPathOoTransformersClasses = "classes/";

  protected String fSubTransformerClassName = "com.velvevo.s.oo.transform.TransformerExport";
  protected IHTransformer fSubTransformer = null;
  /**
   * Stored properties as a flat list of alternating key and value, replayed in that order onto the
   * sub-transformer.
   */
  protected List fSubTransformerProps = null;

  protected static String sOoVersion = null;

  protected final static boolean ISMAC, ISWIN;
  static{
    // The os.name prefix picks the Windows file and folder names used below for the version file
    // and the jar paths.
    String vOs = System.getProperty("os.name").toLowerCase();
    ISMAC = vOs.startsWith("mac os x");
    ISWIN = vOs.startsWith("windows");
  }

  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    try {
      // A directory source stands for the same-named file inside it.
      if(pSrc instanceof File && ((File)pSrc).isDirectory()) {
        pSrc = new File((File)pSrc, ((File)pSrc).getName());
      }
      xGetSubTransformer().hTransform(pSrc, pRes, pParams);
    } catch (Exception ex) {
      throw (Exception) HLogMgr.hAddMessage(ex, "Echec \u00e0 la transformation d'une ressource (OpenDocument).");
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    try {
      // A sub-transformer that cannot be loaded is logged and reported as not allowed instead of
      // throwing.
      return xGetSubTransformer().hIsSrcAllowed(pClassSrc, pParams);
    } catch (Exception ex) {
      HLogMgr.hPublishException(ex);
      return false;
    }
  }

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    try {
      return xGetSubTransformer().hIsResAllowed(pClassRes, pParams);
    } catch (Exception ex) {
      HLogMgr.hPublishException(ex);
      return false;
    }
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return xGetSubTransformer().hGetMimeType(pParams);
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return xGetSubTransformer().hGetFileExtension(pParams);
  }

  @Override
  public void wSetProperty(String pKey, String pValue) {
    // Changing the class name, or adding properties, after the sub-transformer exists has no
    // effect on it.
    if(pKey.equals("ooTransformerClassName"))
      fSubTransformerClassName = pValue;
    else{
      if(fSubTransformerProps==null)
        fSubTransformerProps = new ArrayList();
      fSubTransformerProps.add(pKey);
      fSubTransformerProps.add(pValue);
    }
  }

  /**
   * Synchronized so concurrent first calls create a single instance; if loading or instantiating
   * the class fails, the field stays null and the next call tries again.
   */
  protected synchronized IHTransformer xGetSubTransformer() throws Exception {
    if (fSubTransformer == null) {
      try {
        ClassLoader vLoader = getOoClassLoader();
        Class vSubTransfClass =vLoader.loadClass(fSubTransformerClassName);
        fSubTransformer = (IHTransformer) vSubTransfClass.newInstance();
        fSubTransformer.wSetCode(hGetCode());
        if (fSubTransformerProps != null) {
          for (int i = 0; i < fSubTransformerProps.size(); i += 2) {
            fSubTransformer.wSetProperty((String) fSubTransformerProps.get(i), (String) fSubTransformerProps.get(i + 1));
          }
        }
      } catch (Exception ex) {
        throw (Exception) HLogMgr.hAddMessage(ex, "Echec \u00e0 la recherche de l'application traitant les fichiers openDocument.");
      }
    }
    return fSubTransformer;
  }

  /**
   * Computed once per JVM, except that a null result (a buildid line but no OOOBaseVersion line)
   * is read again on the next call; any failure or a missing buildid gives "?".
   */
  public static synchronized String getOoVersion(){
    if(sOoVersion == null){
      try {
        URL vOoClassFolderUrl = (sOoProgramFolderUrl!=null)?new URL(sOoProgramFolderUrl):new File(InstallationFinder.getPath()).toURL();
        URL vVersionFile;
        // The version file name is resolved against the program folder URL.
        if(ISWIN)
          vVersionFile = new URL(vOoClassFolderUrl, "version.ini");
        else
          vVersionFile = new URL(vOoClassFolderUrl, "versionrc");
        String vOOBaseVersion=null;
        String vBuildId=null;
        InputStream vStream = vVersionFile.openStream();
        try{
          BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream, "UTF-8"));
          String vLine = vReader.readLine();
          while (vLine != null) {
            // 15 and 8 are the lengths of the prefixes, so OOOBaseVersion=3.2.1 yields 3.2.1; a
            // later matching line overwrites an earlier one.
            if(vLine.startsWith("OOOBaseVersion="))
              vOOBaseVersion=vLine.substring(15);
            if(vLine.startsWith("buildid="))
              vBuildId=vLine.substring(8);
            vLine = vReader.readLine();
          }
        } finally {
          vStream.close();
        }
        if(vBuildId!=null){
          // Two known build ids map to fixed versions; any other takes the OOOBaseVersion value.
          if(vBuildId.equals("680m5(Build:9011)"))
            sOoVersion="2.0.2";
          else if(vBuildId.equals("680m1(Build:8990)"))
            sOoVersion="2.0.1";
          else{
            sOoVersion = vOOBaseVersion;
          }
        }else{
          sOoVersion = "?";
        }
      } catch (Exception ex) {
        HLogMgr.hPublishException(ex);
        sOoVersion = "?";
      }
    }
    return sOoVersion;
  }

  /**
   * Major number: 3.2.1 gives 3, while "?" fails to parse, is logged, and gives 0.
   */
  public static Integer getOoVersionMaj() throws Exception{
    String[] vOOVers = String.valueOf(getOoVersion()).split("[.]"); // null (a versionrc without OOOBaseVersion, as LibreOffice's) gives 0 below
    try {
      return Integer.parseInt(vOOVers[0]);
    } catch (Exception ex) {
      HLogMgr.hPublishException(ex);
    }
    return 0;
  }

  /**
   * "3.2.1" gives 2. A missing, "?" or non-numeric second part is logged and gives 0.
   */
  public static Integer getOoVersionMed() throws Exception{
    String[] vOOVers = String.valueOf(getOoVersion()).split("[.]"); // null (a versionrc without OOOBaseVersion, as LibreOffice's) gives 0 below
    try {
      return Integer.parseInt(vOOVers[1]);
    } catch (Exception ex) {
      HLogMgr.hPublishException(ex);
    }
    return 0;
  }

  /**
   * Returns, and caches, this class's own loader when the UNO Bootstrap class is already reachable
   * from it; otherwise it builds a URLClassLoader over the classes folder and the jurt, ridl,
   * unoil and juh jars under two sets of relative paths, so either installation layout can supply
   * them.
   */
  static synchronized ClassLoader getOoClassLoader() throws Exception {
    if (sOoClassLoader != null)
      return sOoClassLoader;
    String vUnoBootstrapClassName = "com.sun.star.comp.helper.Bootstrap";
    try {
      Class.forName(vUnoBootstrapClassName);
      return sOoClassLoader = HTransformerOo.class.getClassLoader();
    } catch (Exception ctrlClassPath) {
      URL[] vLisJars = new URL[9];


      vLisJars[0] = HTransformerOo.class.getResource(sPathOoTransformersClasses);
      URL vOoUnoClassFolderUrl = (sOoProgramFolderUrl!=null)?new URL(sOoProgramFolderUrl) : new File(InstallationFinder.getPath()).toURL();
      // Relative prefixes resolve against the program folder URL; with a base of
      // file:/opt/office/program/, ../URE/java/jurt.jar becomes
      // file:/opt/office/URE/java/jurt.jar.
      String vUreClassPrefix=(ISWIN)?"../URE/java":"../basis-link/ure-link/share/java";
      String vBasisClassPrefix=(ISWIN)?"../Basis/program/classes":"../basis-link/program/classes";
      vLisJars[1] = new URL(vOoUnoClassFolderUrl, vUreClassPrefix+"/jurt.jar");
      vLisJars[2] = new URL(vOoUnoClassFolderUrl, vUreClassPrefix+"/ridl.jar");
      vLisJars[3] = new URL(vOoUnoClassFolderUrl, vBasisClassPrefix+"/unoil.jar");
      vLisJars[4] = new URL(vOoUnoClassFolderUrl, vUreClassPrefix+"/juh.jar");
      vLisJars[5] = new URL(vOoUnoClassFolderUrl, "classes/jurt.jar");
      vLisJars[6] = new URL(vOoUnoClassFolderUrl, "classes/ridl.jar");
      vLisJars[7] = new URL(vOoUnoClassFolderUrl, "classes/unoil.jar");
      vLisJars[8] = new URL(vOoUnoClassFolderUrl, "classes/juh.jar");

      // The context class loader, when present, is the parent, so classes it already sees are
      // found there first.
      ClassLoader vParentLoader = Thread.currentThread().getContextClassLoader();
      ClassLoader vLoader  = null;
      if(vParentLoader!=null)
        vLoader = new URLClassLoader(vLisJars, vParentLoader);
      else
        vLoader = new URLClassLoader(vLisJars);
      // Checks that Bootstrap is reachable through the new loader; if not, the
      // ClassNotFoundException propagates and nothing is cached, so a later call tries again.
      vLoader.loadClass(vUnoBootstrapClassName);
      return sOoClassLoader = vLoader;
    }
  }

  /**
   * Command-line run: argument 0 is the source file, 1 the result file, 2 the filterName property;
   * System.exit in finally ends the JVM even after a failure.
   */
  public static void main(String[] pArgs) {
    try{
      HTransformerOo vTransf = new HTransformerOo();
      vTransf.wSetCode("od2x");
      vTransf.wSetProperty("ooTransformerClassName", "com.velvevo.s.oo.transform.TransformerExport");
      vTransf.wSetProperty("filterName", pArgs[2]);
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x", "UTF-8"));
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      System.exit(0);
    }
  }
}
