package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Chargeur du module d'identification ({@link HModuleIdentif}). L'élément "module" porte le code (par défaut "identif")
 * et les attributs "namePattern" (expression régulière sur le nom de l'item) et "rootTag" (élément racine d'un type XML).
 * Un type dérivé ne redéclare que ce qu'il change : le module hérité est complété.
 */
public class HModuleIdentifLoader extends HModuleLoader {

  public static final String ATT_CODE = "code";
  public static final String ATT_NAMEPATTERN = "namePattern";
  public static final String ATT_ROOTTAG = "rootTag";

  public static final String DEFAULT_CODE = "identif";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the module element itself is handled. Nested elements are refused.
    if (!isRootElt()) return false;
    String vCode = pAttributes.getValue(ATT_CODE);
    if (vCode == null) vCode = DEFAULT_CODE;
    // An inherited identification module is completed in place, so a derived type keeps every
    // attribute it does not redeclare. A module of another class under the same code is replaced.
    IHModule vModule = fType.getModule(vCode);
    HModuleIdentif vModuleIdentif;
    if (vModule instanceof HModuleIdentif) {
      vModuleIdentif = (HModuleIdentif) vModule;
    } else {
      vModuleIdentif = new HModuleIdentif(fType, vCode);
      fType.setModule(vCode, vModuleIdentif);
    }
    String vPattern = pAttributes.getValue(ATT_NAMEPATTERN);
    // An absent attribute keeps the current value. rootTag="" clears an inherited root tag and
    // makes the type non-XML.
    if (vPattern != null) vModuleIdentif.xSetNamePattern(vPattern);
    String vRootTag = pAttributes.getValue(ATT_ROOTTAG);
    if (vRootTag != null) vModuleIdentif.xSetRootTag(vRootTag);
    return true;
  }
}
