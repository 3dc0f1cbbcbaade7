package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Conventions des uris d'un workspace.
 * <ul>
 * <li>"" (ou null) : la racine du workspace ;</li>
 * <li>un segment dont le nom porte une extension (un '.' après le premier caractère) est un item, ex "/a/b.xml" ;</li>
 * <li>ce qui suit un item est une ressource de cet item, ex "/a/b.xml/img.png" (uriRes "/img.png") ;</li>
 * <li>les autres dossiers sont des espaces, ex "/a".</li>
 * </ul>
 * Les espaces réservés commencent par '~' : "/~air/" (items hors espace), "/~ext/" (items externes).
 */
public class WspSrcUtil {

  public static final String URI_AIR_PREFIX = "/~air/";

  public static final String URI_EXTERNAL_PREFIX = "/~ext/";

  /** Marque portée par le nom d'une copie en conflit, ex "b.xml~conflict1". */
  public static final String CONFLICT_MARK = "~conflict";

  /** Le plan de renommage appliqué aux copies et déplacements du thread courant. */
  protected static final ThreadLocal<IHRenamingPlan> sCurrentRenamingPlan = new ThreadLocal<>();

  /**
   * Fixe (ou retire avec null) le plan de renommage appliqué par les copies/déplacements de noeuds du thread courant.
   */
  public static void setCurrentRenamingPlan(IHRenamingPlan pPlan) {
    // remove() drops the thread-local entry, so a pooled thread keeps no plan from an earlier
    // task.
    if (pPlan == null) sCurrentRenamingPlan.remove();
    else sCurrentRenamingPlan.set(pPlan);
  }

  public static IHRenamingPlan getCurrentRenamingPlan() {
    return sCurrentRenamingPlan.get();
  }

  /**
   * @return true si pName est un nom d'item (porte une extension).
   */
  public static boolean isItemName(String pName, int pStart, int pEnd) {
    // The search starts at the segment's last character. The dot must be neither its first nor its
    // last character. In "/a/b.xml" (start 3, end 8) the dot is at 4, so it is an item. ".git" and
    // "a." are not items. A dot in an earlier segment falls before pStart and is rejected.
    int vDot = pName.lastIndexOf('.', pEnd - 1);
    return vDot > pStart && vDot < pEnd - 1;
  }

  /**
   * @return la fin (exclue) du segment d'item dans pUri, ou -1 si l'uri ne passe par aucun item.
   */
  protected static int xEndOfItemSegment(String pUri) {
    if (pUri == null) return -1;
    int vLen = pUri.length();
    // A leading '/' is skipped, so "/a" and "a" give the same segments.
    int vStart = pUri.length() > 0 && pUri.charAt(0) == '/' ? 1 : 0;
    while (vStart < vLen) {
      int vEnd = pUri.indexOf('/', vStart);
      if (vEnd < 0) vEnd = vLen;
      // Empty segments (as in "//") are skipped. The first item segment wins, so in "/a.x/b.y" the
      // item is "/a.x".
      if (vEnd > vStart && isItemName(pUri, vStart, vEnd)) return vEnd;
      vStart = vEnd + 1;
    }
    return -1;
  }

  public static IWspSrc.WspNodeType getWspNodeType(String pUri) {
    // null, "" and "/" all mean the root.
    if (pUri == null || pUri.length() == 0 || pUri.equals("/")) return IWspSrc.WspNodeType.wsp;
    int vEnd = xEndOfItemSegment(pUri);
    if (vEnd < 0) return IWspSrc.WspNodeType.space;
    // A single trailing '/' after the item still means the item itself: "/a/b.xml/" is an item,
    // "/a/b.xml/x" a resource.
    if (vEnd >= pUri.length() || (vEnd == pUri.length() - 1 && pUri.charAt(vEnd) == '/')) return IWspSrc.WspNodeType.item;
    return IWspSrc.WspNodeType.resource;
  }

  /**
   * @return l'uri de l'item contenant pUri (pUri lui-même pour un item), ou null hors d'un item.
   */
  public static String extractItemUri(String pUri) {
    int vEnd = xEndOfItemSegment(pUri);
    if (vEnd < 0) return null;
    // For "/a/b.xml/img.png" this gives "/a/b.xml". For "/a/b.xml/" the trailing '/' is dropped.
    return vEnd == pUri.length() ? pUri : pUri.substring(0, vEnd);
  }

