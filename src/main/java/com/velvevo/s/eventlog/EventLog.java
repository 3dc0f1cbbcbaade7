package com.velvevo.s.eventlog;

import java.util.ArrayList;
import java.util.List;

/**
 * Evénement : date et champs (nom, valeur) dans l'ordre d'ajout.
 */
public class EventLog implements IEventLog {

  protected long fTimeStamp;

  /**
   * getFields returns this list itself, not a copy. Fields added later show up to anyone already
   * holding it.
   */
  protected List<String[]> fFields = new ArrayList<String[]>(4);

  /** Evénement daté de maintenant. */
  public EventLog() {
    fTimeStamp = System.currentTimeMillis();
  }

  /**
   * @param pTimeStamp date de l'événement ; 0 (ou moins) : maintenant
   */
  public EventLog(long pTimeStamp) {
    // For example, both 0 and -5 give the time of construction.
    fTimeStamp = pTimeStamp > 0 ? pTimeStamp : System.currentTimeMillis();
  }

  @Override
  public long getTimeStamp() {
    return fTimeStamp;
  }

  @Override
  public void addField(String pName, String pValue) {
    fFields.add(new String[] { pName, pValue });
  }

  @Override
  public List<String[]> getFields() {
    return fFields;
  }

  @Override
  public String toString() {
    StringBuilder vBuf = new StringBuilder(64);
    vBuf.append(fTimeStamp);
    for (String[] vField : fFields) {
      // Names and values are not escaped. A value holding a space or '=' cannot be split back from
      // this text.
      vBuf.append(' ').append(vField[0]).append('=').append(vField[1]);
    }
    return vBuf.toString();
  }
}
