package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.HMgrLoader;

import org.xml.sax.Attributes;

/**
 * Lecteur du tag <code>usermgr type="com.velvevo.m.co.user.fs.HUserMgrFsLoader"</code> de la
 * déclaration d'un univers : installe un HUserMgrFs, dont les acteurs sont stockés dans l'espace
 * 'Acteur' de l'univers (HUserMgrFs.ESPACE_USER).
 */
public class HUserMgrFsLoader extends HMgrLoader {

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root tag installs the manager. Nested elements install nothing.
    if (hGetTagRoot().equals(pLocalName)) {
      fUnivers.wSetUserMgr(new HUserMgrFs(fUnivers));
    }
    return true;
  }
}
