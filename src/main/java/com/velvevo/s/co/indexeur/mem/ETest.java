/*
 * Builds a small two-table index model in one indexer, stores two prescriptions and links them to
 * a universe, then logs the stored raws and the results of several requests. The static fields
 * hold the indexer and the model objects, and xTrace reads the same static indexer that
 * xInitModele fills them from. After the first run, a second indexer is built on the same path
 * with false. The model is rebuilt for it and the dump and three of the requests are repeated
 * without adding any raw.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.c.fw.main.EMainModelXml;
import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.co.indexeur.IWRawDef;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

public class ETest extends EMainModelXml {
  /**
   * Shared by hGo, xInitModele and both xTrace methods; xInitModele reads sIndexeur, so it must
   * run after each new indexer is assigned here.
   */
  public static IWIndexeur sIndexeur = null;
  public static IWTable sUnivers = null;
  public static IWTable sPresc = null;
  public static IWIndex sPresc_Mode = null;
  public static IWIndex sPresc_Obj = null;
  public static IWRole sRoleUnivPresc = null;
  
  
  
  public void hGo(String[] args) {
    try {
      hInit(args);
      sIndexeur = new HIndexeurFs("C:\\t\\", true);
      // The model must exist before any raw is added, since hAddRaw, hCreateRawDef and hAddLink
      // take the tables and role it sets.
      xInitModele();
      sIndexeur.hAddRaw(sUnivers, "Espass");
      sIndexeur.hAddRaw(sUnivers, "Aea");
      
      // One definition object is reused for P1 and P2, so whatever state it keeps after the first
      // hAddRaw carries into P2.
      IWRawDef vRawDefPresc = sIndexeur.hCreateRawDef(sPresc);
      vRawDefPresc.hSetId("P1");
      vRawDefPresc.hAddValeurAlpha(sPresc_Mode, "mode1");
      // Each obj value carries an integer pair, e.g. Obj1 with 1 and 4; two values per raw rely on
      // the raised occurrence limit from xInitModele.
      vRawDefPresc.hAddValeurAlphaBorneInt(sPresc_Obj, "Obj1", 1, 4);
      vRawDefPresc.hAddValeurAlphaBorneInt(sPresc_Obj, "Obj2", 2, 2);
      sIndexeur.hAddRaw(vRawDefPresc);
      sIndexeur.hAddLink("Espass", sRoleUnivPresc, "P1");
      vRawDefPresc.hSetId("P2");
      // Replaces occurrence 0 of mode with mode2 rather than adding a second mode value.
      vRawDefPresc.hSetValeurAlpha(sPresc_Mode, 0,"mode2");
      vRawDefPresc.hAddValeurAlphaBorneInt(sPresc_Obj, "Obj3", 2, 2);
      sIndexeur.hAddRaw(vRawDefPresc);
      sIndexeur.hAddLink("Espass", sRoleUnivPresc, "P2");

      // The cast reaches fRawsById, an array of lists; every element of each list is traced
      // through toString.
      HIndexeurFs vIndexeur =  (HIndexeurFs)sIndexeur; 
      for (int i = 0; i < vIndexeur.fRawsById.length; i++) {
        List vList = vIndexeur.fRawsById[i];
        for (int ii = 0; ii < vList.size(); ii++) {
          HLogMgr.hPublishTrace(vList.get(ii).toString());
        }
      }

      IWRequest vReq = sIndexeur.hCreateRequest(sPresc);
      vReq.hRestrictAlpha(sPresc_Mode, "mode1");
      xTrace("Mode ='mode1'",vReq);
      vReq = sIndexeur.hCreateRequest(sPresc);
      vReq.hRestrictTo("Espass", sRoleUnivPresc);
      xTrace("Prescr de 'Espass'",vReq);
      vReq = sIndexeur.hCreateRequest(sPresc);
      vReq.hRestrictTo("Aea", sRoleUnivPresc);
      xTrace("Prescr de 'Aea'",vReq);

      vReq = sIndexeur.hCreateRequest(sPresc);
      // Only P2 was given Obj3 (with 2 and 2), which falls inside the 0 to 6 range asked for.
      vReq.hRestrictAlphaBorneInt(sPresc_Obj, "Obj3", 0, 6);
      xTrace("Presc tels que Obj3 entre 0 et 6", vReq);

      System.out.println("###############################");
      // No raw is added to this indexer, so any results below come from what it holds after
      // construction.
      sIndexeur = new HIndexeurFs("C:\\t\\", false);
      xInitModele();
      vIndexeur =  (HIndexeurFs)sIndexeur; 
      for (int i = 0; i < vIndexeur.fRawsById.length; i++) {
        List vList = vIndexeur.fRawsById[i];
        for (int ii = 0; ii < vList.size(); ii++) {
          HLogMgr.hPublishTrace(vList.get(ii).toString());
        }
      }
      vReq = sIndexeur.hCreateRequest(sPresc);
      vReq.hRestrictAlpha(sPresc_Mode, "mode1");
      xTrace("Mode ='mode1'",vReq);
      vReq = sIndexeur.hCreateRequest(sPresc);
      vReq.hRestrictTo("Espass", sRoleUnivPresc);
      xTrace("Prescr de 'Espass'",vReq);

      vReq = sIndexeur.hCreateRequest(sPresc);
      vReq.hRestrictAlphaBorneInt(sPresc_Obj, "Obj3", 0, 6);
      xTrace("Presc tels que Obj3 entre 0 et 6", vReq);

      
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
  }

  public static void main( String[] args ) {
   ETest vTest = new ETest();
   vTest.hGo(args);
  }

  public void xInitModele() throws Exception {
    sUnivers = sIndexeur.hGetOrCreateTable("univ");
    sPresc = sIndexeur.hGetOrCreateTable("presc");
    sRoleUnivPresc = sIndexeur.hGetOrCreateRole(sUnivers,"contientPresc", sPresc);
    // The universe-to-prescription role is marked as a composition.
    sRoleUnivPresc.hSetComposition(true);
    sPresc_Mode = sPresc.hGetOrCreateIndex("alpha","mode");
    sPresc_Obj = sPresc.hGetOrCreateIndex("alphaborneint","obj");
    // Lifts the occurrence limit of obj so one prescription can hold several obj values.
    sPresc_Obj.hSetNbOccMax(Integer.MAX_VALUE);
  }
  
  
  public void xTrace(IWRequest pRequest) throws Exception {
    List vList = sIndexeur.hSelectList(pRequest);
    StringBuffer vBuf = new StringBuffer();
    for (int i = 0; i < vList.size(); i++) {
      vBuf.append(vList.get(i).toString());
      vBuf.append("\n");
    }
    HLogMgr.hPublishTrace(vBuf.toString());
  }
  
  /**
   * Writes the title line, then one line per selected result, all published as a single trace.
   */
  public void xTrace(String pTitle, IWRequest pRequest) throws Exception {
    List vList = sIndexeur.hSelectList(pRequest);
    StringBuffer vBuf = new StringBuffer();
    vBuf.append(pTitle).append(":\n");
    for (int i = 0; i < vList.size(); i++) {
      vBuf.append(vList.get(i).toString());
      vBuf.append("\n");
    }
    HLogMgr.hPublishTrace(vBuf.toString());
  }
}
