/*
 * SAX handler that sets up an HModuleSave from a module definition. A "module" element selects or
 * creates the module by its code. genItem and genItemSuppr elements then add or remove generator
 * entries on it. Those child elements use fModule, so a "module" element must come before them.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleSaveLoader extends HModuleLoader {
  public static final String TAG_GENITEM = "genItem";
  public static final String TAG_GENITEMDEL = "genItemSuppr";

  public static final String ATT_OPTIONAL = "optional";
  public static final String ATT_UNKNOWNSTREAM = "unkonwnStream";

  protected HModuleSave fModule = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      // Only an exact HModuleSave is reused, so definitions accumulate on it. Any other module
      // under that code, subclasses included, is replaced by a new HModuleSave.
      if (vModule != null && vModule.getClass() == HModuleSave.class) {
        fModule = (HModuleSave) vModule;
      } else {
        fModule = new HModuleSave(fType, vCodeModule);
        fType.setModule(vCodeModule, fModule);
      }
      String vUnknownStream = pAttributes.getValue(ATT_UNKNOWNSTREAM);
      // If the attribute is absent, the current flag is kept. Any value other than "true" clears
      // it.
      if (vUnknownStream != null) {
        fModule.setIsUnkownStream(vUnknownStream.equals("true"));
      }
    } else if (TAG_GENITEM.equals(pLocalName)) {
      // A missing optional attribute parses as false.
      fModule.xAddModuleGenItem(pAttributes.getValue("codeModule"), Boolean.parseBoolean(pAttributes.getValue(ATT_OPTIONAL)));
    } else if (TAG_GENITEMDEL.equals(pLocalName)) {
      fModule.xRemoveModuleGenItem(pAttributes.getValue("codeModule"));
    }
    return true;
  }
}
