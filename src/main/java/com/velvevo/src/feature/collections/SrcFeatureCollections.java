package com.velvevo.src.feature.collections;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectable;

import java.util.Iterator;

/**
 * Collections de contenus hors arborescence.
 */
public class SrcFeatureCollections {

  /** Contenus de la collection, ou null si la source ne gère pas de collections. */
  public static Iterator<ISrcContent> scanCollection(ISrcAspectable pSrc, String pCollection) throws Exception {
    // A source without a handler yields null, not an empty iterator, so callers must test the
    // result for null.
    ISrcCollectionHandler vHandler = pSrc.getAspect(ISrcCollectionHandler.TYPE);
    return vHandler != null ? vHandler.scanCollection(pCollection) : null;
  }
}
