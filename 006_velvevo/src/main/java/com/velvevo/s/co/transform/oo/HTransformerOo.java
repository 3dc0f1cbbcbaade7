/*
 * Delegates every transformation request to a sub-transformer class loaded by name through a class
 * loader that can see the OpenOffice UNO classes. xGetSubTransformer creates that instance on
 * first use, gives it this transformer's code and replays the properties collected by
 * wSetProperty, so properties must be set before the first hTransform or capability query.
 * getOoClassLoader builds one loader and caches it for all instances: either this class's own
 * loader when the UNO bootstrap class is already reachable, or a URLClassLoader over the
 * OpenOffice jars. getOoVersion reads the installation's version file to label the installed
 * build.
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

  /**
   * Shared by every instance once built; it stays null after a failed build, so the next call
   * tries again.
   */
  protected static ClassLoader sOoClassLoader = null;
  /**
   * URL string of the OpenOffice program folder; when null, the folder comes from
   * InstallationFinder.getPath() instead.
   */
  public static String sOoProgramFolderUrl = null;
  /**
   * Resource name that Class.getResource resolves relative to this class's package, giving the
   * folder of transformer classes placed first on the built class path.
   */
  public static String sPathOoTransformersClasses = "classes/";

  /**
   * Loaded through the OpenOffice class loader; the ooTransformerClassName property replaces it,
   * but only before the sub-transformer is first created.
   */
  protected String fSubTransformerClassName = "com.velvevo.s.oo.transform.HTransformerExport";
  protected IHTransformer fSubTransformer = null;
  /**
   * Flat list of alternating keys and values, so index i is a key and i + 1 its value; null until
   * the first forwarded property.
   */
  protected List fSubTransformerProps = null;
  /**
   * Cached result of getOoVersion, including the "?" set on failure, so a failed read is not tried
   * again.
   */
  protected static String sOoVersion = null;

  /**
   * Filled lazily through classForName and reused by getOoClassLoader.
   */
  static Class sOwnClass;

  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    try {
      // A directory source is replaced by the file of the same name inside it, e.g. directory
      // /tmp/report becomes /tmp/report/report.
      if ((pSrc instanceof File) && ((File)pSrc).isDirectory()) {
        pSrc = new File((File)pSrc, ((File)pSrc).getName());
      }
      xGetSubTransformer().hTransform(pSrc, pRes, pParams);
    } catch (Exception e) {
      // Any failure, including a failure to load the sub-transformer, is rethrown with a context
      // message added by HLogMgr.
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource (OpenDocument).");
    }
    return;
  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    try {
      // A sub-transformer that cannot be loaded is logged and reported as rejecting the source
      // rather than thrown.
      return xGetSubTransformer().hIsSrcAllowed(pClassSrc, pParams);
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return false;
  }

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    try {
      return xGetSubTransformer().hIsResAllowed(pClassRes, pParams);
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return false;
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return xGetSubTransformer().hGetMimeType(pParams);
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return xGetSubTransformer().hGetFileExtension(pParams);
  }

  /**
   * Retourne le transformeur utilisé
   *
   * @return
   */
  protected synchronized IHTransformer xGetSubTransformer() throws Exception {
    // Synchronized so that concurrent first calls create a single instance; afterwards the cached
    // instance is returned, and later property changes no longer reach it.
    if (fSubTransformer == null) {
      try {
        ClassLoader vLoader = getOoClassLoader();
        Class vSubTransfClass = vLoader.loadClass(fSubTransformerClassName);
        // The named class needs a public no-argument constructor and must implement IHTransformer;
        // otherwise newInstance or the cast fails and the error is wrapped below.
        fSubTransformer = (IHTransformer)vSubTransfClass.newInstance();
        fSubTransformer.wSetCode(hGetCode());
        if (fSubTransformerProps != null) {
          // Steps by two over the key/value list in the order the properties were set, so a
          // repeated key ends with its last value.
          for (int i = 0; i < fSubTransformerProps.size(); i += 2) {
            fSubTransformer.wSetProperty((String)fSubTransformerProps.get(i), (String)fSubTransformerProps.get(i + 1));
          }
        }
      } catch (Exception e) {
        throw (Exception)HLogMgr.hAddMessage(e, "Echec à la recherche de l'application traitant les fichiers openDocument.");
      }
    }
    return fSubTransformer;
  }

  /**
   * Fonction utilitaire, calcul la version d'open office avec le numéro de build
   *
   * @return
   */
  public synchronized static String getOoVersion() {
    if (sOoVersion == null) {
      try {
        // Resolves the folder the same way as getOoClassLoader.
        URL vOoClassFolderUrl = sOoProgramFolderUrl != null ? new URL(sOoProgramFolderUrl) : new File(InstallationFinder.getPath()).toURL();
        URL vVersionFile;
        // Case-insensitive match on the first seven characters of os.name, e.g. "Windows 10"
        // selects version.ini and "Linux" selects versionrc.
        if (System.getProperty("os.name").regionMatches(true, 0, "windows", 0, 7)) {
          // Resolved against the folder URL, so that URL must end with a slash, or its last path
          // segment is replaced.
          vVersionFile = new URL(vOoClassFolderUrl, "version.ini");
        } else {
          vVersionFile = new URL(vOoClassFolderUrl, "versionrc");
        }
        String vBuildId = null;
        InputStream vStream = vVersionFile.openStream();
        try {
          BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream, "UTF-8"));
          for (String vLine = vReader.readLine(); vLine != null; vLine = vReader.readLine()) {
            if (vLine.startsWith("buildid=")) {
              // Drops the 8-character prefix "buildid=" and keeps only the first matching line.
              vBuildId = vLine.substring(8);
              break;
            }
          }
        } finally {
          vStream.close();
        }
        // Two exact build ids map to named versions; any other id gives "2.0+", and a file without
        // the line gives "?".
        if (vBuildId != null) {
          if (vBuildId.equals("680m5(Build:9011)")) {
            sOoVersion = "2.0.2";
          } else if (vBuildId.equals("680m1(Build:8990)")) {
            sOoVersion = "2.0.1";
          } else {
            sOoVersion = "2.0+";
          }
        } else {
          sOoVersion = "?";
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
        sOoVersion = "?";
      }
    }
    return sOoVersion;
  }

  /**
   * Fonction unique pour calculer le classLoader, il doit contenir les jars d'open office
   */
  protected static synchronized ClassLoader getOoClassLoader() throws Exception {
    if (sOoClassLoader != null) {
      return sOoClassLoader;
    }
    // Si les classes UNO sont déjà accessibles, on les utilise directement
    String vUnoBootstrapClassName = "com.sun.star.comp.helper.Bootstrap";
    try {
      // Probe only: if this class's loader can already see the UNO bootstrap class, no extra
      // loader is needed.
      Class.forName(vUnoBootstrapClassName);
      return sOoClassLoader = (sOwnClass == null ? (sOwnClass = classForName("com.velvevo.s.co.transform.oo.HTransformerOo")) : sOwnClass).getClassLoader();
    } catch (Exception e) {
      // On récupère les .class du transformeur sous forme d'un répertoire
      URL vOoTransfClassesUrl = (sOwnClass == null ? (sOwnClass = classForName("com.velvevo.s.co.transform.oo.HTransformerOo")) : sOwnClass).getResource(sPathOoTransformersClasses);
      // trouver les jars d'openOffice
      URL vOoClassFolderUrl = sOoProgramFolderUrl != null ? new URL(sOoProgramFolderUrl) : new File(InstallationFinder.getPath()).toURL();
      // construire le classLoader
      URL[] vLisJars = new URL[5];
      // The transformer classes folder comes first, followed by the four OpenOffice jars, e.g.
      // program folder file:/opt/oo/program/ gives file:/opt/oo/program/classes/jurt.jar.
      vLisJars[0] = vOoTransfClassesUrl;
      vLisJars[1] = new URL(vOoClassFolderUrl,"classes/jurt.jar");
      vLisJars[2] = new URL(vOoClassFolderUrl,"classes/ridl.jar");
      vLisJars[3] = new URL(vOoClassFolderUrl,"classes/unoil.jar");
      vLisJars[4] = new URL(vOoClassFolderUrl,"classes/juh.jar");
      // The context loader, when present, becomes the parent, so classes shared with this
      // application, such as IHTransformer, resolve through it.
      ClassLoader vParentLoader = Thread.currentThread().getContextClassLoader();
      ClassLoader vLoader = null;
      if (vParentLoader != null) {
        vLoader = new URLClassLoader(vLisJars, vParentLoader);
      } else {
        vLoader = new URLClassLoader(vLisJars);
      }
      // charger la classe test
      vLoader.loadClass(vUnoBootstrapClassName);
      return sOoClassLoader = vLoader;
    }
  }

  // -------------------------------------------------------------------------------
  // Main de test
  // -------------------------------------------------------------------------------

  public static void main(String[] pArgs) {
    try {
      HTransformerOo vTransf = new HTransformerOo();
      // Arguments are the source file, the result file, and the filter name forwarded to the
      // sub-transformer.
      vTransf.wSetCode("od2x"); //$NON-NLS-1$
      vTransf.wSetProperty("ooTransformerClassName", "com.velvevo.s.oo.transform.HTransformerExport"); //$NON-NLS-1$ //$NON-NLS-2$
      vTransf.wSetProperty("filterName", pArgs[2]); //$NON-NLS-1$
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Exits even after a failure, because the exception is only printed.
      System.exit(0);
    }
  }

  // -------------------------------------------------------------------------------
  // Modify transformer parameters
  // -------------------------------------------------------------------------------

  /**
   * ooTransformerClassName sets the sub-transformer class; any other property is passed on to the sub-transformer.
   */
  @Override
  public void wSetProperty(String pKey, String pValue) {
    // Every other key, including a repeated one, is appended as a key/value pair for the
    // sub-transformer.
    if (pKey.equals("ooTransformerClassName")) { //$NON-NLS-1$
      fSubTransformerClassName = pValue;
    } else {
      if (fSubTransformerProps == null) {
        fSubTransformerProps = new ArrayList();
      }
      fSubTransformerProps.add(pKey);
      fSubTransformerProps.add(pValue);
    }
  }

  /**
   * Method implements Class.forName(name).
   *
   * @param name
   *          the fully qualified name of the desired class.
   * @return the Class object for the class with the specified name.
   */
  static Class classForName(final String name) {
    try {
      try {
        return Class.forName(name);

      } catch (final ClassNotFoundException ex) {
        // A missing class becomes an unchecked NoClassDefFoundError that keeps the original
        // exception as its cause.
        throw new NoClassDefFoundError().initCause(ex);
      }
    } catch (final Throwable ex_1) {
      // Any Throwable is rethrown unchanged without being declared.
      throw sneakyThrow(ex_1);
    }
  }

  /**
   * The cast to T is erased at runtime, so a checked exception escapes undeclared; the method
   * never returns, and its RuntimeException return type only lets callers write throw
   * sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
