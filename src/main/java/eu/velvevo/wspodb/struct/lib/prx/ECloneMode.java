package eu.velvevo.wspodb.struct.lib.prx;

/**
 * Each mode carries a one-byte index that is what gets serialized; the indexes are 0, 1, 2 and 4,
 * so 3 is unused and maps back to null.
 */
public enum ECloneMode {
    automatic(1),
    manual(0),
    overriden(2), rejected(4);

    /**
     * L'index de ceMode (identifiant d'un octet).
     */
    protected byte fIdx;
    /**
     * Retrouve un mode connaissant son index..
     *
     * @param pByte index byte du mode.
     * @return le mode correspondant, null si pas trouve.
     */
    public static ECloneMode getModeFromIdx(byte pByte) {
        // Must stay in step with the constructor arguments above, since readClone relies on this
        // to turn the stored byte back into a mode.
        switch (pByte) {
        case 0:
            return manual;
        case 1:
            return automatic;
        case 2:
            return overriden;
        case 4:
            return rejected;
        default:
            return null;
        }
    }

    /**
     * Construit cet id avec son index.
     *
     * @param pIdx l'index (type (byte) du mode.
     */
    private ECloneMode(int pIdx) {
        fIdx = (byte) pIdx;
    }

    /**
     * @return L'index du mode.
     */
    public byte getIdx() {
        return fIdx;
    }
}
