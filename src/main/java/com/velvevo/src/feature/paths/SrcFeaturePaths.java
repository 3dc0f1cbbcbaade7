package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Résolution de chemins dans une source.
 * <p>
 * Un chemin est :
 * <ul>
 * <li>un srcId ("id:..."), résolu via les aspects de {@link SrcFeatureIds} ;</li>
 * <li>absolu s'il commence par '/' (résolu depuis la racine de la source) ;</li>
 * <li>relatif sinon : résolu depuis le noeud courant, ou depuis son parent si ce noeud est un fichier
 * (<code>pFromFile</code>). Les segments "." et ".." sont interprétés.</li>
 * </ul>
 * Les uris d'une source valent "" pour la racine et "/a/b" pour ses descendants.
 * </p>
 * <p>
 * Dans les documents XML, un noeud est désigné par le systemId "intern:" suivi de son uri (ex. "intern:/a/b.xml").
 * </p>
 */
public class SrcFeaturePaths {

  /** Préfixe des systemId XML des noeuds d'une source. */
  public static final String PREFIX_XMLSYSTEMID = "intern:";

  /** Indique si le chemin est un srcId. */
  public static boolean isPathId(String pPath) {
    return SrcFeatureIds.isSrcId(pPath);
  }

  /**
   * Indique si le chemin est absolu : commence par '/', ou préfixé par un schéma/alias ("src:", "wsp:", "http:"...).
   */
  public static boolean isPathAbsolute(String pPath) {
    // Null and "" are relative. Example: "/a" and "src:x" are absolute, "a/b" and ":x" are not.
    if (pPath == null || pPath.length() == 0) return false;
    if (pPath.charAt(0) == '/') return true;
    return xSchemeLength(pPath) > 0;
  }

  /** Longueur du schéma (lettres, chiffres, '+', '-', '.') suivi de ':' en tête du chemin, ou -1. */
  protected static int xSchemeLength(String pPath) {
    for (int i = 0; i < pPath.length(); i++) {
      char vCh = pPath.charAt(i);
      // A leading ':' gives -1, so an empty scheme never counts. Example: "src:x" gives 3; "a/b:c"
      // gives -1 because '/' ends the scan.
      if (vCh == ':') return i > 0 ? i : -1;
      if (!(Character.isLetterOrDigit(vCh) || vCh == '+' || vCh == '-' || vCh == '.' || vCh == '~')) return -1;
    }
    return -1;
  }

  /**
   * Résout un chemin en uri.
   * 
   * @param pPath chemin absolu ou relatif (pas un srcId).
   * @param pBaseUri uri du noeud de départ d'un chemin relatif.
   * @param pFromFile le chemin relatif part du parent de pBaseUri.
   * @return l'uri, ou null si le chemin remonte au-dessus de la racine.
   */
  public static String resolvePath2Uri(String pPath, String pBaseUri, boolean pFromFile) {
    // A null path returns the base as is, without normalising it.
    if (pPath == null) return pBaseUri;
    List<String> vSegs = new ArrayList<String>();
    // Only relative paths, including "", start from the base segments; an absolute path ignores
    // pBaseUri.
    if (pPath.length() == 0 || pPath.charAt(0) != '/') {
      xAddSegments(vSegs, pBaseUri);
      // Dropping the last base segment makes the path start from the file's folder.
      if (pFromFile && !vSegs.isEmpty()) vSegs.remove(vSegs.size() - 1);
    }
    int vStart = 0;
    int vLen = pPath.length();
    // Using <= means the segment after the last '/' is still read; an empty trailing segment is
    // skipped.
    while (vStart <= vLen) {
      int vEnd = pPath.indexOf('/', vStart);
      if (vEnd < 0) vEnd = vLen;
      String vSeg = pPath.substring(vStart, vEnd);
      if (vSeg.length() == 0 || vSeg.equals(".")) {
        // rien
      } else if (vSeg.equals("..")) {
        // A ".." above the root fails the whole resolution instead of stopping at the root.
        if (vSegs.isEmpty()) return null;
        vSegs.remove(vSegs.size() - 1);
      } else {
        vSegs.add(vSeg);
      }
      vStart = vEnd + 1;
    }
    // Example: "../c/d.xml" from "/a/b.xml" with pFromFile goes [a], then [], then gives
    // "/c/d.xml". No segments gives "", the root uri.
    StringBuilder vSb = new StringBuilder();
    for (String vSeg : vSegs) vSb.append('/').append(vSeg);
    return vSb.toString();
  }

  /**
   * Adds only non-empty segments: "//a/b/" gives [a, b], while null and "" add nothing.
   */
  protected static void xAddSegments(List<String> pSegs, String pUri) {
    if (pUri == null) return;
    int vStart = 0;
    int vLen = pUri.length();
    while (vStart < vLen) {
      int vEnd = pUri.indexOf('/', vStart);
      if (vEnd < 0) vEnd = vLen;
      if (vEnd > vStart) pSegs.add(pUri.substring(vStart, vEnd));
      vStart = vEnd + 1;
    }
  }

