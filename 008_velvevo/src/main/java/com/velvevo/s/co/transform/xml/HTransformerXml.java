/*
 * Re-serializes an XML document by streaming the SAX events of a pooled reader straight into an
 * XMLSerializer. The source is a File or an InputStream and the result is a File or an
 * OutputStream. The output encoding, indentation, declaration and doctype come from the parameters
 * through xCreateOuputFormat, which the LaTeX-to-MathML transformer also uses. Entity map URLs
 * registered through wSetProperty are loaded once into a shared map and installed on each reader
 * before parsing. The forceDoctype option routes lexical events through XLexicalHandlerWithOutDtd
 * so that the source DTD is not passed on. The reader taken from the pool is given back on every
 * path.
 */
package com.velvevo.s.co.transform.xml;

import com.bluecast.xml.Piccolo;
import com.velvevo.entitymap.GeneralEntitiesMap;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.serialize.Method;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class HTransformerXml extends HTransformer {

  /**
   * Parameter keys read from HTransformParams by xCreateOuputFormat, hTransform and the getters.
   */
  public static final String PARAM_ENCODING           = "encoding";
  public static final String PARAM_INDENT             = "indent";
  public static final String PARAM_OMIT_XML_DECLARATION = "omitXmlDeclaration";
  /**
   * Only the exact value "yes" turns this option on.
   */
  public static final String PARAM_FORCE_DOCTYPE = "forceDoctype";
  public static final String PARAM_DOCTYPE_SYSTEM       = "doctypeSystem";
  public static final String PARAM_DOCTYPE_PUBLIC       = "doctypePublic";
  public static final String PARAM_OMIT_DOCTYPE         = "omitDoctype";
  public static final String PARAM_FILE_EXTENSION       = "fileExt";
  public static final String PARAM_MIME_TYPE            = "mimeType";
  
  public static final String VALUE_YES = "yes";

  /**
   * URLs added through wSetProperty under the key "entities"; xAddEntities reads them the first
   * time it runs.
   */
  protected List fListEntitiesUrl = null;
  /**
   * Map built from those URLs and then reused for every later transform by this instance.
   */
  protected GeneralEntitiesMap fEntities = null;

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // Accepts File, InputStream and their subclasses, the only two kinds hTransform can open.
    if ( (fileClass != null ? fileClass : (fileClass = loadClass("java.io.File"))).isAssignableFrom(pClassSrc))return true;
    if ( (inputStreamClass != null ? inputStreamClass : (inputStreamClass = loadClass("java.io.InputStream"))).isAssignableFrom(pClassSrc))return true;
    return false;
  }
  /**
   * Class caches filled lazily by the ternaries and shared by all instances.
   */
  static Class inputStreamClass = null;
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error that carries it as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }  
  }
  static Class fileClass = null;

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    // Accepts File, OutputStream and their subclasses, matching the two branches of hTransform.
    if ( (fileClass != null ? fileClass : (fileClass = loadClass("java.io.File"))).isAssignableFrom(pClassRes))return true;
    if ( (outputStreamClass != null ? outputStreamClass : (outputStreamClass = loadClass("java.io.OutputStream"))).isAssignableFrom(pClassRes))return true;
    return false;
  }
  static Class outputStreamClass = null;

  @SuppressWarnings("deprecation")
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
     // Initialisation de l'analyse xml :
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    InputStream vInput = null;
    // This first try block hands the reader back to the pool if installing entities or opening the
    // source fails, because the finally block below is not reached yet.
    try {
    xAddEntities(vXmlReader);   
    // Preparation de la zone source :
    if (pSrc instanceof InputStream) {
      vInput = (InputStream)pSrc;
    } else {
      // Any source that is not an InputStream is cast to File, and a directory is replaced by the
      // file of the same name inside it.
      File vSrc = (File) pSrc;
      if (vSrc.isDirectory()) vSrc = new File(vSrc, vSrc.getName());
      vInput = new BufferedInputStream(new FileInputStream(vSrc));
    }
    } catch (Exception e) {
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
      throw e;
    }
    OutputStream vResult = null;
    try {
      // Preparation de la zone de resultat xml :
      if (pRes instanceof OutputStream) {
        vResult =  (OutputStream)pRes;
      } else {
        // A stream is opened here only for a File result, and the finally block closes it.
        vResult = new BufferedOutputStream(new FileOutputStream((File) pRes));
      }
      // creation du serialiseur de resultat en xml :
      XMLSerializer vSer = new XMLSerializer(vResult, xCreateOuputFormat(pParams));
      // Lecture de l'option de replacement du doctype
      boolean vForceDocType = false;
      String vVal = pParams.hGetValueParam(PARAM_FORCE_DOCTYPE);
      if ((vVal != null) && (VALUE_YES.equals(vVal))) {
        vForceDocType = true;
      }
      // Branchement des handlers :
      vXmlReader.setContentHandler(vSer);
      if (vForceDocType) {
        // Without a declaration handler, and with startDTD and endDTD dropped by the wrapper, the
        // serializer receives no DTD events from the source.
        vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", new XLexicalHandlerWithOutDtd(vSer));
      } else {
        // Otherwise the serializer also receives the DTD declarations and lexical events of the
        // source.
        vXmlReader.setProperty("http://xml.org/sax/properties/declaration-handler", vSer);
        vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vSer);
      }
      // Lancement de l'analyse / transformation :
      vXmlReader.parse(new InputSource(vInput));
    } catch(Exception e) {
      vInput.close();
      // Failures are rethrown with a generic XML transformation message added through HLogMgr.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation XML.");
    } finally {
      // Fermeture des flux ouverts ici sur des fichiers :
      if (pSrc instanceof File) try { vInput.close(); } catch (Exception e) {}
      if (vResult != null && !(pRes instanceof OutputStream)) try { vResult.close(); } catch (Exception e) {}
      // The reader goes back to the pool after every attempt, whether it succeeded or failed.
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  public static OutputFormat xCreateOuputFormat(HTransformParams pParams) {
    String vVal;
    // Defaults are XML method, UTF-8 and indenting on, and each parameter below overrides only
    // when present.
    OutputFormat vOutputFormat = new OutputFormat(Method.XML, "UTF-8", true);
    vVal = pParams.hGetValueParam(PARAM_ENCODING);
    if (vVal != null) {
      vOutputFormat.setEncoding(vVal);
    }
    vVal = pParams.hGetValueParam(PARAM_INDENT);
    if (vVal != null) {
      int vIndent = 4;
      // A non-numeric value falls back to 4, so "indent=2" gives 2 and "indent=abc" gives 4, while
      // a missing parameter leaves the format's own default.
      try { vIndent = Integer.parseInt(vVal); } catch (Exception e) {}
      vOutputFormat.setIndent(vIndent);
    }
    vVal = pParams.hGetValueParam(PARAM_OMIT_XML_DECLARATION);
    if ((vVal != null) && VALUE_YES.equals(vVal)) {
      vOutputFormat.setOmitXMLDeclaration(true);
    }
    vVal = pParams.hGetValueParam(PARAM_OMIT_DOCTYPE);
    if ((vVal != null) && (VALUE_YES.equals(vVal))) {
      vOutputFormat.setOmitDocumentType(true);
    }
    vVal = pParams.hGetValueParam(PARAM_DOCTYPE_PUBLIC);
    String vVal2 = pParams.hGetValueParam(PARAM_DOCTYPE_SYSTEM);
    // Public and system identifiers are set together when either one is given, and the other one
    // may then be null.
    if ((vVal != null) || (vVal2 != null)) vOutputFormat.setDoctype(vVal, vVal2);
    return vOutputFormat;
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vMime = pParams.hGetValueParam(PARAM_MIME_TYPE);
    if (vMime != null) return vMime;
    // Only null falls back to the default, so an empty string is returned as it is.
    return "text/xml";
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    if (vExt != null) return vExt;
    return ".xml";
  }

  /**
   * Forwards every lexical event to fDest except startDTD and endDTD, which it drops so that the
   * source doctype is not passed on.
   */
  static public class XLexicalHandlerWithOutDtd  implements LexicalHandler {
    LexicalHandler fDest = null; 
    public XLexicalHandlerWithOutDtd(LexicalHandler pDest) {fDest = pDest;}
    public void comment(char[] ch, int start, int length) throws SAXException { fDest.comment(ch, start, length); }
    public void endCDATA() throws SAXException { fDest.endCDATA(); }
    public void endDTD() throws SAXException {  }
    public void endEntity(String name) throws SAXException   { fDest.endEntity(name); }
    public void startCDATA() throws SAXException   { fDest.startCDATA(); }
    public void startDTD(String name, String publicId, String systemId) throws SAXException {  }
    public void startEntity(String name) throws SAXException   { fDest.startEntity(name); }
  }
  
  protected void xAddEntities(XMLReader pReader) throws Exception {
    // Entity files are read only while no map exists yet, in the order they were added, so URLs
    // registered after the first transform are not read.
    if (fEntities == null && fListEntitiesUrl != null){
      if (fEntities == null) fEntities = new GeneralEntitiesMap();
      for(int i=0; i<fListEntitiesUrl.size(); i++){
        fEntities.readMap(((URL)fListEntitiesUrl.get(i)).openStream());
      }
    }
    // The reader must be a Piccolo instance, otherwise this cast throws ClassCastException once
    // entities are configured.
    if (fEntities != null) ((Piccolo)pReader).setDefaultGeneralEntityMap(fEntities);
  }
  public void wSetProperty(String pKey, URL pUrl) {
    // Only the key "entities" has an effect, and any other key is ignored.
    if (pKey.equals("entities")) {
      if (fListEntitiesUrl == null) fListEntitiesUrl = new ArrayList(3);
      fListEntitiesUrl.add(pUrl);    
    }
  }

  public static void main(String[] pArgs) {
    try{
      HTransformerXml vTrsf = new HTransformerXml();
      vTrsf.wSetProperty("entities", new URL("file:///C:/entities.properties"));
      // Sample run: it registers an entity file, builds parameters from a query string (indent 0,
      // doctype omitted, ISO-8859-1 output) and transforms one file into another.
      HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString("transform=xml&indent=0&omitDoctype=yes&encoding=ISO-8859-1", "UTF-8");
      vTrsf.hTransform(new File("C:\\entitiesSourceXml.xml"), new File("C:\\entitiesResultXml.xml"), vParams);
    } catch (Exception e){
      e.printStackTrace();
    }
  }
}
