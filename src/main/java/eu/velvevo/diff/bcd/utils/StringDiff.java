package eu.velvevo.diff.bcd.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Diff de chaînes de caractères, caractère par caractère.
 * <p>
 * Le résultat est une liste de fragments {@link Diff} : la concaténation des fragments EQUAL et DELETE redonne le texte de base,
 * celle des fragments EQUAL et INSERT redonne le texte candidat (les analyzers de contenu mixte s'appuient sur cet invariant).
 * </p>
 * <p>
 * Algorithme : suppression du préfixe et du suffixe communs, puis recherche du "middle snake" de Myers (O(ND), espace linéaire) et
 * récursion sur les deux moitiés.
 * </p>
 */
public class StringDiff {

  /** Nature d'un fragment de diff. */
  public static enum Operation {
    DELETE, INSERT, EQUAL
  }

  /** Un fragment de diff. */
  public static class Diff {
    public Operation operation;
    public String text;

    public Diff(Operation pOperation, String pText) {
      operation = pOperation;
      text = pText;
    }

    @Override
    public String toString() {
      // Newlines are shown as a pilcrow so that each fragment prints on a single line.
      return "Diff(" + operation + ",\"" + text.replace('\n', '\u00b6') + "\")";
    }

    @Override
    public boolean equals(Object pObj) {
      if (this == pObj) return true;
      if (!(pObj instanceof Diff)) return false;
      Diff vOther = (Diff) pObj;
      // A null text is allowed and equals only another null text. hashCode follows the same rule.
      return operation == vOther.operation && (text == null ? vOther.text == null : text.equals(vOther.text));
    }

    @Override
    public int hashCode() {
      return (operation == null ? 0 : operation.hashCode()) * 31 + (text == null ? 0 : text.hashCode());
    }
  }

  // =========================================================================================
  //                                     Diff
  // =========================================================================================

  /**
   * Calcule les fragments pour passer de pText1 (base) à pText2 (candidat).
   */
  public LinkedList<Diff> diff_main(String pText1, String pText2) {
    LinkedList<Diff> vDiffs = new LinkedList<Diff>();
    // The raw fragments can hold neighbours of the same kind, or an insertion before a deletion.
    // The merge pass normalizes them before the list is returned.
    appendDiffs(vDiffs, pText1, pText2);
    diff_cleanupMerge(vDiffs);
    return vDiffs;
  }

  /**
   * Ajoute à pDiffs les fragments de la différence entre pText1 et pText2.
   */
  protected void appendDiffs(List<Diff> pDiffs, String pText1, String pText2) {
    // Equal texts, including two empty ones, skip the search. An empty text adds no fragment, so
    // no empty EQUAL is ever produced.
    if (pText1.equals(pText2)) {
      if (pText1.length() > 0) pDiffs.add(new Diff(Operation.EQUAL, pText1));
      return;
    }
    // Préfixe commun
    int vPrefix = commonPrefix(pText1, pText2);
    // Suffixe commun (sans recouvrir le préfixe)
    int vSuffix = commonSuffix(pText1, pText2, vPrefix);
    // The suffix is capped so that it never overlaps the prefix. For "ab" against "abab" the
    // prefix is 2 and the cap is min(2,4)-2 = 0, so the middle becomes "" against "ab" rather than
    // a reversed substring range.
    if (vPrefix > 0) pDiffs.add(new Diff(Operation.EQUAL, pText1.substring(0, vPrefix)));
    // Fragments are added in text order (prefix, middle, suffix), which keeps both concatenation
    // invariants.
    computeMiddle(pDiffs, pText1.substring(vPrefix, pText1.length() - vSuffix), pText2.substring(vPrefix, pText2.length() - vSuffix));
    if (vSuffix > 0) pDiffs.add(new Diff(Operation.EQUAL, pText1.substring(pText1.length() - vSuffix)));
  }

  /**
   * Différence de deux textes sans préfixe ni suffixe commun.
   */
  protected void computeMiddle(List<Diff> pDiffs, String pText1, String pText2) {
    if (pText1.length() == 0) {
      if (pText2.length() > 0) pDiffs.add(new Diff(Operation.INSERT, pText2));
      return;
    }
    if (pText2.length() == 0) {
      pDiffs.add(new Diff(Operation.DELETE, pText1));
      return;
    }
    boolean vText1Longer = pText1.length() > pText2.length();
    String vLong = vText1Longer ? pText1 : pText2;
    String vShort = vText1Longer ? pText2 : pText1;
    // Example: "xaby" against "ab" gives DELETE "x", EQUAL "ab", DELETE "y".
    int vIdx = vLong.indexOf(vShort);
    if (vIdx >= 0) {
      // Le texte court est inclus dans le long : deux éditions autour d'une égalité
      Operation vOp = vText1Longer ? Operation.DELETE : Operation.INSERT;
      if (vIdx > 0) pDiffs.add(new Diff(vOp, vLong.substring(0, vIdx)));
      pDiffs.add(new Diff(Operation.EQUAL, vShort));
      if (vIdx + vShort.length() < vLong.length()) pDiffs.add(new Diff(vOp, vLong.substring(vIdx + vShort.length())));
      return;
    }
    // A one-character text that is not found in the other shares no character with it, so one
    // deletion plus one insertion is already minimal.
    if (vShort.length() == 1) {
      // Un seul caractère non inclus dans l'autre texte : rien de commun
      pDiffs.add(new Diff(Operation.DELETE, pText1));
      pDiffs.add(new Diff(Operation.INSERT, pText2));
      return;
    }
    // This is reached only when both texts are non-empty and the shorter one has at least two
    // characters.
    bisect(pDiffs, pText1, pText2);
  }

  /**
   * Recherche du middle snake (Myers) puis découpe en deux sous-problèmes.
   */
  protected void bisect(List<Diff> pDiffs, String pText1, String pText2) {
    final int vLen1 = pText1.length();
    final int vLen2 = pText2.length();
    // vMaxD is half the combined length, rounded up. With 3 and 4 characters it is 4, and each
    // array has 10 entries. vOffset maps diagonal k, from -vMaxD to vMaxD, to index k + vOffset.
    // The extra slot covers the k+1 reads.
    final int vMaxD = (vLen1 + vLen2 + 1) / 2;
    final int vOffset = vMaxD;
    final int vVLength = 2 * vMaxD + 2;
    final int[] vFwd = new int[vVLength];
    // vRev stores x counted from the end of both texts.
    final int[] vRev = new int[vVLength];
    // -1 marks a diagonal that has not been reached yet. The overlap tests depend on this value.
    for (int i = 0; i < vVLength; i++) {
      vFwd[i] = -1;
      vRev[i] = -1;
    }
    // Seeding diagonal 1 with 0 makes the first step (d = 0, k = 0) start at x = 0.
    vFwd[vOffset + 1] = 0;
    vRev[vOffset + 1] = 0;
    final int vDelta = vLen1 - vLen2;
    // Si delta est impair, le chemin avant rencontre le chemin arrière lors de son propre pas.
    final boolean vFront = (vDelta % 2 != 0);
    // Diagonales à ignorer car sorties de la grille
    int vFwdStart = 0, vFwdEnd = 0, vRevStart = 0, vRevEnd = 0;
    for (int d = 0; d < vMaxD; d++) {
      // Chemin avant
      for (int k1 = -d + vFwdStart; k1 <= d - vFwdEnd; k1 += 2) {
        int vK1Off = vOffset + k1;
        int x1;
        // The path moves down from diagonal k+1 when that diagonal reached further or k is the
        // lower edge. Otherwise it moves right from diagonal k-1.
        if (k1 == -d || (k1 != d && vFwd[vK1Off - 1] < vFwd[vK1Off + 1])) x1 = vFwd[vK1Off + 1];
        else x1 = vFwd[vK1Off - 1] + 1;
        int y1 = x1 - k1;
        while (x1 < vLen1 && y1 < vLen2 && pText1.charAt(x1) == pText2.charAt(y1)) {
          x1++;
          y1++;
        }
        vFwd[vK1Off] = x1;
        // A path past the right edge or the bottom edge leaves the grid. The diagonal range of
        // later steps then shrinks by two on that side.
        if (x1 > vLen1) {
          vFwdEnd += 2;
        } else if (y1 > vLen2) {
          vFwdStart += 2;
        } else if (vFront) {
          // Forward diagonal k1 meets reverse diagonal vDelta - k1. The reverse x is converted to
          // a forward coordinate before the comparison.
          int vK2Off = vOffset + vDelta - k1;
          if (vK2Off >= 0 && vK2Off < vVLength && vRev[vK2Off] != -1) {
            int x2 = vLen1 - vRev[vK2Off];
            if (x1 >= x2) {
              split(pDiffs, pText1, pText2, x1, y1);
              return;
            }
          }
        }
      }
      // Chemin arrière
      for (int k2 = -d + vRevStart; k2 <= d - vRevEnd; k2 += 2) {
        int vK2Off = vOffset + k2;
        int x2;
        // This is the same walk as the forward pass, but it reads both texts from their ends.
        if (k2 == -d || (k2 != d && vRev[vK2Off - 1] < vRev[vK2Off + 1])) x2 = vRev[vK2Off + 1];
        else x2 = vRev[vK2Off - 1] + 1;
        int y2 = x2 - k2;
        while (x2 < vLen1 && y2 < vLen2 && pText1.charAt(vLen1 - x2 - 1) == pText2.charAt(vLen2 - y2 - 1)) {
          x2++;
          y2++;
        }
        vRev[vK2Off] = x2;
        if (x2 > vLen1) {
          vRevEnd += 2;
        } else if (y2 > vLen2) {
          vRevStart += 2;
        } else if (!vFront) {
          int vK1Off = vOffset + vDelta - k2;
          if (vK1Off >= 0 && vK1Off < vVLength && vFwd[vK1Off] != -1) {
            int x1 = vFwd[vK1Off];
            // This is y1 = x1 - k1, with k1 = vK1Off - vOffset.
            int y1 = vOffset + x1 - vK1Off;
            if (x1 >= vLen1 - x2) {
              split(pDiffs, pText1, pText2, x1, y1);
              return;
            }
          }
        }
      }
    }
    // Aucun point commun trouvé
    pDiffs.add(new Diff(Operation.DELETE, pText1));
    pDiffs.add(new Diff(Operation.INSERT, pText2));
  }

  /**
   * Découpe les deux textes au point (pX, pY) et calcule les différences de chaque partie.
   */
  protected void split(List<Diff> pDiffs, String pText1, String pText2, int pX, int pY) {
    // A cut at (0,0), or at the end of both texts, would recurse on the same pair of texts.
    if (pX < 0 || pY < 0 || pX > pText1.length() || pY > pText2.length() || (pX == 0 && pY == 0)
        || (pX == pText1.length() && pY == pText2.length())) {
      // Point de coupe inutilisable : pas de récursion sans fin.
      pDiffs.add(new Diff(Operation.DELETE, pText1));
      pDiffs.add(new Diff(Operation.INSERT, pText2));
      return;
    }
    // Each half goes back through appendDiffs, so its own common prefix and suffix are removed
    // first.
    appendDiffs(pDiffs, pText1.substring(0, pX), pText2.substring(0, pY));
    appendDiffs(pDiffs, pText1.substring(pX), pText2.substring(pY));
  }

  protected static int commonPrefix(String pText1, String pText2) {
    int vMax = Math.min(pText1.length(), pText2.length());
    int i = 0;
    while (i < vMax && pText1.charAt(i) == pText2.charAt(i))
      i++;
    return i;
  }

  /**
   * Longueur du suffixe commun, limitée pour ne pas empiéter sur les pAlreadyUsed premiers caractères.
   */
  protected static int commonSuffix(String pText1, String pText2, int pAlreadyUsed) {
    int vLen1 = pText1.length(), vLen2 = pText2.length();
    int vMax = Math.min(vLen1, vLen2) - pAlreadyUsed;
    int i = 0;
    while (i < vMax && pText1.charAt(vLen1 - 1 - i) == pText2.charAt(vLen2 - 1 - i))
      i++;
    return i;
  }

  // =========================================================================================
  //                                     Nettoyages
  // =========================================================================================

  /**
   * Regroupe les fragments : fusionne les fragments consécutifs de même nature, place les suppressions avant les insertions d'une même
   * zone d'édition, reporte les préfixes/suffixes communs d'une suppression et d'une insertion voisines dans les égalités, et retire
   * les fragments vides.
   */
  protected void diff_cleanupMerge(LinkedList<Diff> pDiffs) {
    // A new list is built and pDiffs is then refilled, so the caller's list object stays the same.
    List<Diff> vResult = new ArrayList<Diff>(pDiffs.size());
    StringBuilder vDel = new StringBuilder();
    StringBuilder vIns = new StringBuilder();
    // Deletions and insertions that lie between two equalities are concatenated. Only the order
    // within each kind matters, so moving deletions before insertions keeps both invariants.
    for (Diff vDiff : pDiffs) {
      switch (vDiff.operation) {
      case DELETE:
        vDel.append(vDiff.text);
        break;
      case INSERT:
        vIns.append(vDiff.text);
        break;
      case EQUAL:
        flushEdits(vResult, vDel, vIns);
        appendEqual(vResult, vDiff.text);
        break;
      }
    }
    // This flushes the edits that follow the last equality.
    flushEdits(vResult, vDel, vIns);
    pDiffs.clear();
    pDiffs.addAll(vResult);
  }

  protected static void appendEqual(List<Diff> pResult, String pText) {
    // Empty texts add nothing. A following equality is merged by replacing the previous fragment
    // with a new Diff, so the input's fragment objects are never modified.
    if (pText.length() == 0) return;
    int vLast = pResult.size() - 1;
    if (vLast >= 0 && pResult.get(vLast).operation == Operation.EQUAL) {
      Diff vPrev = pResult.get(vLast);
      pResult.set(vLast, new Diff(Operation.EQUAL, vPrev.text + pText));
    } else {
      pResult.add(new Diff(Operation.EQUAL, pText));
    }
  }

  /**
   * Ajoute la zone d'édition en attente (suppressions puis insertions), après factorisation de ses parties communes.
   */
  protected static void flushEdits(List<Diff> pResult, StringBuilder pDel, StringBuilder pIns) {
    if (pDel.length() == 0 && pIns.length() == 0) return;
    String vDel = pDel.toString();
    String vIns = pIns.toString();
    // The buffers are emptied before anything is added, so the caller can reuse them for the next
    // edit zone.
    pDel.setLength(0);
    pIns.setLength(0);
    String vSuffixEq = null;
    if (vDel.length() > 0 && vIns.length() > 0) {
      // Example: DELETE "abcx" with INSERT "abdx" becomes EQUAL "ab", DELETE "c", INSERT "d",
      // EQUAL "x". The prefix merges into a preceding equality if there is one.
      int vPrefix = commonPrefix(vDel, vIns);
      if (vPrefix > 0) {
        appendEqual(pResult, vDel.substring(0, vPrefix));
        vDel = vDel.substring(vPrefix);
        vIns = vIns.substring(vPrefix);
      }
      // This passes 0 because the prefix has already been removed from both strings.
      int vSuffix = commonSuffix(vDel, vIns, 0);
      if (vSuffix > 0) {
        vSuffixEq = vDel.substring(vDel.length() - vSuffix);
        vDel = vDel.substring(0, vDel.length() - vSuffix);
        vIns = vIns.substring(0, vIns.length() - vSuffix);
      }
    }
    if (vDel.length() > 0) pResult.add(new Diff(Operation.DELETE, vDel));
    if (vIns.length() > 0) pResult.add(new Diff(Operation.INSERT, vIns));
    // The suffix goes after the edits, and a following EQUAL merges into it.
    if (vSuffixEq != null) appendEqual(pResult, vSuffixEq);
  }

  /**
   * Nettoyage sémantique : une égalité qui n'est pas plus longue que les éditions qui l'entourent (de chaque côté) est absorbée dans
   * ces éditions (devient une suppression plus une insertion). Les fragments obtenus sont moins nombreux et plus lisibles.
   */
  public void diff_cleanupSemantic(LinkedList<Diff> pDiffs) {
    // Passes repeat for as long as one of them absorbs an equality. Each pass ends with a merge.
    boolean vChanges = true;
    while (vChanges) {
      vChanges = false;
      List<Diff> vList = new ArrayList<Diff>(pDiffs);
      int vSize = vList.size();
      // Longueurs des suppressions et insertions depuis la dernière égalité conservée
      int vDelBefore = 0, vInsBefore = 0;
      List<Diff> vResult = new ArrayList<Diff>(vSize + 4);
      for (int i = 0; i < vSize; i++) {
        Diff vDiff = vList.get(i);
        if (vDiff.operation != Operation.EQUAL) {
          if (vDiff.operation == Operation.DELETE) vDelBefore += vDiff.text.length();
          else vInsBefore += vDiff.text.length();
          vResult.add(vDiff);
          continue;
        }
        // Longueurs des éditions jusqu'à l'égalité suivante
        int vDelAfter = 0, vInsAfter = 0;
        // Only the edits up to the next equality are counted on the after side.
        for (int j = i + 1; j < vSize && vList.get(j).operation != Operation.EQUAL; j++) {
          if (vList.get(j).operation == Operation.DELETE) vDelAfter += vList.get(j).text.length();
          else vInsAfter += vList.get(j).text.length();
        }
        int vLen = vDiff.text.length();
        boolean vHasBefore = vDelBefore + vInsBefore > 0;
        boolean vHasAfter = vDelAfter + vInsAfter > 0;
        // An equality at the start or at the end is never absorbed. Example: DELETE "abc", EQUAL
        // "x", INSERT "def" gives 1 <= 3 on both sides, so after the merge the result is DELETE
        // "abcx", INSERT "xdef".
        if (vHasBefore && vHasAfter && vLen <= Math.max(vDelBefore, vInsBefore) && vLen <= Math.max(vDelAfter, vInsAfter)) {
          // L'égalité est absorbée : elle est à la fois supprimée et insérée.
          vResult.add(new Diff(Operation.DELETE, vDiff.text));
          vResult.add(new Diff(Operation.INSERT, vDiff.text));
          // An absorbed equality counts on both sides, so it weighs in when the next equality is
          // tested.
          vDelBefore += vLen;
          vInsBefore += vLen;
          vChanges = true;
        } else {
          vResult.add(vDiff);
          vDelBefore = 0;
          vInsBefore = 0;
        }
      }
      pDiffs.clear();
      pDiffs.addAll(vResult);
      diff_cleanupMerge(pDiffs);
    }
  }

  // =========================================================================================
  //                                     Mesures
  // =========================================================================================

  /**
   * Distance de Levenshtein (nombre de caractères insérés, supprimés ou substitués) déduite des fragments.
   */
  public int diff_levenshtein(List<Diff> pDiffs) {
    // Example: DELETE "abc", INSERT "de", EQUAL "f" counts max(3,2) = 3.
    int vLevenshtein = 0;
    int vInsertions = 0;
    int vDeletions = 0;
    for (Diff vDiff : pDiffs) {
      switch (vDiff.operation) {
      case INSERT:
        vInsertions += vDiff.text.length();
        break;
      case DELETE:
        vDeletions += vDiff.text.length();
        break;
      case EQUAL:
        // Une suppression et une insertion voisines comptent comme des substitutions.
        vLevenshtein += Math.max(vInsertions, vDeletions);
        vInsertions = 0;
        vDeletions = 0;
        break;
      }
    }
    // Edits after the last equality are counted here.
    vLevenshtein += Math.max(vInsertions, vDeletions);
    return vLevenshtein;
  }
}
