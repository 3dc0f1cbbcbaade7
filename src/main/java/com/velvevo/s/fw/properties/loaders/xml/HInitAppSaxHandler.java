/*
 * Reads the application start-up XML file, whose root element is initapplication, and acts on each
 * element as the parse streams past. It loads classes, runs boot classes, switches traces and
 * chronos, sets paths, system properties and JDBC pool parameters, imports other start-up files,
 * and hands properties, logs and declared custom elements to their own SAX handlers.
 * HPropertiesLoaderXML.hInitApplication gives the handler its reader and source URL before
 * parsing, and that URL is the base for relative import hrefs. State kept between callbacks is the
 * pool opened by the last poolConnectionJdbc element, which param elements fill until its end tag,
 * and the custom tag map filled by declareTag. Most failures are logged per element instead of
 * being thrown.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.boot.HSystemProperties;
import com.velvevo.s.fw.boot.WBootServices;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.pooljdbc.HPoolConnectionJdbcMgr;
import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 *         Specific sax hadnler to an initialisation based on the XML file.
 */
public class HInitAppSaxHandler extends HInitAppSaxHandlerBase implements Cloneable {

  // Les tags utilisés
  public static final String TAG_DECLARETAG = "declareTag";

  // Les attributs des tags
  public static final String TAG_DECLARETAG_ATT_TAGNAME = "tagName";

  public static final String TAG_DECLARETAG_ATT_PARSER = "classParser";

  public static final String TAG_BOOT = "boot";

  public static final String TAG_BOOT_ATT_CLASS = "class";

  public static final String TAG_CHRONO = "chrono";

  public static final String TAG_CHRONO_ATT_ACTIVE = "active";

  public static final String TAG_CHRONO_ATT_CODE = "code";

  public static final String TAG_CLASSLOAD = "classtoload";

  public static final String TAG_CLASSLOAD_ATT_CLASS = "class";

  public static final String TAG_IMPORT = "import";

  public static final String TAG_IMPORT_ATT_HREF = "href";

  public static final String TAG_INIT_APPLICATION = "initapplication";
  public static final String TAG_INIT_APPLICATION_ATT_VERSION = "version";

  public static final String VAL_INIT_APPLICATION_ATT_ATT_VERSION_1 = "1.0";

  public static final String TAG_LOGS = "logs";

  public static final String TAG_PATHS = "paths";

  public static final String TAG_PATHS_ATT_CUSTOM = "custom";

  public static final String TAG_PATHS_ATT_RESSOURCES = "ressources";

  public static final String TAG_TRACE = "trace";

  public static final String TAG_TRACE_ATT_ACTIVE = "active";

  public static final String TAG_TRACE_ATT_CODE = "code";

  public static final String TAG_POOLJDBC = "poolConnectionJdbc";

  public static final String TAG_POOLJDBC_ATT_CODE = "code";

  public static final String TAG_POOLJDBC_ATT_TYPE = "type";

  public static final String TAG_PARAM = "param";

  public static final String TAG_PARAM_ATT_KEY = "key";

  public static final String TAG_PARAM_ATT_VALUE = "value";

  public static final String TAG_SYSTEMPROPERTY = "systemProperty";

  /**
   * La liste des tags personnalisés. Ils permettent d'enrichir la signification
   * du fichier de démarrage de l'application.
   */
  protected Map fCustomTags = new HashMap();

  /**
   * The pool opened by the enclosing poolConnectionJdbc element; param elements are routed to it
   * only while it is non-null, and xEndElement clears it.
   */
  protected IHPoolConnectionJdbc fCurrentPool = null;

  public HInitAppSaxHandler() {
    super();
    hSetTagRoot(TAG_INIT_APPLICATION);
  }

  /**
   * Set by HPropertiesLoaderXML before parsing; this URL resolves relative import hrefs and is
   * passed on to every custom tag handler.
   */
  public void hSetSource(URL pUrlSource) {
    fUrlSource = pUrlSource;
  }

  protected void xEndElement(String pNamespaceURI,
                             String pLocalName,
                             String pQName) throws Exception {
    // Closing the pool element ends parameter routing, so a param element after it falls through
    // to the custom tag lookup instead of reaching the old pool.
    if ((fCurrentPool != null) && (pLocalName.equals(TAG_POOLJDBC))) {
      fCurrentPool = null;
    }
  }

