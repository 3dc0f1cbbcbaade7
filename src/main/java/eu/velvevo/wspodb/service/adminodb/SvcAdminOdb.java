/*
 * Holds the database admin service's driver name and a path template for check-report files.
 * setCheckDbAutoFilePath turns the [dateTime], [counter] and [random] markers into Formatter
 * argument slots and records which markers appear. getFile uses those flags to build and create a
 * file, counting up until a name is free whenever a counter or random marker is present.
 */
package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

import java.io.File;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Random;

public class SvcAdminOdb extends SvcBase {

  public final static String COUNTER = "[counter]";

  public final static String RANDOM = "[random]";

  public final static String DATETIME = "[dateTime]";

  protected String fDbDriverName;

  protected boolean fCheckDbAutoCounter;

  protected boolean fCheckDbAutoDate;

  protected boolean fCheckDbAutoRandom;

  protected String fCheckDbAutoFilePath;

  public SvcAdminOdb() {
    // After property replacement, [dateTime] becomes date plus hour-minute-second and [counter]
    // becomes argument 2. This gives names like checkDb.<date>_<time>.1.txt, or .2.txt if that
    // file exists.
    setCheckDbAutoFilePath("{java.io.tmpdir}/checkDb.[dateTime].[counter].txt");
  }

  public IDbDriver getDbDriver() {
    return DbDriverProvider.getDbDriver(fDbDriverName);
  }

  /**
   * Synchronized so that two calls on this service cannot pick the same free name between the
   * exists check and createNewFile.
   */
  public synchronized File getFile(SvcAdminOdbDialog dialog) throws Exception {
    File file = null;
    // With neither counter nor random the name is fixed, changing at most once per second, so an
    // existing file is reused.
    if (!fCheckDbAutoCounter && !fCheckDbAutoRandom) {
      if (fCheckDbAutoDate) {
        file = new File(new Formatter().format(fCheckDbAutoFilePath, Calendar.getInstance()).out().toString());
        if (!file.exists()) {
          file.createNewFile();
        }
      }
      else if (fCheckDbAutoFilePath != null) {
        file = new File(fCheckDbAutoFilePath);
        if (!file.exists()) {
          file.createNewFile();
        }
      }
    }
    else {
      int vCounter = 0;
      do {
        vCounter++;
        Calendar vCal = Calendar.getInstance();
        // Argument 1 is the calendar, 2 the counter starting at 1, and 3 a random int seeded by
        // the current millis, or 0 when [random] is absent.
        file = new File(new Formatter().format(fCheckDbAutoFilePath, vCal, vCounter, (fCheckDbAutoRandom ? new Random(vCal.getTimeInMillis()).nextInt() : 0)).out().toString());
      }
      while (file.exists());
      file.createNewFile();
    }
    return file;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminOdbDialog(this);
  }

  public String getDbDriverName() {
    return fDbDriverName;
  }

  public void setDbDriverName(String pDbDriverName) {
    fDbDriverName = pDbDriverName;
  }

  public void setCheckDbAutoFilePath(String pCheckDbAutoFilePath) {
    // A null or empty template turns every flag off, so getFile then returns null.
    if (pCheckDbAutoFilePath == null || pCheckDbAutoFilePath.length() == 0) {
      fCheckDbAutoFilePath = null;
      fCheckDbAutoDate = false;
      fCheckDbAutoCounter = false;
      fCheckDbAutoRandom = false;
    }
    else {
      fCheckDbAutoFilePath = SystemPropsParser.replaceProps(pCheckDbAutoFilePath);

      // The markers are tested on the raw argument, while the replacements apply to the
      // property-expanded path.
      fCheckDbAutoDate = pCheckDbAutoFilePath.contains(DATETIME);
      if (fCheckDbAutoDate) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(DATETIME, "%1$tF_%1$tH-%1$tM-%1$tS");
      }

      fCheckDbAutoCounter = pCheckDbAutoFilePath.contains(COUNTER);
      if (fCheckDbAutoCounter) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(COUNTER, "%2$s");
      }

      fCheckDbAutoRandom = pCheckDbAutoFilePath.contains(RANDOM);
      if (fCheckDbAutoRandom) {
        fCheckDbAutoFilePath = fCheckDbAutoFilePath.replace(RANDOM, "%3$s");
      }
    }
  }
}
