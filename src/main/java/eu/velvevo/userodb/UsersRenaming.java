package eu.velvevo.userodb;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OCluster;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.utils.ValueVisitorList;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueLifeCycle;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.struct.lib.resp.ValueResps;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Gère le renommage des utilisateurs, en appliquant éventuellement la nouveauté à tous les records de l'odb.
 */
public class UsersRenaming implements IUsersRenamable {

   /**
    * Filtre sur les clusters à parcourir. Null : filtre désactivé.
    */
   public static Pattern sClustersForRename = null;
   protected UserOdbMgr fUserMgr;

   /**
    * Filled with the default visitors on the first rename that finds it empty. Each rename hands
    * its own plan to every RenameUserVisitor of the list, so a later call follows its own plan.
    */
   protected ValueVisitorList fVisitors = new ValueVisitorList();

    /**
    * Visiteur de base du renommage d'utilisateurs.
    */
   public static abstract class RenameUserVisitor implements IValueVisitor {
      /**
       * Null until setPlan is called; renameUsers sets it to the plan of each call before visiting.
       */
      protected IUsersRenamingPlan fPlan;

      /**
       * Returns this so a visitor can be created, given its plan and added to the list in one
       * expression.
       */
      public RenameUserVisitor setPlan(IUsersRenamingPlan pPlan) {
         fPlan = pPlan;
         return this;
      }
   }

   /**
    * Renomme les comptes utilisateur et groupe. Descend dans tous les types de valeurs.
    */
   public static class RenameUserAccount extends RenameUserVisitor {
      @Override
      public Result visitValue(IValue<?> pValue) {
         if (pValue.getStruct() == UserOdbTypes.USER || pValue.getStruct() == UserOdbTypes.GROUP) {
            ValueUserGroupAbstract<?> vValue = (ValueUserGroupAbstract<?>) pValue;
            // A null from the plan means this account is not renamed; the value is then left
            // untouched.
            String vNewAccount = fPlan.getNewAccount(vValue.getAccount());
            if (vNewAccount != null)
               vValue.renameAccount(vNewAccount);
         }
         return Result.gotoNext;
      }
   }

   /**
    * Renomme les {@link IValueSrcContent#getLastUser() lastUser} des valeurs de source, et {@link ValueDrvSrcContent#getDrvDoneBy() drvDoneBy} des valeurs dérivées. Descend dans tous les types de valeurs.
    */
   public static class ValueSrcVisitor extends RenameUserVisitor {
      @Override
      public Result visitValue(IValue<?> pValue) {
         // Tested by interface rather than by struct, so any source content value is covered. A
         // derived value is also checked for drvDoneBy.
         if (pValue instanceof IValueSrcContent) {
            IValueSrcContent vValue = (IValueSrcContent) pValue;
            String vNewAccount = fPlan.getNewAccount(vValue.getLastUser());
            if (vNewAccount != null)
               vValue.setLastUser(vNewAccount);
            if (pValue instanceof ValueDrvSrcContent) {
               ValueDrvSrcContent vDrv = (ValueDrvSrcContent) pValue;
               vNewAccount = fPlan.getNewAccount(vDrv.getDrvDoneBy());
               if (vNewAccount != null)
                  vDrv.setDrvDoneBy(vNewAccount);
            }
         }
         return Result.gotoNext;
      }
   }

