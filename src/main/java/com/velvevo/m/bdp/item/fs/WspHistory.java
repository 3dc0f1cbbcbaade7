package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.UriEventType;

import java.util.ArrayList;
import java.util.List;

/**
 * Historique récent des événements d'un workspace (mises à jour, suppressions, statuts d'uris), borné à
 * sMaxEntries entrées. Un nouvel événement sur une uri remplace, absorbe ou s'ajoute aux événements plus anciens de
 * la même uri selon UriEventType.getOverrideRuleWithOlder.
 */
public class WspHistory {

  public static int sMaxEntries = 1000;

  /**
   * Une entrée de l'historique.
   */
  public static class Entry {
    public final String fUri;
    public final UriEventType fType;
    public final int fClientId;
    public final long fTime;
    public final long fSeq;

    protected Entry(String pUri, UriEventType pType, int pClientId, long pTime, long pSeq) {
      fUri = pUri;
      fType = pType;
      fClientId = pClientId;
      fTime = pTime;
      fSeq = pSeq;
    }
  }

  protected List<Entry> fEntries = new ArrayList<>();

  protected long fNextSeq = 0;

  /** Numéro du dernier événement retiré pour borner l'historique (-1 : aucun). */
  protected long fLastTrimmedSeq = -1;

  public synchronized void pushEntry(String pUri, UriEventType pType, int pClientId) {
    // Walks from newest to oldest, so remove(i) never shifts an index still to be visited.
    // isOverriden drops the new event without adding it. override deletes the older entry and
    // keeps scanning.
    for (int i = fEntries.size() - 1; i >= 0; i--) {
      Entry vOld = fEntries.get(i);
      if (!vOld.fUri.equals(pUri)) continue;
      switch (pType.getOverrideRuleWithOlder(vOld.fType)) {
        case override:
          fEntries.remove(i);
          break;
        case isOverriden:
          return;
        case isIndependent:
          break;
      }
    }
    // fNextSeq only advances when an entry is really added, so an absorbed event uses no number.
    fEntries.add(new Entry(pUri, pType, pClientId, System.currentTimeMillis(), fNextSeq++));
    if (fEntries.size() > sMaxEntries) {
      // Example: sMaxEntries 1000 and 1001 entries gives subList(0, 1), which removes only the
      // oldest entry. Clearing the sublist removes those entries from fEntries.
      List<Entry> vTrimmed = fEntries.subList(0, fEntries.size() - sMaxEntries);
      fLastTrimmedSeq = vTrimmed.get(vTrimmed.size() - 1).fSeq;
      vTrimmed.clear();
    }
  }

  /**
   * Numéro de séquence que portera le prochain événement.
   */
  public synchronized long getNextSeq() {
    return fNextSeq;
  }

  /**
   * Indique si des événements de numéro >= pFromSeq ont été perdus (historique borné).
   */
  public synchronized boolean isLostSince(long pFromSeq) {
    // Numbers rise in insertion order. Example: with entries up to 41 trimmed, isLostSince(42) is
    // false and isLostSince(41) is true. Entries removed by an override rule are not counted as
    // lost.
    return fLastTrimmedSeq >= pFromSeq;
  }

  /**
   * Ajoute à pListToAppend les entrées de numéro >= pFromSeq qui ne viennent pas du client pExcludedClientId
   * (-1 : aucune exclusion), dans l'ordre chronologique.
   */
  public synchronized List<Entry> listEntriesSince(long pFromSeq, int pExcludedClientId, List<Entry> pListToAppend) {
    for (Entry vEntry : fEntries) {
      // Entries are stored in increasing fSeq, so appending in list order keeps chronological
      // order.
      if (vEntry.fSeq < pFromSeq) continue;
      if (pExcludedClientId != -1 && vEntry.fClientId == pExcludedClientId) continue;
      pListToAppend.add(vEntry);
    }
    return pListToAppend;
  }

}
