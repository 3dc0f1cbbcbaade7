package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.wsp.res.IRes;

import java.util.List;

/**
 * Un pack décrit un certains nombres de composants/ressources qui doivent être installés/registrés
 * dans le serveur SCENARI. Par exemple, des définitions de type d'ateliers, des ressources (css, icons)...
 */
public interface IPack extends IJsonisable {

  /**
   * L'id du pack (une chaine).
   */
  public String getIdPack();

  /**
   * Statut d'installation du pack dans le framework SCENARI.
   */
  public InstallStatus getInstallStatus();
  /**
   * Pack.writeJson writes only id, installStatus and error while a pack is installPending.
   */
  public enum InstallStatus {
    installPending,
    installed,
    installFailed
  }
  
  public ErrorPack getError();
  /**
   * Levels: 0 means no error, 1 to 99 a warning, above 100 fatal. A level of exactly 100 is
   * neither a warning nor fatal.
   */
  public enum ErrorPack {
    noError(0),
    // Erreurs qui parasitent le fonctionnement, mais non bloquantes (niveau 1 à 99)
    // Erreurs qui empêchent le bon fonctionnement, fatales
    unknownError(101),
    /**
     * A pack with several problems keeps only the highest level. For example, 150 wins over 110.
     */
    versionPackUnknown(110),
    versionFrameworkPackOutdated(120),
    versionServerOutdated(150),
    malformedPack(200);
    private int fErrorLevel;
    private ErrorPack(int pErrorLevel) {
      fErrorLevel = pErrorLevel;
    }
    public boolean isWarning() {
      return fErrorLevel > 0 && fErrorLevel < 100;
    }
    public boolean isFatalError() {
      return fErrorLevel > 100;
    }
    /**
     * Returns the argument with the greater level. On equal levels it returns pFirst. Both
     * arguments must be non-null.
     */
    public static ErrorPack getHigherError(ErrorPack pFirst, ErrorPack pOther) {
      return (pOther.fErrorLevel > pFirst.fErrorLevel) ? pOther : pFirst;
    }
  }

  /**
   * Date de l'installation du pack. Valeur à -1 pour les packs systèmes
   */
  public long getInstallDate();

  /**
   * Le titre/label du pack
   */
  public String getTitlePack();

  /**
   * Désigne True ssi le pack correspond à un pack système, false si un pack installé via l'administration
   */
  public boolean isSystemPack();

  /**
   * Retourne la liste des TypeDef (atelier, partagé...) contenue dans le pack/
   * @param pList : si null, créé un nouveau List non modifiable, sinon remplit la liste donnée
   * @return la liste des TypeDef du pack
   */
  public List<IWspTypeDef> listWspTypeDef(List<IWspTypeDef> pList);

  /**
   * Retourne la liste des IRes contenue dans le pack. Une IRes peut être par exemple une ressource .css ou une image.
   * @param pList : si null, retourne une liste non modifiable, sinon remplit la liste donnée
   * @return la liste des IRes du pack
   */
  public List<IRes> listRes(List<IRes> pList);
  
  
  // ---
  // --- Compatibilité Framework et Serveur
  // ---
  public ScVersion getFrameworkPackVersion();
  public ScVersion getMinServerVersion();
}
