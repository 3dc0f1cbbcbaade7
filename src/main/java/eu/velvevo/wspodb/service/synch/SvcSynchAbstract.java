/*
 * Shared base for synchronisation services. It keeps a registry of synch object factories keyed by
 * local name, an external vocabulary filled from those factories, and a path to the repository's
 * database driver. declareDefaultObjectFactories must run before initVocab, because the vocabulary
 * holds only the factories registered at that moment.
 */
package eu.velvevo.wspodb.service.synch;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wspodb.synch.ISynchObjectFactory;
import eu.velvevo.wspodb.synch.entity.livenode.LiveNodeEntityFactory;
import eu.velvevo.wspodb.synch.util.SynchObjectFactory;
import eu.velvevo.wspodb.synch.vocab.CommonVocab;
import eu.velvevo.wspodb.wsp.OdbWspProvider;
import org.jvnet.fastinfoset.ExternalVocabulary;
import org.jvnet.fastinfoset.Vocabulary;

public abstract class SvcSynchAbstract extends SvcWspBase {

  protected String fVocabUri;
  protected SynchObjectFactory fObjectFactory = new SynchObjectFactory();
  protected ExternalVocabulary fVocab;

  protected void declareDefaultObjectFactories() {
    fObjectFactory.putFactory("liveNode", new LiveNodeEntityFactory());
  }

  protected void initVocab() {
    // Without a vocabulary URI, fVocab stays null and that null is what gets handed to the
    // engines.
    if (fVocabUri != null) {
      Vocabulary vVocab = new Vocabulary();
      CommonVocab.fillAll_v1(vVocab);
      // Factories added after this call do not appear in fVocab unless initVocab runs again.
      fObjectFactory.fillVocabulary(vVocab, 1);
      fVocab = new ExternalVocabulary(fVocabUri, vVocab);
    }
    else {
      fVocab = null;
    }
  }
  
  public IDbDriver getDbDriver() throws Exception {
    // A null context selects the repository without a dialog; the provider is then adapted to
    // OdbWspProvider to reach its driver.
    IRepository vRepos = getRepository(null);
    return vRepos.getWspProvider().getAdapted(OdbWspProvider.class).getDbDriver() ;
  }
  
  public ISynchObjectFactory getObjectFactory() {
    return fObjectFactory;
  }

  public void setVocabUri(String pVocabUri) {
    fVocabUri = pVocabUri;
  }

  public void addSynchObjectFactory(String pLocalName, ISynchObjectFactory pFactory) {
    fObjectFactory.putFactory(pLocalName, pFactory);
  }

}
