package com.velvevo.src.act;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Contenu touché par une activité.
 */
public interface IActTouchedContent extends IAdaptable, IJsonisable {

  /** SrcId du contenu touché. */
  public String getActTouchedSrcId();

}
