/*
 * Holds one universe by its code and source document, loads it by parsing that document, and hands
 * it out once loaded, tracking progress in a state field. Loading starts in wInitBegin, which
 * builds a new universe, keeps it as the one in update, and parses the source with an
 * XParamUniversSaxHandler or forwards an ongoing parse to one. That handler calls wInitEnd at the
 * end of the matching univers element, which publishes the universe and sets the OK state. hGet
 * waits on that state and restarts a load after an unload or after a failure older than three
 * seconds. hCheckUpdate unloads and reloads when the source has changed, and on deserialization
 * the instance is swapped for the one held by HUniversMgr.
 */
package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WUniversHandle implements Serializable {

  public static final int ETAT_OK = 0;

  public static final int ETAT_INIT = 1;

  public static final int ETAT_RESET = 2;

  public static final int ETAT_REMOVE = 3;

  public static final int ETAT_UNLOADING = 4;

  public static final int ETAT_UNLOADED = 5;

  public static final int ETAT_ECHEC = 6;

  public static boolean sCheckUpdateUnivers = true;

  /**
   * Pause in milliseconds that wUnloadUnivers makes while the state is ETAT_UNLOADING, before the
   * old universe is unloaded; zero or less means no pause.
   */
  public static long sTimeToUpdate = 0;

  /**
   * Milliseconds after fTimeStamp that hGet lets a load run before it switches the state to
   * ETAT_ECHEC.
   */
  public static long sTimeOutInit  = 30000;

  protected transient WUnivers             fUnivers         = null;

  /**
   * Universe being built by a load in progress, set in wInitBegin and cleared in wInitEnd; while
   * it is null, wGetInUpdate falls back to fUnivers.
   */
  protected transient WUnivers             fUniversInUpdate = null;

  protected String                         fUniversCode     = null;

  protected ISrcNode                       fDocSource       = null;

  /**
   * Tree modification time of the source, read at the end of the last load and compared by
   * hCheckUpdate; it is -1 before any load.
   */
  protected long                           fDocSourceLastModif = -1;


  /**
   * hGet reads this in its wait loop without taking the lock, so volatile is what makes writes
   * from the loading thread visible there.
   */
  protected transient volatile int         fEtat            = ETAT_INIT;

  /**
   * Time the last load, unload or unloaded state began; hGet measures both the three-second retry
   * delay and the init timeout from it.
   */
  protected transient long fTimeStamp = 0;


  /**
   * Does not start a load: the state is ETAT_INIT, so hGet waits until a caller runs wInitBegin
   * and the parse reaches wInitEnd, or until sTimeOutInit runs out.
   */
  public WUniversHandle(String pCode, ISrcNode pDocSource) throws Exception {
    fUniversCode = pCode;
    fDocSource = pDocSource;
    fEtat = ETAT_INIT;
    fTimeStamp = System.currentTimeMillis();
  }

  /**
   * When the source changed since the last load, or its date is unknown, this unloads and reloads
   * in the calling thread; wReinit acts here because wUnloadUnivers leaves the state at
   * ETAT_UNLOADED.
   */
  public synchronized void hCheckUpdate(HUpdates pUpdates) throws Exception {
    if (SrcFeatureRefresh.isUpdatedOrUnknown(fDocSource, fDocSourceLastModif)) {
      wUnloadUnivers();
      wReinit();
      pUpdates.hAddUpdate(this);
    } else {
      pUpdates.hAddNoUpdate(this);
    }
  }

  public final IWUnivers hGet() throws Exception {
    // Waits until the universe is loaded, reloading it if it was unloaded or failed a while ago.
    while (fEtat != ETAT_OK) {
      if (fEtat == ETAT_REMOVE) {
        throw LogMgr.newException("L'univers '" + fUniversCode + "' a été supprimé.");
      } else if (fEtat == ETAT_ECHEC) {
        // A failure is retried only once three seconds have passed since fTimeStamp: with
        // fTimeStamp at 10000, a call at 12500 throws and a call at 13001 reloads.
        if (fTimeStamp < (System.currentTimeMillis() - 3000)) {
          fEtat = ETAT_UNLOADED;
          wReinit();
        } else {
          throw LogMgr.newException("L'univers '" + fUniversCode + "' est en échec au chargement. Retentez le chargement dans quelques secondes...");
        }
      } else if (fEtat == ETAT_UNLOADED) {
        wReinit();
      } else {
        // In the init, reset and unloading states the loop polls every 200 ms; with the default
        // 30000 ms, a load stamped at 0 that is still not OK at 30001 is marked failed, and the
        // next pass retries at once because fTimeStamp is already more than three seconds old.
        try {
          Thread.sleep(200);
        } catch (Exception e) {
        }
        if (fEtat != ETAT_OK && fTimeStamp + sTimeOutInit < System.currentTimeMillis()) {
          fEtat = ETAT_ECHEC;
        }

      }
    }
    return fUnivers;
  }

  /**
   * A deserialized handle is replaced by the registry's handle for the same code and source, or by
   * code alone if that lookup throws, so the transient universe comes from the registered handle.
   */
  private Object readResolve() throws ObjectStreamException {
    try {
      return HUniversMgr.hGetUniversHandle(fUniversCode, fDocSource);
    } catch (Exception e) {
      return HUniversMgr.hGetUniversHandle(fUniversCode);
    }
  }

  @Override
  public String toString() {
    return "<univershandle code=\"" + fUniversCode + "\"/>";
  }

  /**
   * During a load this returns the universe under construction, so code run by the parse can reach
   * it; otherwise it returns the published one.
   */
  public final synchronized IWUnivers wGetInUpdate() throws Exception {
    if (fUniversInUpdate != null) {
      return fUniversInUpdate;
    } else {
      return fUnivers;
    }
  }

  /**
   * With a null pParsingEnCours the source is opened and parsed here and the final state is set;
   * otherwise an already running parse is forwarded to the handler, and setting the state is left
   * to wInitEnd.
   */
  void wInitBegin(HSaxParsingEnCours pParsingEnCours) throws Exception {
    try {
      final WUnivers vUnivers = new WUnivers(fUniversCode);
      vUnivers.xInitBegin();
      fUniversInUpdate = vUnivers;

      if (pParsingEnCours == null) {
        final InputStream vInputStream = fDocSource.newInputStream(false);
        if (vInputStream == null) throw LogMgr.newException("Le DocServeur d'initialisation de l'univers '" + fUniversCode + "' ne peut être rechargé : " + fDocSource);

        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        try {
          final XParamUniversSaxHandler vSaxHandler = new XParamUniversSaxHandler();
          vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fDocSource, null));
          vSaxHandler.initSaxHandlerForRoot(vXmlReader);
          vSaxHandler.hSetDocSource(fDocSource);
          vSaxHandler.hSetUnivers(this, vUnivers);
          final InputSource vInputSource = new InputSource(vInputStream);
          vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fDocSource));
          vXmlReader.parse(vInputSource);
          // Reaching this point without OK means no matching univers element called wInitEnd;
          // ETAT_RESET is turned to OK rather than to failure.
          if (fEtat != ETAT_OK) {
            if (fEtat == ETAT_RESET) {
              fEtat = ETAT_OK;
            } else {
              fEtat = ETAT_ECHEC;
            }
          }
        } catch (Exception e) {
          vInputStream.close();
          if (fEtat == ETAT_RESET) {
            fEtat = ETAT_OK;
          } else {
            fEtat = ETAT_ECHEC;
          }
          throw LogMgr.addMessage(e, "Init universe failed : " + fDocSource);
        } finally {
          // The pooled reader goes back to the pool whether the parse succeeds or fails.
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
      } else {
        final XParamUniversSaxHandler vSaxHandler = new XParamUniversSaxHandler();
        vSaxHandler.hSetDocSource(fDocSource);
        vSaxHandler.hSetUnivers(this, vUnivers);
        pParsingEnCours.hForward(vSaxHandler);
      }

    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec à l'initialisation de l'univers '" + fUniversCode + "'.");
    }
  }

  /**
   * The handler calls this at the end of the matching univers element, and the source date is read
   * before publishing so hCheckUpdate compares against this load. If xInitEnd throws, fUnivers
   * keeps its earlier value and the state becomes ETAT_ECHEC, or OK if it was ETAT_RESET.
   */
  void wInitEnd(WUnivers pUnivers) throws Exception {
    try {
      fDocSourceLastModif = fDocSource.getTreeLastModif();
      pUnivers.xInitEnd();

      fUnivers = pUnivers;
      fUniversInUpdate = null;

      fEtat = ETAT_OK;
    } catch (Exception e) {
      if (fEtat == ETAT_RESET) {
        fEtat = ETAT_OK;
      } else {
        fEtat = ETAT_ECHEC;
      }
      throw e;
    }
  }

  /**
   * A load starts only from the unloaded or failed state, so calls during a load or after it do
   * nothing; the whole parse runs while this lock is held.
   */
  synchronized void wReinit() throws Exception {
    if (fEtat == ETAT_UNLOADED || fEtat == ETAT_ECHEC) {
      fEtat = ETAT_INIT;
      fTimeStamp = System.currentTimeMillis();
      wInitBegin(null);
    }
  }

  /**
   * ETAT_UNLOADING during the unload makes hGet callers wait instead of receiving a universe being
   * torn down; the method ends at ETAT_UNLOADED even when nothing was loaded.
   */
  synchronized void wUnloadUnivers() throws Exception {
    if (fUnivers != null) {
      fTimeStamp = System.currentTimeMillis();
      fEtat = ETAT_UNLOADING;
      if (sTimeToUpdate > 0) {
        Thread.sleep(sTimeToUpdate);
      }
      fUnivers.wUnload();
      fUnivers = null;
    }
    fTimeStamp = System.currentTimeMillis();
    fEtat = ETAT_UNLOADED;
  }

}
