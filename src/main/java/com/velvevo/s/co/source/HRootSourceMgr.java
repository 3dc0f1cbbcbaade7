/*
 * Maps a root-type name to the loader class that reads that kind of root source. Callers register
 * types with hAddDocServeurLoader, and the static block registers the two file-system types when
 * the class is first used. hGetLoader creates a fresh loader instance on each call.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;

public abstract class HRootSourceMgr {
  public static final String DOCSERVEUR_FILE_SYSTEM = "file system"; //$NON-NLS-1$

  public static final String DOCSERVEUR_MACRO_ESPACE = "macro espace"; //$NON-NLS-1$

  public static final String DOCSERVEUR_SUB_FILE_SYSTEM = "sub file system"; //$NON-NLS-1$

  /**
   * Keys are root-type names and values are loader classes; registering the same name again
   * replaces the earlier class.
   */
  private static HashMap sDocServeurClassLoaderMap = new HashMap();

  /**
   * Déclaration d'un loader pour un type de racine de source
   */
  public static void hAddDocServeurLoader(final String pRootType, final Class pClassLoader) {
    sDocServeurClassLoaderMap.put(pRootType, pClassLoader);
  }

  /**
   * Récupère le loader associé à un type de racine de source
   */
  public static IHRootSourceLoader hGetLoader(final String pRootType) throws Exception {
    // If the name is not registered, it is tried as a fully qualified class name. A lookup failure
    // there is swallowed, so an unknown name ends in the "unknown space" exception below, not in
    // ClassNotFoundException.
    IHRootSourceLoader vResult = null;
    Class vClass = (Class) sDocServeurClassLoaderMap.get(pRootType);
    if (vClass == null)
      try {
        vClass = Class.forName(pRootType);
      } catch (Exception e) {
      }
    if (vClass != null) {
      // Each call builds a new loader through the no-argument constructor, so callers never share
      // loader state. A class that does not implement IHRootSourceLoader fails here with
      // ClassCastException.
      vResult = (IHRootSourceLoader) vClass.newInstance();
    } else
      throw HLogMgr.hNewException("L\'espace de type \'" + pRootType + "\' est inconnu.");
    return vResult;
  }

  static Class fileSystemLoaderClass;
  static Class relFSLoaderClass;
  static {
    // Each field is null on first pass, so the class is looked up once and cached before it is
    // registered under its constant name.
    HRootSourceMgr.hAddDocServeurLoader(HRootSourceMgr.DOCSERVEUR_FILE_SYSTEM, fileSystemLoaderClass == null ? (fileSystemLoaderClass = classForName("com.velvevo.s.co.source.fs.HRootSourceFileSystemLoader")) : fileSystemLoaderClass); //$NON-NLS-1$
    HRootSourceMgr.hAddDocServeurLoader(HRootSourceMgr.DOCSERVEUR_SUB_FILE_SYSTEM, relFSLoaderClass == null ? (relFSLoaderClass = classForName("com.velvevo.s.co.sourcerel.fs.HRootSourceRelFSLoader")) : relFSLoaderClass); //$NON-NLS-1$
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, keeping the cause, so a missing
   * built-in loader fails the static initialization of this class.
   */
  static Class classForName(String className){
    try{
      return Class.forName(className);
    }catch (ClassNotFoundException e){
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

}
