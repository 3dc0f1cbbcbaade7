package com.velvevo.s.eventlog;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reçoit les événements d'un service et les transmet aux enregistreurs qui l'écoutent
 * (EventLogRecorder.startRecord) ; sans enregistreur, l'événement est perdu.
 */
public class EventLogger {

  /**
   * log() iterates over a snapshot, so recorders can be added or removed while events are being
   * logged.
   */
  protected CopyOnWriteArrayList<EventLogRecorder> fRecorders = new CopyOnWriteArrayList<EventLogRecorder>();

  public void log(IEventLog pLog) {
    for (EventLogRecorder vRecorder : fRecorders) {
      try {
        // A failing recorder is logged and skipped. The others still receive the event, and the
        // caller never sees the exception.
        vRecorder.record(pLog);
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Echec \u00e0 l'enregistrement d'un \u00e9v\u00e9nement : " + pLog);
      }
    }
  }

  protected void addRecorder(EventLogRecorder pRecorder) {
    // addIfAbsent ensures a recorder registered twice still gets each event only once.
    fRecorders.addIfAbsent(pRecorder);
  }

  protected void removeRecorder(EventLogRecorder pRecorder) {
    fRecorders.remove(pRecorder);
  }
}
