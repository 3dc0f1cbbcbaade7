package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.net.URL;

public abstract class HInitAppSaxHandlerBase extends HExtraitSaxHandler implements Cloneable {
  /**
   * Permet de changer le contexte d'exécution (pour les fichiers relatifs ...)
   */
  protected URL fUrlSource = null;

  /**
   * Relative hrefs in the parsed file are resolved against this URL.
   */
  public void hSetSource(URL pUrlSource) {
    fUrlSource = pUrlSource;
  }
}
