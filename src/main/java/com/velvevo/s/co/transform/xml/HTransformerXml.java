/*
 * Re-parses an XML file or stream with a pooled SAX reader and writes it back through Xerces's
 * XMLSerializer, which gets the parse events as they arrive. Request parameters set the encoding,
 * indent, XML declaration and doctype. Entity files registered with wSetProperty("entities") are
 * loaded once per instance into a GeneralEntitiesMap and offered as the external DTD subset
 * through XDefaultEntities, so a source can use those entities without declaring them. With
 * forceDoctype=yes, the source's DTD events and declarations are kept from the serializer.
 */
package com.velvevo.s.co.transform.xml;

import com.velvevo.entitymap.GeneralEntitiesMap;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.EntityResolver2;
import org.xml.sax.ext.LexicalHandler;

public class HTransformerXml extends HTransformer {

  /**
   * Passes every lexical event to fDest except startDTD and endDTD, which it drops, so the
   * serializer sees no DTD boundaries from the source.
   */
  public static class XLexicalHandlerWithOutDtd implements LexicalHandler {

    /**
     * Must not be null, since every forwarded event calls it.
     */
    LexicalHandler fDest = null;

    public XLexicalHandlerWithOutDtd(LexicalHandler pDest) {
      fDest = pDest;
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
      fDest.comment(ch, start, length);
    }

    public void endCDATA() throws SAXException {
      fDest.endCDATA();
    }

    public void endDTD() throws SAXException {
    }

    public void endEntity(String name) throws SAXException {
      fDest.endEntity(name);
    }

