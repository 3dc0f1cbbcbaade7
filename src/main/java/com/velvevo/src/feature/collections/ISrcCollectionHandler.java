package com.velvevo.src.feature.collections;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Aspect d'une source gérant des collections de contenus hors arborescence ("air", "ext"...).
 */
public interface ISrcCollectionHandler {

  /**
   * Declared with both read and write content flags: scanCollection reads, while createEntry and
   * addEntry write into the collection.
   */
  public static final ISrcAspectDef<ISrcCollectionHandler> TYPE = new SrcAspectDef<ISrcCollectionHandler>(ISrcCollectionHandler.class, SrcAspectDef.FLAG_READ_CONTENT | SrcAspectDef.FLAG_WRITE_CONTENT);

  /** Parcourt les contenus d'une collection. */
  public Iterator<ISrcContent> scanCollection(String pCollection) throws Exception;

  /** Crée un contenu dans une collection à partir d'un flux. */
  public ISrcContent createEntry(String pCollection, InputStream pContent, Map<String, Object> pOptions) throws Exception;

  /** Déplace un noeud existant dans une collection ; retourne le noeud dans la collection. */
  public ISrcNode addEntry(String pCollection, ISrcNode pNode, Map<String, Object> pOptions) throws Exception;
}
