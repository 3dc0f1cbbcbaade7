/*
 * Migrates a workspace from its current workspace type to a new one by running Ant build.xml
 * scripts found in folders of the new type's update resource. The static checks and the instance
 * methods share one walk. The old type and, when fThroughAllOptions is set, its options are
 * matched against the new type and its options. A match is made either by equal key, which selects
 * updtTo_ folders above the old version, or by following migrFrom_ and migrTo_ folders.
 * checkPreconditions runs each script's check target and migrate runs each default target; run
 * wraps migrate with the handler's done or failed callback and then switches the workspace to the
 * new type.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.m.co.ant.ConcatToRes;
import com.velvevo.m.co.ant.MigrateXslTask;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class WspMigrator implements Runnable{
  
  /**
   * Préfixe des répertoires de mise à jour vers une version
   */
  public static final String PREFIXFOLDER_UPDTTO = "updtTo_";
  
  /**
   * Préfixe du répertoire listant les migrations depuis un ancien type
   */
  public static final String PREFIXFOLDER_MIGRFROM = "migrFrom_";
  
  /**
   * Préfixe du répertoire de migration vers un autre type
   */
  public static final String PREFIXFOLDER_MIGRTO = "migrTo_";
  
  /**
   * Handler of the workspace being migrated, taken from the updater; its source root and titles
   * feed each build script and each log message.
   */
  protected WspHandler fWspHandler = null;
  protected WspTypeUpdater fWspTypeUpdater = null;
  /**
   * When true, options of both the old and the new workspace types are walked too; when false only
   * the main old and new types are compared.
   */
  protected boolean fThroughAllOptions =  true; 
  /**
   * Last error message captured by run; stays null when both the migration and the switch
   * succeeded.
   */
  protected ILogMsg fErrorLog = null;

  /**
   * True if the old type or any of its options, searched recursively whatever fThroughAllOptions
   * says, needs migration to pNewWspType; a null old type or source node, or any exception, gives
   * false.
   */
  public static boolean isMigrationNeededTo(WspType pOldWspType, WspType pNewWspType, ISrcNode pNewWspTypeSrc) {
    try {
      if (pOldWspType == null || pNewWspTypeSrc == null) {
        return false;
      }
      if (isMigrationNeededFromTo(pOldWspType, pNewWspType, pNewWspTypeSrc)) {
        return true;
      } else {
        List<WspType> vOldOpts = pOldWspType.getOptions();
        if (vOldOpts != null) {
          for (int i = 0; i < vOldOpts.size(); i++) {
            if (isMigrationNeededTo(vOldOpts.get(i), pNewWspType, pNewWspTypeSrc)) {
              return true;
            }
          }
          return false;
        } else {
          return false;
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Look for migration needed failed.");
      return false;
    }
  }

  /**
   * Decides for one old type without looking at its options, identifying it by its key or by its
   * uri when it has no key. With the same key as the new type, migration is needed only when the
   * old version is lower and some child named updtTo_<version> is above it, e.g. old 1.5 with
   * updtTo_1.2 and updtTo_2.0 gives true through updtTo_2.0. With another key, it is needed when
   * the path migrFrom_<old uri> has content status 2. Any exception is logged and gives false.
   */
  public static boolean isMigrationNeededFromTo(WspType pOldWspType, WspType pNewWspType, ISrcNode pNewWspTypeSrc) throws Exception {
    try {
      if (pOldWspType == null || pNewWspTypeSrc == null) {
        return false;
      }
      String vOldUri = pOldWspType.getKey() != null ? pOldWspType.getKey() : pOldWspType.getUri();
      if (vOldUri == null) {
        return false;
      } else if (vOldUri.equals(pNewWspType.getKey())) {
        if (pOldWspType.getWspVersion().compareTo(pNewWspType.getWspVersion()) >= 0) {
          return false;
        } else {
          List<String> vListMig = pNewWspTypeSrc.listChildrenNames(null, 2);
          if (vListMig != null) {
            for (int i = 0; i < vListMig.size(); i++) {
              String vMigr = vListMig.get(i);
              if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new ScVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(pOldWspType.getWspVersion()) > 0) {
                return true;
              }
            }
          }
          return false;
        }
      } else {
        String vPath = PREFIXFOLDER_MIGRFROM.concat(vOldUri);
        return SrcFeaturePaths.findContentByPath(pNewWspTypeSrc, vPath, false).getContentStatus() == 2;
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Look for migration needed failed.");
      return false;
    }
  }

  /**
   * The updater's handler is cast, so it must be a WspHandler; both fields then stay fixed for the
   * life of the migrator.
   */
  public WspMigrator(WspTypeUpdater pWspTypeUpdater, boolean pThroughAllOptions) {
    super();
    fWspHandler = (WspHandler) pWspTypeUpdater.getWspHandler();
    fWspTypeUpdater = pWspTypeUpdater;
    fThroughAllOptions =  pThroughAllOptions;    
  }
  
  @Override
  public void run() {
    // Order matters: the concurrent-update check runs before any script, and the switch below
    // happens only after migrate and xMigrationDone succeed; any Throwable marks the migration
    // failed, records it in fErrorLog and returns without switching.
    try {
      fWspTypeUpdater.checkConcurrentUpdate();
      migrate();
      fWspHandler.xMigrationDone();
    } catch (Throwable e) {
      fWspHandler.xMigrationFailed();
      fErrorLog = LogMgr.getMessage(e);
      LogMgr.publishMessage(fErrorLog);
      return;
    }
    // A failing switch is recorded and published, but xMigrationDone has already been called.
    try {
      fWspTypeUpdater.switchToNewWspType();
    } catch (Throwable e) {
      fErrorLog = LogMgr.getMessage(e);
      LogMgr.publishMessage(fErrorLog);
    }
  }

  /**
   * With fThroughAllOptions the old type and its options are tested against the new type, then
   * against each new option with that option's own update resource; without it only the main old
   * and new types are compared directly. Errors are logged and give false.
   */
  public boolean isMigrationNeeded() {
    try {
      WspType vOldWspType = fWspTypeUpdater.getWspHandler().getWspType();
      if (fThroughAllOptions) {
        if (isMigrationNeededTo(vOldWspType, fWspTypeUpdater.getNewWspType(), xGetSrcRes(fWspTypeUpdater.getNewWspType()))) {
          return true;
        } else {
          List<WspType> vNewOpts = fWspTypeUpdater.getNewWspType().getOptions();
          if (vNewOpts != null) {
            for (int i = 0; i < vNewOpts.size(); i++) {
              WspType vOpt = vNewOpts.get(i);
              if (isMigrationNeededTo(vOldWspType, vOpt, xGetSrcRes(vOpt))) {
                return true;
              }
            }
            return false;
          } else {
            return false;
          }
        }
      } else {
        if(isMigrationNeededFromTo(vOldWspType, fWspTypeUpdater.getNewWspType(), xGetSrcRes(fWspTypeUpdater.getNewWspType()))) {
          return true;
        }
        return false;
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Look for migration needed failed.");
      return false;
    }
  }

  /**
   * Dry run of migrate: walks the same type pairs in the same order with check mode on, and
   * returns the first message from a check target, or null when every check passes.
   */
  public ILogMsg checkPreconditions() throws Exception {
    ILogMsg vMsg = migrateTo(fWspTypeUpdater.getWspHandler().getWspType(), fWspTypeUpdater.getNewWspType(), xGetSrcRes(fWspTypeUpdater.getNewWspType()), true, fThroughAllOptions);
    if (vMsg != null) {
      return vMsg;
    }
    if (fThroughAllOptions) {
      List<WspType> vNewOpts = fWspTypeUpdater.getNewWspType().getOptions();
      if (vNewOpts != null) {
        for (int i = 0; i < vNewOpts.size(); i++) {
          WspType vOpt = vNewOpts.get(i);
          vMsg = migrateTo(fWspTypeUpdater.getWspHandler().getWspType(), vOpt, xGetSrcRes(vOpt), true, fThroughAllOptions);
          if (vMsg != null) {
            return vMsg;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Runs every applicable script's default target; the first failure throws out of the walk, so
   * later type pairs are not migrated.
   */
  protected void migrate() throws Exception {
    migrateTo(fWspTypeUpdater.getWspHandler().getWspType(), fWspTypeUpdater.getNewWspType(), xGetSrcRes(fWspTypeUpdater.getNewWspType()), false, fThroughAllOptions);
    if (fThroughAllOptions) {
      List<WspType> vNewOpts = fWspTypeUpdater.getNewWspType().getOptions();
      if (vNewOpts != null) {
        for (int i = 0; i < vNewOpts.size(); i++) {
          WspType vOpt = vNewOpts.get(i);
          migrateTo(fWspTypeUpdater.getWspHandler().getWspType(), vOpt, xGetSrcRes(vOpt), false, fThroughAllOptions);
        }
      }
    }
  }
  
  /**
   * Resolves the type's update resource for its language and version into a node on its local
   * folder. Returns null when there is no resource, none is available or it has no local file, and
   * callers then skip this type.
   */
  protected ISrcNode xGetSrcRes(WspType pWspType) throws Exception {
    IRes vRes = pWspType.getWspUpdateRes();
    if (vRes == null) {
      return null;
    } else {
      vRes = vRes.getAvailableRes(pWspType.getLang(), pWspType.getWspVersion());
      if (vRes == null) {
        return null;
      } else {
        File vFile = vRes.getLocalFile();
        if (vFile == null) {
          return null;
        } else {
          return FsMiniFactory.newNodeFromCanonicalFile(vFile.getCanonicalFile(), true);
        }
      }
    }
  }
  
  /**
   * Tries the old type, then each of its options recursively with true passed down, stopping at
   * the first non-null message; in run mode every message is null because failures throw instead.
   */
  protected ILogMsg migrateTo(WspType pOldWspType, WspType pNewWspType, ISrcNode pNewWspTypeSrc, boolean pCheckPreconditions, boolean pThroughAllOptions) throws Exception {
    if (pOldWspType == null || pNewWspTypeSrc == null) {
      return null;
    } else {
      ILogMsg vMsg = migrateFromTo(pOldWspType, pNewWspType, pNewWspTypeSrc, pCheckPreconditions);
      if (vMsg != null) {
        return vMsg;
      } else {
        if (pThroughAllOptions) {
          List<WspType> vOldOpts = pOldWspType.getOptions();
          if (vOldOpts != null) {
            for (int i = 0; i < vOldOpts.size(); i++) {
              vMsg = migrateTo(vOldOpts.get(i), pNewWspType, pNewWspTypeSrc, pCheckPreconditions, true);
              if (vMsg != null) {
                return vMsg;
              }
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * The source node is cast to File, so it must be file-backed; folder names are sorted as
   * strings, so scripts run in name order.
   */
  protected ILogMsg migrateFromTo(WspType pOldWspType, WspType pNewWspType, ISrcNode pNewWspTypeSrc, boolean pCheckBeforeMigr) throws Exception {
    if (pOldWspType == null || pNewWspTypeSrc == null) {
      return null;
    } else {
      String vOldUri = pOldWspType.getKey() != null ? pOldWspType.getKey() : pOldWspType.getUri();
      if (vOldUri == null) {
        return null;
      } else {
        File vWspTypRoot = (File) pNewWspTypeSrc;
        if (vOldUri.equals(pNewWspType.getKey())) {
          String[] vListFiles = vWspTypRoot.list();
          if (vListFiles != null) {
            Arrays.sort(vListFiles);
            for (int i = 0; i < vListFiles.length; i++) {
              String vMigr = vListFiles[i];
              // Same key: each root updtTo_<version> folder above the old version runs, e.g. old
              // 1.5 runs updtTo_2.0 but not updtTo_1.2.
              if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new ScVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(pOldWspType.getWspVersion()) > 0) {
                ILogMsg vMsg = xExecuteMigration(new File(vWspTypRoot, vMigr), pCheckBeforeMigr);
                if (vMsg != null) {
                  return vMsg;
                }
              }
            }
          }
          return null;
        } else {
          // Suit la chaîne des répertoires migrFrom_ / migrTo_ jusqu'au nouveau type
          String vPath = PREFIXFOLDER_MIGRFROM.concat(vOldUri);
          File vMigrFrom = new File(vWspTypRoot, vPath);
          ScVersion vCurrentVersion = pOldWspType.getWspVersion();
          while (true) {
            // A missing migrFrom_ folder makes list() return null, which ends the walk with
            // nothing run.
            String[] vListFiles = vMigrFrom.list();
            if (vListFiles == null) {
              return null;
            }
            Arrays.sort(vListFiles);
            String vMigrTo = null;
            // Update folders newer than the current version run first; when several migrTo_
            // folders exist, the last in sorted order is kept.
            for (int i = 0; i < vListFiles.length; i++) {
              String vMigr = vListFiles[i];
              if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new ScVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(vCurrentVersion) > 0) {
                ILogMsg vMsg = xExecuteMigration(new File(vMigrFrom, vMigr), pCheckBeforeMigr);
                if (vMsg != null) {
                  return vMsg;
                }
              } else if (vMigr.startsWith(PREFIXFOLDER_MIGRTO)) {
                vMigrTo = vMigr;
              }
            }
            if (vMigrTo == null) {
              return null;
            }
            ILogMsg vMsg = xExecuteMigration(new File(vMigrFrom, vMigrTo), pCheckBeforeMigr);
            if (vMsg != null) {
              return vMsg;
            }
            // The name is split at its last underscore: migrTo_abc_3.1 gives uri abc and version
            // 3.1, and migrTo_a_b_3.1 gives a_b and 3.1.
            String vUriMigrTo = vMigrTo.substring(PREFIXFOLDER_MIGRTO.length(), vMigrTo.lastIndexOf('_'));
            ScVersion vVersionMigrTo = new ScVersion(vMigrTo.substring(vMigrTo.lastIndexOf('_') + 1));
            // Reaching the new type's key ends the chain by running the root updtTo_ folders above
            // the version just migrated to.
            if (vUriMigrTo.equals(pNewWspType.getKey())) {
              vListFiles = vWspTypRoot.list();
              if (vListFiles != null) {
                Arrays.sort(vListFiles);
                for (int i = 0; i < vListFiles.length; i++) {
                  String vMigr = vListFiles[i];
                  if (vMigr.startsWith(PREFIXFOLDER_UPDTTO) && new ScVersion(vMigr.substring(PREFIXFOLDER_UPDTTO.length())).compareTo(vVersionMigrTo) > 0) {
                    vMsg = xExecuteMigration(new File(vWspTypRoot, vMigr), pCheckBeforeMigr);
                    if (vMsg != null) {
                      return vMsg;
                    }
                  }
                }
              }
              return null;
            } else {
              // Otherwise the walk continues from migrFrom_<target uri>, with the target version
              // as the current one.
              vMigrFrom = new File(vWspTypRoot, PREFIXFOLDER_MIGRFROM.concat(vUriMigrTo));
              vCurrentVersion = vVersionMigrTo;
            }
          }
        }
      }
    }
  }
  
  /**
   * Runs one folder's build.xml in a fresh Ant project; a folder without build.xml is skipped and
   * null is returned.
   */
  protected ILogMsg xExecuteMigration(File pFolderMigr, boolean pCheckBeforeMigr) throws Exception {
    File vBuildScript = new File(pFolderMigr, "build.xml");
    if (vBuildScript.exists()) {
      Project vProject = new Project();
      vProject.setCoreLoader(getClass().getClassLoader());
      vProject.init();
      // Registering ConcatToRes under the name concat makes concat in these scripts use it instead
      // of Ant's own task.
      vProject.addTaskDefinition("migrateXsl", MigrateXslTask.class);
      vProject.addDataTypeDefinition("srcNode", AntResourceSrcNode.class);
      vProject.addTaskDefinition("concat", ConcatToRes.class);
      vProject.setBaseDir(pFolderMigr);
      ISrcNode vSrcRootContent = fWspHandler.getWspDefinition().getSrcRootContent();
      // Scripts reach the workspace source through this reference and, when it has a file path,
      // through two user properties that the scripts' own property settings cannot override.
      vProject.addReference("scenari.wsp.src", new AntResourceSrcNode(vSrcRootContent));
      String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrcRootContent);
      if (vFilePath != null) {
        vProject.setUserProperty("vWspRoot", vFilePath);
        vProject.setUserProperty("scenari.wsp.path", vFilePath);
      }
      // Check mode runs a target named check only if the script defines one. A BuildException
      // becomes the returned message, using its cause's text when there is a cause; any other
      // error is only logged, so the check counts as passed.
      if (pCheckBeforeMigr) {
        try {
          ProjectHelper.getProjectHelper();
          ProjectHelper.configureProject(vProject, vBuildScript);
          if (vProject.getTargets().containsKey("check")) {
            vProject.executeTarget("check");
          }
        } catch (BuildException e) {
          return new LogMsg(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } catch (Throwable e) {
          LogMgr.publishException("Execute build.xml file exception (check migration) :  " + e);
        }
      } else {
        // Run mode sends Ant's info-level output to a temporary UTF-8 file headed by the parent
        // and folder names, e.g. migrFrom_abc / updtTo_2.0.
        DefaultLogger vLogger = new DefaultLogger();
        File vTmpLog = File.createTempFile("wspMigr", ".log");
        PrintStream vStreamLog = new PrintStream(vTmpLog, "UTF-8");
        try {
          vStreamLog.println();
          vStreamLog.println("####################################");
          vStreamLog.print(pFolderMigr.getParentFile().getName());
          vStreamLog.print(" / ");
          vStreamLog.println(pFolderMigr.getName());
          vStreamLog.println("####################################");
          vLogger.setOutputPrintStream(vStreamLog);
          vLogger.setErrorPrintStream(vStreamLog);
          vLogger.setMessageOutputLevel(Project.MSG_INFO);
          vProject.addBuildListener(vLogger);
          ProjectHelper.getProjectHelper();
          ProjectHelper.configureProject(vProject, vBuildScript);
          // Errors from the default target are logged, written to the file and rethrown, which
          // stops the migration.
          vProject.executeTarget(vProject.getDefaultTarget());
        } catch (Throwable e) {
          LogMgr.publishException("Execute build.xml file exception (migration) :  " + e);
          vStreamLog.println(e);
          throw e;
        } finally {
          vStreamLog.close();
          StringBuilder vDesc = new StringBuilder();
          vDesc.append("Migration : ").append(fWspHandler.getWspDefinition().getWspTitle());
          vDesc.append("\nFrom : ").append(fWspHandler.getWspType().getTitle());
          vDesc.append("\nTo : ").append(fWspTypeUpdater.getNewWspType().getTitle());
          LogMsg vMsg = new LogMsg(vDesc.toString(), ILogMsg.LogType.Info);
          String vLog = StreamUtils.buildString(new InputStreamReader(new FileInputStream(vTmpLog), "UTF-8"));
          vMsg.setDetails(vLog);
          LogMgr.publishMessage(vMsg);
        }
      }
    }
    return null;
  }

}
