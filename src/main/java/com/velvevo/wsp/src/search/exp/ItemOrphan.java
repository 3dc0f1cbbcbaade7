/*
 * Parameterless search expression registered under ItemOrphan: initFromXml reads no attributes and
 * returns null, so it supplies no handler for nested elements.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemOrphan extends ExpBase{

  public static String ID = "ItemOrphan";

  @Override
  public String getIdExp() {
    return ID;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    return null;
  }
}