   /**
    * Renomme les attributions de rôles {@link ValueRolesSpecifier#getAllowedRoles(String) allowed} et {@link ValueRolesSpecifier#getDeniedRoles(String) denied}. Ne descend pas dans les enfants d'un spécificateur de rôles.
    */
   public static class RoleSpecifierVisitor extends RenameUserVisitor {
      @Override
      public Result visitValue(IValue<?> pValue) {
         if (pValue.getStruct() == WspOdbTypes.ROLES_SPECIFIER) {
            ValueRolesSpecifier vRoleSpec = (ValueRolesSpecifier) pValue;
            // The new name gets the roles before the old name is cleared; reversing the order
            // would lose them. Skipping an unchanged name matters too, since clearing it would
            // wipe the roles just copied.
            for (String vUser : vRoleSpec.getDeclaredUsers()) {
               String vNewAccount = fPlan.getNewAccount(vUser);
               if (vNewAccount != null && !vUser.equals(vNewAccount)) {
                  vRoleSpec.setAllowedRoles(vNewAccount, vRoleSpec.getAllowedRoles(vUser));
                  vRoleSpec.setAllowedRoles(vUser, null);
                  vRoleSpec.setDeniedRoles(vNewAccount, vRoleSpec.getDeniedRoles(vUser));
                  vRoleSpec.setDeniedRoles(vUser, null);
               }
            }
            // Saved even when no user was renamed. Children are skipped, so role specifiers nested
            // inside this one are not visited.
            vRoleSpec.saveRolesSpecif();
            return Result.skipChildren;
         }
         return Result.gotoNext;
      }
   }

   /**
    * Renomme les versioneurs. Descend dans tous les types de valeurs.
    */
   public static class VersionVisitor extends RenameUserVisitor {
      @Override
      public Result visitValue(IValue<?> pValue) {
         if (pValue.getStruct() == WspOdbTypes.VERSION) {
            ValueVersion vValue = (ValueVersion) pValue;
            String vNewAccount = fPlan.getNewAccount(vValue.getVersBy());
            if (vNewAccount != null)
               vValue.setVersBy(vNewAccount);
         }
         return Result.gotoNext;
      }
   }

   /**
    * Renomme les comptes LC. Descend dans tous les types de valeurs.
    */
   public static class LifeCycleVisitor extends RenameUserVisitor {
      @Override
      public Result visitValue(IValue<?> pValue) {
         if (pValue.getStruct() == WspOdbTypes.LIFECYCLE) {
            ValueLifeCycle vValue = (ValueLifeCycle) pValue;
            String vNewAccount = fPlan.getNewAccount(vValue.getLcBy());
            if (vNewAccount != null)
               vValue.updateLc(vValue.getLcState(), vValue.getLcDate(), vNewAccount);
         }
         return Result.gotoNext;
      }
   }

   /**
    * Renomme les complétions de tâches. Descend dans tous les types de valeurs.
    */
   public static class TaskVisitor extends RenameUserVisitor {
      @Override
      public Result visitValue(IValue<?> pValue) {
         if (pValue.getStruct() == WspOdbTypes.TASK) {
            ValueTask vValue = (ValueTask) pValue;
            String vNewAccount = fPlan.getNewAccount(vValue.getCompletedBy());
            if (vNewAccount != null)
               vValue.setCompletedBy(vNewAccount);
            ValueList<ValueLinkAct<ValueArrayString, ?>> vUsers = vValue.getOrCreateUsers();
            for (ValueLinkAct<ValueArrayString, ?> vValueLinkAct : vUsers) {
               vNewAccount = fPlan.getNewAccount(vValueLinkAct.getLinkedRefId());
               if (vNewAccount != null)
                  vValueLinkAct.setLinkedRefId(vNewAccount);
            }
         }
         return Result.gotoNext;
      }
   }

   /**
    * Renomme les responsables. Descend dans tous les types de valeurs.
    */
   public static class RespVisitor extends RenameUserVisitor {
      @Override
      public Result visitValue(IValue<?> pValue) {
         if (pValue.getStruct() == WspOdbTypes.RESPS) {
            ValueResps vValue = (ValueResps) pValue;
            // Keys are copied to an array first because the loop puts and removes entries in the
            // same map.
            String[] vUsers = vValue.keySet().toArray(new String[vValue.size()]);
            for (String vUser : vUsers) {
               String vNewAccount = fPlan.getNewAccount(vUser);
               if (vNewAccount != null && !vUser.equals(vNewAccount)) {
                  // The entry is copied under the new name before the old key is removed.
                  vValue.put(vNewAccount, vValue.get(vUser));
                  vValue.remove(vUser);
               }
            }
         }
         return Result.gotoNext;
      }
   }

