package com.velvevo.xsldom.xml.utils;

import org.w3c.dom.Node;

/**
 * Résolveur de préfixes dont les déclarations sont données par le code (addPrefix / parseNsDecl) et
 * non lues dans un document. Les déclarations s'empilent : removePrefix retire la dernière
 * déclaration du préfixe et rend visible la précédente, ce qui permet de suivre les
 * startPrefixMapping / endPrefixMapping d'un flux SAX.
 * Un préfixe non déclaré est cherché dans les déclarations xmlns du noeud de contexte (celui passé au
 * constructeur ou à getNamespaceForPrefix(String, Node)), s'il y en a un.
 */
public class PrefixResolverStatic implements PrefixResolver {

  /**
   * This prefix always resolves to the fixed XML namespace, even if it is declared here.
   */
  public static final String XML_PREFIX = "xml";
  public static final String XMLNS_PREFIX = "xmlns";

  /** Noeud de contexte par défaut, peut être null. */
  protected Node fContext = null;

  /** Couples préfixe / espace de nom ; le préfixe vide désigne l'espace de nom par défaut. */
  protected String[] fCouplesPrefixNs = new String[8];

  /**
   * Counts array slots, two per declaration, so the value is always even.
   */
  protected int fCount = 0;

  public PrefixResolverStatic() {
  }

  public PrefixResolverStatic(Node pContext) {
    fContext = pContext;
  }

  /**
   * Déclare (ou redéclare, en masquant la déclaration précédente) un préfixe.
   */
  public void addPrefix(String pPrefix, String pNamespace) {
    // A null prefix and "" both stand for the default namespace.
    if (pPrefix == null) pPrefix = "";
    // Because both the length and fCount are even, one check before adding a pair is enough.
    if (fCount == fCouplesPrefixNs.length) {
      String[] vNew = new String[fCount * 2];
      System.arraycopy(fCouplesPrefixNs, 0, vNew, 0, fCount);
      fCouplesPrefixNs = vNew;
    }
    // New pairs go at the end; lookups scan from the end, so the latest declaration wins.
    fCouplesPrefixNs[fCount++] = pPrefix;
    fCouplesPrefixNs[fCount++] = pNamespace;
  }

  /**
   * Retire la dernière déclaration de ce préfixe.
   */
  public void removePrefix(String pPrefix) {
    if (pPrefix == null) pPrefix = "";
    // Scans backwards so the most recent declaration is the one removed. An unknown prefix leaves
    // everything unchanged.
    for (int i = fCount - 2; i >= 0; i -= 2) {
      if (pPrefix.equals(fCouplesPrefixNs[i])) {
        // Later pairs shift down two slots, and their order is kept.
        System.arraycopy(fCouplesPrefixNs, i + 2, fCouplesPrefixNs, i, fCount - i - 2);
        fCount -= 2;
        // Clears the freed slots so they keep no old strings.
        fCouplesPrefixNs[fCount] = null;
        fCouplesPrefixNs[fCount + 1] = null;
        return;
      }
    }
  }

  /**
   * Déclare les préfixes écrits comme des attributs XML :
   * <code>xmlns:sc="http://..." xmlns:sp='http://...'</code> (<code>xmlns="..."</code> pour l'espace de
   * nom par défaut ; le "xmlns:" peut être omis).
   */
  public void parseNsDecl(String pNsDecl) {
    // Declarations are added as they are parsed; if an exception is thrown, the pairs before the
    // error stay declared.
    if (pNsDecl == null) return;
    int vLen = pNsDecl.length();
    int vPos = 0;
    while (vPos < vLen) {
      // Nom de l'attribut
      while (vPos < vLen && (Character.isWhitespace(pNsDecl.charAt(vPos)) || pNsDecl.charAt(vPos) == ',' || pNsDecl.charAt(vPos) == ';')) vPos++;
      if (vPos >= vLen) break;
      int vStartName = vPos;
      while (vPos < vLen && pNsDecl.charAt(vPos) != '=' && !Character.isWhitespace(pNsDecl.charAt(vPos))) vPos++;
      String vName = pNsDecl.substring(vStartName, vPos);
      while (vPos < vLen && Character.isWhitespace(pNsDecl.charAt(vPos))) vPos++;
      if (vPos >= vLen || pNsDecl.charAt(vPos) != '=') throw new IllegalArgumentException("Invalid namespace declaration (expected '=' after '" + vName + "'): " + pNsDecl);
      vPos++;
      while (vPos < vLen && Character.isWhitespace(pNsDecl.charAt(vPos))) vPos++;
      // Valeur, entre quotes ou non
      String vValue;
      // A quoted value runs to the next matching quote, separators included, and has no escapes.
      if (vPos < vLen && (pNsDecl.charAt(vPos) == '"' || pNsDecl.charAt(vPos) == '\'')) {
        char vQuote = pNsDecl.charAt(vPos++);
        int vEnd = pNsDecl.indexOf(vQuote, vPos);
        if (vEnd < 0) throw new IllegalArgumentException("Invalid namespace declaration (unclosed quote after '" + vName + "'): " + pNsDecl);
        vValue = pNsDecl.substring(vPos, vEnd);
        vPos = vEnd + 1;
      } else {
        // An unquoted value ends at whitespace, ',' or ';', and may be empty.
        int vStartValue = vPos;
        while (vPos < vLen && !Character.isWhitespace(pNsDecl.charAt(vPos)) && pNsDecl.charAt(vPos) != ',' && pNsDecl.charAt(vPos) != ';') vPos++;
        vValue = pNsDecl.substring(vStartValue, vPos);
      }
      String vPrefix;
      // "xmlns" maps to "", "xmlns:sc" to "sc", and a bare "sc" stays "sc".
      if (vName.equals(XMLNS_PREFIX)) vPrefix = "";
      else if (vName.startsWith(XMLNS_PREFIX + ":")) vPrefix = vName.substring(XMLNS_PREFIX.length() + 1);
      else vPrefix = vName;
      addPrefix(vPrefix, vValue);
    }
  }

  public String getNamespaceForPrefix(String pPrefix) {
    return getNamespaceForPrefix(pPrefix, fContext);
  }

  public String getNamespaceForPrefix(String pPrefix, Node pContext) {
    if (pPrefix == null) pPrefix = "";
    if (pPrefix.equals(XML_PREFIX)) return PrefixResolverDefault.S_XMLNAMESPACEURI;
    // The newest declaration of the prefix answers first.
    for (int i = fCount - 2; i >= 0; i -= 2) {
      if (pPrefix.equals(fCouplesPrefixNs[i])) return fCouplesPrefixNs[i + 1];
    }
    // Declarations made here take precedence over those on the context node.
    if (pContext != null) return new PrefixResolverDefault(pContext).getNamespaceForPrefix(pPrefix, pContext);
    return null;
  }

  public String getBaseIdentifier() {
    return null;
  }
}
