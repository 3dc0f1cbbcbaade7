package eu.velvevo.orient.init.migr;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OCluster;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbMigrationTask;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.manager.index.impl.IndexStMgrAbstract;
import eu.velvevo.orient.manager.sharedtree.ISharedTreeStMgr;
import eu.velvevo.orient.manager.sharedtree.ValueRefSharedTreeMap;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListRID;
import eu.velvevo.orient.recordstruct.lib.base.ValueSubRecord;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeRake;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeSlotKV;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTreeRake;
import eu.velvevo.orient.tools.rebuild.Rebuild;

/**
 * DbMigrCore0_1 : Modifie la structure de la base pour pouvoir sauvegarder dans les collections de tree/rake les records subRecords sans les
 * réécrire à chaque fois qu'il y a un savePos, saveLabel...
 *
 * Opération réalisée :
 *
 * <pre>
 * - Ajout d'un datasegment 'index'
 * 	- Ajout d'un cluster 'subrec'
 * 	- Déplacement de tous les records subRecord dans le cluster subRec, qui passe ainsi de type 115 (recordStruct) à type 116 (subRecordStruct)
 * 	- Reconstruction de tous les indexes (recordstruct index et full index)
 * </pre>
 *
 *
 */
public class DbMigrCore0_1 implements IDbMigrationTask, IValueVisitor {

	/**
	 * The order matters. Records must carry type 116 before being moved, and indexes are rebuilt
	 * last because moves change rids. Caches are cleared between steps so each pass rereads
	 * storage. Per-record failures are only logged, but any other exception aborts the remaining
	 * steps.
	 */
	@Override
	public void executeDbMigration(IDatabase pDbToMigrate, DbMigrationDef pMigrationDefinition) {
		try{
			// Add new datasegment 'index', assigned to the 'index' cluster.
			IStorage vStorage = pDbToMigrate.getStorage();
			vStorage.addDataSegment("index");
			int vIndexClusterId = pDbToMigrate.getClusterIdByName("index");
			vStorage.getClusterById(vIndexClusterId).set(OCluster.ATTRIBUTES.DATASEGMENT, "index");			

			// Add the 'subrec' cluster
			vStorage.addCluster(OStorage.CLUSTER_TYPE.PHYSICAL.toString(), "subrec", null, null, new Object[0]);

			// Save the above modifications
			vStorage.getConfiguration().update();
			
			// 1st step : Transform all subRecords to updatable subRecords on same cluster (record type 115 to 116)
			for (OCluster vCluster : vStorage.getClusterInstances()) {
				// The index cluster is skipped because step 3 truncates and rebuilds it.
				if (!vCluster.getName().equals("index")) {
					transformSubRecords(pDbToMigrate, vCluster);
				}
			}			
			
			// Cached records would still carry type 115.
			clearCaches(pDbToMigrate);
			
			// 2nd step : Move all subRecords in the subrec cluster and update rid pointers
			for (OCluster vCluster : vStorage.getClusterInstances()) {
				if (!vCluster.getName().equals("index")) {
					moveSubRecords(pDbToMigrate, vCluster);
				}
			}	
			
			clearCaches(pDbToMigrate);

			// 3rd step : Recreate all indexes
			rebuildIndex(pDbToMigrate);

		}catch(Exception e){
			throw TunneledException.wrap(e);
		}
	}

	/**
	 * First step
	 * @param pDbToMigrate
	 * @param pCluster
	 * @throws Exception 
	 */
	protected void transformSubRecords(IDatabase pDbToMigrate, OCluster pCluster) throws Exception {
		// Browse cluster records
		ORecordIteratorCluster<ORecordInternal<?>> vIt = pDbToMigrate.browseCluster(pCluster.getName());
		while (vIt.hasNext()) {
			ORecordInternal<?> vRecord = vIt.next();
			// Unpinned so records browsed during a full-cluster scan are not kept in the cache.
			vRecord.unpin(); // Important !

			if (vRecord.getRecordType() != 115) {
				continue;
			}

			try {
				//Check if the content is a subRecord (tree, etc...)
				StructReader vReader = new StructReader(vRecord.toStream());
				// The first byte is read unsigned to select the struct. Only tree, rake and slot
				// structs get retyped.
				IStruct<?> vS = vReader.xGetStruct(vReader.getAsByte() & 0xFF);
				if(vS instanceof StructTree || vS instanceof StructTreeRake || vS instanceof StructTreeSlotKV) {
					transformSubRecord(pDbToMigrate, (IRecordStruct<?>)vRecord);
				}
			} catch (Exception e) {
				// One failing record is logged and left as type 115, and the scan goes on.
				LogMgr.publishException(e, "Transform record " + vRecord.getIdentity() + " in SubRecord failed.");
			}
		}
	}

	protected void transformSubRecord(IDatabase pDb, IRecordStruct<?> pRec) {
		if(pRec.getRecordType() != 115){
			return;
		}
		// Rewrites the same bytes with type 116 directly through storage, using the record's
		// current version.
		pDb.getStorage().updateRecord((ORecordId)pRec.getIdentity(), pRec.toStream(), pRec.getVersion(), (byte)116, 0, null);
	}

