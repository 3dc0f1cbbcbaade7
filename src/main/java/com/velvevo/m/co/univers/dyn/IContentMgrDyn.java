package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.univers.IWContenuMgr;

/**
 * Content manager that builds prescriptions from sheet, request and media URIs.
 */
public interface IContentMgrDyn extends IWContenuMgr {

    /**
     * Retourne une prescription dynamique.
     * @return Une prescription.
     */
    public WPrescription hGetPrescriptionDyn(String pUriFcs, String pUriReFo, String pUriRequete, String pUriMedia) throws Exception;
    
}
