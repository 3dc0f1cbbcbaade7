package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Items "en l'air" : items de la collection "air" de l'atelier, hors arborescence.
 */
public class ItemsInAir extends ExpBase {

  public static String ID = "ItemsInAir";

  @Override
  public String getIdExp() {
    return ID;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // No attribute or child element is read, so no fragment handler is returned.
    return null;
  }
}
