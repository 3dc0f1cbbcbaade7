/*
 * Describes one indexed table by code and position, with a growable array of named indexes of type
 * "alpha" or "alphaborneint". Lookups scan that array, and creation replaces it under a lock with
 * a longer copy.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;

public final class HTable implements IWTable, Serializable {
    /**
     * Shared by every table with no indexes, so a new table has a length-zero array rather than
     * null.
     */
    private static final HIndex[] EMPTY_ARRAYINDEX = new HIndex[0];

    protected String fCode = null;

    protected int fIdx = -1;

    protected HIndex[] fIndex = EMPTY_ARRAYINDEX;

    private static final long serialVersionUID = -7271828518308068371L;

    public HTable(String pCode, int pNumInIndexeur) {
        fCode = pCode;
        fIdx = pNumInIndexeur;
    }

    @Override
    public final boolean equals(Object pObject) {
        // Equality depends only on the code, so two tables with different positions but the same
        // code are equal.
        return pObject == this || (pObject.getClass().equals(HTable.class)
                && (fCode == null ? ((HTable) pObject).fCode == null : fCode.equals(((HTable) pObject).fCode)));
    }

    @Override
    public final String hGetCode() {
        return fCode;
    }

    @Override
    public final int hGetIdxIndex(String pNomIndex) throws Exception {
        for (int i = 0; i < fIndex.length; i++) {
            if (fIndex[i].fNom.equals(pNomIndex)) return i;
        }
        throw HLogMgr.hNewException("L'index '" + pNomIndex + "' n'existe pas dans la table '" + fCode + "'.");
    }

    @Override
    public final IWIndex hGetIndex(int pIdxIndex) {
        return fIndex[pIdxIndex];
    }

    @Override
    public final IWIndex hGetIndex(String pNomIndex) throws Exception {
        for (int i = 0; i < fIndex.length; i++) {
            if (fIndex[i].fNom.equals(pNomIndex)) return fIndex[i];
        }
        return null;
    }

    @Override
    public final int hGetLengthIndex() {
        return fIndex.length;
    }

    @Override
    public final IWIndex hGetOrCreateIndex(String pType, String pCodeIndex) throws Exception {
        // Rapide check
        for (int i = 0; i < fIndex.length; i++) {
            if (fIndex[i].fNom.equals(pCodeIndex)) {
                if (!pType.equals(fIndex[i].fType)) throw HLogMgr.hNewException("Le type d'un index ne peut pas être modifié.");
                return fIndex[i];
            }
        }
        // Création index
        synchronized (this) {
            // The scan is repeated under the lock in case another thread added the same index
            // since the first check.
            for (int i = 0; i < fIndex.length; i++) {
                if (fIndex[i].fNom.equals(pCodeIndex)) {
                    if (!pType.equals(fIndex[i].fType)) throw HLogMgr.hNewException("Le type d'un index ne peut pas être modifié.");
                    return fIndex[i];
                }
            }
            String vType = null;
            // Only these two type strings are accepted; any other fails before the array changes.
            if (pType.equals("alpha")) {
                vType = "alpha";
            } else if (pType.equals("alphaborneint")) {
                vType = "alphaborneint";
            } else {
                throw HLogMgr.hNewException("Echec à l'ajout de l'index '" + pCodeIndex + "' dans la table " + this + " : le type d'index '" + pType + "' n'existe pas.");
            }

            // Rather than changing the array in place, a copy with the new index appended is
            // swapped in, and the new index's position equals the previous length.
            HIndex[] vNew = new HIndex[fIndex.length + 1];
            System.arraycopy(fIndex, 0, vNew, 0, fIndex.length);
            vNew[fIndex.length] = new HIndex(vType, pCodeIndex, fIndex.length);
            fIndex = vNew;
            return fIndex[fIndex.length - 1];

        }
    }


    @Override
    public String toString() {
        return "<table code=\"" + fCode + "\"/>";
    }
}
