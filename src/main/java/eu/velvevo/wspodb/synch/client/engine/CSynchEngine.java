/*
 * Client engine that holds the repository, object factory, connection and server properties, and
 * starts commit and update exchanges. setConnection must come before initEngine, which hands the
 * engine to the factory and to the connection. Each commit or update opens a new round trip on
 * that connection and runs it in a new session.
 */
package eu.velvevo.wspodb.synch.client.engine;

import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;
import eu.velvevo.wspodb.synch.ISynchObjectFactory;
import eu.velvevo.wspodb.synch.client.ICSynchConnection;
import eu.velvevo.wspodb.synch.client.ICSynchEngine;
import eu.velvevo.wspodb.synch.client.ICSynchObject;
import eu.velvevo.wspodb.synch.client.ICSynchRoundTrip;
import org.jvnet.fastinfoset.ExternalVocabulary;

import java.util.List;

public class CSynchEngine implements ICSynchEngine {

   protected IRepository fRepos;
   protected ISynchObjectFactory fObjectFactory;
   protected ICSynchConnection fConnection;
   protected ValueSynchServer fServerProps;

   @Override
   public void initEngine(ValueSynchServer pServerProps, IRepository pRepos, ISynchObjectFactory pObjectFactory, ExternalVocabulary pVocab) {
      fRepos = pRepos;
      fServerProps = pServerProps;
      fObjectFactory = pObjectFactory;
      fObjectFactory.initFactory(this);
      // Throws a NullPointerException if setConnection has not been called yet.
      fConnection.initConnection(this, pVocab);
   }

   @Override
   public IRepository getRepository() {
      return fRepos;
   }

   @Override
   public ISynchObjectFactory getObjectFactory() {
      return fObjectFactory;
   }

   @Override
   public ValueSynchServer getSynchServerProperties() {
      return fServerProps;
   }

   @Override
   public void commit(List<ICSynchObject> pObjectsToCommit) {
      ICSynchConnection vConn = getConnection();
      ICSynchRoundTrip vRoundTrip = vConn.newRoundTrip();
      // A new session for each call, so the pending-entity maps of one commit never carry over to
      // the next.
      new CSynchCommitSession(this).commit(pObjectsToCommit, vRoundTrip);
   }

   @Override
   public ICSynchConnection getConnection() {
      return fConnection;
   }

   public void setConnection(ICSynchConnection pConnection) {
      fConnection = pConnection;
   }

   @Override
   public void update(List<ICSynchObject> pObjectsToUpage) {
      ICSynchConnection vConn = getConnection();
      ICSynchRoundTrip vRoundTrip = vConn.newRoundTrip();
      new CSynchUpdateSession(this).update(pObjectsToUpage, vRoundTrip);
   }
}