  /**
   * Construit le chemin relatif qui mène de pFromUri (ou de son parent si pFromFile) à pToUri.
   */
  public static String buildRelativePathBetween2Uri(String pFromUri, boolean pFromFile, String pToUri) {
    List<String> vFrom = new ArrayList<String>();
    xAddSegments(vFrom, pFromUri);
    if (pFromFile && !vFrom.isEmpty()) vFrom.remove(vFrom.size() - 1);
    List<String> vTo = new ArrayList<String>();
    xAddSegments(vTo, pToUri);
    int vCommon = 0;
    while (vCommon < vFrom.size() && vCommon < vTo.size() && vFrom.get(vCommon).equals(vTo.get(vCommon))) vCommon++;
    StringBuilder vSb = new StringBuilder();
    for (int i = vCommon; i < vFrom.size(); i++) {
      if (vSb.length() > 0) vSb.append('/');
      vSb.append("..");
    }
    for (int i = vCommon; i < vTo.size(); i++) {
      if (vSb.length() > 0) vSb.append('/');
      vSb.append(vTo.get(i));
    }
    // Example: from "/a/b/c.xml" as a file to "/a/d/e.xml" gives "../d/e.xml"; the same folder on
    // both sides gives ".".
    return vSb.length() == 0 ? "." : vSb.toString();
  }

  /**
   * Retrouve l'uri désignée par un chemin.
   * 
   * @param pSrc source (utilisée pour résoudre les srcId).
   * @param pPath chemin (srcId, absolu ou relatif).
   * @param pBaseUri uri de départ d'un chemin relatif.
   */
  public static String findUriByPath(ISrcServer pSrc, String pPath, String pBaseUri, boolean pFromFile) {
    // srcIds go through the source's id aspects and ignore pBaseUri and pFromFile.
    if (isPathId(pPath)) return SrcFeatureIds.findUriById(pSrc, pPath);
    return resolvePath2Uri(pPath, pBaseUri, pFromFile);
  }

  /**
   * Retrouve un noeud à partir d'un chemin, en partant de pFrom. Ne retourne jamais null.
   */
  public static ISrcNode findNodeByPath(ISrcNode pFrom, String pPath, boolean pFromFile) {
    // The resolver aspect takes over every case, so the fallbacks below only run without it.
    IPathResolverAspect vResolver = pFrom.getAspect(IPathResolverAspect.TYPE);
    if (vResolver != null) return vResolver.findNodeByPath(pPath, pFromFile);
    if (pPath == null) return pFrom;
    if (isPathId(pPath)) {
      ISrcNode vNode = SrcFeatureIds.findNodeById(pFrom, pPath);
      return vNode != null ? vNode : ISrcNode.NULL;
    }
    String vUri = resolvePath2Uri(pPath, pFrom.getSrcUri(), pFromFile);
    // A path climbing above the root gives ISrcNode.NULL.
    if (vUri == null) return ISrcNode.NULL;
    return pFrom.findNodeByUri(vUri);
  }

  /**
   * Retrouve un contenu à partir d'un chemin, en partant de pFrom. Ne retourne jamais null.
   */
  public static ISrcContent findContentByPath(ISrcNode pFrom, String pPath, boolean pFromFile) {
    IPathResolverAspect vResolver = pFrom.getAspect(IPathResolverAspect.TYPE);
    if (vResolver != null) return vResolver.findContentByPath(pPath, pFromFile);
    if (pPath == null) return pFrom;
    if (isPathId(pPath)) {
      ISrcContent vContent = SrcFeatureIds.findContentById(pFrom, pPath);
      return vContent != null ? vContent : ISrcContent.NULL;
    }
    String vUri = resolvePath2Uri(pPath, pFrom.getSrcUri(), pFromFile);
    if (vUri == null) return ISrcContent.NULL;
    return pFrom.findContentByUri(vUri);
  }

  /** SystemId XML d'un noeud : "intern:" + uri. */
  public static String getXmlSystemId(ISrcNode pNode) {
    String vUri = pNode.getSrcUri();
    if (vUri == null) vUri = "";
    // Example: "/a/b.xml" gives "intern:/a/b.xml"; the root "" and a null uri give "intern:/".
    return vUri.startsWith("/") ? PREFIX_XMLSYSTEMID.concat(vUri) : PREFIX_XMLSYSTEMID + '/' + vUri;
  }

  /**
   * Chemin désigné par un systemId XML : un systemId "intern:..." donne le chemin absolu correspondant, tout autre
   * systemId est retourné tel quel (chemin relatif).
   */
  public static String getPathFromXmlSystemId(String pSystemId) {
    if (pSystemId == null) return null;
    if (pSystemId.startsWith(PREFIX_XMLSYSTEMID)) {
      String vPath = pSystemId.substring(PREFIX_XMLSYSTEMID.length());
      // Always absolute: "intern:a" and "intern:/a" both give "/a", and "intern:" gives "/".
      return vPath.startsWith("/") ? vPath : "/".concat(vPath);
    }
    return pSystemId;
  }

