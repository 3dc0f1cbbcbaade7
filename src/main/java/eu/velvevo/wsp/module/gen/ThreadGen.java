package eu.velvevo.wsp.module.gen;

import com.velvevo.m.ge.generator.IGeneratorStatic;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IContext;

/**
 * Mène une génération statique dont la destination est déjà initialisée (IGeneratorStatic.initDestination) :
 * génération, fermeture de la destination (qui en libère le verrou) puis retour du générateur au pool de son module.
 * run() peut être appelé directement (génération dans le thread courant) ou via start().
 */
public class ThreadGen extends Thread {

  /**
   * Suivi des étapes d'une génération.
   */
  public interface ICallback {

    /** Etapes d'une génération. */
    public static enum StepGen {
      /** La génération va commencer. */
      beforeGen,
      /** La génération est terminée (avec succès ou non), la destination n'est pas encore fermée. */
      afterGen,
      /** La destination est fermée : son statut (getDestStatus) est définitif. */
      afterCloseDest
    }

    public void onProgressGen(ThreadGen pThreadGen, StepGen pStep);
  }

  protected ICallback fCallback = null;

  protected IModuleGen fModuleGen = null;

  protected IGeneratorStatic fGen = null;

  protected IContext fContext = null;

  /** Erreur de la génération, null si elle a réussi. */
  protected volatile ILogMsg fError = null;

  public ThreadGen() {
    super("ThreadGen");
    // As a daemon, a running generation does not keep the JVM alive.
    setDaemon(true);
  }

  public void setCallback(ICallback pCallback) {
    fCallback = pCallback;
  }

  /**
   * Must be called before run or start; run uses fGen unconditionally.
   */
  public void setProps(IModuleGen pModuleGen, IGeneratorStatic pGen, IContext pContext) {
    fModuleGen = pModuleGen;
    fGen = pGen;
    fContext = pContext;
  }

  public IGeneratorStatic getGen() {
    return fGen;
  }

  public IModuleGen getModuleGen() {
    return fModuleGen;
  }

  public IContext getContext() {
    return fContext;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  public void run() {
    boolean vFailed = false;
    try {
      xCallback(ICallback.StepGen.beforeGen);
      fGen.generate(fContext);
    } catch (Throwable e) {
      vFailed = true;
      // Throwable is caught so that Errors are recorded too. fError is set before the afterGen
      // callback, so callbacks can already read it.
      LogMgr.addMessage(e, "Generation failed.", ILogMsg.LogType.FatalError);
      fError = LogMgr.getMessage(e);
      fGen.addTrace(fError);
    } finally {
      // The nested finally blocks guarantee that the destination is closed even if the afterGen
      // callback throws. They also return the generator to the pool even if closing or
      // afterCloseDest throws. A callback exception still propagates out of run.
      try {
        xCallback(ICallback.StepGen.afterGen);
      } finally {
        // vFailed tells the destination whether the generation failed.
        fGen.closeDestination(vFailed);
        try {
          xCallback(ICallback.StepGen.afterCloseDest);
        } finally {
          // Without a module the generator is returned to no pool.
          if (fModuleGen != null) fModuleGen.freeStaticGenerator(fGen);
        }
      }
    }
  }

  protected void xCallback(ICallback.StepGen pStep) {
    if (fCallback != null) fCallback.onProgressGen(this, pStep);
  }
}
