/*
 * Dialog of the event-log service. It collects request parameters, from a servlet request or a
 * query string, into a map from name to String array. On the Log action it builds one event from
 * these parameters and passes it to the service's logger. The page result is always a status
 * result of 200.
 */
package com.velvevo.m.co.service.eventlog;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.dialog.IHInitParamsServlet;
import com.velvevo.m.co.dialog.webdav.WResultatSimpleStatus;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.eventlog.IEventLog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HSDialogEventLog extends HSDialog implements IHInitParamsQS, IHInitParamsServlet { 
  public static final String CDACTION_LOG = "Log";
  public static final String PARAM_TIMESTAMP = "timestamp";

  /**
   * Values must be String arrays. hInitFromMap merges each new map into this one, and a repeated
   * key replaces the earlier value.
   */
  protected Map fParams=new HashMap();
  protected String fPageResultat = null;
  
  
  public HSDialogEventLog(WServiceEventLog pService) {
    super(pService);
  }

  public final Object hGetPageResultat() {
    return new WResultatSimpleStatus(200);
  }

  public Object hGetParamsInitializer(Class pClass) {
    return this;
  }

  /**
   * Authentication is required unless the service setting evaluates to "N", in any letter case. If
   * evaluation fails, the error is logged and authentication stays required.
   */
  public final boolean hNeedAuthentification() {
    boolean vResult = true;
    try {
      vResult = !"N".equalsIgnoreCase(((WServiceEventLog)fService).hGetNeedAuthentification().hGetValue(this, fService, null));
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return vResult;
  }

  protected final String wGetDefaultCdAction() {
    return CDACTION_LOG;
  }

  protected final IHDialog xExecute() throws Exception {
    IHDialog vResult=this;
    if (hGetCdAction().equals(CDACTION_LOG)) {
      // Le ts
      String[] vListTs=(String[])fParams.get(PARAM_TIMESTAMP);
      // The timestamp comes from the first value only. An absent or empty value gives 0, and a
      // non-numeric value throws NumberFormatException.
      long vTs=0;
      if (vListTs!=null && vListTs.length>0 && vListTs[0].length()>0) {
        vTs=Long.parseLong(vListTs[0]);
      }
      IEventLog vLog=((WServiceEventLog)fService).hCreateEventLog(this,vTs);
      // Les autres fields
      Iterator vFields=fParams.entrySet().iterator();
      while (vFields.hasNext()) {
        Map.Entry vEntry=(Map.Entry)vFields.next();
        String vCd=(String)vEntry.getKey();
        // Every other parameter becomes a field, with one addField call per value, so a repeated
        // parameter yields repeated fields.
        if (!PARAM_TIMESTAMP.equals(vCd)) {
          String[] vValues=(String[])vEntry.getValue();
          for (int i=0;i<vValues.length;i++) {
            vLog.addField(vCd, vValues[i]);
          }
        }
      }
      
      // Log
      ((WServiceEventLog)fService).hLog(vLog);
    }
    return vResult;
  }

  public void hInitFromMap(IHDialog pDialog, Map pMap) throws Exception {
    // When fParams is null, the given map is used as is instead of being merged.
    if (fParams!=null)
      fParams.putAll(pMap);
    else
      fParams=pMap;
  }

  public void hInitFromQueryString(IHDialog pDialog, String pQueryString) throws Exception {
    hInitFromMap(pDialog, HParamsQueryString.hParseQueryString(pQueryString));
  }

  public void hInitFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    hInitFromMap(pDialog, pRequest.getParameterMap());
  }

  public boolean hIsInitFromServletTotalManage() {
    return false;
  }
}