  protected boolean xStartElement(String pUri,
                                  String pLocalName,
                                  String pQName,
                                  Attributes pAttributes) throws Exception {
    // Every recognised element yields true even when its handling failed and was only logged; only
    // an unknown tag with no declared handler yields false.
    boolean vResult = true;

    if (pLocalName.equals(TAG_CLASSLOAD)) {
      String vClass = pAttributes.getValue(TAG_CLASSLOAD_ATT_CLASS);
      if ((vClass != null) && (!vClass.equals(""))) {
        try {
          // Loading a class by name runs its static initialiser, which is how a type registers
          // itself; for example XPropAloneProperties registers the Alone type in its static block.
          // Only a missing class is caught here, not other errors raised by the initialiser.
          Class.forName(vClass);
        } catch (java.lang.ClassNotFoundException e) {
          HLogMgr.hPublishException(e,
                                    "Class '"
                                            + vClass
                                            + "' defined in the xml init file is missing.");
        } catch (java.lang.NoClassDefFoundError e) {
          HLogMgr.hPublishException(e,
                                    "Class '"
                                            + vClass
                                            + "' defined in the xml init file is missing.");
        }
      }

    }

    else if (pLocalName.equals(TAG_BOOT)) {
      String vClass = null;
      try {
        vClass = pAttributes.getValue(TAG_BOOT_ATT_CLASS);
        // The class attribute is passed as it is, even when absent, and any exception from the
        // boot call is logged with that name.
        WBootServices.wBootClass(vClass);
      } catch (Exception e) {
        HLogMgr.hPublishException(e,
                                  "Boot class '"
                                          + vClass
                                          + "' defined in the xml init file failed.");
      }
    }

    else if (pLocalName.equals(TAG_TRACE)) {
      String vCode = pAttributes.getValue(TAG_TRACE_ATT_CODE);
      try {
        if ((vCode != null) && (!vCode.equals(""))) {
          String vActive = pAttributes.getValue(TAG_TRACE_ATT_ACTIVE);
          // The test is case-sensitive on the first letter: active="Yes" turns the trace on, while
          // "yes", "N" or a missing attribute turns it off.
          if ((vActive != null) && (vActive.startsWith("Y"))) {
            HTraceMgr.hSetStaticActiveTrace(vCode, true);
          } else {
            HTraceMgr.hSetStaticActiveTrace(vCode, false);
          }
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e,
                                  "Trace tag '"
                                          + vCode
                                          + "' defined in the xml init file failed.");
      }
    }

    else if (pLocalName.equals(TAG_CHRONO)) {
      String vCode = pAttributes.getValue(TAG_CHRONO_ATT_CODE);
      String vActive = pAttributes.getValue(TAG_CHRONO_ATT_ACTIVE);
      try {
        // Unlike trace, a missing active attribute leaves the chrono untouched; any present value
        // not starting with "Y" switches it off.
        if ((vCode != null) && (!vCode.equals("")) && (vActive != null)) {
          if ((vActive.startsWith("Y"))) {
            HChronoMgr.hSetChrono(vCode, true);
          } else {
            HChronoMgr.hSetChrono(vCode, false);
          }
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e,
                                  "Chrono tag '"
                                          + vCode
                                          + "' defined in the xml init file failed.");
      }
    }

    else if (pLocalName.equals(TAG_IMPORT)) {
      String vHref = pAttributes.getValue(TAG_IMPORT_ATT_HREF);
      if ((vHref != null) && (!vHref.equals(""))) {
        try {
          HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
          // The href resolves against the current file's URL. For example, source
          // file:/app/conf/init.xml with href db.xml gives file:/app/conf/db.xml, while an
          // absolute href replaces the base.
          vLoader.hSetParameters((new URL(fUrlSource, vHref)).toExternalForm());
          // The imported file is parsed at once by its own loader and pooled reader, using a clone
          // of this handler. hInitApplication then sets the clone's reader and source to the
          // imported file, so nested imports resolve against that file.
          vLoader.hInitApplication((HInitAppSaxHandler) clone());
        } catch (Exception e) {
          HLogMgr.hPublishException(e,
                                    "Import init application '"
                                            + vHref
                                            + "' failed.");
        }
      }
    }

    else if (pLocalName.equals(HPropertiesLoaderXML.TAG_PROPERTIES)) {
      String vType = pAttributes.getValue(HPropertiesLoaderXML.TAG_PROPERTIES_ATT_TYPE);
      // The type attribute picks a handler class registered through
      // HPropertiesLoaderXML.hRegisterSaxHandler; a missing or unregistered type goes to the
      // unknown-type branch.
      Class vClass = HPropertiesLoaderXML.wGetSaxHandlerClass(vType);
      if ((vType != null) && (vClass != null)) {
        WPropertiesSaxHandler vSaxHandler = null;
        try {
          vSaxHandler = (WPropertiesSaxHandler) vClass.newInstance();
        } catch (Exception ee) {
          // Vrai erreur
          HLogMgr.hPublishException(ee,
                                    "Exception occured during instantiation class '"
                                            + vClass.getName()
                                            + "'.");
        }
        // Génère une exception
        try {
          vSaxHandler.xSetXmlReader(fXMLReader);
          vSaxHandler.xSetParent(this);
          // The shared reader's content handler is switched to the properties handler, and the
          // current start element is replayed on it so that it also receives its own root element.
          fXMLReader.setContentHandler(vSaxHandler);
          // Associe le code au startElement du SaxHandler défini pour
          // cet elem.
          vSaxHandler.startElement(pUri, pLocalName, pQName, pAttributes);
        } catch (Exception ee) {
          HLogMgr.hPublishException(ee, "Load properties defined in the xml init file failed.");
        }
      } else {
        HLogMgr.hPublishException(HLogMgr.hNewException("Properties Type "
                                                                + vType
                                                                + " is unknown."));
      }
    }

    else if (pLocalName.equals(TAG_PATHS)) {
      String vPath = pAttributes.getValue(TAG_PATHS_ATT_CUSTOM);
      if (vPath != null) {
        // Each path attribute is optional and applied on its own.
        HSystemProperties.hSetPathCustom(vPath);
      }
      vPath = pAttributes.getValue(TAG_PATHS_ATT_RESSOURCES);
      if (vPath != null) {
        HSystemProperties.hSetPathRessources(vPath);
      }
    }

    else if (pLocalName.equals(TAG_LOGS)) {
      try {
        XLogParamSaxHandler vLogSaxHAndler = new XLogParamSaxHandler();
        vLogSaxHAndler.hSetTagRoot(TAG_LOGS);
        vLogSaxHAndler.hSetXmlReader(fXMLReader);
        // The log handler is rooted at logs, given the shared reader, and receives the replayed
        // start element.
        vLogSaxHAndler.startElement(pUri, pLocalName, pQName, pAttributes);
      } catch (Exception ee) {
        HLogMgr.hPublishException(ee,
                                  "Log properties defined in the xml init file failed.");
      }
    }

    else if (pLocalName.equals(TAG_POOLJDBC)) {
      try {
        // Creates or reuses the pool by code and type. If this throws, fCurrentPool keeps its
        // previous value, so the following param elements are not applied to a new pool.
        fCurrentPool = HPoolConnectionJdbcMgr.hGet()
          .hGetOrCreatePool(pAttributes.getValue(TAG_POOLJDBC_ATT_CODE),
                            pAttributes.getValue(TAG_POOLJDBC_ATT_TYPE));
      } catch (Exception ee) {
        HLogMgr.hPublishException(ee,
                                  "Jdbc connection pool initialisation failed.");
      }
    } else if ((fCurrentPool != null) && (pLocalName.equals(TAG_PARAM))) {
      try {
        // Each param element adds one key/value pair to the current pool; missing attributes are
        // passed as null.
        fCurrentPool.wSetProperty(pAttributes.getValue(TAG_PARAM_ATT_KEY),
                                  pAttributes.getValue(TAG_PARAM_ATT_VALUE));
      } catch (Exception ee) {
        HLogMgr.hPublishException(ee,
                                  "Jdbc connection pool initialisation failed : param = '"
                                          + pAttributes.getValue(TAG_PARAM_ATT_KEY)
                                          + "' value='"
                                          + pAttributes.getValue(TAG_PARAM_ATT_VALUE)
                                          + "'.");
      }
    }

    else if (pLocalName.equals(TAG_DECLARETAG)) {
      String vTagName = pAttributes.getValue(TAG_DECLARETAG_ATT_TAGNAME);
      String vClassName = pAttributes.getValue(TAG_DECLARETAG_ATT_PARSER);
      try {
        Class vClass = Class.forName(vClassName);
        // Maps the tag name to its handler class, and a later declaration of the same name
        // replaces the earlier one. Because the file is read as a stream, a declaration must come
        // before the tag is used. Names handled by the branches above never reach this map.
        fCustomTags.put(vTagName, vClass);
      } catch (Exception ee) {
        HLogMgr.hPublishException(ee,
                                  "Echec à la déclaration du tag d'initialisation d'application '"
                                          + vTagName
                                          + "' car la classe associée '"
                                          + vClassName
                                          + "' est introuvable.");
      }
    }

    else if (pLocalName.equals(TAG_SYSTEMPROPERTY)) {
      String vKey = pAttributes.getValue(TAG_PARAM_ATT_KEY);
      String vValue = pAttributes.getValue(TAG_PARAM_ATT_VALUE);
      try {
        // Reads the same key and value attributes that param uses. A missing value becomes the
        // empty string, while a missing or empty key makes System.setProperty throw, which is
        // logged.
        System.setProperty(vKey, vValue != null ? vValue : "");
      } catch (Exception ee) {
        HLogMgr.hPublishException(ee,
                                  "Echec à l'affectation de la propriété système '"
                                          + vKey
                                          + "'.");
      }
    }

    else {
      // Test les tags personnalisés
      Class vClass = (Class) fCustomTags.get(pLocalName);
      // Reached only for names not handled above. Each occurrence gets a fresh handler instance,
      // given this tag as its root, the source URL and the reader, and then the replayed start
      // element.
      if (vClass != null) {
        try {
          HInitAppSaxHandlerBase vSaxHandler = (HInitAppSaxHandlerBase) vClass.newInstance();
          vSaxHandler.hSetTagRoot(pLocalName);
          vSaxHandler.hSetSource(fUrlSource);
          vSaxHandler.hSetXmlReader(fXMLReader);
          vSaxHandler.startElement(pUri, pLocalName, pQName, pAttributes);
        } catch (Exception ee) {
          HLogMgr.hPublishException(ee,
                                    "Echec au cours de l'initialisation de l'application lors du tag '"
                                            + pLocalName
                                            + "'.");
        }
      } else {
        vResult = false; // Tag non reconnu : le tag parent aura à
        // signaler le problème.
      }
    }
    return vResult;
  }

}
