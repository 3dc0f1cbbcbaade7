/*
 * Collects the objects reported during an update check as reloaded, unchanged or in error, and
 * renders them through toString as an XML-like report. Universes and resources go into the same
 * lists.
 */
package com.velvevo.m.co.univers;

import java.util.ArrayList;
import java.util.List;

/**
 * Compte rendu d'une vérification de mises à jour : univers et ressources rechargés, inchangés, ou en
 * erreur.
 */
public class HUpdates {

  protected List fUpdates = new ArrayList();

  protected List fNoUpdates = new ArrayList();

  /**
   * Holds pairs, each failed object followed by its exception, so the size stays even as long as
   * only hAddErrorRessources fills it.
   */
  protected List fErrors = new ArrayList();

  public void hAddUpdate(Object pUnivers) {
    fUpdates.add(pUnivers);
  }

  public void hAddNoUpdate(Object pUnivers) {
    fNoUpdates.add(pUnivers);
  }

  public void hAddUpdateRessources(Object pRessources) {
    fUpdates.add(pRessources);
  }

  public void hAddNoUpdateRessources(Object pRessources) {
    fNoUpdates.add(pRessources);
  }

  public void hAddErrorRessources(Object pRessources, Exception pException) {
    fErrors.add(pRessources);
    fErrors.add(pException);
  }

  @Override
  public String toString() {
    StringBuilder vBuf = new StringBuilder(256);
    vBuf.append("<updates>");
    for (int i = 0; i < fUpdates.size(); i++)
      vBuf.append("<update>").append(fUpdates.get(i)).append("</update>");
    for (int i = 0; i < fNoUpdates.size(); i++)
      vBuf.append("<noupdate>").append(fNoUpdates.get(i)).append("</noupdate>");
    // Steps by two to read each object with its exception; for example, two errors give four
    // entries and two error elements.
    for (int i = 0; i < fErrors.size(); i += 2)
      vBuf.append("<error>").append(fErrors.get(i)).append(" : ").append(fErrors.get(i + 1)).append("</error>");
    vBuf.append("</updates>");
    return vBuf.toString();
  }
}
