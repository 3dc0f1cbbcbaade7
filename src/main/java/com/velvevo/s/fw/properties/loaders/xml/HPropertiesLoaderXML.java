/*
 * Loads configuration from XML in two ways. hInitApplication parses a start-up file with an
 * HInitAppSaxHandler, and hLoad parses a file with XLookForProperties, built from one properties
 * object's type code, code and level. Both borrow a reader from HPoolXmlReader and return it in
 * finally. A static registry maps property type codes to the SAX handler classes that
 * HInitAppSaxHandler instantiates for properties elements, and registering a type also registers
 * this loader for it with HPropertiesMgr.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HPropertiesLoaderAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.IHProperties;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HPropertiesLoaderXML extends HPropertiesLoaderAbstract {

  /**
   * Maps a type code to its SAX handler class; filled by hRegisterSaxHandler.
   */
  private static HashMap fRegisteredSaxHandlers = new HashMap();

  public final static String LOADER_CODE = "XML";

  public static final String TAG_PROPERTIES = "properties";

  public static final String TAG_PROPERTIES_ATT_CODE = "code";

  public static final String TAG_PROPERTIES_ATT_LEVEL = "level";

  public static final String TAG_PROPERTIES_ATT_NAME = "name";

  public static final String TAG_PROPERTIES_ATT_TYPE = "type";

  public static final String TAG_PROPERTIES_ATT_VERSION = "version";

  static {
    // Runs when this class is first initialised, so the built-in handler classes are loaded before
    // any start-up file is parsed.
    xLoadClass();
  }

  public String hGetLoaderCode() {
    return LOADER_CODE;
  }

  public void hInitApplication() throws Exception {
    hInitApplication(new HInitAppSaxHandler());

  }

  public void hInitApplication(HInitAppSaxHandler pPersonnalisedSaxHandler) throws Exception {

    URL vUrlInitApp = null;
    // The parameter resolves against the working directory, so conf/init.xml becomes a file URL
    // under the current directory, while an absolute URL is kept. This is built before the try, so
    // a malformed parameter is thrown without the added message.
    vUrlInitApp = new URL((new File(".")).toURL(), hGetParameters());
    InputStream vInputS = null;
    XMLReader vParser = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vInputS = vUrlInitApp.openStream(); // ouverture du flux
      InputSource vSource = new InputSource(vInputS);
      // The system id lets the parser resolve relative references inside the document.
      vSource.setSystemId(vUrlInitApp.toExternalForm());
      pPersonnalisedSaxHandler.hSetXmlReader(vParser);
      // The handler must have its reader and source before parsing starts, since its import and
      // properties branches use both.
      pPersonnalisedSaxHandler.hSetSource(vUrlInitApp);
      vParser.setContentHandler(pPersonnalisedSaxHandler);
      vParser.parse(vSource);
    }
    // On signale l'exception à l'appelant...
    catch (Exception e) {

      if (vUrlInitApp.getProtocol().equals("file")) {
        throw (Exception) HLogMgr.hAddMessage(e,
                                              "Echec à l'initilaisation de l'application ('"
                                                      + (new File(hGetParameters().substring(5))).getAbsolutePath()
                                                      + "').");
      } else {
        throw (Exception) HLogMgr.hAddMessage(e,
                                              "Echec à l'initilaisation de l'application ('"
                                                      + vUrlInitApp.toExternalForm()
                                                      + "').");
      }
    } finally {
      // Returns the pooled reader even after a failure, then closes the stream if it was opened.
      HPoolXmlReader.hGet().hFreeXmlReader(vParser);
      if (vInputS != null) {
        vInputS.close();
      }
    }
  }

  public void hLoad(IHProperties pProperties, int pLevel) throws Exception {
    // Unlike hInitApplication, the parameter is used directly as the system id, with no resolution
    // against the working directory.
    InputSource vSource = new InputSource(hGetParameters());
    XMLReader vParser = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      XLookForProperties vHandler = new XLookForProperties(pProperties.hGetTypeCode(),
                                                           pProperties.hGetCode(),
                                                           pLevel);
      vHandler.xSetXmlReader(vParser);
      vParser.setContentHandler(vHandler);
      vParser.parse(vSource);
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vParser);
    }
  }

  /**
   * Enregistre le handler sax associe.
   */
  public final static synchronized void hRegisterSaxHandler(String pTypeCode, Class pClass) {
    fRegisteredSaxHandlers.put(pTypeCode, pClass);
    // Registering a handler also makes this XML loader available for that type in HPropertiesMgr.
    HPropertiesMgr.hRegisterPropertiesLoader(pTypeCode, LOADER_CODE, HPropertiesLoaderXML.class);
  }

  /**
   * Retourne le handler sax associe.
   */
  public final static Class wGetSaxHandlerClass(String pTypeCode) {
    return (Class) fRegisteredSaxHandlers.get(pTypeCode);
  }

  /**
   * Charge les handlers au moins au lancement de l'application
   */
  private static void xLoadClass() {
    try {
      // Each Class.forName runs the named class's static initialiser. Exceptions are swallowed, so
      // an absent handler class is skipped without stopping the others.
      Class.forName("com.velvevo.s.fw.properties.loaders.xml.XAloneSaxHandler");
    } catch (Exception ee) {
    };
    try {
      Class.forName("com.velvevo.s.fw.properties.loaders.xml.XLogParamSaxHandler");
    } catch (Exception ee) {
    };
    try {
      Class.forName("com.velvevo.s.fw.properties.loaders.xml.XKspSaxHandler");
    } catch (Exception ee) {
    };
    try {
      Class.forName("com.velvevo.s.fw.properties.loaders.xml.XStringListSaxHandler");
    } catch (Exception ee) {
    };
    try {
      Class.forName("com.velvevo.s.fw.properties.loaders.xml.XConnectionPoolSaxHandler");
    } catch (Exception ee) {
    };
  }
}
