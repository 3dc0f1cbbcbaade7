/*
 * Defines the database migration from version 0 to 1. Its task walks every record of the "default"
 * cluster and visits the values of each structured record. Any bigable map value that reports
 * itself as a subrecord is marked dirty and counted. Records that come back dirty are saved, and
 * the total count is logged after the loop.
 */
package eu.velvevo.wspodb.config;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDbMigrationTask;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.value.ValueBigableMapAbstract;
import eu.velvevo.orient.tools.rebuild.Rebuild;

/**
 * Migration qui consiste à internaliser d'éventuels subrecords présents dans la base.
 */
public class DbMigration0_1 extends DbMigrationDef {

  public DbMigration0_1() {
    super(WspOdbSchema.DBVERSION_WSP, 0, 1, DbMigr0_1.class);
  }

  public static class DbMigr0_1 implements IDbMigrationTask, IValueVisitor {

    /**
     * Shared across every record this task instance visits; visitValue increments it and the
     * loop's end reads it.
     */
    protected int fCountTranssforms = 0;

    @Override
    public void executeDbMigration(IDatabase pDbToMigrate, DbMigrationDef pMigrationDefinition) {
      IDbDriver vDriver = pDbToMigrate.getStorage().getDriver();
      // Work is done on a thread-local database opened from the storage driver; the finally block
      // closes it even when an exception escapes.
      IDatabase vDb = vDriver.openThreadLocalDatabase();

      try {
        ORecordIteratorCluster<ORecordInternal<?>> vIt = vDb.browseCluster("default");
        while (vIt.hasNext()) {
          ORecordInternal<?> vRecord = vIt.next();
          vRecord.unpin();

          // Records that are not structured are skipped without being visited.
          if (vRecord instanceof IRecordStruct.IRecordStructInternal) {
            try {
              ((IRecordStruct.IRecordStructInternal) vRecord).accept(this);

              // Only records whose visit marked something are written back, so records without
              // subrecord values are left untouched.
              if (vRecord.isDirty()) {
                vDb.save(vRecord);
              }
            } catch (Rebuild.RestartRebuildException e) {
              // The restart signal is passed up unchanged; any other failure is logged for that
              // record and the loop moves on.
              throw e;
            } catch (Exception e) {
              LogMgr.publishException(e, "Exception in migration for record : " + vRecord.getIdentity() + ".");
            }
          }
        }

        if (fCountTranssforms > 0) {
          LogMgr.publishTrace("SubRecords internalized : %s", fCountTranssforms);
        } else {
          LogMgr.publishTrace("No SubRecords found.", fCountTranssforms);
        }
      } catch (Exception e) {
        // Checked exceptions leave the task wrapped in a TunneledException.
        throw TunneledException.wrap(e);
      } finally {
        vDriver.closeThreadLocalDatabase();
      }
    }

    @Override
    public Result visitValue(IValue<?> pValue) {
      if (pValue instanceof ValueBigableMapAbstract) {
        ValueBigableMapAbstract vGibMap = (ValueBigableMapAbstract) pValue;
        if (vGibMap.isSubRecord()) {
          vGibMap.setDirty();
          fCountTranssforms++;
        }
      }
      // Every value returns gotoNext, so the traversal always continues.
      return Result.gotoNext;
    }

  }

  @Override
  public int getDbVersionTrigger() {
    // Same version numbers, 0 and 1, as those given to the constructor.
    return 0;
  }

  @Override
  public int getDbVersionTarget() {
    return 1;
  }

  @Override
  public Class<? extends IDbMigrationTask> getTask() {
    return DbMigr0_1.class;
  }

}
