package eu.velvevo.commons.initapp;

import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandlerBase;

import java.net.URL;

/**
 * Base des lecteurs d'un tag personnalisé de l'initApplication (tag déclaré par
 * <code>&lt;declareTag tagName="..." classParser="..."/&gt;</code> et lu par HInitAppSaxHandler) :
 * fInitFileUrl est l'url du fichier d'initialisation, contre laquelle les url relatives se résolvent,
 * et replaceSystemProps() remplace les références <code>${propriété}</code>.
 */
public abstract class InitAppBase extends HInitAppSaxHandlerBase {

  /** Url du fichier d'initialisation en cours de lecture. */
  protected URL fInitFileUrl = null;

  @Override
  public void hSetSource(URL pUrlSource) {
    // The superclass gets the source first. fInitFileUrl keeps the same URL so that relative urls
    // in this tag resolve against the file being read.
    super.hSetSource(pUrlSource);
    fInitFileUrl = pUrlSource;
  }

  /**
   * @see SystemPropsParser#replaceProps(String)
   */
  protected String replaceSystemProps(String pValue) {
    // A null value gives null, and an unknown reference stays as written.
    return SystemPropsParser.replaceProps(pValue);
  }
}
