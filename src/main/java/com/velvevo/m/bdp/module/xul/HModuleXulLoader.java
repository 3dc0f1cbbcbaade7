package com.velvevo.m.bdp.module.xul;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Chargeur du module XUL. L'élément "module" porte le code (par défaut "system.xul") et les attributs "package" et
 * "model". Un type dérivé ne redéclare que ce qu'il change : le module hérité (la définition du parent est lue
 * d'abord dans le même type) est complété, un attribut absent garde la valeur héritée.
 */
public class HModuleXulLoader extends HModuleLoader {

  public static final String ATT_CODE = "code";
  public static final String ATT_PACKAGE = "package";
  public static final String ATT_MODEL = "model";

  public static final String DEFAULT_CODE = "system.xul";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root module element is handled; nested elements are refused.
    if (!isRootElt()) return false;
    String vCode = pAttributes.getValue(ATT_CODE);
    if (vCode == null) vCode = DEFAULT_CODE;
    IHModule vModule = fType.getModule(vCode);
    HModuleXul vModuleXul;
    // Any HModuleXul, subclasses included, is completed in place; another module type under this
    // code is replaced.
    if (vModule instanceof HModuleXul) {
      vModuleXul = (HModuleXul) vModule;
    } else {
      vModuleXul = new HModuleXul(fType, vCode);
      fType.setModule(vCode, vModuleXul);
    }
    // Only an absent attribute keeps the inherited value; an empty one still overwrites it.
    String vPackage = pAttributes.getValue(ATT_PACKAGE);
    if (vPackage != null) vModuleXul.xSetPackage(vPackage);
    String vModel = pAttributes.getValue(ATT_MODEL);
    if (vModel != null) vModuleXul.xSetModel(vModel);
    return true;
  }
}
