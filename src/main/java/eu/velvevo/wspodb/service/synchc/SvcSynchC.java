/*
 * Keeps one client synch engine per synchronisation server, keyed by server id. At startup,
 * initAndLinkServices loads every server record in the "synchro" cluster whose synch type equals
 * this service's code. It then persists each static definition from the loader that has no engine
 * yet and builds an engine for it. addServerEngine serves both that startup path and the dialog's
 * server creation.
 */
package eu.velvevo.wspodb.service.synchc;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.service.synch.SvcSynchAbstract;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;
import eu.velvevo.wspodb.synch.client.ICSynchEngine;
import eu.velvevo.wspodb.synch.client.engine.CSynchEngine;
import eu.velvevo.wspodb.synch.client.engine.ScenariConnection;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SvcSynchC extends SvcSynchAbstract {

  /**
   * Created lazily by putStaticServerDef and stays null when no server element was declared. Keys
   * are the ids given by the loader, which are zero or negative.
   */
  protected Map<Integer, ValueSynchServer> fStaticServerDefs;
  /**
   * Holds only servers of this service's type. The map is filled at startup and on each
   * addServerEngine call.
   */
  protected Map<Integer, ICSynchEngine> fSynchEngines = new HashMap<Integer, ICSynchEngine>();
  
  public Collection<ICSynchEngine> getServerEngines() {
    return fSynchEngines.values();
  }

  public ICSynchEngine getServerEngine(Integer pIdServer) {
    return fSynchEngines.get(pIdServer);
  }

  public ICSynchEngine addServerEngine(ValueSynchServer pSynchServerProps) throws Exception {
    // Unpins the record before the engine takes over the properties, matching the unpin done for
    // stored records at startup.
    pSynchServerProps.getMainRecord().unpin();
    CSynchEngine vSynchServer = new CSynchEngine();
    vSynchServer.setConnection(new ScenariConnection());
    vSynchServer.initEngine(pSynchServerProps, getRepository(null), fObjectFactory, fVocab);
    fSynchEngines.put(pSynchServerProps.getId(), vSynchServer);
    return vSynchServer;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcSynchCDialog(this);
  }

  @Override
  public void initAndLinkServices() throws Exception {
    declareDefaultObjectFactories();
    initVocab();

    IRepository vRepos = getRepository(null);
    OdbWspProvider vWspProv = (OdbWspProvider)vRepos.getWspProvider();
    IDbDriver vDbDriver = vWspProv.getDbDriver();
    // A universe reloaded inside a request (after CompressDb) uses the request's session: opening
    // and closing one here would close it under the request.
    IDatabase vDb = vDbDriver.getThreadLocalDatabase();
    // The session is opened only when the thread has none, and only a session opened here is
    // closed in the finally block.
    boolean vOwnSession = vDb == null;
    if (vOwnSession) vDb = vDbDriver.openThreadLocalDatabase();
    try {
      // A negative cluster id means the cluster does not exist yet, so the loading step is
      // skipped.
      if(vDb.getClusterIdByName("synchro") >= 0) {
        ORecordIteratorCluster<ORecordInternal<?>> vRecIt = vDb.browseCluster("synchro");
        while (vRecIt.hasNext()) {
          ORecordInternal<?> vRec = vRecIt.next();
          vRec.unpin(); // Provient du get next
          if (vRec instanceof IRecordStruct) {
            IValue<?> vValue = ((IRecordStruct)vRec).getValue();
            if (vValue instanceof ValueSynchServer) {
              ValueSynchServer vServerProps = (ValueSynchServer)vValue;
              // The filter keeps servers of other synch services that share the cluster from being
              // attached to this one.
              if (vServerProps.getSynchType().equals(fCode)) {
                vRec.unpin(); // Il repart dans le SynchServer
    
                CSynchEngine vSynchServer = new CSynchEngine();
                vSynchServer.setConnection(new ScenariConnection());
                vSynchServer.initEngine(vServerProps, vRepos, fObjectFactory, fVocab);
                fSynchEngines.put(vServerProps.getId(), vSynchServer);
              }
            }
          }
        }
      }
      // The cluster is created only here, so it exists before the first static definition is
      // saved.
      if (fStaticServerDefs != null && fStaticServerDefs.size() > 0) {
        ensureClusterSynchroExist(vDb);
        for (ValueSynchServer vServerDef : fStaticServerDefs.values()) {
          // A static definition that already has an engine, for example one loaded from the
          // cluster above, is not saved a second time.
          ICSynchEngine vSynchServer = fSynchEngines.get(vServerDef.getId());
          if (vSynchServer != null) {
            continue;
          }
          // Crée la config de serveur.
          IRecordStruct<ValueSynchServer> vNewRec = vDb.newRecord("synchro");
          // The copy is bound to the new record, while the loader's definition stays unchanged in
          // fStaticServerDefs.
          ValueSynchServer vServerProps = (ValueSynchServer)vServerDef.copy(vNewRec, IValue.CopyObjective.forDuplicate);
          vNewRec.setValue(vServerProps);
          vDb.save(vNewRec);
  
          addServerEngine(vServerProps);
        }
      }
    }
    finally {
      // Only a session opened by this method is closed, so a caller's session survives.
      if (vOwnSession) vDbDriver.closeThreadLocalDatabase();
    }
  }

  public void ensureClusterSynchroExist(IDatabase pDb) {
    // Creates the cluster only when it is missing, so repeated calls are harmless.
    if(pDb.getClusterIdByName("synchro") < 0) {
      pDb.addCluster("synchro", OStorage.CLUSTER_TYPE.PHYSICAL, new Object[] { "synchro", 3000 });
    }
  }

  protected ValueSynchServer getStaticServerDef(Integer pServerId) {
    if (fStaticServerDefs == null) {
      return null;
    }
    return fStaticServerDefs.get(pServerId);
  }

  protected void putStaticServerDef(ValueSynchServer pServerDef) {
    if (fStaticServerDefs == null) {
      fStaticServerDefs = new HashMap<Integer, ValueSynchServer>();
    }
    // Stamping the service code here lets the startup filter match these servers once they have
    // been saved.
    pServerDef.setSynchType(fCode);
    fStaticServerDefs.put(pServerDef.getId(), pServerDef);
  }

}