	/**
	 * Second Step
	 * @param pDbToMigrate
	 * @param pCluster
	 * @throws Exception 
	 */
	protected void moveSubRecords(IDatabase pDbToMigrate, OCluster pCluster) throws Exception {
		// Browse cluster records
		ORecordIteratorCluster<ORecordInternal<?>> vIt = pDbToMigrate.browseCluster(pCluster.getName());
		while (vIt.hasNext()) {
			ORecordInternal<?> vRecord = vIt.next();
			if (vRecord != null){
				vRecord.unpin(); // Indispensable !

				// Only type 115 records are visited. Records retyped in step 1 are reached only
				// through the pointers of those records.
				if (vRecord.getRecordType() != 115) {
					continue;
				}
	
				try {
					// Check subRecords to move, and update pointers. (see method 'visitValue()')
					((IRecordStruct.IRecordStructInternal)vRecord).accept(this);
					// The record is dirty only if visitValue rewrote a pointer.
					if(vRecord.isDirty()){
						// Save the updated record, if pointers have been updated.
						pDbToMigrate.save(vRecord);
					}
				} catch (Exception e) {
					LogMgr.publishException(e, "Visit record " + vRecord.getIdentity() + " for SubRecord move failed.");
				}
			}else{
				LogMgr.publishException("null record in cluster : "+pCluster.getName(), ILogMsg.LogType.Warning);
			}
		}	
	}	
	
	/**
	 * Method inherited from IValueVisitor. Called for each struct's value.
	 */
	@Override
	public Result visitValue(IValue<?> pValue) {
		// If the value is a pointer on a 'refsubrec' record, and not already in subrec cluster, 'move' the record.
		if(pValue instanceof ValueSubRecord){
			ValueSubRecord vVal = (ValueSubRecord)pValue;
			// Null means the rid was invalid, already in 'subrec', or not loadable. In those cases
			// the pointer is kept.
			ISubRecordStruct<?> vNewRec = moveSubRecord(vVal.getDb(), vVal.getRefRid());
			if (vNewRec!=null){
				// Update local pointer  
				vVal.xUpdateRid(vNewRec.getIdentity());
				vVal.setDirty();
				// Save the record, so that pointer modification is persisted.
				vVal.getOwnerRecord().save(); 
			}
		// Check if the value is a valueRefSharedTreeMap
		}else if(pValue instanceof ValueRefSharedTreeMap){
			ValueRefSharedTreeMap vVal = (ValueRefSharedTreeMap)pValue;
			ISubRecordStruct<?> vNewRec = moveSubRecord(vVal.getDb(), vVal.getRefRid());
			if (vNewRec!=null){
				vVal.xUpdateRid(vNewRec.getIdentity());
				vVal.setDirty();
				vVal.getOwnerRecord().save();
			}
		// Check if the value is a valueTree
		}else if(pValue instanceof ValueTree){
			ValueTree vVal = (ValueTree)pValue;
 			ISubRecordStruct<?> vNewRec = moveSubRecord(vVal.getDb(), vVal.getRefRid());
			if (vNewRec!=null){
				vVal.xUpdateRid(vNewRec.getIdentity());
				vVal.setDirty();
				vVal.getOwnerRecord().save();
			}
		// Check if the value is a tree rake, holding a list of sub node rids
		}else if(pValue instanceof ValueTreeRake){
			ValueTreeRake vVal = (ValueTreeRake) pValue;
			ValueListRID vList = vVal.xGetSubNodes();
			for(int i=0; i<vList.size(); i++){
				// Each sub node is moved on its own, and the owner is saved after each successful
				// move.
				ISubRecordStruct<?> vNewRec = moveSubRecord(vVal.getDb(), vList.get(i));
				if (vNewRec!=null){
					vList.set(i, vNewRec.getIdentity());
					vList.getOwnerRecord().save();
				}
			}
		} 
		
		return Result.gotoNext;
	}
	
	/**
	 * Read the 'refsubrec' record, create a new subRecord copy of it in the 'subrec' cluster, and delete the original record.
	 */
	protected ISubRecordStruct<?> moveSubRecord(IDatabase pDb, ORID pRid){		
		if(!pRid.isValid()){
			return null;
		}
		// Check if already moved
		if(pRid.getClusterId() == pDb.getClusterIdByName("subrec")){
			return null;
		}

		IRecordStruct<?> vRec = (IRecordStruct<?>)pDb.load(pRid);
		if(vRec == null){
			return null;
		}
		vRec.unpin();//important !!
		ISubRecordStruct<?> vNew = pDb.newSubRecord();
		// The copy keeps the original bytes under the new rid. It is saved before the original is
		// deleted.
		vNew.fill((ORecordId)vNew.getIdentity(), 0, vRec.toStream(), true);
		vNew.save();
		pDb.getStorage().deleteRecord((ORecordId)vRec.getIdentity(), vRec.getVersion(), 0, null);

		return vNew;
	}

	protected void rebuildIndex(IDatabase pDbToMigrate) throws Exception{
		IDbDriver vDriver = pDbToMigrate.getStorage().getDriver();

		// Empty the index cluster
		pDbToMigrate.getStorage().getClusterById(pDbToMigrate.getClusterIdByName("index")).truncate();

		// Clear all indexes
		for (String vMgrId : vDriver.listManagers()) {
			IStManager vMgr = vDriver.getManager(vMgrId);
			// Only IndexStMgrAbstract managers are cleared. Other managers are left untouched.
			if (vMgr != null && vMgr instanceof IndexStMgrAbstract) {
				((IndexStMgrAbstract) vMgr).clearIndex(true);
			}
		}
		Rebuild vRebuild = new Rebuild();
		vRebuild.setDbDriver(vDriver);
		vRebuild.initRebuild();
		vRebuild.call();
	}
	
	/**
	 * Drops cached records and shared trees so later reads see the rewritten storage.
	 */
	protected void clearCaches(IDatabase pDb){
		pDb.getLevel1Cache().clear();
		pDb.getLevel1Cache().clear();
		((ISharedTreeStMgr)pDb.getManager("sharedTreeManager").getStorageManager()).clearCache();
	}

}
