/*
 * Parses, prints and shifts references of the form refUri@relPath@relCommentOrder that point at a
 * node in a tree, where relPath is a slash-separated list of integer indexes. The string
 * constructor splits the text with parseOriPath and converts the path and order to ints, and
 * toString rebuilds the text with "@" in the refUri escaped. updatePath compares this reference
 * with another one and moves this path's index or comment order in place, so the path array is
 * state shared by the getters, setters and updates.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Arrays;
import java.util.regex.Pattern;

/*
 * Une oriPath permettant de pointer un noeud dans un arbre
 * Format: @<refUri>@<relPath>@<relCommentOrder>
 * Exemple : @/Module_Exemple/\@Mon_Module.xml@0/1/3/1/3/1/1 
 * ou encore aaaa@1/2/3@5 avec aaaa=refUri, 1/2/3=relPath, 5=relCommentOrder.
 * Le relPath est donc : 1/2/3
 */
public class OriPath {

    /**
     * Splits only on an "@" that has no backslash before it, so an escaped "\@" inside the refUri
     * stays in the first piece.
     */
    protected static Pattern sSplitOriPath = Pattern.compile("(?<!\\\\)@");
    protected static Pattern sSplitRelPath = Pattern.compile("/");
    protected static Pattern sUnescapeRefUri = Pattern.compile("\\\\@");
    protected static Pattern sEscapeRefUri = Pattern.compile("@");
    protected String fRefUri;
    protected int[] fRelativePath;
    protected int fRelativeCommentOrder;

    public static void main(String[] pArgs) {

        System.out.println(Arrays.asList(OriPath.parseOriPath("/Module_Exemple/\\@Mon_Module.xml@0/1/3/1/3/1/1")));
        System.out.println(new OriPath("/Module_Exemple/\\@Mon_Module.xml@0/1/3/1/3/1/1").toString());
        System.out.println(Arrays.asList(OriPath.parseOriPath("aaaa@1/2/3@5")));
        System.out.println(new OriPath("aaaa@1/2/3@5").toString());

    }

    /**
     * The string constructor assigns this same value when no order is given, and updatePath takes
     * its node-index branches only when the other reference carries it.
     */
    public static int sNO_RELATIVE_COMMENT_ORDER = -1;

    /**
     * For "aaaa@1/2/3@5" this gives ["aaaa", "1/2/3", "5"]; one leading "@" is dropped first, so
     * both written forms split the same way.
     */
    protected static String[] parseOriPath(String pOriPath) {
        if (pOriPath.startsWith("@")) {
            pOriPath = pOriPath.substring(1);
        }
        String[] vResults = sSplitOriPath.split(pOriPath);
        if (vResults.length > 0) {
            vResults[0] = sUnescapeRefUri.matcher(vResults[0]).replaceAll("@");
        }
        return vResults;
    }

    /**
     * créer une OriPath
     */
    public OriPath() {
        // Here the order starts at 0, not -1, and toString reads fRefUri and fRelativePath, so
        // both must be set through the setters before it is called.
        this.fRefUri = null;
        this.fRelativePath = null;
        this.fRelativeCommentOrder = 0;
    }

    /**
     * @param pOriPath @<refUri>@<relPath>@<relCommentOrder>
     */
    public OriPath(String pOriPath) {
        String[] vOriPathTable = parseOriPath(pOriPath);
        // Fewer than two pieces means there is no relPath, and each path segment must be an
        // integer or Integer.parseInt throws.
        if (vOriPathTable.length < 2) throw new ScException("Unable to parse OriPath");
        this.fRefUri = vOriPathTable[0];
        String[] vRelativePath = sSplitRelPath.split(vOriPathTable[1]);
        this.fRelativePath = new int[vRelativePath.length];
        for (int i = 0; i < vRelativePath.length; i++) {
            this.fRelativePath[i] = Integer.parseInt(vRelativePath[i]);
        }
        // Only exactly three pieces set the order; two pieces, or more than three, leave it at -1.
        if (vOriPathTable.length == 3) {
            fRelativeCommentOrder = Integer.parseInt(vOriPathTable[2]);
        } else {
            fRelativeCommentOrder = -1;
        }
    }

