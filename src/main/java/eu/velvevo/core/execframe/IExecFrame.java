package eu.velvevo.core.execframe;

import com.velvevo.m.co.univers.IWUnivers;

/**
 * Cadre d'exécution des dialogues d'un univers (ex : requêtes http d'une servlet).
 */
public interface IExecFrame {

  /**
   * Its universe code is the key under which the frame is registered.
   */
  public IWUnivers getUniverse();
}