  /**
   * Crée un résolveur XML (URIResolver / EntityResolver) basé sur un noeud.
   * 
   * @param pAliasResolver résolveur d'alias optionnel.
   */
  public static SrcNodeResolver newSrcNodeResolver(ISrcNode pNode, ISrcAliasResolver pAliasResolver) {
    return new SrcNodeResolver(pNode, pAliasResolver);
  }

  /**
   * Noeud wrapper servant de résolveur XML : les références (href des xsl:include/import, document(), systemId
   * des entités) sont résolues dans la source, relativement au document de base ou à ce noeud.
   */
  public static class SrcNodeResolver extends SrcNodeWrapper implements ISrcNodeResolver {

    protected ISrcAliasResolver fAliasResolver;

    public SrcNodeResolver(ISrcNode pSubSource, ISrcAliasResolver pAliasResolver) {
      super(pSubSource);
      fAliasResolver = pAliasResolver;
    }

    @Override
    public ISrcAliasResolver getAliasResolver() {
      return fAliasResolver;
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pNode) {
      // Keeps the alias resolver on every node reached through this wrapper.
      return new SrcNodeResolver(pNode, fAliasResolver);
    }

    /**
     * Résout une référence en noeud de la source, ou null si elle désigne une ressource hors de la source.
     */
    protected ISrcNode xResolveNode(String pHref, String pBase) {
      String vPath = pHref;
      if (vPath == null) return null;
      // Only scheme-prefixed hrefs that are neither "intern:" nor srcIds go to the alias resolver;
      // a null result means the alias cannot be resolved.
      if (fAliasResolver != null && !vPath.startsWith(PREFIX_XMLSYSTEMID) && !isPathId(vPath) && xSchemeLength(vPath) > 0) {
        vPath = fAliasResolver.resolveAlias(vPath);
        if (vPath == null) return null;
      }
      // srcIds are resolved from the wrapped node and ignore pBase.
      if (isPathId(vPath)) return SrcFeaturePaths.findNodeByPath(getSubSrcNode(), vPath, false);
      if (vPath.startsWith(PREFIX_XMLSYSTEMID)) {
        vPath = getPathFromXmlSystemId(vPath);
      } else if (xSchemeLength(vPath) > 0) {
        // A scheme still present after alias resolution designates a resource outside the source,
        // so null is returned.
        return null;
      }
      String vBaseUri;
      boolean vFromFile;
      // An "intern:" base is a document uri, so relative hrefs start from its folder. Otherwise
      // they start from this node, or from its parent unless its content status is 2.
      if (pBase != null && pBase.startsWith(PREFIX_XMLSYSTEMID)) {
        vBaseUri = getPathFromXmlSystemId(pBase);
        vFromFile = true;
      } else {
        vBaseUri = getSrcUri();
        vFromFile = getContentStatus() != 2;
      }
      String vUri = resolvePath2Uri(vPath, vBaseUri, vFromFile);
      // Climbing above the root gives ISrcNode.NULL, unlike the null used for references outside
      // the source.
      if (vUri == null) return ISrcNode.NULL;
      return getSubSrcNode().findNodeByUri(vUri);
    }

    @Override
    public Source resolve(String pHref, String pBase) throws TransformerException {
      ISrcNode vNode = xResolveNode(pHref, pBase);
      // Returning null lets the XSLT processor apply its default resolution.
      if (vNode == null) return null;
      try {
        // Only content status 1 is read; any other status is reported as not found.
        InputStream vIn = vNode.getContentStatus() == 1 ? vNode.newInputStream(false) : null;
        if (vIn == null) throw new TransformerException("Resource not found: '" + pHref + "' from '" + (pBase != null ? pBase : getSrcUri()) + "'.");
        // The "intern:" systemId becomes the base for relative references inside the loaded
        // document.
        return new StreamSource(vIn, getXmlSystemId(vNode));
      } catch (TransformerException e) {
        // Rethrown as is, so the generic catch below does not wrap it a second time.
        throw e;
      } catch (Exception e) {
        throw new TransformerException(e);
      }
    }

    @Override
    public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException {
      ISrcNode vNode = xResolveNode(pSystemId, null);
      // Returning null makes the parser open the systemId itself, as SAX specifies.
      if (vNode == null || vNode.getContentStatus() != 1) return null;
      try {
        InputStream vIn = vNode.newInputStream(false);
        if (vIn == null) return null;
        InputSource vSource = new InputSource(vIn);
        vSource.setPublicId(pPublicId);
        vSource.setSystemId(getXmlSystemId(vNode));
        return vSource;
      } catch (IOException | RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new SAXException(e);
      }
    }
  }
}
