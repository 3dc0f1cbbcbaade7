package eu.velvevo.modeling.odstyle;

import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.src.ISrcContent;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Feuille de style bureautique (odStyle) : un document OpenDocument modèle dont on lit content.xml et styles.xml
 * (DOM modifiables, réécrits dans le document produit) et les blocs : les sections nommées (text:section text:name) du
 * corps de content.xml, que la mise en page reprend par leur nom.
 */
public class OdStyle {

  public static final String NS_OFFICE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
  public static final String NS_TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";

  public static final String ODPATH_CONTENT = "content.xml";
  public static final String ODPATH_STYLES = "styles.xml";

  /**
   * Bloc nommé du modèle.
   */
  public static class Block {
    protected String fName;
    protected Element fBlockContent;

    public Block(String pName, Element pBlockContent) {
      fName = pName;
      fBlockContent = pBlockContent;
    }

    public String getName() {
      return fName;
    }

    /** L'élément du bloc (la section) dans le document content.xml du modèle. */
    public Element getBlockContent() {
      return fBlockContent;
    }
  }

  protected Document fContentDoc = null;

  protected Document fStyleDoc = null;

  /**
   * Insertion order keeps the blocks in document order.
   */
  protected Map<String, Block> fBlocks = new LinkedHashMap<String, Block>();

  /**
   * Lit content.xml, styles.xml et les blocs du document modèle pOdFile.
   */
  public void initOdStyle(OdFile pOdFile) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness getNamespaceURI and getLocalName return null, so neither
    // office:body nor any section would ever match.
    vFactory.setNamespaceAware(true);
    DocumentBuilder vBuilder = vFactory.newDocumentBuilder();
    fContentDoc = xParse(vBuilder, pOdFile, ODPATH_CONTENT);
    fStyleDoc = xParse(vBuilder, pOdFile, ODPATH_STYLES);
    // Cleared so that a second call neither keeps the old blocks nor reports them as duplicates.
    fBlocks.clear();
    // Only office:body children of the root are scanned; sections in styles.xml never become
    // blocks.
    for (Node vBody = fContentDoc.getDocumentElement().getFirstChild(); vBody != null; vBody = vBody.getNextSibling()) {
      if (vBody.getNodeType() == Node.ELEMENT_NODE && NS_OFFICE.equals(vBody.getNamespaceURI()) && "body".equals(vBody.getLocalName())) {
        xIndexBlocks((Element) vBody);
      }
    }
  }

  public Document getContentDoc() {
    return fContentDoc;
  }

  public Document getStyleDoc() {
    return fStyleDoc;
  }

  /** Blocs du modèle, par nom, dans l'ordre du document. */
  public Map<String, Block> getBlocks() {
    return fBlocks;
  }

  protected Document xParse(DocumentBuilder pBuilder, OdFile pOdFile, String pOdPath) throws Exception {
    ISrcContent vEntry = pOdFile.getSourceEntry(pOdPath);
    if (vEntry == null) throw new Exception("Entry '" + pOdPath + "' is missing in the odStyle document.");
    InputStream vIn = vEntry.newInputStream(true);
    try {
      return pBuilder.parse(vIn);
    } finally {
      // Closed even when parsing fails.
      vIn.close();
    }
  }

  /** Une section nommée est un bloc ; une section dans un bloc appartient à ce bloc. */
  protected void xIndexBlocks(Element pElt) throws Exception {
    for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
      if (vNode.getNodeType() != Node.ELEMENT_NODE) continue;
      Element vElt = (Element) vNode;
      // A named section is indexed and not descended into, so sections nested in it stay part of
      // that block; unnamed sections and other elements are searched recursively.
      if (NS_TEXT.equals(vElt.getNamespaceURI()) && "section".equals(vElt.getLocalName()) && vElt.hasAttributeNS(NS_TEXT, "name")) {
        String vName = vElt.getAttributeNS(NS_TEXT, "name");
        // Names must be unique across the whole body, at any depth; the second occurrence throws.
        if (fBlocks.put(vName, new Block(vName, vElt)) != null) throw new Exception("Duplicate block in odStyle : " + vName);
      } else {
        xIndexBlocks(vElt);
      }
    }
  }
}
