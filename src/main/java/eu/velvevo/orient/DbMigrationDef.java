/*
 * Describes one database migration: the version name it belongs to, the version that triggers it,
 * the version it reaches, and the task class that runs it. The task is given either as a class or
 * as a class name. In the second case getTask loads it with Class.forName on its first call and
 * caches the result.
 */
package eu.velvevo.orient;

import eu.velvevo.commons.util.lang.TunneledException;

public class DbMigrationDef {
  protected String fDbVersionName;
  protected int fDbVersionTrigger;
  protected int fDbVersionTarget;
  protected String fMigrTaskClassName;
  /**
   * Null after the name-based constructor until getTask resolves it. Once set, here or by
   * setMigrTask, fMigrTaskClassName is no longer read.
   */
  protected Class<? extends IDbMigrationTask> fMigrTask;

  

  public DbMigrationDef(String pDbVersionName, int pDbVersionTrigger, int pDbVersionTarget, Class<? extends IDbMigrationTask> pMigrTask) {
    super();
    fDbVersionName = pDbVersionName;
    fDbVersionTrigger = pDbVersionTrigger;
    fDbVersionTarget = pDbVersionTarget;
    fMigrTask = pMigrTask;
  }

  public DbMigrationDef(String pDbVersionName, int pDbVersionTrigger, int pDbVersionTarget, String pMigrTaskClassName) {
    super();
    fDbVersionName = pDbVersionName;
    fDbVersionTrigger = pDbVersionTrigger;
    fDbVersionTarget = pDbVersionTarget;
    fMigrTaskClassName = pMigrTaskClassName;
  }

  public String getDbVersionName() {
    return fDbVersionName;
  }

  public int getDbVersionTrigger() {
    return fDbVersionTrigger;
  }

  public int getDbVersionTarget() {
    return fDbVersionTarget;
  }

  @SuppressWarnings("unchecked")
  public Class<? extends IDbMigrationTask> getTask() {
    if(fMigrTask == null) {
      try {
        fMigrTask = (Class<? extends IDbMigrationTask>)Class.forName(fMigrTaskClassName);
      } catch (Exception e) {
        // Any loading failure, such as an unknown or null class name, is rethrown wrapped in
        // TunneledException.
        throw TunneledException.wrap(e);
      }
    }
    return fMigrTask;
  }
  
  public void setDbVersionName(String pDbVersionName) {
    this.fDbVersionName = pDbVersionName;
  }

  public void setDbVersionTarget(int pDbVersionTarget) {
    this.fDbVersionTarget = pDbVersionTarget;
  }

  public void setDbVersionTrigger(int pDbVersionTrigger) {
    this.fDbVersionTrigger = pDbVersionTrigger;
  }

  public void setMigrTask(Class<? extends IDbMigrationTask> pMigrTask) {
    this.fMigrTask = pMigrTask;
  }

  
  
}
