/*
 * Turns source code into marked-up text by running a code parser over it and writing each parsed
 * line and token through an XML writer. hTransform takes the code text from the content parameter,
 * from an XPath over the source's DOM, or from the whole source read as text. It then wraps the
 * result target as an Appendable. The outputFormat parameter picks ToXmlHandler, which emits ln
 * elements and elements named after styles, or ToHtmlHandler, which emits CodeMirror-style div,
 * pre and span markup. Both handlers get tab expansion from ToXmlHandlerBase and keep per-run
 * state, so a new handler is built for each transform.
 */
package eu.velvevo.transform.codeparser;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPathAPI;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.transform.codeparser.jre.NativeCodeParser;
import eu.velvevo.transform.util.TransformUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;

import org.w3c.dom.Document;

public class TransformerCodeParser extends HTransformer {

  public static final String PARAM_SRC_MIME_TYPE = "srcMimeType";

  public static final String PARAM_CONTENT = "content";

  public static final String PARAM_XPATH = "xpath";

  public static final String PARAM_XPATHNS = "xpathNs";

  public static final String PARAM_MAXLINES = "maxLines";

  public static final String PARAM_REPLACETABS = "replaceTabs";

  public static final String PARAM_SRCENCODING = "srcEncoding";

  public static final String PARAM_OUTPUTFORMAT = "outputFormat";

  public static final String OUTPUTFORMAT_XML = "xml";

  public static final String OUTPUTFORMAT_CMHTML = "cmHtml";

  public static final String OUTPUTFORMAT_CMHTML_NS = "cmHtmlNs";

  public static final String OUTPUTFORMAT_CMHTMLLINENO = "cmHtmlLineNo";

  public static final String PARAM_PARSEROPTIONS = "parserOptions";

  public static final String PARAM_CMMODEURI = "cmModeUri";

  public static final String PARAM_FILE_EXTENSION = "fileExt";

  /**
   * Parser used by hTransform for every output format; it is protected and non-final, so
   * subclasses can assign another ICodeParser.
   */
  protected ICodeParser fParser = new NativeCodeParser();

  public TransformerCodeParser() {
  }

  /**
   * Holds the writer and tab-expansion state shared by both handlers; if init is never called,
   * tabs pass through unchanged because the count stays 0.
   */
  protected static abstract class ToXmlHandlerBase implements ICodeHandler {
    protected IXmlWriter fWriter;

    /**
     * Number of spaces written for each tab; 0 or less writes tabs as they are.
     */
    protected int fReplaceTabWithSpaces = 0;

    /**
     * One-character buffer reused for each non-tab character, so writeText needs no new array per
     * character.
     */
    protected char[] fChar;

    /**
     * Run of spaces, exactly fReplaceTabWithSpaces long, written in place of each tab.
     */
    protected char[] fTab;

    public ToXmlHandlerBase() {
    }

    /**
     * With a replacement count of 2, "a\tb" is written as "a", then two spaces, then "b", one
     * writer call per character or tab.
     */
    protected void writeText(String pText) throws Exception {
      if (this.fReplaceTabWithSpaces <= 0) {
        this.fWriter.writeText(pText);
      } else {
        for (int i = 0; i < pText.length(); i++) {
          this.fChar[0] = pText.charAt(i);
          switch (this.fChar[0]) {
          case '\t':
            this.fWriter.writeText(this.fTab, 0, this.fReplaceTabWithSpaces);
            break;
          default:
            this.fWriter.writeText(this.fChar, 0, 1);
            break;
          }
        }
      }
    }

    /**
     * Reads replaceTabs; a non-numeric value throws NumberFormatException, and the buffers are
     * allocated only for a positive count. It returns this so hTransform can chain it onto the
     * constructor.
     */
    public ToXmlHandlerBase init(HTransformParams pParams) {
      String vReplaceTabs = pParams.hGetValueParam(PARAM_REPLACETABS);
      if (vReplaceTabs != null) {
        this.fReplaceTabWithSpaces = Integer.parseInt(vReplaceTabs);
        if (this.fReplaceTabWithSpaces > 0) {
          this.fChar = new char[1];
          this.fTab = new char[this.fReplaceTabWithSpaces];
          for (int j = 0; j < this.fReplaceTabWithSpaces; j++) {
            this.fTab[j] = ' ';
          }
        }
      }
      return this;
    }
  }

