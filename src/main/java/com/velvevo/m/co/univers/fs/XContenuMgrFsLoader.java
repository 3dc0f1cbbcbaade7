package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.univers.HMgrLoader;

import org.xml.sax.Attributes;

/**
 * Lecteur du tag <code>contenumgr type="com.velvevo.m.co.univers.fs.XContenuMgrFsLoader"</code> de la
 * déclaration d'un univers : installe le gestionnaire de contenu fichiers WContenuMgrFs (prescriptions
 * dans les dossiers "/fo/&lt;id&gt;/" de l'espace des sources).
 */
public class XContenuMgrFsLoader extends HMgrLoader {

  /**
   * Acts only on the root tag of the declaration; any other element leaves the universe's content
   * manager unchanged.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (hGetTagRoot().equals(pLocalName)) {
      fUnivers.wSetContenuMgr(new WContenuMgrFs());
    }
    return true;
  }
}
