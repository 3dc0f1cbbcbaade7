/*
 * Event-log service. Each instance owns an EventLogger, which receives events through hLog, and an
 * EventLogRecorder, which records those events to files under the configured folder once it is
 * started on that logger. The hCreateEventLog overloads build an event stamped with the dialog
 * user's account, optionally with an event name and a timestamp. The dialog then fills in the
 * remaining fields from the request parameters.
 */
package com.velvevo.m.co.service.eventlog;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.eventlog.EventLog;
import com.velvevo.s.eventlog.EventLogRecorder;
import com.velvevo.s.eventlog.EventLogger;
import com.velvevo.s.eventlog.IEventLog;

import java.io.File;

/**
 * Récupère des events en parametres GET / POST
 *
 * hLog transmet l'event au logger du service (fEventLogger.log()).
 */
public class WServiceEventLog extends WService {
  public static final String CDFIELD_USER="user";
  public static final String CDFIELD_EVENT="event";
  public static final String CDFIELD_OBJECT="object";
  
  /* 
   * Logger des events du service
   */
  protected EventLogger fEventLogger=new EventLogger();
  
  /*
   * Recorder des events du logger (record sur fichier)
   */
  protected EventLogRecorder fEventLogRecorder=new EventLogRecorder();
  
  /**
   * Evaluated by the dialog; any value other than "N" requires authentication.
   */
  protected IWSDonnee fNeedAuthentification = IWSDonnee.NULL; 
  private static final long serialVersionUID = -91862836442323778L;

  public EventLogger hGetEventLogger(){
    return fEventLogger;
  }
  
  public EventLogRecorder hGetEventLogRecorder(){
    return fEventLogRecorder;
  }
  
  
  
  /**
   * Uses the default EventLog constructor, whereas the timestamp overloads pass an explicit value.
   * Every overload requires the dialog to have a user.
   */
  public IEventLog hCreateEventLog(IHDialog pDialog) {
    EventLog vEL=new EventLog();
    vEL.addField(CDFIELD_USER, pDialog.hGetUser().hGetAccount());
    return vEL;
  }
  
  public IEventLog hCreateEventLog(IHDialog pDialog, String pEvent) {
    EventLog vEL=new EventLog();
    vEL.addField(CDFIELD_USER, pDialog.hGetUser().hGetAccount());
    vEL.addField(CDFIELD_EVENT, pEvent);
    return vEL;
  }
  
  public IEventLog hCreateEventLog(IHDialog pDialog, long pTimeStamp) {
    EventLog vEL=new EventLog(pTimeStamp);
    vEL.addField(CDFIELD_USER, pDialog.hGetUser().hGetAccount());
    return vEL;
  }
  
  public IEventLog hCreateEventLog(IHDialog pDialog, String pEvent, long pTimeStamp) {
    EventLog vEL=new EventLog(pTimeStamp);
    vEL.addField(CDFIELD_USER, pDialog.hGetUser().hGetAccount());
    vEL.addField(CDFIELD_EVENT, pEvent);
    return vEL;
  }
  
  public void hLog(IEventLog pLog) {
    fEventLogger.log(pLog);
  }
  
  
  
  
  public final IWSDonnee hGetNeedAuthentification() {
    return fNeedAuthentification;
  }

  public final IWSDialog hNewDialog() {
    return new HSDialogEventLog(this);
  }

  public final void xSetNeedAuthentification(IWSDonnee pNeedAuthentification) {
    fNeedAuthentification = pNeedAuthentification;
  }
  
  public final void xSetFolderRoot(String pPath){
    // The path must not be null, because it is passed to the File constructor.
    fEventLogRecorder.setFolderRoot(new File(pPath));
  }
  
  public final void xSetFileThreshold(String pThreshold){
    // A null or empty threshold leaves the recorder's own setting unchanged, and a non-numeric one
    // throws NumberFormatException.
    if(pThreshold!=null && pThreshold.length()>0){
      fEventLogRecorder.setFileThreshold(Integer.parseInt(pThreshold));
    }
  }
  
  public void xStartLogRecorder() throws Exception{
    // Called after configuration, to attach the recorder to this service's logger.
    fEventLogRecorder.startRecord(fEventLogger);
  }
}
