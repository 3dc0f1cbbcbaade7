package eu.velvevo.core.execframe;

import eu.velvevo.core.universe.UniverseSubLoaderBase;

/**
 * Base des loaders d'une partie de la déclaration d'un cadre d'exécution (ex : connecteur de
 * requêtes http). fExecFrame est fixé par le loader du cadre d'exécution avant le parsing.
 */
public abstract class ExecFrameSubLoaderBase extends UniverseSubLoaderBase {

  /**
   * Null until the frame loader calls setExecFrame, which it does before handing the element over.
   */
  protected IExecFrame fExecFrame = null;

  public void setExecFrame(IExecFrame pExecFrame) {
    fExecFrame = pExecFrame;
  }
}
