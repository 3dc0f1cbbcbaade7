package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.wsp.repos.IWspWatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Observateur des mises à jour d'un workspace fs pour un client : lit l'historique (WspHistory) du workspace
 * chargé depuis la dernière lecture. Si le workspace a été rechargé (nouvel historique) ou si l'historique borné a
 * perdu des événements non lus, le client doit renouveler sa vue (OutOfWatchException).
 */
public class WspWatcherFs implements IWspWatcher {

  protected HRepositoryFsBase fRepos;

  protected String fWspCd;

  /** Historique observé (celui du workspace chargé à la création ou au dernier renouvellement). */
  protected WspHistory fHistory;

  /** Numéro du premier événement non encore lu. */
  protected long fNextSeq;

  public WspWatcherFs(HRepositoryFsBase pRepos, String pWspCd) {
    fRepos = pRepos;
    fWspCd = pWspCd;
    // The flag is true here, unlike xGetHistory, which must not cause a load.
    IHWorkspace vWsp = pRepos.getWsp(pWspCd, true);
    fHistory = (vWsp instanceof HWorkspaceFs) ? ((HWorkspaceFs) vWsp).fWspHistory : null;
    // Watching starts at the current end of the history, so earlier events are never reported.
    fNextSeq = fHistory != null ? fHistory.getNextSeq() : 0;
  }

  @Override
  public String getWspCd() {
    return fWspCd;
  }

  /**
   * L'historique courant du workspace s'il est chargé (aucun chargement n'est provoqué) ; lève
   * OutOfWatchException si le workspace a été rechargé ou si des événements non lus ont été perdus.
   */
  protected WspHistory xGetHistory() throws OutOfWatchException {
    IHWorkspace vWsp = fRepos.getWsp(fWspCd, false);
    WspHistory vHistory = (vWsp instanceof HWorkspaceFs) ? ((HWorkspaceFs) vWsp).fWspHistory : null;
    // A workspace that is not loaded has no updates and is not an error.
    if (vHistory == null) return null;
    // Histories are compared by identity: a reload creates a new one. The watcher resyncs to its
    // end and throws once, so the next call proceeds normally.
    if (vHistory != fHistory) {
      fHistory = vHistory;
      fNextSeq = vHistory.getNextSeq();
      throw new OutOfWatchException();
    }
    // The history is bounded. If unread events were dropped, the client's view cannot be
    // completed.
    if (vHistory.isLostSince(fNextSeq)) {
      fNextSeq = vHistory.getNextSeq();
      throw new OutOfWatchException();
    }
    return vHistory;
  }

  @Override
  public synchronized boolean hasNewUpdts(int pClientId) throws OutOfWatchException {
    WspHistory vHistory = xGetHistory();
    if (vHistory == null) return false;
    // Nothing has been appended since the last read.
    if (vHistory.getNextSeq() <= fNextSeq) return false;
    if (vHistory.listEntriesSince(fNextSeq, pClientId, new ArrayList<WspHistory.Entry>()).isEmpty()) {
      // Seuls des événements du client lui-même : rien à lui signaler.
      fNextSeq = vHistory.getNextSeq();
      return false;
    }
    return true;
  }

  @Override
  public synchronized IDistinctUpdtIterator getNewDistinctUpdtSet(int pClientId, int pCount) throws OutOfWatchException {
    WspHistory vHistory = xGetHistory();
    if (vHistory == null) return new XDistinctUpdtIterator(new ArrayList<WspHistory.Entry>());
    // The next number is read before listing, so an event appended meanwhile is at worst reported
    // again, never skipped.
    long vNext = vHistory.getNextSeq();
    // pCount only sizes the list. It does not limit the entries returned.
    List<WspHistory.Entry> vEntries = vHistory.listEntriesSince(fNextSeq, pClientId, new ArrayList<WspHistory.Entry>(Math.max(pCount, 16)));
    fNextSeq = vNext;
    // Une seule mise à jour par uri : la plus récente, à la place de la première.
    LinkedHashMap<String, WspHistory.Entry> vByUri = new LinkedHashMap<>();
    for (WspHistory.Entry vEntry : vEntries) {
      // put() keeps the position of a uri's first event and replaces its value. For A updated, B
      // updated, A removed, the result is A removed, then B updated.
      vByUri.put(vEntry.fUri, vEntry);
    }
    return new XDistinctUpdtIterator(new ArrayList<>(vByUri.values()));
  }

  protected static class XDistinctUpdtIterator implements IDistinctUpdtIterator {
    protected List<WspHistory.Entry> fEntries;

    protected int fIdx = -1;

    protected XDistinctUpdtIterator(List<WspHistory.Entry> pEntries) {
      fEntries = pEntries;
    }

    @Override
    public boolean nextUpdt() {
      // Starts before the first entry: nextUpdt must be called before getUri or getEventType.
      return ++fIdx < fEntries.size();
    }

    @Override
    public String getUri() {
      return fEntries.get(fIdx).fUri;
    }

    @Override
    public UriEventType getEventType() {
      return fEntries.get(fIdx).fType;
    }
  }
}
