package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.univers.HMgrLoader;

import org.xml.sax.Attributes;

/**
 * Lecteur du tag <code>instancesmgr type="com.velvevo.m.co.univers.fs.XInstancesMgrLoader"</code>
 * de la déclaration d'un univers : installe le gestionnaire d'instances XInstancesMgr, rechargé de
 * son index dans l'espace 'Univers' (ou vide).
 */
public class XInstancesMgrLoader extends HMgrLoader {

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (hGetTagRoot().equals(pLocalName)) {
      // If reloading IndexUnivers.obj fails, the exception propagates and wSetInstancesMgr is not
      // called.
      fUnivers.wSetInstancesMgr(XInstancesMgr.wGetInstancesMgr(fUnivers));
    }
    return true;
  }
}
