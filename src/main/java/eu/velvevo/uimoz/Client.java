/*
 * Keeps, for one client id, the set of workspace watchers the client asked about, and turns their
 * pending updates into a JSON object written into a caller's StringBuilder. Each call takes a
 * comma-separated list of workspace codes, reuses a matching watcher or creates one, and then
 * makes that list the current watcher list, so watchers no longer listed are dropped. Two lists
 * take turns: the spare list collects the new watchers and the old current list is cleared to
 * become the next spare. Both fill methods are synchronized, so the swap and the output of one
 * call never interleave with another.
 */
package eu.velvevo.uimoz;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.IWspWatcher;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Client {

  protected int fId = -1;
  protected String fUniversalId = null;
  protected long fLastUse;
  protected boolean fMarkDeletable;

  protected ArrayList<IWspWatcher> fWspWatcherList = new ArrayList<IWspWatcher>(6);
  protected ArrayList<IWspWatcher> fNewWspWatcherList = new ArrayList<IWspWatcher>(6);

  public Client(int pId, String pUniversalId) {
    fId = pId;
    fUniversalId = pUniversalId;
    setLastUse(System.currentTimeMillis());
  }

  public int getClientId() {
    return fId;
  }

  public String getClientUniversalId() {
    return fUniversalId;
  }

  /**
   * An empty or null list clears all watchers and writes nothing.
   */
  synchronized public void fillUriEvents(IDialog pDialog, String pListWsps, ClientMgr pClientMgr, StringBuilder pResult, int pStopOnSize) throws Exception {
    if ((pListWsps == null) || (pListWsps.length() == 0)) {
      fWspWatcherList.clear();
    } else {
      IJsonSerializer vJsSer = null;
      StringTokenizer vTok = new StringTokenizer(pListWsps, ",");
      ArrayList<IWspWatcher> vNewWspWatcherList = fNewWspWatcherList;
      // Limit as an absolute length: with 100 chars already present and pStopOnSize 6000,
      // appending stops once length passes 6100; checks happen per watcher and per event, so one
      // event may overshoot.
      int vStopAppend = pResult.length() + pStopOnSize;
      try {
        IRepository vRepos = null;
        while (vTok.hasMoreTokens()) {
          String vCdWsp = vTok.nextToken();
          IWspWatcher vWspWatcher = xGetWspWatcher(vCdWsp);
          if (vWspWatcher != null) {
            // Past the limit, watchers are still kept in the new list, just not read this time.
            if (vStopAppend >= pResult.length()) { // on remplit le résultat à partir d'un watcher seulement si la taille limite n'est pas atteinte
              try {
                if (vWspWatcher.hasNewUpdts(fId)) {
                  // At most pStopOnSize / 20 updates are requested, e.g. 6000 gives 300.
                  IWspWatcher.IDistinctUpdtIterator vIt = vWspWatcher.getNewDistinctUpdtSet(fId, pStopOnSize / 20);
                  if (vJsSer == null) {
                    // The object is opened only when something must be written, and closed in the
                    // finally block.
                    vJsSer = new JsonSerializer(pResult, true).startObject();
                  }
                  // The workspace value is one string of uri;event pairs, all joined by ';'.
                  vJsSer.key(vCdWsp).valStringStart();
                  boolean vFirst = true;
                  while (vIt.nextUpdt()) {
                    if (vFirst) {
                      vFirst = false;
                    } else {
                      vJsSer.valStringPush(";");
                    }
                    vJsSer.valStringPush(vIt.getUri());
                    vJsSer.valStringPush(";");
                    vJsSer.valStringPush(vIt.getEventType().getEvt());
                    if (vStopAppend < pResult.length()) {
                      break; // arrived at the end before all iteration were consumed : ok !
                    }
                  }
                  vJsSer.valStringEnd();

                }
              } catch (IWspWatcher.OutOfWatchException e) {
                // Out-of-watch reports an object whose outOfWatch value is connRenewed when the
                // exception is the connection-lost instance, otherwise wspRenewed.
                if (vJsSer == null) {
                  vJsSer = new JsonSerializer(pResult, true).startObject();
                }
                vJsSer.key(vCdWsp);
                vJsSer.startObject().key(UiMozConnector.OUTOFWATCH);
                vJsSer.valString((e == IWspWatcher.OUTOFWATCH_CONNLOST) ? UiMozConnector.OUTOFWATCH_CONNRENEWED : UiMozConnector.OUTOFWATCH_WSPRENEWED);
                vJsSer.endObject();
              }
            }
          } else {
            // Wsp not watched, we launch a new watcher on it.
            if (vRepos == null) {
              // The repository is looked up once per call, only if some workspace has no watcher
              // yet.
              vRepos = ((IRepositoryHandler) pDialog.getUniverse().getService(pClientMgr.getCodeServiceRepos())).getRepository();
            }
            // A newly created watcher contributes no events on this call.
            vWspWatcher = vRepos.createWspWatcher(vCdWsp);
          }
          vNewWspWatcherList.add(vWspWatcher);
        }
      } finally {
        // Runs even on failure, so the current list then holds only the workspaces handled before
        // the error.
        fNewWspWatcherList = fWspWatcherList;
        fNewWspWatcherList.clear();
        fWspWatcherList = vNewWspWatcherList;
        if (vJsSer != null) {
          vJsSer.endObject();
        }
      }
    }
  }

  /**
   * For a client id just reissued: every listed workspace is reported as wspRenewed and gets a
   * fresh watcher, and previous watchers are discarded.
   */
  synchronized public void fillUriEventsForRenewedId(IDialog pDialog, String pListWsps, ClientMgr pClientMgr, StringBuilder pResult) throws Exception {
    if ((pListWsps == null) || (pListWsps.length() == 0)) {
      fWspWatcherList.clear();
    } else {
      IJsonSerializer vJsSer = null;
      StringTokenizer vTok = new StringTokenizer(pListWsps, ",");
      ArrayList<IWspWatcher> vNewWspWatcherList = fNewWspWatcherList;

      try {
        IRepository vRepos = ((IRepositoryHandler) pDialog.getUniverse().getService(pClientMgr.getCodeServiceRepos())).getRepository();
        while (vTok.hasMoreTokens()) {
          String vCdWsp = vTok.nextToken();
          if (vJsSer == null) {
            vJsSer = new JsonSerializer(pResult).startObject();
          }
          vJsSer.key(vCdWsp);
          vJsSer.startObject().key(UiMozConnector.OUTOFWATCH);
          vJsSer.valString(UiMozConnector.OUTOFWATCH_WSPRENEWED);
          vJsSer.endObject();

          IWspWatcher vWspWatcher = vRepos.createWspWatcher(vCdWsp);
          vNewWspWatcherList.add(vWspWatcher);
        }
      } finally {
        fNewWspWatcherList = fWspWatcherList;
        fNewWspWatcherList.clear();
        fWspWatcherList = vNewWspWatcherList;
        if (vJsSer != null) {
          vJsSer.endObject();
        }
      }
    }
  }

  /**
   * Linear search on workspace code; returns the first match or null.
   */
  protected IWspWatcher xGetWspWatcher(String pCdWsp) {
    for (int i = 0; i < fWspWatcherList.size(); i++) {
      IWspWatcher vWatcher = fWspWatcherList.get(i);
      if (vWatcher.getWspCd().equals(pCdWsp))
        return vWatcher;
    }
    return null;
  }

  /**
   * Appends the iterator's uri, preceded by ';' unless the buffer is empty.
   */
  protected void xWriteEntry(StringBuffer pBuf, IWspWatcher.IDistinctUpdtIterator pIt) {
    if (pBuf.length() != 0) {
      pBuf.append(';');
    }
    pBuf.append(pIt.getUri());
  }

  /**
   * Marking a use also clears the deletable mark.
   */
  public void setLastUse(long lastUse) {
    this.fLastUse = lastUse;
    fMarkDeletable = false;
  }

}
