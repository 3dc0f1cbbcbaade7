package com.velvevo.s.eventlog;

import java.util.List;

/**
 * Evénement à journaliser : une date et des champs nommés (un nom peut avoir plusieurs valeurs).
 */
public interface IEventLog {

  /** @return date de l'événement (ms depuis 1970) */
  public long getTimeStamp();

  /**
   * Names and values are stored as given. EventLogRecorder url-encodes them, but EventLog.toString
   * does not.
   */
  public void addField(String pName, String pValue);

  /** @return noms et valeurs des champs, dans l'ordre d'ajout : {nom, valeur}. */
  public List<String[]> getFields();
}
