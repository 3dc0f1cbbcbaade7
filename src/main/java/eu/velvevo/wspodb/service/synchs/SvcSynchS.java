package eu.velvevo.wspodb.service.synchs;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wspodb.service.synch.SvcSynchAbstract;
import eu.velvevo.wspodb.synch.server.ISSynchEngine;
import eu.velvevo.wspodb.synch.server.engine.SSynchEngine;
import org.jvnet.fastinfoset.ExternalVocabulary;

/**
 * Service serveur de synchronisation : un SSynchEngine sur le repository du service, qui répond aux requêtes
 * Fast Infoset des clients (SvcSynchC).
 */
public class SvcSynchS extends SvcSynchAbstract {

  protected SSynchEngine fEngine;

  @Override
  public ISvcDialog newDialog() {
    return new SvcSynchSDialog(this);
  }

  /**
   * Fabriques d'objets et vocabulaire comme côté client, puis le moteur serveur.
   */
  @Override
  public void initAndLinkServices() throws Exception {
    declareDefaultObjectFactories();
    initVocab();
    SSynchEngine vEngine = new SSynchEngine();
    vEngine.initEngine(getRepository(null), fObjectFactory);
    // The field is set only after initEngine returns, so a failed init leaves getEngine()
    // returning null rather than a partly initialised engine.
    fEngine = vEngine;
  }

  public ISSynchEngine getEngine() {
    return fEngine;
  }

  /** @return le vocabulaire externe partagé avec les clients, null sans vocabUri. */
  public ExternalVocabulary getVocab() {
    return fVocab;
  }
}