   public UsersRenaming(UserOdbMgr pUserMgr) {
      fUserMgr = pUserMgr;
   }

   public ValueVisitorList getVisitors() {
      return fVisitors;
   }

   /**
    * Visitors run in insertion order, and each call appends, so calling this twice duplicates
    * them. LifeCycleVisitor is not among the defaults.
    */
   public void initDefaultVisitors(IUsersRenamingPlan pPlan) {
      fVisitors.add(new RenameUserAccount().setPlan(pPlan));
      fVisitors.add(new ValueSrcVisitor().setPlan(pPlan));
      fVisitors.add(new RoleSpecifierVisitor().setPlan(pPlan));
      fVisitors.add(new VersionVisitor().setPlan(pPlan));
      fVisitors.add(new TaskVisitor().setPlan(pPlan));
      fVisitors.add(new RespVisitor().setPlan(pPlan));
   }

   @SuppressWarnings("synthetic-access")
   @Override
   public void renameUsers(final IUsersRenamingPlan pRenamingPlan, final Object... pOptions) {
      // Serializes renames on the user manager, which is also reset at the end under this lock.
      synchronized (fUserMgr) {
         // The session of the request (or of the executor's task): opening a second one would close it.
         final IDatabase vDb = fUserMgr.fDbDriver.getThreadLocalDatabase();
         vDb.callInLock(new Callable<Void>() {
            @SuppressWarnings("cast")
            @Override
            public java.lang.Void call() throws Exception {
               if(fVisitors.isEmpty()) {
                  initDefaultVisitors(pRenamingPlan);
               }
               for(IValueVisitor vVisitor : fVisitors) {
                  if(vVisitor instanceof RenameUserVisitor) ((RenameUserVisitor) vVisitor).setPlan(pRenamingPlan);
               }
               // The session's storage: the driver's monitor is never awaited under the storage lock.
               Collection<? extends OCluster> vAllClusters = vDb.getStorage().getClusterInstances();
               for(OCluster vCluster : vAllClusters) {
                  // A null filter renames in every cluster. Otherwise the pattern must match the
                  // whole cluster name, not just part of it.
                  if(sClustersForRename == null || sClustersForRename.matcher(vCluster.getName()).matches()) {
                     ORecordIteratorCluster<ORecordInternal<?>> vIt = vDb.browseCluster(vCluster.getName());
                     long vStepsDone = 0;
                     // Fixed to false, so records are saved one by one. With it true, the code
                     // commits and reopens a transaction every 100 records, e.g. after records 100
                     // and 200, and the last partial batch commits in finally.
                     boolean vInTrans = false;
                     if(vInTrans) {
                        vDb.begin();
                     }
                     try {
                        while(vIt.hasNext()) {
                           ORecordInternal<?> vRecord = vIt.next();
                           vRecord.unpin();
                           vStepsDone++;
                           if(vInTrans && vStepsDone % 100 == 0) {
                              vDb.commit();
                              vDb.begin();
                           }
                           // Only struct records can be visited; other record types are passed
                           // over.
                           if(vRecord instanceof IRecordStruct.IRecordStructInternal) {
                              try {
                                 IRecordStruct.IRecordStructInternal vCurrentRecord = (IRecordStruct.IRecordStructInternal) vRecord;
                                 vCurrentRecord.accept(fVisitors);
                                 // Visitors change values in place, and only a record they marked
                                 // dirty is written back.
                                 if(vRecord.isDirty()) {
                                    vDb.save(vRecord);
                                 }
                              } catch(Exception e) {
                                 LogMgr.publishException(e, "User renaming plan failed for record : " + vRecord.getIdentity() + ".");
                              }
                           }
                        }
                     } finally {
                        if(vInTrans) {
                           vDb.commit();
                        }
                     }
                  }
               }
               // Cached users are dropped and reloaded so that renamed accounts are read again
               // from the database.
               fUserMgr.fUsers = null;
               fUserMgr.initUserMgr();
               return null;
            }
         }, true);
      }
   }

}
