/*
 * Callback told when a migration task starts, ends or fails, with the failing exception passed on
 * failure.
 */
package eu.velvevo.orient;

public interface IDbMigrationListener {
  void onMigrationStart(IDatabase pDb, DbMigrationDef pMigration, IDbMigrationTask pTask);
  void onMigrationEnd(IDatabase pDb, DbMigrationDef pMigration, IDbMigrationTask pTask);
  void onMigrationFailed(IDatabase pDb, DbMigrationDef pMigration, IDbMigrationTask pTask, Exception pException);
}
