/*
 * Rebuilds a driver's database into a new sibling directory, then swaps the directories. While
 * holding the driver's monitor and a database lock, it maps each source cluster to a same-named
 * target cluster, creating missing ones. Cluster 0 is then copied position for position. Storage
 * properties are copied with record ids remapped through DbClone, and every other cluster is
 * cloned by DbClone. Afterwards the original files move to a backup directory and the rebuilt
 * files take their place. If the rebuild throws, the temp directory is deleted and the error
 * rethrown wrapped.
 */
package eu.velvevo.orient.tools.dump;

import com.orientechnologies.orient.core.config.OStorageEntryConfiguration;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ORecordBytes;
import com.orientechnologies.orient.core.storage.OCluster;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.engine.DbDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DbCompress {

	/**
	 * Must be set before compressDb; it also serves as the lock for the whole operation.
	 */
	protected IDbDriver fDbDriver;

	public DbCompress setDbDriver(IDbDriver pDbDriver) {
		fDbDriver = pDbDriver;
		return this;
	}

	public void compressDb() {
		synchronized (fDbDriver) {
			File vDirTempDb = null;
			File vDirDb = null;
			try {
				final IDatabase vDb = fDbDriver.acquireDatabase();
				// Storage is synched before its directory is read and its records copied.
				fDbDriver.getStorage().synch();
				vDirDb = new File(fDbDriver.getStorage().getConfiguration().getDirectory());
				if (!vDirDb.isDirectory())
					throw new ScException("Db to compress not found");
				vDirTempDb = getTempDirDb(vDirDb);
				String vTargetDbUrl = "local-sc:" + vDirTempDb.getCanonicalPath();
				// The target database lives in the temp directory under the driver's name with a
				// suffix.
				DbDriver vTargetDriver = new DbDriver(fDbDriver.getName() + "_CompressionPending", vTargetDbUrl);
				final IDatabase vTargetDb = vTargetDriver.acquireDatabase();
				vDb.callInLock(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Recherche dans la base target les cluster correspondant à la base actuelle.
						ArrayList<Integer> vMapClusters = new ArrayList<Integer>();
						// Cluster ids are probed from 0 until as many clusters as getClusters
						// reports are found; ids that throw or return null become -1. For example,
						// clusters at ids 0, 1 and 3 with a count of 3 give a map of [t0, t1, -1,
						// t3].
						int vClustersFound = 0;
						int vCountClusters = vDb.getClusters();
						int vCurrentOffset = 0;
						while (vClustersFound < vCountClusters) {
							OCluster vCluster = null;
							try {
								vCluster = vDb.getStorage().getClusterById(vCurrentOffset++);
							} catch (Exception e) {
							}
							if (vCluster != null) {
								// Matched by name; a missing cluster is added to the target as
								// physical.
								int vNewId = vTargetDb.getClusterIdByName(vCluster.getName());
								if (vNewId < 0)
									vMapClusters.add(vTargetDb.addCluster(vCluster.getName(), OStorage.CLUSTER_TYPE.PHYSICAL));
								else
									vMapClusters.add(vNewId);
								vClustersFound++;
							} else {
								// Les clusters sont supprimés.
								vMapClusters.add(-1);
							}
						}
						int[] vMapClusterFinal = new int[vMapClusters.size()];
						for (int i = 0; i < vMapClusterFinal.length; i++)
							vMapClusterFinal[i] = vMapClusters.get(i);
						DbClone vDbClone = new DbClone().setTargetDb(vTargetDb).setMapClusters(vMapClusterFinal).setSourceDb(vDb);
						// Crée dans la base target des enregistrements internes vides jusqu'aux positions de la source (préserve les positions)
						long vTargetMaxPos = 0;
						// Highest position already present in the target's internal cluster.
						for (ORecordInternal<?> vRec : vTargetDb.browseCluster("internal")) {
							vTargetMaxPos = Math.max(vTargetMaxPos, vRec.getIdentity().getClusterPosition());
						}
						for (ORecordInternal<?> vFromRec : vDb.browseCluster("internal")) {
							// Pads the target's internal cluster with 32-byte records until it
							// reaches each source internal position.
							while (vTargetMaxPos < vFromRec.getIdentity().getClusterPosition()) {
								ORecordBytes vNewRec = new ORecordBytes(new byte[32]);
								vTargetDb.save(vNewRec, "internal");
								vTargetMaxPos = Math.max(vTargetMaxPos, vNewRec.getIdentity().getClusterPosition());
							}
						}
						// Supprime les record de la base target qui sont supprimés dans la source et copie les autres :
						ORecordId vRid = new ORecordId(0, 0);
						// Walks cluster 0 up to the highest position. Positions absent in the
						// source are deleted in the target, and present records take the target
						// record's version before being saved over it.
						for (long i = 0; i <= vTargetMaxPos; i++) {
							vRid.clusterPosition = i;
							ORecordInternal<?> vRec = (ORecordInternal<?>) vDb.load(vRid);
							if (vRec == null) {
								vTargetDb.delete(vRid);
							} else {
								vRec.setVersion(((ORecordInternal<?>) vTargetDb.load(vRid)).getVersion());
								vRec.setDirty();
								vTargetDb.save(vRec);
							}
						}
						// Copie les propriétés du storage source (rid remappés) puis les clusters source dans la base target.
						IStorage vTargetSt = vTargetDb.getStorage();
						IStorage vFromSt = vDb.getStorage();
						List<OStorageEntryConfiguration> vProps = vFromSt.getConfiguration().properties;
						for (OStorageEntryConfiguration vConf : vProps) {
							String vVal = vConf.value;
							// Values starting with "#" are parsed as record ids and remapped;
							// values that fail to parse are copied unchanged.
							if (vVal != null && vVal.startsWith("#")) {
								try {
									ORecordId vConfRid = new ORecordId(vVal);
									vDbClone.mapRid(vConfRid);
									vVal = vConfRid.toString();
								} catch (Exception e) {
								}
							}
							vTargetSt.setProperty(vConf.name, vVal);
						}
						// The internal cluster is skipped since it was already copied by position.
						for (String vClusterName : vDb.getClusterNames()) {
							if (!vClusterName.equals("internal"))
								vDbClone.cloneRecords(vDb.browseCluster(vClusterName));
						}
						// The target is closed before its files are moved.
						vTargetDb.close();
						vTargetSt.close(true);
						return null;
					}
				}, false);
			} catch (Exception e) {
				// Deletion errors during cleanup are only logged, so the original failure is what
				// propagates.
				try {
					if (vDirTempDb != null && vDirTempDb.exists())
						FileUtils.tryDeleteFiles(vDirTempDb, 50);
				} catch (Exception ee) {
					LogMgr.publishException(ee);
				}
				throw LogMgr.wrapMessage(e, "ComprressDb failed");
			}
			// The driver is closed before its files move into the backup directory. If that move
			// fails, the backup directory is removed, and the error names the temp directory
			// holding the compressed database.
			File vDirOldDb = getBackupDb(vDirDb);
			if (vDirOldDb != null) {
				fDbDriver.close();
				if (!DbFiles.moveDbFiles(vDirDb, vDirOldDb, true, true)) {
					vDirOldDb.delete();
					throw new ScException("Commpressed Db build, but old datas failed to be moved. New compressed db :" + vDirTempDb);
				}
			} else {
				fDbDriver.delete();
			}
			// The rebuilt files are moved into the original directory.
			if (!DbFiles.moveDbFiles(vDirTempDb, vDirDb, true, false)) {
				throw new ScException("Commpressed Db build, but failed to be moved in the right folder (" + vDirDb + "). New compressed db :" + vDirTempDb);
			}
			vDirOldDb.delete();
		}
	}

	/**
	 * Picks "<name>_compress" beside the database, or adds a timestamp suffix until the name is
	 * free, then creates it.
	 */
	protected File getTempDirDb(File pCurrentDirDb) {
		File vDirTempDb = new File(pCurrentDirDb.getParentFile(), pCurrentDirDb.getName() + "_compress");
		while (vDirTempDb.exists())
			vDirTempDb = new File(pCurrentDirDb.getParentFile(), pCurrentDirDb.getName() + "_compress_" + System.currentTimeMillis());
		vDirTempDb.mkdir();
		return vDirTempDb;
	}

	/**
	 * Same naming scheme as getTempDirDb, with "_beforeCompress".
	 */
	protected File getBackupDb(File pCurrentDirDb) {
		File vDirOldDb = new File(pCurrentDirDb.getParentFile(), pCurrentDirDb.getName() + "_beforeCompress");
		while (vDirOldDb.exists())
			vDirOldDb = new File(pCurrentDirDb.getParentFile(), pCurrentDirDb.getName() + "_beforeCompress_" + System.currentTimeMillis());
		vDirOldDb.mkdir();
		return vDirOldDb;
	}

}
