/*
 * Reads a content-manager configuration through SAX start-element events: the root tag creates a
 * WContenuMgrDyn and registers it on fUnivers, and later "reun" and "gestionmemoire" tags fill its
 * fields from their attributes. The root element must be seen first, because the other branches
 * write to fContenuMgr.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.univers.HMgrLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HContenuMgrDynLoader extends HMgrLoader {

  public static final String TAG_REUN = "reun";
  public static final String TAG_REUN_ATT_TYPE = "type";

  public static final String TAG_MEM = "gestionmemoire";
  public static final String TAG_MEM_ATT_MAXINMEMCOMPTYPE = "maxInMemCompType";
  public static final String TAG_MEM_ATT_MAXINMEMCOMP = "maxInMemComp";
  public static final String TAG_MEM_ATT_MAXINMEMSERVICE = "maxInMemService";
  
  public static final String REUN_FIRSTFOLDERFC = "1erDossierFc";
  public static final String REUN_ROOT = "root";


  private WContenuMgrDyn fContenuMgr = null;

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // Each root start builds a fresh manager and replaces the one held on fUnivers.
    if (hGetTagRoot().equals(pLocalName)) {
      fContenuMgr = new WContenuMgrDyn();
      fUnivers.wSetContenuMgr(fContenuMgr);
    } else if (TAG_REUN.equals(pLocalName)) {
      String vT = pAttributes.getValue(TAG_REUN_ATT_TYPE);
      // A missing type attribute leaves the manager's existing fTypeReUn untouched.
      if(vT != null)
        fContenuMgr.fTypeReUn = vT;
    } else if (TAG_MEM.equals(pLocalName)) {
      String vVal = pAttributes.getValue(TAG_MEM_ATT_MAXINMEMCOMP);
      // Missing or empty attributes are skipped; a value such as "12k" throws, logs a warning and
      // keeps the previous limit, while the other two attributes are still parsed.
      if(vVal != null && vVal.length()>0){
        try{
          fContenuMgr.fMaxSizeInMemComp = Integer.parseInt(vVal);
        }catch (Exception e) {
          HLogMgr.hPublishException(e, "Valeur incorrecte de l'attribut '"+TAG_MEM_ATT_MAXINMEMCOMP +"' : "+vVal, "Warning");
        }
      }
      vVal = pAttributes.getValue(TAG_MEM_ATT_MAXINMEMCOMPTYPE);
      if(vVal != null && vVal.length()>0){
        try{
          fContenuMgr.fMaxSizeInMemCompType = Integer.parseInt(vVal);
        }catch (Exception e) {
          HLogMgr.hPublishException(e, "Valeur incorrecte de l'attribut '"+TAG_MEM_ATT_MAXINMEMCOMPTYPE +"' : "+vVal, "Warning");
        }
      }
      vVal = pAttributes.getValue(TAG_MEM_ATT_MAXINMEMSERVICE);
      if(vVal != null && vVal.length()>0){
        try{
          fContenuMgr.fMaxSizeInMemService = Integer.parseInt(vVal);
        }catch (Exception e) {
          HLogMgr.hPublishException(e, "Valeur incorrecte de l'attribut '"+TAG_MEM_ATT_MAXINMEMSERVICE +"' : "+vVal, "Warning");
        }
      }
    }
    // Always true; unrecognised tags are ignored.
    return vResult;
  }

}
