/*
 * Keeps namespace prefix bindings as a stack of prefix/namespace pairs fed by SAX start and end
 * prefix-mapping events. It resolves a prefix, or the prefix part of a qualified name, to its
 * namespace. Lookups search from the newest pair, so an inner redeclaration hides an outer one
 * until its mapping ends. The xml and xmlns prefixes resolve to fixed namespaces before the table
 * is searched.
 */
package eu.velvevo.commons.util.xml;

public class SaxNsResolver {

  public static final String XML_PREFIX = "xml";
  public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
  public static final String XMLNS_PREFIX = "xmlns";

  /**
   * Starts with room for 3 pairs and grows by 3 pairs at a time.
   */
  protected String[] fCouplesPrefixNs = new String[6]; // Couples préfixe / espace de nom ; un préfixe vide désigne l'espace de nom par défaut

  /**
   * Counts array slots, two per pair, not pairs.
   */
  protected int fCount;

  public String getNsForPrefix(String pPrefix) {
    if (pPrefix == null)
      pPrefix = "";
    if (pPrefix.equals(XML_PREFIX))
      return XML_NS;
    else if (pPrefix.equals(XMLNS_PREFIX))
      return XMLNS_NS;
    for (int i = fCount - 2; i >= 0; i -= 2) {
      String vP = fCouplesPrefixNs[i];
      if (vP != null && vP.equals(pPrefix)) {
        return fCouplesPrefixNs[i + 1];
      }
    }
    return null;
  }

  public String getNsForQname(String pQnames, int pOffsetStartPrefix) {
    // Example: "a:b" at offset 0 finds the colon at 1, giving prefix "a"; a name without a colon
    // returns null, so the default namespace is never applied here.
    int vEndPrefix = pQnames.indexOf(':', pOffsetStartPrefix);
    if (vEndPrefix < 0)
      return null;
    return getNsForQname(pQnames, pOffsetStartPrefix, vEndPrefix);
  }

  public String getNsForQname(String pQnames, int pOffsetStartPrefix, int pEndOffsetStartPrefix) {
    int vLen = pEndOffsetStartPrefix - pOffsetStartPrefix;
    // regionMatches with false compares case-sensitively without building a substring.
    if (vLen == XMLNS_PREFIX.length() && pQnames.regionMatches(false, pOffsetStartPrefix, XMLNS_PREFIX, 0, vLen))
      return XMLNS_NS;
    if (vLen == XML_PREFIX.length() && pQnames.regionMatches(false, pOffsetStartPrefix, XML_PREFIX, 0, vLen))
      return XML_NS;
    for (int i = fCount - 2; i >= 0; i -= 2) {
      String vP = fCouplesPrefixNs[i];
      if (vP != null && vP.length() == vLen && pQnames.regionMatches(false, pOffsetStartPrefix, vP, 0, vLen)) {
        return fCouplesPrefixNs[i + 1];
      }
    }
    return null;
  }

  public void startPrefixMapping(String pPrefix, String pNs) {
    if (pPrefix == null)
      pPrefix = "";
    if (fCouplesPrefixNs.length == fCount) {
      String[] vNew = new String[fCount + 6];
      System.arraycopy(fCouplesPrefixNs, 0, vNew, 0, fCount);
      fCouplesPrefixNs = vNew;
    }
    fCouplesPrefixNs[fCount++] = pPrefix;
    fCouplesPrefixNs[fCount++] = pNs;
  }

  public void endPrefixMapping(String pPrefix) {
    if (pPrefix == null)
      pPrefix = "";
    for (int i = fCount - 2; i >= 0; i -= 2) {
      String vP = fCouplesPrefixNs[i];
      if (vP != null && vP.equals(pPrefix)) {
        // Only the newest matching pair is cleared. Holes in the middle remain and are skipped by
        // lookups, while trailing holes are trimmed. Example: with p1 then p2, ending p1 leaves
        // fCount at 4, and ending p2 then drops it to 0.
        fCouplesPrefixNs[i] = null;
        fCouplesPrefixNs[i + 1] = null;
        if (i == fCount - 2) {
          fCount -= 2;
          while (fCount > 0 && fCouplesPrefixNs[fCount - 2] == null)
            fCount -= 2;
        }
        break;
      }
    }
  }

}
