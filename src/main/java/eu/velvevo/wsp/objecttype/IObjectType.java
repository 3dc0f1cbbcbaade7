package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItemProblem;

/**
 * Type d'objet d'un atelier : porte les modules (save, rename, identif, facettes, générateurs...) déclarés pour ce type.
 */
public interface IObjectType {

  /**
   * Accès réservé aux modules du type (chargement et compilation).
   */
  public interface IObjectTypeInternal extends IObjectType {

    /** Signale un problème rencontré lors de la compilation du type. */
    public void addCompilProblem(IItemProblem pProblem);

    /** Enregistre pModule sous le code pCdModule (appelé par les chargeurs des modules). */
    public void setModule(String pCdModule, IHModule pModule);
  }

  /** Module de code pCdModule, null si ce type ne le déclare pas. */
  public <T extends IHModule> T getModule(String pCdModule);
}
