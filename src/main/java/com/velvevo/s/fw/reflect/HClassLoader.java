package com.velvevo.s.fw.reflect;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

/**
 * Chargeur de classes : ne restitue que les classes déjà chargées ou accessibles via Class.forName.
 */
public class HClassLoader extends ClassLoader {

  /**
   * Trace sur le passage dans cette instance.
   */
  public static HTrace sTrace          = HTraceMgr.hRegister(HClassLoader.class.getName(), "");

  /**
   * Constructeur.
   */
  public HClassLoader() {
  }

  /**
   * Retourne la classe déjà chargée par ce chargeur, sinon la charge via Class.forName.
   */
  public final Class hGetClass(String pClassName) throws Exception {
    // A class already defined by this loader is returned first. Otherwise Class.forName(String)
    // resolves the name through the loader that defined HClassLoader itself, not through this
    // instance.
    Class vClass = this.findLoadedClass(pClassName);
    if (vClass == null) {
      vClass = Class.forName(pClassName);
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Load Class : " + pClassName);
      }
    }
    return vClass;
  }

  // Seules les classes déjà chargées par ce chargeur sont restituées.
  protected synchronized Class loadClass(String pClassName, boolean pResolve) throws ClassNotFoundException {
    // This never delegates to a parent loader. Any name not already defined by this loader, even a
    // core class, ends in a ClassNotFoundException with no message.
    Class vClass = this.findLoadedClass(pClassName);
    if (vClass == null) {
      throw new ClassNotFoundException();
    }
    if (pResolve) {
      this.resolveClass(vClass);
    }
    return vClass;
  }

}
