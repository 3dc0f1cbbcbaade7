/*
 * Keeps a CRC32 fingerprint of a database directory and moves its files between directories.
 * saveDbCheckSum hashes each file whose name has a database extension, writes sorted key=value
 * lines into a checksum file in the database directory, and copies that file to an optional blob
 * directory. checkDbCheckSum rereads the file, compares the blob copy byte for byte, recomputes
 * the hashes and reports each difference to an Appendable. A successful check empties both
 * checksum files, so a new save must come before the next meaningful check. moveDbFiles selects
 * files with isDbFile and renames them through moveFile, undoing its moves when one fails.
 */
package eu.velvevo.orient.tools.dump;

import com.orientechnologies.orient.core.memory.OMemoryWatchDog;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class DbFiles {
  /**
   * Timing points around checkDbCheckSum and saveDbCheckSum respectively; the value returned by
   * begin is handed back to end.
   */
  public static final ChronoPoint CHRONO_checkDbCheckSum = ChronoMgr.register(DbFiles.class.getName() + ".checkDbCheckSum", null, true), CHRONO_saveDbCheckSum = ChronoMgr.register(DbFiles.class.getName() + ".saveDbCheckSum");
  /**
   * Name of the checksum file inside the database and blob directories, and also the suffix tested
   * by isDbFileCheckSum; it is a mutable static, so changing it changes every method here.
   */
  public static String sPathCheckSumDb = "_checkSumDb.txt";

  /**
   * Returns true only if every selected file was renamed into pToDir; on the first failure the
   * loop stops and the files already moved are renamed back. When pIncludeCheckSumDb is false, any
   * checksum file already in pToDir is deleted, whether or not the move succeeded.
   */
  public static boolean moveDbFiles(File pFromDir, File pToDir, boolean pIncludeTempFiles, boolean pIncludeCheckSumDb) {
    ArrayList<File> vFilesMoved = new ArrayList<File>();
    boolean vOk = true;
    for (File vFile : pFromDir.listFiles()) {
      if (isDbFile(vFile.getPath(), pIncludeTempFiles) || (pIncludeCheckSumDb && isDbFileCheckSum(vFile.getPath()))) {
        if (!moveFile(vFile, new File(pToDir, vFile.getName()))) {
          vOk = false;
          break;
        }
        vFilesMoved.add(vFile);
      }
    }
    if (!pIncludeCheckSumDb) {
      File vCheckSum = new File(pToDir, sPathCheckSumDb);
      if (vCheckSum.isFile()) vCheckSum.delete();
    }
    // The results of the moves back are not checked; the method returns false either way.
    if (!vOk) { // Rollback
      for (File vFile : vFilesMoved) {
        moveFile(vFile, new File(pFromDir, vFile.getName()));
      }
    }
    return vOk;
  }

  /**
   * Matches by suffix only: .ocl, .och, .oda, .odh and .ocf always count, .otx only when
   * pIncludeTempFile is true, so "x.otx" is false with the flag off.
   */
  public static boolean isDbFile(String pFileName, boolean pIncludeTempFile) {
    // File extensions of the database files
    if (pIncludeTempFile && pFileName.endsWith(".otx")) return true;
    return (pFileName.endsWith(".ocl") || pFileName.endsWith(".och") || pFileName.endsWith(".oda") || pFileName.endsWith(".odh") || pFileName.endsWith(".ocf"));
  }

  public static boolean isDbFileCheckSum(String pFileName) {
    return pFileName.endsWith(sPathCheckSumDb);
  }

  /**
   * Builds the map, writes one UTF-8 key=value line per entry to the database copy, then copies
   * that file into pBlobDir when it is not null. Any exception is logged and both checksum files
   * are deleted, so checkDbCheckSum finds no half-written file and returns null.
   */
  public static void saveDbCheckSum(File pDbDir, File pBlobDir) {
    long vT = CHRONO_saveDbCheckSum.begin();
    File vTsInDb = null;
    File vTsInBlobs = null;
    try {
      // The TreeMap keeps keys sorted, so the lines are written in key order.
      TreeMap<String, String> vCheckDatas = new TreeMap<String, String>();
      buildDbCheckSum(pDbDir, vCheckDatas);

      vTsInDb = new File(pDbDir, sPathCheckSumDb);
      if (!vTsInDb.exists()) vTsInDb.createNewFile();
      FileOutputStream vOut = new FileOutputStream(vTsInDb);
      try {
        Writer vWriter = new OutputStreamWriter(new BufferedOutputStream(vOut), "UTF-8");
        for (Map.Entry<String, String> vEntry : vCheckDatas.entrySet()) {
          vWriter.write(vEntry.getKey());
          vWriter.write('=');
          vWriter.write(vEntry.getValue());
          vWriter.write('\n');
        }
        vWriter.close();
      } finally {
        vOut.close();
      }

      if (pBlobDir != null) {
        vTsInBlobs = new File(pBlobDir, sPathCheckSumDb);
        if (!vTsInBlobs.exists()) vTsInBlobs.createNewFile();
        FileOutputStream vOutBlobs = new FileOutputStream(vTsInBlobs);
        try {
          StreamUtils.write(new FileInputStream(vTsInDb), vOutBlobs);
        } finally {
          vOutBlobs.close();
        }
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Store Db checkSum failed");
      // On rollback
      if (vTsInDb != null) vTsInDb.delete();
      if (vTsInBlobs != null) vTsInBlobs.delete();
    }
    CHRONO_saveDbCheckSum.end(vT);
  }

  /**
   * Returns null when the checksum file is missing or empty, or when an exception occurs; FALSE
   * after appending one message per problem to pLogErrors; TRUE when stored and current hashes
   * agree.
   */
  public static Boolean checkDbCheckSum(File pDbDir, File pBlobDir, Appendable pLogErrors) {
    long vT = CHRONO_checkDbCheckSum.begin();
    try {
      try {
        File vTsInDb = new File(pDbDir, sPathCheckSumDb);
        if (!vTsInDb.exists()) return null;
        // The whole file is read into memory, and its length sets the buffer size.
        byte[] vDatas = new byte[(int) vTsInDb.length()];
        if (vDatas.length == 0) return null;
        FileInputStream vIn = new FileInputStream(vTsInDb);
        try {
          // read may return fewer bytes than asked for, so reading continues until the buffer is
          // full.
          int vRead = vIn.read(vDatas);
          while (vRead < vDatas.length) {
            vRead += vIn.read(vDatas, vRead, vDatas.length - vRead);
          }
        } finally {
          vIn.close();
        }

        File vTsInBlobs = null;
        if (pBlobDir != null) {
          vTsInBlobs = new File(pBlobDir, sPathCheckSumDb);
          if (!vTsInBlobs.exists()) {
            pLogErrors.append("CheckSumDb file not found in blobs : " + vTsInBlobs + "\n");
            return Boolean.FALSE;
          }
          byte[] vDatasBlobs = new byte[(int) vTsInBlobs.length()];
          // When the lengths differ, the blob buffer stays zero-filled, and Arrays.equals below
          // fails because the arrays differ in length.
          if (vDatasBlobs.length == vDatas.length) {
            FileInputStream vInBlobs = new FileInputStream(vTsInBlobs);
            try {
              int vRead = vInBlobs.read(vDatasBlobs);
              while (vRead < vDatasBlobs.length) {
                vRead += vInBlobs.read(vDatasBlobs, vRead, vDatasBlobs.length - vRead);
              }
            } finally {
              vInBlobs.close();
            }
          }
          if (!Arrays.equals(vDatas, vDatasBlobs)) {
            pLogErrors.append("CheckDumDb are not the same in db (" + vTsInDb + ") and in blobs (" + vTsInBlobs + ")\n");
            return Boolean.FALSE;
          }
        }

        Boolean vResult = Boolean.TRUE;
        Map<String, String> vCurrentDatas = new HashMap<String, String>();
        buildDbCheckSum(pDbDir, vCurrentDatas);
        // Stored lines are parsed from the bytes already read; each key is removed from the
        // freshly built map, so whatever remains afterwards is a file the stored checksum does not
        // list.
        BufferedReader vReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(vDatas)));
        for (String vLine = vReader.readLine(); vLine != null; vLine = vReader.readLine()) {
          int vSep = vLine.indexOf('=');
          String vK = vLine.substring(0, vSep);
          String vV = vCurrentDatas.remove(vK);
          // Keys starting with "_" (the timestamps) are removed from the current map before being
          // skipped, so the newly generated timestamps are not reported as new files.
          if (vK.startsWith("_")) continue; // Info not relatives to files
          if (vV == null) {
            pLogErrors.append("File not found in current Db : " + vK + "\n");
            vResult = Boolean.FALSE;
          } else if (!vV.regionMatches(false, 0, vLine, vSep + 1, vV.length())) {
            pLogErrors.append("Checksum is different for file : " + vK + " current=" + vV + "\n");
            vResult = Boolean.FALSE;
          }
        }
        if (vCurrentDatas.size() > 0) {
          pLogErrors.append("New file(s) found in current db : " + vCurrentDatas.keySet() + "\n");
          vResult = Boolean.FALSE;
        }

        // On success both checksum files are truncated to zero bytes, so the next check returns
        // null until saveDbCheckSum runs again.
        if (vResult) {
          new FileOutputStream(vTsInDb).close();
          if (vTsInBlobs != null) new FileOutputStream(vTsInBlobs).close();
        }
        return vResult;
      } catch (Exception e) {
        LogMgr.publishException(e, "Db checkSum failed");
        return null;
      }
    } finally {
      CHRONO_checkDbCheckSum.end(vT);
    }
  }

  /**
   * Adds "_timestamp" (formatted date) and "_timestampSystem" (milliseconds), then one entry per
   * database file, keyed by its name, holding its CRC32 in lowercase hex; a value of 255 becomes
   * "ff". Temporary .otx files are not hashed. An IOException during reading leaves pOutput partly
   * filled.
   */
  protected static void buildDbCheckSum(File pDbDir, Map<String, String> pOutput) throws IOException {
    long vTime = System.currentTimeMillis();
    pOutput.put("_timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(new Date(System.currentTimeMillis())));
    pOutput.put("_timestampSystem", Long.toString(vTime));
    File vFiles[] = pDbDir.listFiles();
    Checksum vCheckSum = new CRC32();
    // One pooled byte buffer is reused for every file, and the checksum is reset before each file
    // so values do not accumulate across files.
    byte vBytes[] = PoolBuffers.popBytes64k();
    for (File vFile : vFiles) {
      if (!isDbFile(vFile.getName(), false)) continue;
      vCheckSum.reset();
      InputStream vIn = new FileInputStream(vFile);
      try {
        int vCount = vIn.read(vBytes);
        // read returns -1 at end of stream, which ends the loop; a count of zero adds nothing.
        while (vCount >= 0) {
          vCheckSum.update(vBytes, 0, vCount);
          vCount = vIn.read(vBytes);
        }
      } finally {
        vIn.close();
      }
      pOutput.put(vFile.getName(), Long.toString(vCheckSum.getValue(), 16));
    }
  }

  /**
   * Retries the rename up to 50 times, calling OMemoryWatchDog.freeMemory(100) after each failed
   * attempt, and returns false if all 50 fail; whether an existing target is replaced follows
   * File.renameTo on the platform.
   */
  protected static boolean moveFile(File pFrom, File pTo) {
    for (int i = 0; i < 50; i++) {
      if (pFrom.renameTo(pTo)) return true;
      OMemoryWatchDog.freeMemory(100);
    }
    return false;
  }

}
