/*
 * Per-database scheduler manager: a multi-valued index from Long times to record ids.
 */
package eu.velvevo.orient.manager.scheduler;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.IIndexMultiDbMgr;

public interface ISchedulerDbMgr extends IDbManager, IIndexMultiDbMgr<Long, ORID> {

}