    public void startCDATA() throws SAXException {
      fDest.startCDATA();
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    public void startEntity(String name) throws SAXException {
      fDest.startEntity(name);
    }
  }

  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // Taken from the pool before the try and handed back in finally on every path.
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    InputStream vInput = null;
    OutputStream vResult = null;
    try {
      // Must run before parse so that the entity resolver is in place when the DTD is read.
      xAddEntities(vXmlReader);
      if (pSrc instanceof InputStream) {
        vInput = (InputStream) pSrc;
      } else {
        File vSrc = (File) pSrc;
        // A directory stands for the file of the same name inside it, so "doc" reads "doc/doc".
        if (vSrc.isDirectory()) {
          vSrc = new File(vSrc, vSrc.getName());
        }
        vInput = new FileInputStream(vSrc);
      }
      if (pRes instanceof OutputStream) {
        vResult = (OutputStream) pRes;
      } else {
        vResult = new FileOutputStream((File) pRes);
      }
      XMLSerializer vSer = new XMLSerializer(vResult, xCreateOuputFormat(pParams));
      boolean vForceDocType = false;
      String vVal = pParams.hGetValueParam(PARAM_FORCE_DOCTYPE);
      // Only the exact, case-sensitive value "yes" forces the doctype.
      if ((vVal != null) && ("yes".equals(vVal))) {
        vForceDocType = true;
      }
      vXmlReader.setContentHandler(vSer);
      if (vForceDocType) {
        // No declaration handler is set on this path, so the source's DTD declarations, like its
        // DTD start and end, do not reach the serializer.
        vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", new XLexicalHandlerWithOutDtd(vSer));
      } else {
        // Default path: the serializer gets the declarations and every lexical event, including
        // comments and CDATA bounds.
        vXmlReader.setProperty("http://xml.org/sax/properties/declaration-handler", vSer);
        vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vSer);
      }
      vXmlReader.parse(new InputSource(vInput));
    } catch (Exception e) {
      // The input is closed here only on failure. This method closes only an output file it opened.
      if (vInput != null) vInput.close();
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation XML.");
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
      if (vResult != null && !(pRes instanceof OutputStream)) vResult.close();
    }
  }

  /**
   * Starts from XML, UTF-8 and indenting on, and each parameter overrides only when present.
   * Indent uses the parsed number, or 4 when the value is not an integer: "indent=2" gives 2,
   * "indent=x" gives 4, and no parameter keeps the format's own indent. The omit flags need the
   * exact value "yes". A doctype is set when either the public or the system id is given, and the
   * missing one is passed as null.
   */
  public static OutputFormat xCreateOuputFormat(HTransformParams pParams) {
    OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", true);
    String vVal = pParams.hGetValueParam(PARAM_ENCODING);
    if (vVal != null) {
      vOutputFormat.setEncoding(vVal);
    }
    vVal = pParams.hGetValueParam(PARAM_INDENT);
    if (vVal != null) {
      int vIndent = 4;
      try {
        vIndent = Integer.parseInt(vVal);
      } catch (Exception e) {
      }
      vOutputFormat.setIndent(vIndent);
    }
    vVal = pParams.hGetValueParam(PARAM_OMIT_XML_DECLARATION);
    if ((vVal != null) && (VALUE_YES.equals(vVal))) {
      vOutputFormat.setOmitXMLDeclaration(true);
    }
    vVal = pParams.hGetValueParam(PARAM_OMIT_DOCTYPE);
    if ((vVal != null) && (VALUE_YES.equals(vVal))) {
      vOutputFormat.setOmitDocumentType(true);
    }
    vVal = pParams.hGetValueParam(PARAM_DOCTYPE_PUBLIC);
    String vVal2 = pParams.hGetValueParam(PARAM_DOCTYPE_SYSTEM);
    if ((vVal != null) || (vVal2 != null)) {
      vOutputFormat.setDoctype(vVal, vVal2);
    }
    return vOutputFormat;
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vMime = pParams.hGetValueParam(PARAM_MIME_TYPE);
    if (vMime != null) {
      return vMime;
    }
    return "text/xml";
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    if (vExt != null) {
      return vExt;
    }
    return ".xml";
  }

  /**
   * Names of the request parameters read through HTransformParams.
   */
  public static final String PARAM_ENCODING              = "encoding";
  public static final String PARAM_INDENT                = "indent";
  public static final String PARAM_OMIT_XML_DECLARATION  = "omitXmlDeclaration";
  public static final String PARAM_FORCE_DOCTYPE         = "forceDoctype";
  public static final String PARAM_DOCTYPE_SYSTEM        = "doctypeSystem";
  public static final String PARAM_DOCTYPE_PUBLIC        = "doctypePublic";
  public static final String PARAM_OMIT_DOCTYPE          = "omitDoctype";

  /**
   * Override the fixed "text/xml" and ".xml" results of hGetMimeType and hGetFileExtension.
   */
  public static final String PARAM_FILE_EXTENSION        = "fileExt";
  public static final String PARAM_MIME_TYPE             = "mimeType";

  public static final String VALUE_YES                   = "yes";

  // Gestion des entités
  protected List             fListEntitiesUrl            = null;
  /**
   * Null until the first transform that finds registered URLs, then kept for the life of the
   * instance. If a readMap call throws, fEntities is already set, so later calls reuse what was
   * read and do not try again.
   */
  protected GeneralEntitiesMap fEntities                 = null;

  /**
   * The entity maps are read once, on the first call after URLs are registered, and reused
   * afterwards. URLs added after that load are not read. The parser (Xerces, SAX2 EntityResolver2)
   * takes them as the external DTD subset of documents that declare none.
   */
  protected void xAddEntities(XMLReader pReader) throws Exception {
    if (fEntities == null && fListEntitiesUrl != null) {
      if (fEntities == null) fEntities = new GeneralEntitiesMap();
      for (int i = 0; i < fListEntitiesUrl.size(); i++) {
        // Maps are read in registration order into one GeneralEntitiesMap, and a URL added twice
        // is read twice.
        fEntities.readMap(((URL) fListEntitiesUrl.get(i)).openStream());
      }
    }
    // A new resolver is built on each call, so the declaration text is rebuilt from the whole map
    // each time.
    if (fEntities != null) pReader.setEntityResolver(new XDefaultEntities(fEntities));
  }

  /**
   * Declares the entities of the map (<!ENTITY name "value">) as the external subset of a document
   * without one. The map holds replacement texts (char references already read): the characters
   * that the literal would interpret are written as char references, so each replacement text is
   * the map's value, parsed where the entity is called (as in XML).
   */
  public static class XDefaultEntities implements EntityResolver2 {
    /**
     * Built once in the constructor and served unchanged to every document.
     */
    protected final String fDecls;

    public XDefaultEntities(GeneralEntitiesMap pEntities) {
      StringBuilder vDecls = new StringBuilder();
      for (java.util.Map.Entry<String, String> vEntry : pEntities.entrySet()) {
        vDecls.append("<!ENTITY ").append(vEntry.getKey()).append(" \"");
        for (char vChar : vEntry.getValue().toCharArray()) {
          // Example: the value a&b"c is written as a&#38;b&#34;c, so the literal keeps the map's
          // characters. Entity names are written as they stand.
          if (vChar == '&' || vChar == '"' || vChar == '%') vDecls.append("&#").append((int) vChar).append(';');
          else vDecls.append(vChar);
        }
        vDecls.append("\">\n");
      }
      fDecls = vDecls.toString();
    }

    public InputSource getExternalSubset(String pName, String pBaseURI) {
      // Returns a fresh reader each time because a parse consumes it. The name and base URI are
      // not used.
      return new InputSource(new java.io.StringReader(fDecls));
    }

    public InputSource resolveEntity(String pName, String pPublicId, String pBaseURI, String pSystemId) {
      // Returning null leaves external entities to the parser's default resolution.
      return null;
    }

    public InputSource resolveEntity(String pPublicId, String pSystemId) {
      return null;
    }
  }

  // nouvelle entité
  public void wSetProperty(String pKey, URL pUrl) {
    // Keys other than "entities" are ignored, and the list is created on first use.
    if (pKey.equals("entities")) {
      if (fListEntitiesUrl == null) fListEntitiesUrl = new ArrayList(3);
      fListEntitiesUrl.add(pUrl);
    }
  }

  ////// TEST
  public static void main(String[] pArgs) {
    // Manual run: registers one entity file, builds parameters from a query string (indent 0,
    // doctype omitted, ISO-8859-1 output) and transforms one file into another.
    try {
      HTransformerXml vTrsf = new HTransformerXml();
      vTrsf.wSetProperty("entities", new URL("file:///C:/entities.properties"));
      HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString("transform=xml&indent=0&omitDoctype=yes&encoding=ISO-8859-1", "UTF-8");
      vTrsf.hTransform(new File("C:\\entitiesSourceXml.xml"), new File("C:\\entitiesResultXml.xml"), vParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
