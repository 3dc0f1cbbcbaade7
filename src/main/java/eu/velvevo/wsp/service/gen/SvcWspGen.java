package eu.velvevo.wsp.service.gen;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service des générations des items d'un atelier (GetGenInfo, Generate). Les générations sont produites dans le dossier de
 * génération de l'atelier, par utilisateur, ou communes à tous si le service est déclaré partagé (shared="true").
 */
public class SvcWspGen extends SvcWspBase {

  /** Générations communes à tous les utilisateurs. */
  protected boolean fSharedGen = false;

  /**
   * Set by SvcWspGenLoader from the shared attribute. When true, the generation destination has no
   * user account segment.
   */
  public boolean isSharedGen() {
    return fSharedGen;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcWspGenDialog(this);
  }
}
