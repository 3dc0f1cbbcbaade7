package eu.velvevo.orient.manager.index;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializerRID;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.utils.SerializerValue;

/**
 * Implémentation storage de l'index. Les valeurs de l'index sont des RID d'enregistrements.
 *
 * @param <K> la clé
 */
public class IndexMonoRidStMgr<K> extends IndexStMgrAbstract<K, ORID> implements IStorageTxListener {

  /**
   * Values are always serialized as RIDs. By default keys use SERIALIZER_AS_POJO and the
   * dictionary key is the index name.
   */
  public IndexMonoRidStMgr(String pIndexName, IDbDriver pDbDriver) {
    super(pIndexName, pDbDriver, SerializerValue.SERIALIZER_AS_POJO, OStreamSerializerRID.INSTANCE, pIndexName);
    // Registering here is what makes onEndStorageCommit run on each storage commit.
    fDbDriver.registerStorageTxListener(this);
  }

  public IndexMonoRidStMgr(String pIndexName, IDbDriver pDbDriver, OStreamSerializer pKeySerializer, String pDictionaryKey) {
    super(pIndexName, pDbDriver, pKeySerializer, OStreamSerializerRID.INSTANCE, pDictionaryKey);
    fDbDriver.registerStorageTxListener(this);
  }

  @Override
  public IndexMonoRidDbMgr<K> createDbManager(IDatabase pDb) {
    return new IndexMonoRidDbMgr<>(this, pDb);
  }

  /**
   * Appelé au début de la commit du storage.
   */
  @Override
  public void onStartStorageCommit(OTransaction pTx) {
    // nothing to do
  }

  /**
   * Appelé à la fin de la commit du storage : applique les entrées de transaction à l'index.
   */
  @Override
  public void onEndStorageCommit(OTransaction pTx) {
    // Only a database that already created this manager can hold pending entries.
    // getManagerIfExist avoids creating a manager just to commit.
    IDatabase vDb = (IDatabase)pTx.getDatabase();
    IndexMonoRidDbMgr<K> vDbMgr = (IndexMonoRidDbMgr<K>) vDb.getManagerIfExist(getName());
    // A transaction that never used this index has no manager here and is skipped.
    if (vDbMgr != null) {
      vDbMgr.onTxCommit();
    }
  }

}