  /**
   * @return la partie de pUri qui suit l'item, commençant par '/' (ex "/img.png"), "" pour l'item lui-même, null hors
   *         d'un item.
   */
  public static String extractItemUriRes(String pUri) {
    int vEnd = xEndOfItemSegment(pUri);
    if (vEnd < 0) return null;
    // For "/a/b.xml/" this gives "/".
    return pUri.substring(vEnd);
  }

  /**
   * @return le noeud de la ressource pUriRes de l'item (l'item lui-même si pUriRes est null, "" ou "/").
   */
  public static ISrcContent findSrcNodeFromItemUriRes(WspSrcNodeItem pItemSrc, String pUriRes) throws Exception {
    if (pUriRes == null || pUriRes.length() == 0 || pUriRes.equals("/")) return pItemSrc;
    // A relative resource path is made absolute under the item: "img.png" becomes "<item
    // uri>/img.png".
    if (pUriRes.charAt(0) != '/') pUriRes = "/".concat(pUriRes);
    return pItemSrc.findNodeByUri(pItemSrc.getSrcUri().concat(pUriRes));
  }

  public static boolean isAirUri(String pUri) {
    return pUri != null && pUri.startsWith(URI_AIR_PREFIX);
  }

  public static boolean isExternalUri(String pUri) {
    return pUri != null && pUri.startsWith(URI_EXTERNAL_PREFIX);
  }

  public static boolean isConflictUri(String pUri) {
    if (pUri == null) return false;
    // Only the last segment is checked. "/x~conflict1/b.xml" is not a conflict uri.
    int vStart = pUri.lastIndexOf('/') + 1;
    return pUri.indexOf(CONFLICT_MARK, vStart) >= 0;
  }

  /**
   * Pour un flux que le type d'item ne sait pas lire : si c'est du XML, les chemins relatifs des attributs href, src
   * et refUri qui désignent un noeud existant du workspace sont ajoutés à l'item comme liens ("Ref"). Un flux non
   * XML ne donne aucun lien.
   */
  public static void tryResolvePathsOnUknownStream(IItem pItem, String pUriRes, HStreamHandler pStreamHandler) throws Exception {
    if (pStreamHandler == null) return;
    final ISrcNode vItemNode = pItem.getSrcNode();
    if (vItemNode == null) return;
    // Relative paths are resolved from the resource when pUriRes is longer than one character,
    // otherwise from the item. Item "/a/b.xml" with "img/x.svg" gives the base
    // "/a/b.xml/img/x.svg".
    final String vBaseUri = (pUriRes != null && pUriRes.length() > 1) ? pItem.getSrcUri().concat(pUriRes.charAt(0) == '/' ? pUriRes : "/".concat(pUriRes)) : pItem.getSrcUri();
    InputStream vIn = pStreamHandler.hGetCachedInputStream();
    if (vIn == null) return;
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      vReader.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
          for (int i = 0; i < pAtts.getLength(); i++) {
            String vName = pAtts.getLocalName(i);
            // The local name is empty when the parser does not process namespaces, so the
            // qualified name is used instead.
            if (vName == null || vName.length() == 0) vName = pAtts.getQName(i);
            if (!"href".equals(vName) && !"src".equals(vName) && !"refUri".equals(vName)) continue;
            String vPath = pAtts.getValue(i);
            // Fragments ("#id") and values containing ':', such as scheme-qualified uris, are not
            // workspace paths.
            if (vPath == null || vPath.length() == 0 || vPath.charAt(0) == '#' || vPath.indexOf(':') >= 0) continue;
            try {
              String vUri = SrcFeaturePaths.isPathAbsolute(vPath) ? vPath : SrcFeaturePaths.resolvePath2Uri(vPath, vBaseUri, true);
              // Only paths that lead to an existing node (content status other than -1) become
              // links.
              if (vUri == null || vItemNode.findNodeByUri(vUri).getContentStatus() == -1) continue;
              // One "Ref" is added per accepted attribute, named after the attribute, so several
              // links may share a name.
              IItemAttr vAttr = pItem.addAttr("Ref", vName);
              vAttr.setRefUri(vUri);
            } catch (Exception e) {
              // chemin non résolu : pas de lien
            }
          }
        }
      });
      vReader.parse(new InputSource(vIn));
    } catch (Exception e) {
      // flux non XML : rien à associer
    } finally {
      // The reader goes back to the pool even when parsing fails.
      PoolXmlReader.singleton().freeXmlReader(vReader);
      try {
        // The handler's cached stream is closed here. A close failure is ignored.
        vIn.close();
      } catch (Exception e) {
      }
    }
  }
}
