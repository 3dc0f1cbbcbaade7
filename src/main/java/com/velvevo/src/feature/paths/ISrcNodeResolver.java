package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * Noeud servant de résolveur XML (URIResolver pour les transformations, EntityResolver pour les parseurs) : les
 * références relatives sont résolues dans la source à partir de ce noeud.
 * Voir {@link SrcFeaturePaths#newSrcNodeResolver(ISrcNode, ISrcAliasResolver)}.
 */
public interface ISrcNodeResolver extends ISrcNode, URIResolver, EntityResolver {

  /** Résolveur d'alias utilisé, ou null. */
  public ISrcAliasResolver getAliasResolver();

}
