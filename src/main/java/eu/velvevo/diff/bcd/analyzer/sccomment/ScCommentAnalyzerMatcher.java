/*
 * Recognises comment nodes whose text is itself a comment element in the comment namespace. It
 * first does a cheap prefix check, then parses the text into a DOM with a pooled SAX reader. On
 * acceptance it leaves the DOM on the node under COMMENT_DOM, which ScCommentAnalyzer.initNode
 * later reads.
 */
package eu.velvevo.diff.bcd.analyzer.sccomment;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.bcd.config.IDiffCustomAnalyzerMatcher;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.StringReader;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Détecte un commentaire SCENARI (balise &lt;comment&gt;) et construit le document Xalan par la même occasion
 */
public class ScCommentAnalyzerMatcher implements IDiffCustomAnalyzerMatcher {

  public static final String COMMENT_DOM = "commentDom";

  @Override
  public boolean isMatch(IDiffNode pNode) {
    if (pNode.getType() != Node.COMMENT_NODE) return false;
    String vVal = pNode.getValue();
    // The prefix test rejects most comments before any parsing is done.
    if (vVal == null || !vVal.startsWith("<comment ")) return false;
    // Test plus détaillé :
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
    InputSource vSaxSource = new InputSource();
    DocumentImpl vDoc = new DocumentImpl(256);
    try {
      vSaxSource.setCharacterStream(new StringReader(vVal));
      StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
      vXmlReader.setContentHandler(vContentHandler);
      // The builder is also registered as the lexical handler so that it receives lexical events
      // such as comments and CDATA.
      vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
      vXmlReader.parse(vSaxSource);

    } catch (Exception e) {
      // Any parse failure is swallowed and simply means no match.
      LogMgr.removeException(e);
      vDoc = null;
    } finally {
      // The reader goes back to the pool whether or not parsing failed.
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
    }
    // The node is accepted, and its DOM kept on it, only when the root element matches the comment
    // name and namespace constants.
    if (vDoc != null && vDoc.getDocumentElement().getLocalName() == ScCommentAnalyzer.TAG_COMMENT
        && vDoc.getDocumentElement().getNamespaceURI() == ScCommentAnalyzer.COMMENT_NS) {
      pNode.setData(COMMENT_DOM, vDoc);
      return true;
    }
    return false;
  }

  @Override
  public void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) {
    // Rien
  }

}
