/*
 * Runs administrative actions against the OrientDB database behind an SvcAdminOdb service:
 * browsing and XML export, rebuild, integrity, storage and tree checks, backup, record deletion
 * and update, file sync and compression. xExecuteDialog picks the action from the action code,
 * checks the matching permission when enhanced security is on, and stores any outcome or failure
 * in fMessageException for getMessageException to return. The input in fParamProps, fParamStream
 * or fParamUrl must be set before execution. Record references in fParamProps are resolved by
 * getRecordByRef, and Collection inputs are walked recursively by the delete, truncate, export and
 * tree-check helpers. BackupDb and EndBackup must be called as a pair, because the blob lock set
 * by one is cleared only by the other.
 */
package eu.velvevo.wspodb.service.adminodb;

import bsh.Interpreter;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.velvevo.m.co.univers.HUniversMgr;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.CheckDb.ECheckResult;
import eu.velvevo.orient.tools.dump.DbCompress;
import eu.velvevo.orient.tools.dump.DbFiles;
import eu.velvevo.orient.tools.export.XmlExportHelper;
import eu.velvevo.orient.tools.export.XmlImportHelper;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.utils.collection.IRecordFilter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SvcAdminOdbDialog extends SvcDialogBase {

  /**
   * Resolved against the database storage directory with new File(root, path), so "../backup"
   * names a sibling of that directory. The field is static and mutable, so a change applies to
   * every dialog.
   */
  public static String sPathBackup = "../backup";

  /**
   * Action codes are matched with equals against getCdAction() in xExecuteDialog. Codes not listed
   * here go to the superclass.
   */
  public static final String CDACTION_Info = "Info";
  public static final String CDACTION_Browse = "Browse";
  public static final String CDACTION_Rebuild = "Rebuild";
  public static final String CDACTION_DeleteRecords = "DeleteRecords";
  public static final String CDACTION_UpdateRecords = "UpdateRecords";

  public static final String CDACTION_TruncateRecords = "TruncateRecords";

  public static final String CDACTION_CheckRefIntegrity = "CheckRefIntegrity";
  public static final String CDACTION_CheckStorage = "CheckStorage";
  public static final String CDACTION_CheckTree = "CheckTree";
  public static final String CDACTION_CheckAuto = "CheckAuto";

  public static final String CDACTION_BackupDb = "BackupDb";
  public static final String CDACTION_EndBackup = "EndBackup";
  public static final String CDACTION_SynchFiles = "SynchFiles";

  public static final String CDACTION_CompressDb = "CompressDb";

  /**
   * Returned unchanged by getParamsInitializer and getDialogResult. Both fields are static and not
   * final, so reassigning one affects every instance.
   */
  public static String sParamsInit = "SvcAdminOdb";
  public static String sDialogResult = "SvcAdminOdb";

  /**
   * Message résultat de l'opération
   */
  protected ILogMsg fMessageException;

  /**
   * Params in for the actions (Browse, Rebuild, checks, DeleteRecords...)
   */
  protected Object fParamProps;

  /**
   * Params in for a UpdateRecords action
   */
  protected InputStream fParamStream;

  /**
   * URL des records d'une action UpdateRecords, ouverte après le contrôle de la permission
   */
  protected String fParamUrl;

  /**
   * Dialogue par défaut, créé via le service.
   */
  public SvcAdminOdbDialog(SvcAdminOdb pService) {
    // fService is later cast to SvcAdminOdb in each action, so the service passed here must be of
    // that type.
    super(pService);
  }

  public Object getParamProps() {
    return fParamProps;
  }

  public void setParamProps(Object pProps) {
    fParamProps = pProps;
  }

  /**
   * UpdateRecords reads this stream only when fParamUrl is null.
   */
  public void setParamStream(InputStream pParamStream) {
    fParamStream = pParamStream;
  }

  /**
   * When set, this takes precedence over fParamStream. The URL is opened only inside the
   * UpdateRecords branch, after the permission check.
   */
  public void setParamUrl(String pParamUrl) {
    fParamUrl = pParamUrl;
  }

  /**
   * Retourne l'objet <code>SvcAdminOdb</code> qui décrit les services associés à cette UI.
   *
   * @param pExecFrame l'IExecFrame utilisé pour l'exécution.
   * @return sParamsInit paramètres d'initialisation du service
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  /**
   * Retourne l'objet qui sera utilisé comme résultat de l'exécution du service.
   *
   * @param pExecFrame l'IExecFrame utilisé pour l'exécution.
   * @return sDialogResult paramètres du résultat du service
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  @Override
  protected String getDefaultCdAction() {
    // The Browse branch only checks the permission. The export itself is done afterwards by
    // executeBrowse, which writes to a caller-supplied stream.
    return CDACTION_Browse;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Stays this dialog for every action handled here. Only the fallback to the superclass can
    // replace it.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    // Every exception, permission failures included, is caught below and turned into
    // fMessageException. The method therefore returns normally, and callers must inspect
    // getMessageException to detect failure.
    try {
      if (CDACTION_Browse.equals(vCdAction)) {
        // Permission checks run only when enhanced security is enabled. With it off, the action
        // code alone selects what runs.
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.Browse);
        }
      } else if (CDACTION_Info.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.Info);
        }
      } else if (CDACTION_Rebuild.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.Rebuild);
        }
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        Rebuild vRebuild = new Rebuild();
        // The parameter object is converted into an Options instance. The same conversion feeds
        // CheckDb and checkStorage.
        vRebuild.setOptions(Options.objectToOptions(getParamProps()));
        vRebuild.setDbDriver(vDbDriver);
        // Options and driver are set before initRebuild, and initRebuild runs before call, in that
        // order.
        vRebuild.initRebuild();
        vRebuild.call();
      } else if (CDACTION_CheckRefIntegrity.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.CheckRefIntegrity);
        }
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        CheckDb vCheckProcess = new CheckDb();
        vCheckProcess.setOptions(Options.objectToOptions(getParamProps()));
        vCheckProcess.setDbDriver(vDbDriver);
        vCheckProcess.initCheck();
        vCheckProcess.call();
        // A process error message wins over the report. With no error and an empty report,
        // fMessageException is left untouched, which is null unless set earlier.
        if (vCheckProcess.getErrorMsg() != null) {
          fMessageException = vCheckProcess.getErrorMsg();
        } else if (vCheckProcess.getReport().length() > 0) {
          fMessageException = new LogMsg("Check referential integrity report",
              vCheckProcess.getResult() == ECheckResult.ok ? LogType.Info : LogType.Warning);
          fMessageException.setDetails(vCheckProcess.getReport().toString());
        }
      } else if (CDACTION_CheckAuto.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.CheckAuto);
        }
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        CheckDb vCheckProcess = new CheckDb();
        vCheckProcess.setOptions(Options.objectToOptions(getParamProps()));
        vCheckProcess.setDbDriver(vDbDriver);
        vCheckProcess.initCheck();
        vCheckProcess.call();

        // Only a non-ok result writes the report to the file the service supplies for this dialog.
        // An ok result gives a plain Info message with no details.
        if (vCheckProcess.getResult() != ECheckResult.ok) {
          File vFile = ((SvcAdminOdb) getService()).getFile(this);
          if (vFile != null) {
            // OutputStreamWriter without a charset uses the platform default encoding. The writer
            // is closed in the finally block even when write fails.
            Writer vW = new OutputStreamWriter(new FileOutputStream(vFile));
            try {
              vW.write(vCheckProcess.getReport().toString());
              vW.flush();
            } finally {
              vW.close();
            }
          }
          // A result that is not ok but has no error message is reported as warnings. An error
          // message becomes the parent of the Error-level message.
          if (vCheckProcess.getErrorMsg() != null) {
            fMessageException = new LogMsg("Check db auto with errors. See file: " + vFile, LogType.Error);
            fMessageException.setParentMsg(vCheckProcess.getErrorMsg());
          } else {
            fMessageException = new LogMsg("Check db auto with warnings. See file: " + vFile, LogType.Warning);
          }
        } else {
          fMessageException = new LogMsg("Check db auto ok", LogType.Info);
        }
      } else if (CDACTION_CheckStorage.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.CheckStorage);
        }
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        // Declared final so the anonymous Callable can append to it. It is read once the locked
        // call has returned.
        final Appendable vBuff = new StringBuilder();
        final IStorage vStorage = vDbDriver.getStorage();
        // Runs with the flag false, as CheckTree does. The backup, delete and truncate actions
        // pass true.
        vStorage.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            vStorage.checkStorage(vBuff, Options.objectToOptions(getParamProps()));
            return null;
          }
        }, false);
        fMessageException = new LogMsg("Check storage report", LogType.Info);
        fMessageException.setDetails(vBuff.toString());
      } else if (CDACTION_BackupDb.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.BackupDb);
        }
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        IDatabase vDb = vDbDriver.getThreadLocalDatabase();
        // The cast requires local storage. The storage path is the directory whose files are
        // copied.
        final File vDbRoot = new File(((OStorageLocal) vDb.getStorage()).getStoragePath());
        File vDbBackup = new File(vDbRoot, sPathBackup);
        // mkdirs also creates missing parent directories of the backup location.
        if (!vDbBackup.exists())
          vDbBackup.mkdirs();
        // Fetched outside the lock and kept final because the Callable both tests and sets its
        // delete-blobs lock.
        final BlobStMgr vBlobStMgr = (BlobStMgr) vDb.getManager("blobManager").getStorageManager();
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            // Backup already in progress
            if (vBlobStMgr.isDeleteBlobsLocked())
              throw new ScException("Can not start a new backup. Backup already in progress.");
            // Blob metadata is flushed and storage synched before any file is read, so the copied
            // files include writes still in memory.
            vBlobStMgr.flushMetas();
            vDb.getStorage().synch();
            // Only regular files directly in the root whose names DbFiles.isDbFile accepts are
            // copied. Subdirectories are skipped.
            File[] vFiles = vDbRoot.listFiles();
            for (File vFile : vFiles) {
              if (vFile.isFile() && DbFiles.isDbFile(vFile.getName(), false)) {
                try {
                  final File vDest = new File(vDbBackup, vFile.getName());
                  if (!vDest.exists()) {
                    // FileOutputStream truncates an existing destination anyway, so an older
                    // backup file is overwritten rather than appended to.
                    vDest.createNewFile();
                  }
                  FileChannel vSrc = null, vDst = null;
                  try {
                    vSrc = new FileInputStream(vFile).getChannel();
                    vDst = new FileOutputStream(vDest).getChannel();
                    long vPos = 0, vFileSize;
                    // Files ending in ".ocf" are copied whole. Every other database file gets its
                    // 9-byte header rewritten in the copy, and its copy length may be cut.
                    if (!vFile.getName().endsWith(".ocf")) {
                      ByteBuffer vHeader = ByteBuffer.allocate(9);
                      do {
                        // Reads until the 9-byte buffer's limit is reached, so vPos ends at 9 and
                        // the body copy starts right after the header.
                        vPos += vSrc.read(vHeader);
                      } while (vHeader.limit() > vPos);
                      // Bytes 4 to 7 are read as an int. The following put writes 1 into byte 8 of
                      // the copied header only, and the source file is not changed.
                      vHeader.position(4);
                      int vFilledUpTo = vHeader.getInt();
                      vHeader.put((byte) 1);
                      // For example, with a stored value of 5000, bytes 0 to 3 of the copied
                      // header are set to 5000 and the copy length becomes 6024. A value of 0 or
                      // less keeps the full source length and leaves bytes 0 to 3 as read.
                      if (vFilledUpTo > 0) {
                        vHeader.position(0);
                        vHeader.putInt(vFilledUpTo);
                        vFileSize = vFilledUpTo + 1024;
                      } else {
                        vFileSize = vFile.length();
                      }
                      vHeader.position(0);
                      // Position is reset so the whole 9-byte header is written. This leaves the
                      // destination channel at offset 9, matching vPos.
                      vDst.write(vHeader);
                    } else {
                      vFileSize = vFile.length();
                    }
                    do {
                      // Copies in chunks of at most 2 << 15 = 65536 bytes from vPos. For a
                      // 6024-byte target, one chunk covers bytes 9 to 6023.
                      vPos += vSrc.transferTo(vPos, Math.min(2 << 15, vFileSize - vPos), vDst);
                    } while (vFileSize > vPos);
                  } finally {
                    // Each channel is closed in its own try so a failure closing one still lets
                    // the other close. Close errors are only logged.
                    try {
                      vSrc.close();
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                    try {
                      vDst.close();
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                  }
                } catch (Exception e) {
                  // Adds the file name to the failure and leaves the Callable. lockDeleteBlobs
                  // below is then not reached, so a failed backup leaves deletes unlocked.
                  throw LogMgr.wrapMessage(e, "Copy file %s failed.", vFile);
                }
              }
            }
            // The lock is set only after every file has been copied. It stays set after the
            // Callable returns, until EndBackup.
            vBlobStMgr.lockDeleteBlobs();
            return null;
          }
        }, true);
        // Runs after callInLock returns and only when the driver enables database checksums.
        if (vDbDriver.isCheckSumDb())
          DbFiles.saveDbCheckSum(vDbBackup, vBlobStMgr.getBlobsRoot());
      } else if (CDACTION_EndBackup.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          // Uses the BackupDb permission, so anyone allowed to start a backup can also end it.
          getUniverse().checkPermission(SvcAdminOdb_Perms.BackupDb);
        }
        IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
        IDatabase vDb = vDbDriver.getThreadLocalDatabase();
        BlobStMgr vBlobStMgr = (BlobStMgr) vDb.getManager("blobManager").getStorageManager();
        // Clears the lock set by BackupDb so the blob manager may delete blobs again and a new
        // backup can start.
        vBlobStMgr.unlockDeleteBlobs();
      } else if (CDACTION_DeleteRecords.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.DeleteRecords);
        }
        IDatabase vDb = ((SvcAdminOdb) fService).getDbDriver().getThreadLocalDatabase();
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            // Runs with the flag true. A missing record throws out of the Callable and stops the
            // remaining items of a collection.
            deleteRecords(fParamProps);
            return null;
          }
        }, true);
      } else if (CDACTION_TruncateRecords.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.TruncateRecords);
        }
        IDatabase vDb = ((SvcAdminOdb) fService).getDbDriver().getThreadLocalDatabase();
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            // Same input shapes as DeleteRecords, but removal goes through truncateRecords.
            truncateRecords(fParamProps);
            return null;
          }
        }, true);
      } else if (CDACTION_UpdateRecords.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.UpdateRecords);
        }
        IDatabase vDb = ((SvcAdminOdb) fService).getDbDriver().getThreadLocalDatabase();
        XmlImportHelper vImporter = new XmlImportHelper();
        // An exception from opening the URL or from the import is caught by the outer catch like
        // any other failure.
        vImporter.updateFromXml(fParamUrl != null ? new URL(fParamUrl).openConnection().getInputStream() : fParamStream, vDb);
      } else if (CDACTION_CheckTree.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.CheckTree);
        }
        IDatabase vDb = ((SvcAdminOdb) fService).getDbDriver().getThreadLocalDatabase();
        vDb.callInLock(new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            // With several references, each one overwrites fMessageException, so only the last
            // report remains.
            checkTree(fParamProps);
            return null;
          }
        }, false);
      } else if (CDACTION_SynchFiles.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.SynchFiles);
        }
        IDatabase vDb = ((SvcAdminOdb) fService).getDbDriver().getThreadLocalDatabase();
        // Only synchs storage. No message is produced on success.
        vDb.getStorage().synch();
      } else if (CDACTION_CompressDb.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminOdb_Perms.CompressDb);
        }
        IDbDriver vDriver = ((SvcAdminOdb) fService).getDbDriver();
        try {
          LogMgr.publishTrace("Start CompressDb...");
          long vT = System.currentTimeMillis();
          // The thread-local database is closed before compression and reopened in the finally
          // block, even when compression fails.
          vDriver.closeThreadLocalDatabase();
          DbCompress vDbCompress = new DbCompress().setDbDriver(vDriver);
          vDbCompress.compressDb();
          LogMgr.publishTrace("CompressDb done in " + (System.currentTimeMillis() - vT) + "ms");
          // The universe is unloaded only after compression succeeds. An exception skips this
          // line, but the database is still reopened.
          HUniversMgr.hUnloadUnivers(getUniverse().getUniverseCode());
        } finally {
          vDriver.openThreadLocalDatabase();
        }
      } else {
        // Unknown codes are delegated. Only this path can return a dialog other than this one.
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  /**
   * The request is serialized as CDM text and added as the "request" attribute before the export
   * element starts. exportData then writes one entry per requested record, cluster or blob match.
   */
  public void executeBrowse(OutputStream pOut) throws Exception {
    XmlExportHelper vExport = new XmlExportHelper(pOut);
    StringBuilder vBuf = new StringBuilder(32);
    CdmSerializer.serializeCdmObject(fParamProps, vBuf);
    vExport.addAttribute("request", vBuf.toString());
    vExport.startElement("export");
    exportData(fParamProps, vExport);
    vExport.endElement("export");
  }

  /**
   * Writes one line per cluster as "- name (id) : count", then every OrientDB global setting. A
   * section header such as "- STORAGE" is printed whenever the key prefix before the first '.'
   * changes, so grouping follows the enum's declaration order.
   */
  public void buidInfos(Appendable pAppendable) throws IOException {
    IDatabase vDb = ((SvcAdminOdb) fService).getDbDriver().getThreadLocalDatabase();

    pAppendable.append("Clusters : name (id) : count\n");
    for (String vCluster : vDb.getClusterNames()) {
      pAppendable.append("- ").append(vCluster).append(" (").append(Integer.toString(vDb.getClusterIdByName(vCluster))).append(") : ");
      pAppendable.append(Long.toString(vDb.countClusterElements(vCluster))).append("\n");
    }
    pAppendable.append("\nConfiguration:\n");
    String vLastSection = "";
    for (OGlobalConfiguration vConf : OGlobalConfiguration.values()) {
      String vSection = vConf.getKey().substring(0, vConf.getKey().indexOf('.'));
      if (!vLastSection.equals(vSection)) {
        pAppendable.append("- ").append(vSection.toUpperCase()).append('\n');
        vLastSection = vSection;
      }
      pAppendable.append("  + ").append(vConf.getKey()).append(" = ");
      Object vVal = vConf.getValue();
      // A null setting value is printed as the text "null".
      pAppendable.append(vVal != null ? vVal.toString() : "null").append('\n');
    }
  }

  /**
   * A String is one record reference and a Collection is recursed element by element, nested
   * collections included. Any other type, such as a Map, is ignored. A reference that does not
   * resolve throws ScException.
   */
  protected void deleteRecords(Object pParamProps) {
    if (pParamProps == null)
      return;

    IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
    IDatabase vDb = vDbDriver.getThreadLocalDatabase();
    if (pParamProps instanceof String) {
      ORecordInternal<?> vRec = getRecordByRef((String) pParamProps, vDb);
      if (vRec == null) {
        throw new ScException("Record not found : " + pParamProps);
      }
      vDb.delete(vRec);
    } else if (pParamProps instanceof Collection) {
      for (Object vSubProps : ((Collection) pParamProps)) {
        deleteRecords(vSubProps);
      }
    }
  }

  /**
   * Uses the same input shapes as deleteRecords, but calls the storage layer's deleteRecord with
   * the record's identity and current version instead of the database delete.
   */
  protected void truncateRecords(Object pParamProps) {
    if (pParamProps == null)
      return;

    IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
    IDatabase vDb = vDbDriver.getThreadLocalDatabase();
    if (pParamProps instanceof String) {
      ORecordInternal<?> vRec = getRecordByRef((String) pParamProps, vDb);
      if (vRec == null) {
        throw new ScException("Record not found : " + pParamProps);
      }
      vDb.getStorage().deleteRecord((ORecordId) vRec.getIdentity(), vRec.getVersion(), 0, null);
    } else if (pParamProps instanceof Collection) {
      for (Object vSubProps : ((Collection) pParamProps)) {
        truncateRecords(vSubProps);
      }
    }
  }

  /**
   * Strings export one record, or a null-record entry when the reference does not resolve. Maps
   * request a cluster or blob-user export. Collections recurse.
   */
  @SuppressWarnings("unchecked")
  protected void exportData(Object pParamProps, XmlExportHelper pExport) {
    IDatabase vDb = ((SvcAdminOdb) fService).getDbDriver().getThreadLocalDatabase();
    if (pParamProps == null)
      return;
    if (pParamProps instanceof String) {
      String vRefRecord = (String) pParamProps;
      ORecordInternal<?> vRec = getRecordByRef(vRefRecord, vDb);
      if (vRec != null) {
        // The raw-type double cast lets structured records use the typed export.
        if (vRec instanceof IRecordStruct) {
          pExport.exportRecordStruct((IRecordStruct<IValue<?>>) (IRecordStruct) vRec);
        } else {
          pExport.exportRecord(vRec);
        }
      } else {
        pExport.exportNullRecord(vRefRecord);
      }
    } else if (pParamProps instanceof Map) {
      Map<String, Object> vRequest = (Map<String, Object>) pParamProps;
      // A map with a "cluster" key is exported as a cluster even when "useBlobs" is also present.
      // A map with neither key exports nothing.
      if (vRequest.containsKey("cluster")) {
        exportCluster(vRequest, pExport, vDb);
      } else if (vRequest.containsKey("useBlobs")) {
        exportUseBlobs(vRequest, pExport, vDb);
      }
    } else if (pParamProps instanceof Collection) {
      for (Object vSubProps : ((Collection) pParamProps)) {
        exportData(vSubProps, pExport);
      }
    }
  }

  /**
   * A colon after the first character selects an OrientDB RID, such as "#5:10". Any other string
   * is looked up in the ScIdIndex manager. Load failures are swallowed, so every unresolved
   * reference returns null.
   */
  protected ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb) {
    ORecordInternal<?> vRec = null;
    if (pRefRecord.indexOf(':') > 0) {
      // Rid ORrientDb 
      try {
        // Test RID ORient
        vRec = pDb.load(new ORecordId(pRefRecord));
      } catch (Exception e) {
        // Invalid RID : record not found
      }
    } else {
      // ScId 
      @SuppressWarnings("unchecked")
      IIndexMonoDbMgr<String, ORID> vIdx = (IIndexMonoDbMgr<String, ORID>) pDb.getManager("ScIdIndex");
      try {
        vRec = pDb.load(vIdx.get(pRefRecord));
      } catch (Exception e) {
        // Si l'ID ne correspond pas on ne le trouve pas
      }
    }
    return vRec;
  }

  protected void exportCluster(Map<String, Object> pRequest, XmlExportHelper pExport, IDatabase pDb) {
    String vCluster = (String) pRequest.get("cluster");
    String vOffset = (String) pRequest.get("offset");
    // Offset and limit arrive as strings. They default to 0 and -1 when absent, and a non-numeric
    // value throws NumberFormatException.
    int vOffs = vOffset != null ? Integer.parseInt(vOffset) : 0;
    String vLimit = (String) pRequest.get("limit");
    int vLim = vLimit != null ? Integer.parseInt(vLimit) : -1;

    IRecordFilter vF = null;
    String vFilter = (String) pRequest.get("filter");
    if (vFilter != null) {
      try {
        // The filter text is evaluated as a BeanShell script, and getInterface exposes the methods
        // it defines as an IRecordFilter. Script errors are rethrown wrapped.
        Interpreter vInterpreter = new Interpreter();
        vInterpreter.eval(vFilter);
        vF = (IRecordFilter) vInterpreter.getInterface(IRecordFilter.class);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    // Without a filter the unfiltered overload is used, with the same offset and limit.
    if (vF != null)
      pExport.exportCluster(pDb, vCluster, vF, vOffs, vLim);
    else
      pExport.exportCluster(pDb, vCluster, vOffs, vLim);
  }



  @SuppressWarnings("unchecked")
  protected void exportUseBlobs(Map<String, Object> pRequest, final XmlExportHelper pExport, IDatabase pDb) {
    // A List is used as the set of blob paths. Any other value is turned into a single path with
    // toString.
    Object vBlobs = pRequest.get("useBlobs");
    final List<String> vBlobPaths;
    if (vBlobs instanceof List) {
      vBlobPaths = (List<String>) vBlobs;
    } else {
      vBlobPaths = Collections.singletonList(vBlobs.toString());
    }


    IRecordFilter vF = null;
    String vFilter = (String) pRequest.get("filter");
    if (vFilter != null) {
      try {
        Interpreter vInterpreter = new Interpreter();
        vInterpreter.eval(vFilter);
        vF = (IRecordFilter) vInterpreter.getInterface(IRecordFilter.class);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    // Blob values are matched by identity against the BLOB type. On the first matching path, the
    // blob's main record is exported and the visit of that record stops.
    IValueVisitor vVisitor = new IValueVisitor() {
      @Override
      public IValueVisitor.Result visitValue(IValue<?> pValue) {
        if (pValue.getStruct() == TypesBase.BLOB) {
          ValueBlob vB = (ValueBlob) pValue;
          String vPath = vB.getPath();
          if (vBlobPaths.contains(vPath)) {
            pExport.exportRecordStruct(vB.getMainRecord());
            return Result.stopVisiting;
          }
        }
        return Result.gotoNext;
      }
    };

    // Only clusters whose names match Rebuild.CLUSTER_PATTERN_DEFAULT are scanned.
    for (String vCluster : pDb.getClusterNames()) {
      if (!Rebuild.CLUSTER_PATTERN_DEFAULT.matcher(vCluster).matches()) {
        continue;
      }
      for (ORecordInternal<?> vRec : pDb.browseCluster(vCluster)) {
        // Records that are not IRecordStruct are skipped. The filter, when present, is applied
        // before the visitor runs.
        if (vRec instanceof IRecordStruct && (vF == null || vF.acceptRecord(vRec))) {
          ((IRecordStruct.IRecordStructInternal) vRec).accept(vVisitor);
        }
      }
    }
  }

  /**
   * With null input, every record in the "roots" cluster whose value type is SRC_CONTENT_ID is
   * checked and reported together. A String checks one node, and a Collection recurses, with each
   * element replacing the previous result message.
   */
  protected void checkTree(Object pParamProps) {
    IDbDriver vDbDriver = ((SvcAdminOdb) fService).getDbDriver();
    IDatabase vDb = vDbDriver.getThreadLocalDatabase();
    if (pParamProps == null) {
      StringBuilder vMsg = new StringBuilder();
      boolean vOk = true;
      for (ORecordInternal<?> vRec : vDb.browseCluster("roots")) {
        if (vRec instanceof IRecordStruct) {
          IRecordStruct<?> vR = (IRecordStruct<?>) vRec;
          if (vR.getValue().getStruct() == WspOdbTypes.SRC_CONTENT_ID) {
            IValueSrcContent<?> vSrc = (IValueSrcContent<?>) vR.getValue();
            vMsg.append("\n-- Check tree report for Node : ").append(vSrc.getExtension(WspOdbTypes.SCID));
            vMsg.append(" (").append(vR.getIdentity()).append(")\n");
            // Each root starts with an empty path. The &= makes any failing root turn the whole
            // report into a warning.
            vOk &= checkTreeNode(vSrc, new StringBuilder(), vMsg);
          }
        }
      }
      if (!vOk) {
        fMessageException = new LogMsg("Check all trees report : Warnings", LogType.Warning);
        fMessageException.setDetails(vMsg.toString());
      } else {
        fMessageException = new LogMsg("Check all trees report : OK", LogType.Info);
        fMessageException.setDetails(vMsg.toString());
      }
    } else if (pParamProps instanceof String) {
      // The reference must resolve to an IRecordStruct whose value is an IValueSrcContent.
      // Otherwise an ScException names the failed condition.
      ORecordInternal<?> vRec = getRecordByRef((String) pParamProps, vDb);
      if (vRec == null) {
        throw new ScException("Record not found : " + pParamProps);
      }
      if (!(vRec instanceof IRecordStruct)) {
        throw new ScException("Record is not a RecordStruct type : " + pParamProps);
      }
      IRecordStruct<IValue<?>> vRecS = (IRecordStruct<IValue<?>>) vRec;
      if (!(vRecS.getValue() instanceof IValueSrcContent)) {
        throw new ScException("Record is not a IValueSrcContent : " + pParamProps);
      }
      StringBuilder vMsg = new StringBuilder();
      boolean vOk = checkTreeNode((IValueSrcContent<?>) vRecS.getValue(), new StringBuilder(), vMsg);
      if (!vOk) {
        // The reference is passed as the argument for the %s in the message text.
        fMessageException = new LogMsg("Check tree report for Node : %s", LogType.Warning, pParamProps);
        fMessageException.setDetails(vMsg.toString());
      } else {
        fMessageException = new LogMsg("Check tree report for Node : %s : OK", LogType.Info, pParamProps);
        fMessageException.setDetails(vMsg.toString());
      }
    } else if (pParamProps instanceof Collection) {
      for (Object vSubProps : ((Collection) pParamProps)) {
        checkTree(vSubProps);
      }
    }
  }

  /**
   * Walks the child links depth first and keeps going after a problem, so the report lists every
   * issue in the subtree. It returns false if any child or descendant failed. pPath is one shared
   * builder that each child extends and then restores.
   */
  protected boolean checkTreeNode(IValueSrcContent<?> pNode, StringBuilder pPath, StringBuilder pMsg) {
    boolean vResult = true;
    Map<String, IValueLink> vChMap = pNode.getChildrenLinkMap();
    if (vChMap != null) {
      for (Map.Entry<String, IValueLink> vEntry : vChMap.entrySet()) {
        // Saved so the finally block can cut the path back after this child. For example, "/a"
        // becomes "/a/b" while "b" is checked and returns to "/a" afterwards.
        int vLenPath = pPath.length();
        try {
          pPath.append('/').append(vEntry.getKey());
          IValueLink vLnk = vEntry.getValue();
          // An invalid linked id is reported without loading the child.
          if (vLnk.getLinkedId().isValid()) {
            IRecordStruct<? extends IValue<?>> vCh = vLnk.getLinked();
            if (vCh != null) {
              if (vCh.getValue() == null) {
                vResult = false;
                pMsg.append("Child node is a Null record : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity())
                    .append("'\n");
              } else if (vCh.getValue() instanceof IValueSrcContent) {
                IValueSrcContent<?> vChSrc = (IValueSrcContent<?>) vCh.getValue();
                // A link typed LINK_SRC_HASCHILD_LN is followed without comparing names. Any other
                // link needs the child's contentName to equal the map key.
                if ((Object) vLnk.getStruct() == WspOdbTypes.LINK_SRC_HASCHILD_LN) {
                  vResult &= checkTreeNode(vChSrc, pPath, pMsg);
                } else if (vChSrc.getContentName().equals(vEntry.getKey())) {
                  vResult &= checkTreeNode(vChSrc, pPath, pMsg);
                } else {
                  vResult = false;
                  pMsg.append("Child node has not the same name : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity())
                      .append("'. SubNode contentName : '").append(vChSrc.getContentName()).append("' with RID '").append(vCh.getIdentity()).append("'\n");
                  // A name mismatch is recorded, but the child subtree is still checked so its own
                  // problems are reported too.
                  vResult &= checkTreeNode(vChSrc, pPath, pMsg);
                }
              } else {
                vResult = false;
                pMsg.append("Child node is not a IValueSrcContent : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity())
                    .append("'\n");
              }
            } else {
              vResult = false;
              pMsg.append("Child record not found : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("'\n");
            }
          } else {
            vResult = false;
            pMsg.append("Link child with invalid RID : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("'\n");
          }
        } catch (Exception e) {
          vResult = false;
          pMsg.append("Check child failed : '").append(pPath).append("' in parent RID : '").append(pNode.getMainRecord().getIdentity()).append("' : ")
              .append(e.getMessage()).append("'\n");
          LogMgr.publishException(e);
        } finally {
          // Runs after success or failure, so sibling paths never carry a previous child's
          // segment.
          pPath.setLength(vLenPath);
        }
      }
    }
    return vResult;
  }

  /**
   * Returns null when no action set a message, as with Browse, SynchFiles or a successful backup.
   */
  public ILogMsg getMessageException() {
    return fMessageException;
  }
}