    @Override
    public String toString() {

        StringBuilder vSb = new StringBuilder();

        vSb.append("@");

        if (fRefUri.indexOf('@') >= 0) {
            vSb.append(sEscapeRefUri.matcher(fRefUri).replaceAll("\\\\@"));
        } else {
            vSb.append(fRefUri);
        }

        vSb.append("@");
        for (int i = 0; i < fRelativePath.length; i++) {
            vSb.append(fRelativePath[i]);
            if (i != fRelativePath.length - 1) {
                vSb.append('/');
            }
        }

        vSb.append("@");

        // The order is written even when it is -1, giving "@aaaa@1/2/3@-1", which the constructor
        // parses back to -1.
        vSb.append(fRelativeCommentOrder);

        return vSb.toString();

    }

    /**
     * mettre à jour une oriPath en fonction d'une action
     * c'est à dire que si un noeud est supprimé, il faut mettre à jour les commentaires liés grâce à
     * leur oriPath
     */
    public boolean updatePath(int pAction, OriPath pOriPath) {
        // Returns false only when actions 2 or 3 land on this reference's own index or comment
        // order; every other case returns true, whether or not anything changed.
        boolean vSuccess = true;
        // A path shorter than the other one is never affected.
        if (!(this.fRelativePath.length >= pOriPath.getRelativePath().length)) {
            return vSuccess;
        }
        // Stop as soon as the common prefix differs (the last level is always examined)
        for (int i = 0; i < pOriPath.getRelativePath().length
                && (i == pOriPath.getRelativePath().length - 1 || this.fRelativePath[i] == pOriPath.getRelativePath()[i]); i++) {
            // Only the other path's last level is compared by size. For example, with this 0/2/5,
            // other 0/1, order -1 and action 1, level 0 matches, then 2 > 1, so this becomes
            // 0/3/5; action 2 gives 0/1/5 and action 3 changes nothing.
            if (i == pOriPath.getRelativePath().length - 1 && this.fRelativePath[i] > pOriPath.getRelativePath()[i] && pOriPath.getRelativeCommentOrder() == sNO_RELATIVE_COMMENT_ORDER) {

                switch (pAction) {
                case 1:
                    this.fRelativePath[i] += 1;
                    break;
                case 2:
                    this.fRelativePath[i] -= 1;
                    break;
                }
            }
            else if (i == pOriPath.getRelativePath().length - 1 && this.fRelativePath[i] == pOriPath.getRelativePath()[i]) {
                // Here this index equals the other's last index; if the other carries an order,
                // the comment orders are compared instead, even when this path is deeper.
                if (pOriPath.getRelativeCommentOrder() == sNO_RELATIVE_COMMENT_ORDER) {

                    switch (pAction) {
                    case 1:
                        this.fRelativePath[i] += 1;
                        break;
                    case 2:
                        vSuccess = false;
                        break;
                    case 3:
                        vSuccess = false;
                        break;
                    }

                } else if( pOriPath.getRelativeCommentOrder() < this.fRelativeCommentOrder ) {
                    // For example, with other order 1 and this order 3, action 1 gives 4 and
                    // action 2 gives 2.
                    switch (pAction) {
                    case 1:
                        this.fRelativeCommentOrder++;
                        break;
                    case 2:
                        this.fRelativeCommentOrder--;
                        break;
                    }    
                } else if( pOriPath.getRelativeCommentOrder() == this.fRelativeCommentOrder ) {
                    // With equal comment orders, action 1 moves this one up by one, and actions 2
                    // and 3 report failure without changing anything.
                    switch (pAction) {
                    case 1:
                        this.fRelativeCommentOrder++;
                        break;
                    case 2:
                        vSuccess = false;
                        break;
                    case 3:
                        vSuccess = false;
                        break;
                    }
                    
                }

            }

        }
        return vSuccess;

    }

    public String getRefUri() {
        return fRefUri;
    }

    public int getRelativeCommentOrder() {
        return fRelativeCommentOrder;
    }

    /**
     * Returns the live array, which updatePath changes in place.
     */
    public int[] getRelativePath() {
        return fRelativePath;
    }

    /**
     * Uses the same "/"-joined form that toString writes, without the refUri or order; an empty
     * path gives "".
     */
    public String getRelativePathAsString() {
        String pResult = "";
        for (int i = 0; i < fRelativePath.length; i++) {
            pResult += fRelativePath[i];
            if (i < fRelativePath.length - 1)
                pResult += "/";
        }
        return pResult;
    }

    public void setRefUri(String pRefUri) {
        fRefUri = pRefUri;
    }

    public void setRelativeCommentOrder(int pRelativeCommentOrder) {
        fRelativeCommentOrder = pRelativeCommentOrder;
    }

    /**
     * Keeps the caller's array itself, so later updatePath calls change it for the caller too.
     */
    public void setRelativePath(int[] pRelativePath) {
        fRelativePath = pRelativePath;
    }

}
