package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;

/**
 * Contrôleur des snapshots et des versions d'un contenu vivant (cf VersionController), piloté par un
 * moteur réseau (INetVersionEngine, cf NetVersionEngine) qui construit les snapshots des contenus liés.
 * Chaque étape prend les mêmes options (pOptions) en fin de paramètres.
 */
public interface IVersionController {

  /**
   * Moteur qui associe aux contenus vivants (rid) le rid de leur snapshot.
   */
  public static interface INetVersionEngine extends ISnapshotController.INetSnapshotEngine {
    /**
     * Déclare que le snapshot du contenu vivant pLiveSrcRid sera nécessaire.
     */
    void willNeedSnapshotFor(ORID pLiveSrcRid);

    /**
     * Le rid du snapshot du contenu vivant pLiveSrcRid.
     */
    ORID getSnapshotRidFor(ORID pLiveSrcRid);
  }

  /**
   * Déclare au moteur les contenus liés dont les snapshots seront nécessaires.
   */
  void prepareSnapshot(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, INetVersionEngine pNetVersMgr, Object... pOptions);

  /**
   * Le noeud à versionner pour un record vivant.
   */
  StatelessSrcNode createVersionnableFromLiveRecord(IRecordStruct<?> pLiveToVersion, OdbWspDefinition pWspDef, Object... pOptions);

  /**
   * Le dernier snapshot du contenu vivant s'il peut être réutilisé, null sinon.
   */
  IRecordStruct<IValueSrcContent<?>> findPreviousSnapshot(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, Object... pOptions);

  /**
   * true si les liens du snapshot précédent désignent toujours les snapshots des contenus liés.
   */
  boolean checkLinksForPreviousSnapshot(StatelessSrcNode pLiveSrc, IRecordStruct<IValueSrcContent<?>> pSnapshot, OdbWspDefinition pWspDef,
      INetVersionEngine pNetVersMgr, Object... pOptions);

  /**
   * Creates the record of a new snapshot of pLiveSrc. Unlike the fill and link-check steps, it
   * takes no network engine.
   */
  IRecordStruct<IValueSrcContent<?>> newSnapshot(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, Object... pOptions);

  /**
   * Fills pSnapshotToFill from pLiveSrc. The engine maps linked live contents to their snapshot
   * rids through getSnapshotRidFor.
   */
  void fillAsSnapshot(StatelessSrcNode pLiveSrc, IValueSrcContent<?> pSnapshotToFill, OdbWspDefinition pWspDef, INetVersionEngine pNetVersMgr,
      Object... pOptions);

  /**
   * Takes the same inputs as fillAsSnapshot but fills a version instead of a snapshot.
   */
  void fillAsVersion(StatelessSrcNode pLiveSrc, IValueSrcContent<?> pVersionToFill, OdbWspDefinition pWspDef, INetVersionEngine pNetVersMgr,
      Object... pOptions);

  /**
   * Persists pSnapshot for pLiveSrc. Like newSnapshot, it takes no network engine.
   */
  void saveSnapshot(StatelessSrcNode pLiveSrc, IRecordStruct<IValueSrcContent<?>> pSnapshot, OdbWspDefinition pWspDef, Object... pOptions);
}