  /**
   * Writes each line as an ln element and wraps styled tokens in elements named after their style
   * words.
   */
  protected static class ToXmlHandler extends ToXmlHandlerBase {

    public ToXmlHandler(IXmlWriter pFwriter) {
      super();
      this.fWriter = pFwriter;
    }

    public void startLine() {
      try {
        this.fWriter.writeOpenTag("ln");
      } catch (Exception e) {
        // ICodeHandler methods declare no checked exceptions, so writer failures are wrapped in an
        // unchecked TunneledException to reach the caller of parseCode.
        throw TunneledException.wrap(e);
      }
    }

    /**
     * A null style writes bare text, a single-word style writes one element, and a space-separated
     * style goes to printMultiStyle for nested elements.
     */
    public void token(String pText, String pStyle) {
      try {
        if (pStyle == null) {
          writeText(pText);
        } else {
          int vSp = pStyle.indexOf(' ');
          if (vSp < 0) {
            this.fWriter.writeOpenTag(pStyle);
            writeText(pText);
            this.fWriter.writeCloseTag(pStyle);
          } else {
            printMultiStyle(pText, pStyle, 0, vSp);
          }
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Opens one element per style word, recursing for each further space; for "keyword def" it
     * writes keyword, then def, then the text, then closes def and keyword. Because each level
     * closes its own tag after the recursive call returns, tags close in reverse order.
     */
    protected void printMultiStyle(String pText, String pStyle, int pFirstChar, int pNextSp) throws Exception {
      String vTag = pStyle.substring(pFirstChar, pNextSp);
      this.fWriter.writeOpenTag(vTag);
      int vNextChar = pNextSp;
      // Steps past the space at pNextSp and any run of further spaces, so "a  b" yields tags a and
      // b with no empty tag between them.
      do
        vNextChar++;
      while (vNextChar < pStyle.length() && pStyle.charAt(vNextChar) == ' ');
      int vNextSp = pStyle.indexOf(' ', vNextChar);
      // vNextChar is at least 1 here, so the search gives either -1 or a positive index, and "> 0"
      // means another space was found.
      if (vNextSp > 0) {
        printMultiStyle(pText, pStyle, vNextChar, vNextSp);
      } else {
        // A style ending in spaces, such as "a ", leaves vNextChar at the end, so the text goes
        // directly inside the last opened tag.
        if (vNextChar < pStyle.length()) {
          String vTag2 = pStyle.substring(vNextChar);
          this.fWriter.writeOpenTag(vTag2);
          writeText(pText);
          this.fWriter.writeCloseTag(vTag2);
        } else {
          writeText(pText);
        }
      }
      this.fWriter.writeCloseTag(vTag);
    }

    public void endLine() {
      try {
        this.fWriter.writeCloseTag("ln");
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }

  /**
   * Emits CodeMirror-style markup: a div per line, an optional line-number div, and span elements
   * with cm- classes for styled tokens.
   */
  protected static class ToHtmlHandler extends ToXmlHandlerBase {
    /**
     * -1 turns line numbers off; 0 turns them on, and the pre-increment in startLine makes the
     * first line show 1.
     */
    protected int fLineNumber;

    public ToHtmlHandler(IXmlWriter pFwriter, boolean pAddLineNumber) {
      super();
      this.fWriter = pFwriter;
      this.fLineNumber = pAddLineNumber ? 0 : -1;
    }

    /**
     * Opens the line div and its pre, with the number div placed before the pre; endLine closes
     * pre and then div to match.
     */
    public void startLine() {
      try {
        this.fWriter.writeStartTag("div");
        this.fWriter.writeAttribute("class", "CodeMirror-line");
        this.fWriter.writeEndOpenTag();

        if (this.fLineNumber >= 0) {
          this.fWriter.writeStartTag("div");
          this.fWriter.writeAttribute("class", "CodeMirror-linenumber");
          this.fWriter.writeEndOpenTag();
          this.fWriter.writeText(Integer.toString(++this.fLineNumber));
          this.fWriter.writeCloseTag("div");
        }

        this.fWriter.writeOpenTag("pre");

      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Each space-separated style word becomes a class with a "cm-" prefix: "keyword def" gives
     * "cm-keyword cm-def", and a single word "string" takes the else branch as "cm-string".
     */
    public void token(String pText, String pStyle) {
      try {
        if (pStyle == null) {
          writeText(pText);
        } else {
          this.fWriter.writeStartTag("span");
          // indexOf returns -1 when there is no space, so vNextWord is 0 only for a single-word
          // style.
          int vNextWord = pStyle.indexOf(' ') + 1;
          if (vNextWord > 0) {
            StringBuilder vSb = new StringBuilder(pStyle.length() + 12);
            // A leading space gives vNextWord 1, so there is no first word and the class starts
            // with the next word.
            if (vNextWord > 1) {
              vSb.append("cm-");
              vSb.append(pStyle, 0, vNextWord - 1);
            }
            while (true) {
              int vSp2 = pStyle.indexOf(' ', vNextWord);
              if (vSp2 < 0) {
                if (vSb.length() > 0) {
                  vSb.append(' ');
                }
                vSb.append("cm-");
                vSb.append(pStyle, vNextWord, pStyle.length());
                break;
              } else {
                // An empty word between two adjacent spaces is skipped: for "a  b", index 2 equals
                // the next space, so only cm-a and cm-b are added.
                if (vNextWord < vSp2) {
                  if (vSb.length() > 0) {
                    vSb.append(' ');
                  }
                  vSb.append("cm-");
                  vSb.append(pStyle, vNextWord, vSp2);
                }
                vNextWord = vSp2 + 1;
                if (vNextWord <= 0)
                  break;
              }
            }
            this.fWriter.writeAttribute("class", vSb);
          } else {
            this.fWriter.writeAttribute("class", "cm-" + pStyle);
          }
          this.fWriter.writeEndOpenTag();

          writeText(pText);

          this.fWriter.writeCloseTag("span");
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    public void endLine() {
      try {
        this.fWriter.writeCloseTag("pre");
        this.fWriter.writeCloseTag("div");
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  }

  protected static final SaxAttributes EMPTY_ATTRS = new SaxAttributes(0);

  /**
   * Accepts source nodes, files and input streams, including their subclasses.
   */
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return (ISrcNode.class.isAssignableFrom(pClassSrc)) || (File.class.isAssignableFrom(pClassSrc)) || (InputStream.class.isAssignableFrom(pClassSrc));
  }

  /**
   * Accepts files, output streams or any Appendable as the target.
   */
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Appendable.class.isAssignableFrom(pClassRes);
  }

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    String vMime = pParams.hGetValueParam(PARAM_SRC_MIME_TYPE);
    String vJsonOptions = pParams.hGetValueParam(PARAM_PARSEROPTIONS);
    URI vMode = null;
    String vCustomMode = pParams.hGetValueParam(PARAM_CMMODEURI);
    // A malformed cmModeUri throws URISyntaxException before any output is written.
    if (vCustomMode != null) {
      vMode = new URI(vCustomMode);
    }
    String vSrcCode = pParams.hGetValueParam(PARAM_CONTENT);
    // The content parameter takes precedence; the source object is only read when content is
    // absent.
    if (vSrcCode == null) {
      String vXPath = pParams.hGetValueParam(PARAM_XPATH);
      // The XPath is evaluated against the source's DOM using prefixes declared in xpathNs, and
      // the string value of the result becomes the code.
      if (vXPath != null) {
        PrefixResolverStatic vResolver = new PrefixResolverStatic();
        String vNs = pParams.hGetValueParam(PARAM_XPATHNS);
        if (vNs != null) {
          vResolver.parseNsDecl(vNs);
        }
        Document vDoc = TransformUtils.getDomFromSrc(pSrc);
        XObject vResult = XPathAPI.eval(vDoc, vXPath, vResolver);
        vSrcCode = vResult.str();
      } else {
        vSrcCode = TransformUtils.getStringFromSrc(pSrc, xGetSrcEncoding(pParams));
      }
    }
    String vMaxLines = pParams.hGetValueParam(PARAM_MAXLINES);
    // -1 is passed to the parser when maxLines is absent or empty; a non-numeric value throws
    // NumberFormatException out of hTransform.
    long vLineCount = -1;
    if (vMaxLines != null && vMaxLines.length() > 0) {
      try {
        vLineCount = Long.valueOf(vMaxLines);
      } catch (Throwable e) {
        throw e;
      }
    }

    Appendable vOut;
    // Appendable is checked first, so a target that is both an OutputStream and an Appendable,
    // such as a PrintStream, is used directly without a UTF-8 wrapper.
    if (pRes instanceof Appendable) {
      vOut = (Appendable) pRes;
    } else if (pRes instanceof File) {
      vOut = new OutputStreamWriter(new FileOutputStream((File) pRes), "UTF-8");
    } else if (pRes instanceof OutputStream) {
      vOut = new OutputStreamWriter((OutputStream) pRes, "UTF-8");
    } else {
      throw new ScException("Res type unknwon !");
    }

    String vOutputF = pParams.hGetValueParam(PARAM_OUTPUTFORMAT);
    // A null or "xml" format takes the XML branch; only the three CodeMirror names are accepted
    // otherwise, and any other value throws ScException.
    if (vOutputF != null && !vOutputF.equals(OUTPUTFORMAT_XML)) {
      if (vOutputF.equals(OUTPUTFORMAT_CMHTML) || vOutputF.equals(OUTPUTFORMAT_CMHTML_NS) || vOutputF.equals(OUTPUTFORMAT_CMHTMLLINENO)) {
        IXmlWriter vXmlWriter = new XmlWriterAppendable(vOut);
        try {
          vXmlWriter.writeStartTag("div");
          // Only cmHtmlNs declares the XHTML namespace on the outer div.
          if (vOutputF.equals(OUTPUTFORMAT_CMHTML_NS)) {
            vXmlWriter.writeAttribute("xmlns", "http://www.w3.org/1999/xhtml");
          }
          vXmlWriter.writeAttribute("class", "CodeMirror-static cm-s-default");
          vXmlWriter.writeAttribute("data-lang", vMime);
          vXmlWriter.writeEndOpenTag();

          vXmlWriter.writeStartTag("div");
          vXmlWriter.writeAttribute("class", "CodeMirror-code");
          vXmlWriter.writeEndOpenTag();

          // Line numbers are on only for cmHtmlLineNo, and init applies the replaceTabs setting to
          // the new handler.
          this.fParser.parseCode(vSrcCode, new ToHtmlHandler(vXmlWriter, vOutputF.equals(OUTPUTFORMAT_CMHTMLLINENO)).init(pParams), vMime, vJsonOptions, vMode, vLineCount);

          vXmlWriter.writeCloseTag("div");
          vXmlWriter.writeCloseTag("div");
        } finally {
          vXmlWriter.close();
        }
      } else {
        throw new ScException("Unkown outputFormat : " + vOutputF);
      }
    } else {
      IXmlWriter vXmlWriter = new XmlWriterAppendable(vOut);
      try {
        // The XML output root is a code element whose type attribute holds the source MIME type.
        vXmlWriter.writeStartTag("code");
        vXmlWriter.writeAttribute("type", vMime);
        vXmlWriter.writeEndOpenTag();

        this.fParser.parseCode(vSrcCode, new ToXmlHandler(vXmlWriter).init(pParams), vMime, vJsonOptions, vMode, vLineCount);

        vXmlWriter.writeCloseTag("code");
      } finally {
        vXmlWriter.close();
      }
    }
  }

  /**
   * Any non-null format other than "xml" reports XHTML, including names that hTransform would
   * reject.
   */
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_OUTPUTFORMAT);
    if (vFormat != null && !vFormat.equals(OUTPUTFORMAT_XML)) {
      return "application/xhtml+xml";
    } else {
      return "text/xml";
    }
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    // Defaults to ".xml" whatever the output format is.
    return vExt != null ? vExt : ".xml";
  }

  /**
   * An absent or empty srcEncoding falls back to UTF-8 when the source is read as text.
   */
  protected String xGetSrcEncoding(HTransformParams pParams) throws Exception {
    String vSrcEnc = pParams.hGetValueParam(PARAM_SRCENCODING);
    if (vSrcEnc != null && vSrcEnc.length() > 0)
      return vSrcEnc;
    else
      return "UTF-8";
  }

}
