/*
 * Client-side synch engine. initEngine gives it the server settings, the repository, the object
 * factory and the vocabulary. The engine then exposes those settings and a connection, and runs
 * update and commit over lists of synch objects.
 */
package eu.velvevo.wspodb.synch.client;

import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;
import eu.velvevo.wspodb.synch.ISynchEngine;
import eu.velvevo.wspodb.synch.ISynchObjectFactory;
import org.jvnet.fastinfoset.ExternalVocabulary;

import java.util.List;

public interface ICSynchEngine extends ISynchEngine {

  void initEngine(ValueSynchServer pSynchServerProps, IRepository pRepos, ISynchObjectFactory pFactory, ExternalVocabulary pVoc);

  // Fourni le valueSynchServer associé à l'engine
  ValueSynchServer getSynchServerProperties();

  ICSynchConnection getConnection();

  void update(List<ICSynchObject> pObjectsForUpdate);

  void commit(List<ICSynchObject> pObjectsForCommit);
}
