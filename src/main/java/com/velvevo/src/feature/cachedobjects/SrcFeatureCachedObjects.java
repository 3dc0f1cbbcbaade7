package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Objets construits à partir des contenus et mis en cache par eux.
 */
public class SrcFeatureCachedObjects {

  /** Le document DOM d'un contenu XML. */
  public static final ISrcAspectDef<ICachedObjectAspect> DOM_ASPECT_TYPE = new SrcAspectDef<ICachedObjectAspect>(ICachedObjectAspect.class, SrcAspectDef.FLAG_READ_CONTENT);

  /**
   * Document DOM du contenu XML : celui que le noeud garde en cache s'il en fournit un, sinon le contenu est
   * analysé (les références relatives sont résolues dans la source).
   * 
   * @return le document, ou null si le noeud n'est pas un fichier.
   */
  public static Document getDom(ISrcNode pNode, boolean pCheckUpdates) throws Exception {
    if (pNode == null) return null;
    // Les items d'un atelier en dossiers (WspSrcNodeItem) rendent directement leur document pour cet aspect.
    Object vAspect = pNode.getAspect((ISrcAspectDef<?>) DOM_ASPECT_TYPE);
    if (vAspect instanceof Document) return (Document) vAspect;
    // Any other non-null aspect type throws ClassCastException here.
    ICachedObjectAspect vCache = (ICachedObjectAspect) vAspect;
    if (vCache != null) {
      Object vDom = vCache.getCachedObject(DOM_ASPECT_TYPE, pCheckUpdates);
      // A null from the cache falls through to a fresh parse on every call.
      if (vDom != null) return (Document) vDom;
    }
    return parseDom(pNode);
  }

  /**
   * Document DOM complet (modifiable) du contenu XML de pNode, relu depuis le contenu, sans passer par le cache.
   *
   * @return le document, ou null si le noeud n'est pas un fichier.
   */
  public static Document parseDom(ISrcNode pNode) throws Exception {
    // Only files (status 1) are parsed; folders and missing content give null.
    if (pNode == null || pNode.getContentStatus() != 1) return null;
    // The stream is closed even when parsing throws.
    try (InputStream vIn = pNode.newInputStream(true)) {
      if (vIn == null) return null;
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      DocumentBuilder vBuilder = vFactory.newDocumentBuilder();
      // Entities and DTDs are resolved through the source node, not the file system.
      vBuilder.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pNode, null));
      InputSource vSource = new InputSource(vIn);
      // The system id is the base for resolving relative references.
      vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(pNode));
      return vBuilder.parse(vSource);
    }
  }
}
