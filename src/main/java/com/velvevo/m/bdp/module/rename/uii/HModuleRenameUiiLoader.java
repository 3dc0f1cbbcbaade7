package com.velvevo.m.bdp.module.rename.uii;

import com.velvevo.m.bdp.module.HModuleLoader;

import org.xml.sax.Attributes;

/**
 * Chargeur du module de renommage des refUri ({@link HModuleRenameUii}) : l'élément "module" porte le code du module.
 */
public class HModuleRenameUiiLoader extends HModuleLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the module element registers a module. Its code attribute is both the key given to
    // setModule and the code of the new module.
    if ("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      fType.setModule(vCodeModule, new HModuleRenameUii(fType, vCodeModule));
    }
    return true;
  }
}
