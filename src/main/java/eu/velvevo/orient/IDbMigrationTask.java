package eu.velvevo.orient;

/**
 * Reached through DbMigrationDef.getTask as a Class. An implementation gets the open database and
 * its own definition.
 */
public interface IDbMigrationTask {

  //Donne la possibilité d'implémenter des migrations qui pourraient concerner des tâches dépendantes des bases.
  void executeDbMigration(IDatabase pDb, DbMigrationDef pMigration);
  
}
