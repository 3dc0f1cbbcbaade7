/*
 * Converts a LaTeX math string into a MathML tree of the form math > mstyle > content, either as
 * DOM elements or as serialized XML. A static symbol table is loaded once from the symbols.xml
 * resource by a SAX handler into Symbol objects, sorted by their input text, and must be loaded
 * (initSymbols) before any parsing. Parsing is recursive descent over a StringIterator cursor:
 * parseExpr collects a sequence of parseIExpr results, parseIExpr adds infix operators and
 * sub/superscripts around parseSExpr, and parseSExpr turns one symbol and its arguments into an
 * element. getSymbolAndMove is the single tokenizer under all three, and some symbol kinds rewrite
 * the input text in place before parsing continues.
 */
package com.velvevo.s.co.transform.latex;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instances hold only the colour and font-family settings; the symbol table is static and shared
 * by every instance.
 */
public class Latex2MathML {

   // tag names
   public static final int CONST = 0,
               // const,tag,output
               UNARY = CONST + 1,
               // unary,tag,input,(output or codes)
               BINARY = UNARY + 1,
               // binary,tag,input,output
               INFIX = BINARY + 1,
               // inline,tag,input,output
               LEFTBRACKET = INFIX + 1,
               // left,tag,input,output
               RIGHTBRACKET = LEFTBRACKET + 1,
               // right,tag,input,output
               SPACE = RIGHTBRACKET + 1,
               // space,tag,input,output
               UNDEROVER = SPACE + 1,
               // underover,tag,input,output
               DEFINITION = UNDEROVER + 1,
               // definition,tag,input,output
               TEXT = DEFINITION + 2,
               // tag,output
               BIG = TEXT + 1,
               // tag,output
               LONG = BIG + 1,
               // tag,output
               STRETCHY = LONG + 1,
               // tag,output
               MATRIX = STRETCHY + 1;
   // tag,output
   public static final String
            MATHML_NS = "http://www.w3.org/1998/Math/MathML";

   /**
    * One table entry, built by SymbolHandler from an XML element, or made on the fly by
    * getSymbolAndMove for a single character that matches no entry.
    */
   public static class Symbol {
      public Symbol(int pType) {
         fType = pType;
      }

      /**
       * One of the kind codes declared above, chosen by the XML element name.
       */
      int fType;
      /**
       * LaTeX text the entry matches; every loaded entry needs a non-null, non-empty value,
       * because sorting calls compareTo on it and the search calls charAt(0).
       */
      String fInput = null;
      /**
       * Name of the MathML element the output is wrapped in.
       */
      String fTag = null;
      /**
       * Text placed inside the element; for DEFINITION it is the text spliced into the input, and
       * parseExpr ends a sequence at any symbol whose output is empty.
       */
      String fOutput = null;

      /**
       * Attribute name and value copied onto the result by UNARY and SPACE; BIG and STRETCHY use
       * fAtVal alone as a size.
       */
      String fAtName = null;
      String fAtVal = null;

      /**
       * Looked up by code point, so letter A takes the first code point and Z the twenty-sixth; a
       * shorter string makes offsetByCodePoints throw for the letters past its end.
       */
      String fCodes = null; // replacement characters for the letters A to Z

      /**
       * A function-like unary that is emitted bare when a script or comma follows, and otherwise
       * as an mrow of the name and its argument.
       */
      boolean fFunc = false;
      /**
       * Marks accents, which put the output as an mo over or under the argument.
       */
      boolean fAcc = false;
      /**
       * Suppresses output of a bracket; also set during parsing on the symbol read for "." after
       * \left or \right.
       */
      boolean fInvisible = false;
   }

   /**
    * SAX handler that turns each recognised element into a Symbol in document order; elements with
    * other names, such as the root, add nothing.
    */
   public static class SymbolHandler extends DefaultHandler {
      /**
       * Raw list of Symbol, later copied to an array and sorted by initSymbols.
       */
      public List fList = new ArrayList(250);

      /**
       * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
       */
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
         Symbol vSymbol = null;
         // const entries take only input, tag and output, with every flag left false.
         if (pQName.equals("const")) {
            vSymbol = new Symbol(Latex2MathML.CONST);
            vSymbol.fInput = pAttributes.getValue("input");
            vSymbol.fTag = pAttributes.getValue("tag");
            vSymbol.fOutput = pAttributes.getValue("output");
            fList.add(vSymbol);
         } else if (pQName.equals("unary")) {
            vSymbol = new Symbol(Latex2MathML.UNARY);
            vSymbol.fInput = pAttributes.getValue("input");
            vSymbol.fTag = pAttributes.getValue("tag");
            // When codes is given, output stays null and the argument's capital letters are
            // remapped instead.
            String vCodes = pAttributes.getValue("codes");
            if (vCodes != null) vSymbol.fCodes = vCodes;
            else vSymbol.fOutput = pAttributes.getValue("output");
            // getIndex only tests that the attribute is present, so func="" or func="false" still
            // set the flag.
            vSymbol.fFunc = pAttributes.getIndex("func") >= 0;
            vSymbol.fAcc = pAttributes.getIndex("acc") >= 0;
            vSymbol.fAtName = pAttributes.getValue("atname");
            vSymbol.fAtVal = pAttributes.getValue("atval");
            fList.add(vSymbol);
         } else {
            // All remaining kinds read the same attribute set, differing only in fType.
            if (pQName.equals("binary")) {
               vSymbol = new Symbol(Latex2MathML.BINARY);
            } else if (pQName.equals("infix")) {
               vSymbol = new Symbol(Latex2MathML.INFIX);
            } else if (pQName.equals("leftbracket")) {
               vSymbol = new Symbol(Latex2MathML.LEFTBRACKET);
            } else if (pQName.equals("rightbracket")) {
               vSymbol = new Symbol(Latex2MathML.RIGHTBRACKET);
            } else if (pQName.equals("space")) {
               vSymbol = new Symbol(Latex2MathML.SPACE);
            } else if (pQName.equals("underover")) {
               vSymbol = new Symbol(Latex2MathML.UNDEROVER);
            } else if (pQName.equals("definition")) {
               vSymbol = new Symbol(Latex2MathML.DEFINITION);
            } else if (pQName.equals("text")) {
               vSymbol = new Symbol(Latex2MathML.TEXT);
            } else if (pQName.equals("big")) {
               vSymbol = new Symbol(Latex2MathML.BIG);
            } else if (pQName.equals("long")) {
               vSymbol = new Symbol(Latex2MathML.LONG);
            } else if (pQName.equals("stretchy")) {
               vSymbol = new Symbol(Latex2MathML.STRETCHY);
            } else if (pQName.equals("matrix")) {
               vSymbol = new Symbol(Latex2MathML.MATRIX);
            }
            // Null here means the element name matched none of the kinds above, so nothing is
            // added.
            if (vSymbol != null) {
               vSymbol.fInput = pAttributes.getValue("input");
               vSymbol.fTag = pAttributes.getValue("tag");
               vSymbol.fOutput = pAttributes.getValue("output");
               vSymbol.fInvisible = pAttributes.getIndex("invisible") >= 0;
               vSymbol.fAtName = pAttributes.getValue("atname");
               vSymbol.fAtVal = pAttributes.getValue("atval");
               fList.add(vSymbol);
            }
         }
      }

   }

   /**
    * Cursor over a text that can be edited while it is read; valid positions run from 0 to fEnd,
    * and fEnd means past the end.
    */
   public static class StringIterator {
      // returned when the position is outside the text
      private static final char DONE = '\uffff';

      public StringIterator(String pText) {
         super();
         fText = pText;
         // Cached length, which must be refreshed after every change to fText.
         fEnd = pText.length();
      }

      private String fText;
      private int fEnd;
      /**
       * Starts at 0, the first character.
       */
      private int fPos;

      /**
       * Replaces the range from pOffsetStart up to, but not including, pOffsetEnd with pText and
       * moves the cursor to pOffsetStart, so the inserted text is read next; e.g. "ab\foo c" with
       * 2..6 replaced by "xyz" gives "abxyz c" with the cursor at 2. A null pText changes nothing,
       * not even the cursor.
       */
      public void replaceText(int pOffsetStart, int pOffsetEnd,
               String pText) {
         if (pText != null) {
            StringBuffer vBuf = new StringBuffer(pOffsetStart
                     + pText.length() + fEnd - pOffsetEnd);
            for (int i = 0; i < pOffsetStart; i++) {
               vBuf.append(fText.charAt(i));
            }
            for (int i = 0, l = pText.length(); i < l; i++) {
               vBuf.append(pText.charAt(i));
            }
            for (int i = pOffsetEnd; i < fEnd; i++) {
               vBuf.append(fText.charAt(i));
            }
            fText = vBuf.toString();
            fEnd = fText.length();
            setIndex(pOffsetStart);
         }
      }

      public char setIndex(int p) {
         // p equal to fEnd is allowed and parks the cursor at the end, where current returns DONE.
         if (p < 0 || p > fEnd) throw new IllegalArgumentException("Invalid index");
         fPos = p;
         return current();
      }

      public char current() {
         if (fPos >= 0 && fPos < fEnd) return fText.charAt(fPos);
         else
            return DONE;
      }

      /**
       * Moves forward and returns the new character; from the last character it parks at fEnd and
       * returns DONE, and further calls stay there.
       */
      public char next() {
         if (fPos < (fEnd - 1)) {
            fPos++;
            return fText.charAt(fPos);
         } else {
            fPos = fEnd;
            return DONE;
         }
      }

      /**
       * At position 0 it returns DONE without moving.
       */
      public char previous() {
         if (fPos > 0) {
            fPos--;
            return fText.charAt(fPos);
         } else
            return DONE;
      }

      public int getIndex() {
         return fPos;
      }

   }

   /**
    * @param args
    */
   public static void main(String[] args) {
      // Converts the first argument with the default output properties and prints it after the
      // echoed input.
      try {
         StringBuffer vBuffer = new StringBuffer();
         vBuffer.append("Latex expression : ").append(args[0]).append("\n");
         vBuffer.append(new Latex2MathML().transformAsXml(args[0], null).toString());
         System.out.println(vBuffer.toString());
      } catch (Exception e) {
         System.err.println("Could not read file: " + args[0]);
         e.printStackTrace();
      }
   }

   /**
    * Null until initSymbols succeeds; afterwards sorted by fInput and shared by all instances.
    */
   protected static Symbol[] sSymbols = null;

   /**
    * Static and synchronized so only one thread loads the table; later calls return at the null
    * check, and a failed load leaves the field null so the next call tries again.
    */
   protected static synchronized void initSymbols() throws Exception {
      if (sSymbols == null) {
         // Chargement des symboles depuis le fichier de paramétrage
         String vSymbolsFileName = "symbols.xml";
         // A relative name, resolved by Class.getResourceAsStream against this class's package.
         InputStream vSymbols = Latex2MathML.class.getResourceAsStream(vSymbolsFileName);
         if (vSymbols == null) throw new Exception(
                  "Symbols file '" + vSymbolsFileName + "' not found.");
         SymbolHandler vHandler = new SymbolHandler();
         try {
            SAXParser vParser = SAXParserFactory.newInstance().newSAXParser();
            // On essaie d'employer si possible le feature
            // non-validating, non-namespace aware
            // sinon, ça passe quand meme !
            try {
               // A parser may reject either feature; the failure is only printed and parsing goes
               // on with the parser's defaults.
               vParser.getXMLReader().setFeature(
                        "http://xml.org/sax/features/validation", false);
            } catch (SAXException e) {
               e.printStackTrace();
            }
            try {
               vParser.getXMLReader().setFeature(
                        "http://xml.org/sax/features/namespaces", false);
            } catch (SAXException e) {
               e.printStackTrace();
            }
            vParser.parse(vSymbols, vHandler);
         } finally {
            // Closes the stream whether or not parsing threw.
            vSymbols.close();
         }
         Symbol[] vSymbolsResult = (Symbol[]) vHandler.fList.toArray(new Symbol[vHandler.fList.size()]);
         // Sort symbols by input, as required by the search in getSymbolAndMove
         Arrays.sort(vSymbolsResult, new Comparator() {
            public int compare(Object pO1, Object pO2) {
               return ((Symbol) pO1).fInput.compareTo(((Symbol) pO2).fInput);
            }
         });

         sSymbols = vSymbolsResult;
      }
   }

   /**
    * Builds the tree in pDoc without attaching it; the caller must append the returned math
    * element, and pDoc must support namespaced elements.
    */
   public Element transformAsDom(String pLatexExpr, Document pDoc) throws Exception {
      initSymbols();
      
      Element vStyleElt = pDoc.createElementNS(MATHML_NS, "mstyle");
      // A null colour or font family leaves that attribute off; the font family defaults to serif.
      if (fColor != null) vStyleElt.setAttribute("mathcolor", fColor);
      if (fFontFamily != null) vStyleElt.setAttribute("fontfamily", fFontFamily);
      
      DocumentFragment vFrag = pDoc.createDocumentFragment();
      // Top-level parse expecting no closing bracket; a stray right bracket still ends it, is
      // emitted as an mo, and nothing after it is read.
      parseExpr(new StringIterator(pLatexExpr), false, false, vFrag);
      vStyleElt.appendChild(vFrag);
      
      // internalType only passes a marker from parseSExpr to parseIExpr and is stripped before
      // output.
      removeInternalAtts(vStyleElt);

      Element vRootElt = pDoc.createElementNS(MATHML_NS, "math");
      vRootElt.appendChild(vStyleElt);
     
      return vRootElt;
   }

   /**
    * Depth-first over element children only; text nodes are skipped.
    */
   protected void removeInternalAtts(Element pElt){
      if(pElt.hasAttribute("internalType"))pElt.removeAttribute("internalType");
      for(Node vCh = pElt.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()){
         if(vCh.getNodeType() == Node.ELEMENT_NODE)removeInternalAtts((Element)vCh);
      }
   }

   /**
    * Uses a fresh document per call and an identity Transformer; properties such as indent or
    * omit-xml-declaration override the serializer defaults.
    */
   public String transformAsXml(String pLatexExpr, Properties pOutputProperties) throws Exception {
      Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element vMathMl = transformAsDom(pLatexExpr, vDoc);
      vDoc.appendChild(vMathMl);
      Transformer vSerializer = TransformerFactory.newInstance().newTransformer();
      if (pOutputProperties != null) vSerializer.setOutputProperties(pOutputProperties);
      StringWriter vWriter = new StringWriter();
      vSerializer.transform(new DOMSource(vDoc), new StreamResult(vWriter));
      return vWriter.toString();
   }
   
   /**
    * Only trims characters up to U+0020 at both ends; nothing else is rewritten.
    */
   public String normalizeLatexExp(String pLatexExpr) throws Exception {
      return pLatexExpr.trim();
   }

   /**
    * Null means no mathcolor attribute is written.
    */
   protected String fColor = null;

   public String getColor() {
      return fColor;
   }

   public void setColor(String pColor) {
      fColor = pColor;
   }

   /**
    * Defaults to serif; set it to null to omit the fontfamily attribute.
    */
   protected String fFontFamily = "serif";

   public String getFontFamily() {
      return fFontFamily;
   }

   public void setFontFamily(String pFontFamily) {
      fFontFamily = pFontFamily;
   }

   /**
    * Skips every character up to U+0020, control characters included; DONE is above that, so the
    * loop stops at the end of text.
    */
   protected void removeBlanks(StringIterator pStr) {
      if (pStr.current() <= ' ') // remove blanks in input
         while (pStr.next() <= ' ');
   }

   /**
    * Reads the longest table entry that matches at the cursor and moves past it; with no match it
    * builds a one-character CONST. Returns null only when the text is exhausted after blanks.
    */
   protected Symbol getSymbolAndMove(StringIterator pStr) {
      removeBlanks(pStr);
      Symbol vResult = null;
      int vStartIdx = pStr.getIndex(), vPos;
      char vFirstChar = pStr.current();
      if (vFirstChar == StringIterator.DONE) { return null; }
      Symbol[] vSymbols = getSymbols();
      // Binary search for the first entry whose input starts with a character not below
      // vFirstChar: entries up to vMin start lower, entries from vIdxSymbol on start at or above
      // it; e.g. first characters a, b, b, c searched with 'b' end at index 1.
      int vMin = -1, vIdxSymbol = vSymbols.length;
      while (vMin + 1 < vIdxSymbol) {
         vPos = (vMin + vIdxSymbol) >> 1;
         String vInput = vSymbols[vPos].fInput;
         if (vInput.charAt(0) < vFirstChar) vMin = vPos;
         else
            vIdxSymbol = vPos;
      }
      // Scans forward from that index, comparing each input character by character against the
      // text and rewinding after every attempt.
      search: for (; vIdxSymbol < vSymbols.length; vIdxSymbol++) {
         char vInputC, vStrC;
         boolean vFullSucceed = true;
         String vInput = vSymbols[vIdxSymbol].fInput;
         for (vStrC = vFirstChar, vPos = 0; vPos < vInput.length(); vPos++) {
            vInputC = vInput.charAt(vPos);
            // As the array is sorted, an input character above the text character, or text ending
            // while the input goes on, means every later input sorts past the text too, so none
            // can match.
            if (vStrC == StringIterator.DONE || vInputC > vStrC) {
               // no following symbol can match
               pStr.setIndex(vStartIdx);
               break search;
            } else if (vInputC < vStrC) {
               pStr.setIndex(vStartIdx);
               vFullSucceed = false;
               break;
            } else {
               vStrC = pStr.next();
            }
         }
         // A prefix sorts before its extensions, so later full matches are longer; for "\left("
         // the entry "\le" matches first and "\left" replaces it.
         if (vFullSucceed) {
            // keep searching: a following symbol may give a longer match
            vResult = vSymbols[vIdxSymbol];
            pStr.setIndex(vStartIdx);
         }
      }
      // No entry matched: a digit becomes mn, an ASCII letter mi, anything else mo, e.g. "x" gives
      // an mi holding x; each such character is its own symbol.
      if (vResult == null) {
         vResult = new Symbol(CONST);
         vResult.fInput = vResult.fOutput = Character.toString(vFirstChar);
         pStr.next();
         vResult.fTag = ('0' <= vFirstChar && vFirstChar <= '9') ? "mn"
                  : ('A' <= vFirstChar && vFirstChar <= 'Z'
                           || 'a' <= vFirstChar && vFirstChar <= 'z' ? "mi" : "mo");
      } else {
         // Leaves the cursor just after the matched input.
         pStr.setIndex(vStartIdx + vResult.fInput.length());
      }
      return vResult;
   }

   /**
    * Peeks at the next symbol and restores the cursor, so nothing is consumed.
    */
   protected Symbol getSymbol(StringIterator pStr) {
      int vPos = pStr.getIndex();
      Symbol vResult = getSymbolAndMove(pStr);
      pStr.setIndex(vPos);
      return vResult;
   }

   /**
    * The parent must have an owner document, so a Document node cannot be passed here.
    */
   protected Element appendElt(Node pParent, String pNodeName) {
      return (Element) pParent.appendChild(pParent.getOwnerDocument().createElementNS(
               MATHML_NS, pNodeName));
   }

   /**
    * A DocumentFragment child moves its children into the new element and is left empty; a child
    * that already has a parent is moved out of it.
    */
   protected Element wrapWithElt(String pNodeName, Node pChild) {
      Element vResult = pChild.getOwnerDocument().createElementNS(MATHML_NS, pNodeName);
      vResult.appendChild(pChild);
      return vResult;
   }

   /**
    * Overridable hook for the table; returns null before initSymbols has run.
    */
   protected Symbol[] getSymbols() {
      return sSymbols;
   }

   /**
    * Parses one symbol with its arguments into an element; returns null at end of text or when the
    * next symbol is a right bracket, which is left unread.
    */
   protected Element parseSExpr(StringIterator pStr, Document pDoc) {
      Element vElt = null, vElt2 = null;
      Symbol vSymbol = getSymbolAndMove(pStr);
      if (vSymbol == null) return null;
      // The matched input is replaced in the text by fOutput and reading restarts there; only one
      // replacement happens here, so output starting with another DEFINITION falls to the default
      // branch and is emitted as its tag and output.
      if (vSymbol.fType == DEFINITION) {
         pStr.replaceText(pStr.getIndex() - vSymbol.fInput.length(), pStr
                  .getIndex(), vSymbol.fOutput);
         vSymbol = getSymbolAndMove(pStr);
         if (vSymbol == null) return null;
      }
      switch (vSymbol.fType) {
         case CONST:
            // E.g. the table-less "x" yields an mi element holding x.
            return wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vSymbol.fOutput));

         case LEFTBRACKET: // read (expr+)
            // \left takes the next symbol as the delimiter, and "." marks it invisible.
            if (vSymbol.fInput.equals("\\left")) { // left needs matching \\right...
               // but
               // quiet
               vSymbol = getSymbolAndMove(pStr);
               if (vSymbol != null && vSymbol.fInput.equals(".")) {
                  vSymbol.fInvisible = true;
               }
            }
            DocumentFragment vFrag = pDoc.createDocumentFragment();
            // Reads the bracket contents; the nested parseExpr consumes the closing bracket and
            // appends it to vFrag itself.
            parseExpr(pStr, true, false, vFrag);
            Element vResult;
            // A visible opening delimiter becomes the leading mo; if the text ended right after
            // \left, vSymbol is null and no mo is added.
            if (vSymbol != null && !vSymbol.fInvisible) {
               vResult = pDoc.createElementNS(MATHML_NS, "mrow");
               Element vMo = pDoc.createElementNS(MATHML_NS, "mo");
               vMo.appendChild(pDoc.createTextNode(vSymbol.fOutput));
               vResult.appendChild(vMo);
               vResult.appendChild(vFrag);
            } else {
               vResult = wrapWithElt("mrow", vFrag);
            }
            return vResult;

         case TEXT:
            // simplified since doesn't need to parse expr
            vResult = pDoc.createElementNS(MATHML_NS, "mrow");
            removeBlanks(pStr); // \\text ignores blanks
            StringBuffer vText = new StringBuffer();
            // Braced text is copied verbatim up to the next "}", or to the end of text when no
            // brace closes it.
            if (pStr.current() == '{') {
               // skip opening brace
               char vC;
               vC = pStr.next();
               while (vC != '}' && vC != StringIterator.DONE) {
                  vText.append(vC);
                  vC = pStr.next();
               }
               // skip closing brace
               pStr.next();
            } else { // single character
               vText.append(pStr.current());
               pStr.next();
            }
            // A leading space adds a 0.33em mspace before the text and a trailing one adds one
            // after, but only for text longer than one character, so "\text{ }" yields a single
            // mspace.
            if (vText.length() > 0 && vText.charAt(0) == ' ') {
               Element vSp = appendElt(vResult, "mspace");
               vSp.setAttribute("width", "0.33em");
            }
            Element vTextTag = wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vText.toString()));
            vResult.appendChild(vTextTag);
            if (vText.length() > 1 && vText.charAt(vText.length() - 1) == ' ') {
               Element vSp = appendElt(vResult, "mspace");
               vSp.setAttribute("width", "0.33em");
            }
            return vResult;

         case BIG:
            // E.g. a \big entry with atval 1.2 followed by "(" gives the ( element with minsize
            // and maxsize both 1.2.
            String vBigSize = vSymbol.fAtVal; // the size is the one of \big..., not of the delimiter that follows
            vSymbol = getSymbolAndMove(pStr);
            if (vSymbol == null) return null;
            vResult = wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vSymbol.fOutput));
            vResult.setAttribute("minsize", vBigSize);
            vResult.setAttribute("maxsize", vBigSize);
            return vResult;

         case LONG: // uses extra arrow element
            // The arrow goes in an mover whose over-script is an empty mspace.
            Element vEltLong = wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vSymbol.fOutput));
            vEltLong.setAttribute("minsize", "1.5");
            vEltLong.setAttribute("maxsize", "1.5");
            vResult = wrapWithElt("mover", vEltLong);
            vResult.appendChild(pDoc.createElementNS(MATHML_NS, "mspace"));
            return vResult;

         case STRETCHY:
            vResult = wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vSymbol.fOutput));
            // Vertical bars get zero left and right spacing; other stretchy symbols keep their
            // default spacing.
            if (vSymbol.fInput.equals("|") || vSymbol.fInput.equals("\\vert")
                     || vSymbol.fInput.equals("\\|") || vSymbol.fInput.equals("\\Vert")) {
               vResult.setAttribute("lspace", "0em");
               vResult.setAttribute("rspace", "0em");
            }
            vResult.setAttribute("maxsize", vSymbol.fAtVal);
            return vResult;

         case MATRIX: // handle matrices
            // \begin{array} reads its column spec from braces, one symbol per entry; only an
            // entry's first character counts later, so "{lcr}" gives "left center right ".
            if (vSymbol.fInput.equals("\\begin{array}")) {
               List vMask = new ArrayList();
               vSymbol = getSymbolAndMove(pStr);
               // No spec available: a single left-aligned column.
               if (vSymbol == null) {
                  vMask.add("l");
               } else if (vSymbol.fInput.equals("{")) {
                  do {
                     vSymbol = getSymbolAndMove(pStr);
                     if (vSymbol != null && !vSymbol.fInput.equals("}")) {
                        vMask.add(vSymbol.fInput);
                     }
                  } while (vSymbol != null && vSymbol.fInput.length() > 0
                           && !vSymbol.fInput.equals("}"));
               } else {
                  vMask.add("l");
               }
               // The last symbol read is overwritten with "{" so the body is parsed from an
               // opening brace, in matrix mode; a null symbol leaves the text unchanged.
               if (vSymbol != null) pStr.replaceText(pStr.getIndex() - vSymbol.fInput.length(), pStr
                        .getIndex(), "{");
               DocumentFragment vDocFrag = pDoc.createDocumentFragment();
               parseExpr(pStr, true, true, vDocFrag);
               Element vTable = wrapWithElt("mtable", vDocFrag);
               // Seven characters per entry fit the longest word, "center ".
               StringBuffer vMaskStr = new StringBuffer(vMask.size() * 7);
               for (int i = 0; i < vMask.size(); i++) {
                  String vM = (String) vMask.get(i);
                  switch (vM.charAt(0)) {
                     case 'l': {
                        vMaskStr.append("left ");
                        break;
                     }
                     case 'r': {
                        vMaskStr.append("right ");
                        break;
                     }
                     case 'c': {
                        vMaskStr.append("center ");
                        break;
                     }
                  }
               }
               // The value keeps its trailing space; entries starting with other letters add
               // nothing.
               vTable.setAttribute("columnalign", vMaskStr.toString());
               vTable.setAttribute("displaystyle", "false");
               Element vLspace = pDoc.createElementNS(MATHML_NS, "mspace");
               vLspace.setAttribute("width", "0.167em");
               Element vRspace = pDoc.createElementNS(MATHML_NS, "mspace");
               vRspace.setAttribute("width", "0.167em");

               vResult = pDoc.createElementNS(MATHML_NS, "mrow");
               vResult.appendChild(vLspace);
               vResult.appendChild(vTable);
               vResult.appendChild(vRspace);
            } else { // eg matrix
               // Other matrix commands have their own input replaced by "{" and get fixed right,
               // center, left alignment in display style.
               pStr.replaceText(pStr.getIndex() - vSymbol.fInput.length(), pStr
                        .getIndex(), "{");
               DocumentFragment vDocFrag = pDoc.createDocumentFragment();
               parseExpr(pStr, true, true, vDocFrag);

               Element vTable = wrapWithElt("mtable", vDocFrag);
               vTable.setAttribute("columnspacing", "0.167em");
               vTable.setAttribute("columnalign", "right center left");
               vTable.setAttribute("displaystyle", "true");
               vResult = wrapWithElt("mrow", vTable);
            }
            return vResult;

         case SPACE:
            // An element with its single configured attribute, such as a width on a space element.
            vResult = pDoc.createElementNS(MATHML_NS, vSymbol.fTag);
            vResult.setAttribute(vSymbol.fAtName, vSymbol.fAtVal);
            return vResult;

         case BINARY:
            // Two simple arguments are read; when either is missing, the command text is emitted
            // as an mo and any argument already read is discarded.
            vElt = parseSExpr(pStr, pDoc);
            if (vElt == null) return wrapWithElt("mo", pDoc.createTextNode(vSymbol.fInput)); // syntax error
            vElt2 = parseSExpr(pStr, pDoc);
            if (vElt2 == null) return wrapWithElt("mo", pDoc.createTextNode(vSymbol.fInput)); // syntax error
            vResult = pDoc.createElementNS(MATHML_NS, vSymbol.fTag);
            // These commands put the second argument first; e.g. for "\root 3 x" the element
            // receives x and then 3, while \frac keeps numerator then denominator.
            if (vSymbol.fInput.equals("\\root") || vSymbol.fInput.equals("\\stackrel")
                     || vSymbol.fInput.equals("\\substack")) // second argument comes first
               vResult.appendChild(vElt2);
            vResult.appendChild(vElt);
            if (vSymbol.fInput.equals("\\frac")) // numerator, then denominator
               vResult.appendChild(vElt2);
            return vResult;

         case UNARY:
            removeBlanks(pStr);
            // A function followed by ^, _ or a comma is emitted alone, so parseIExpr attaches the
            // script to the function name.
            if (vSymbol.fFunc && (pStr.current() == '^' || pStr.current() == '_'
                     || pStr.current() == ',')) {
               return wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vSymbol.fOutput));
            }
            vElt = parseSExpr(pStr, pDoc);
            // With no argument left, the operator is emitted alone.
            if (vElt == null) return wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vSymbol.fOutput)); 
            // Functions become an mrow of the name followed by the argument.
            if (vSymbol.fFunc) { // functions hack
               vResult = pDoc.createElementNS(MATHML_NS, "mrow");
               vResult.appendChild(wrapWithElt(vSymbol.fTag, pDoc
                        .createTextNode(vSymbol.fOutput)));
               vResult.appendChild(vElt); 
            } else if (vSymbol.fInput.equals("\\sqrt")) {
               return wrapWithElt(vSymbol.fTag, vElt);
            } else if (vSymbol.fAcc) {
               vResult = wrapWithElt(vSymbol.fTag, vElt);
               Element vNode1 = wrapWithElt("mo", pDoc.createTextNode(vSymbol.fOutput));
               if (vSymbol.fInput.equals("\\check")) { // check is wide
                  vNode1.setAttribute("maxsize", "1.2");
               }
               if (vSymbol.fInput.equals("\\underbrace")
                        || vSymbol.fInput.equals("\\underline")) {
                  vNode1.setAttribute("accentunder", "true");
               } else {
                  vNode1.setAttribute("accent", "true");
               }
               if (vSymbol.fInput.equals("\\overbrace")
                        || vSymbol.fInput.equals("\\underbrace")) {
                  vResult.setAttribute("internalType", "UNDEROVER");
               }
               vResult.appendChild(vNode1);
            } else {
               // Each A-Z in an mi argument is swapped for the matching code point of fCodes, and
               // the mi becomes an mo; when the argument is not itself an mi, only its direct mi
               // children are changed.
               if (vSymbol.fCodes != null) {
                  // replace the upper-case letters of mi elements by the matching characters of fCodes
                  Node vNext = null;
                  // The next sibling is saved first because replaceChild detaches vCh from the
                  // list.
                  for (Node vCh = vElt.getFirstChild(); vCh != null; vCh = vNext) {
                     vNext = vCh.getNextSibling();
                     if (vCh.getNodeName().equals("mi")
                              || vElt.getNodeName().equals("mi")) {
                        String vSt = (vElt.getNodeName().equals("mi")) ? vElt
                                 .getFirstChild().getNodeValue() : vCh.getFirstChild()
                                 .getNodeValue();
                        StringBuffer vBuf = new StringBuffer(vSt.length());
                        for (int i = 0, l = vSt.length(); i < l; i++) {
                           char vCar = vSt.charAt(i);
                           if ((vCar > 64) && (vCar < 91)) { // upper alpha
                              // Counting by code points lets supplementary characters in fCodes
                              // stand for one letter each; e.g. 'C' is 67, giving offset 2, the
                              // third code point.
                              int index = vSymbol.fCodes.offsetByCodePoints(0, vCar - 65);
                              vBuf.append(Character.toChars(vSymbol.fCodes
                                       .codePointAt(index)));
                           } else {
                              vBuf.append(vCar);
                           }
                        }
                        if (vElt.getNodeName().equals("mi")) {
                           vElt = wrapWithElt("mo", pDoc.createTextNode(vBuf.toString()));
                        } else {
                           vElt.replaceChild(wrapWithElt("mo", pDoc
                                    .createTextNode(vBuf.toString())), vCh);
                        }
                     }
                  }
               }
               vResult = wrapWithElt(vSymbol.fTag, vElt);
               vResult.setAttribute(vSymbol.fAtName, vSymbol.fAtVal);
               // Script-style commands also force displaystyle false on the wrapper.
               if (vSymbol.fInput.equals("\\scriptstyle")
                        || vSymbol.fInput.equals("\\scriptscriptstyle")) {
                  vResult.setAttribute("displaystyle", "false");
               }
            }
            return vResult;

         case INFIX:
            // An infix symbol met where a simple expression should start is just an mo.
            return wrapWithElt("mo", pDoc.createTextNode(vSymbol.fOutput));

         case RIGHTBRACKET: // leave the bracket to the enclosing parseExpr
            // Rewinds so the enclosing parseExpr sees the bracket when it peeks.
            pStr.setIndex(pStr.getIndex() - vSymbol.fInput.length());
            return null;

         default: // UNDEROVER, DEFINITION and others
            return wrapWithElt(vSymbol.fTag, pDoc.createTextNode(vSymbol.fOutput));
      }
   }

   /**
    * Parses a simple expression, then checks for an infix symbol: _ and ^ build script elements,
    * with a lookahead for the other script, and other infix symbols join the left and right
    * operands.
    */
   protected Element parseIExpr(StringIterator pStr, Document pDoc) {
      int vPos = 0;
      Element vResult = null;
      Element vExp, vExp2, vExp3;
      // Peeked before the base is parsed so scripts on an UNDEROVER symbol use munder, mover or
      // munderover.
      Symbol vSym1 = getSymbol(pStr);
      vExp = parseSExpr(pStr, pDoc);
      // Position to rewind to when the next symbol is not infix.
      vPos = pStr.getIndex();
      Symbol vSymbol = getSymbolAndMove(pStr);
      if (vSymbol != null && vSymbol.fType == INFIX) {
         vExp2 = parseSExpr(pStr, pDoc);
         if (vExp2 == null) { // show box in place of missing argument
            vExp2 = wrapWithElt("mo", pDoc.createTextNode("\u25A1"));
         }
         if (vSymbol.fInput.equals("_") || vSymbol.fInput.equals("^")) {
            vPos = pStr.getIndex();
            Symbol vSym2 = getSymbolAndMove(pStr);
            boolean vIsUnderover =
                     vSym1.fType == UNDEROVER
                              || "UNDEROVER".equals(vExp.getAttribute("internalType"));
            // "_" then "^": base, subscript, superscript, e.g. x_1^2 gives msubsup with x, 1 and
            // 2.
            if (vSymbol.fInput.equals("_") && vSym2 != null
                     && vSym2.fInput.equals("^")) {
               vExp3 = parseSExpr(pStr, pDoc);
               if (vExp3 == null) { // show box in place of missing argument
                  vExp3 = wrapWithElt("mo", pDoc.createTextNode("\u25A1"));
               }
               vResult = pDoc.createElementNS(MATHML_NS, vIsUnderover? "munderover" : "msubsup");
               vResult.appendChild(vExp);
               vResult.appendChild(vExp2);
               vResult.appendChild(vExp3);
            } else if (vSymbol.fInput.equals("^") && vSym2 != null
                     && vSym2.fInput.equals("_")) {
               vExp3 = parseSExpr(pStr, pDoc);
               if (vExp3 == null) { // show box in place of missing argument
                  vExp3 = wrapWithElt("mo", pDoc.createTextNode("\u25A1"));
               }
               vResult = pDoc.createElementNS(MATHML_NS, vIsUnderover? "munderover" : "msubsup");
               vResult.appendChild(vExp);
               vResult.appendChild(vExp3);
               vResult.appendChild(vExp2);
            } else {
               // No second script, so the lookahead symbol is given back.
               pStr.setIndex(vPos);
               if (vSymbol.fInput.equals("_")) {
                  vResult = pDoc.createElementNS(MATHML_NS, vIsUnderover? "munder" : "msub");
                  vResult.appendChild(vExp);
                  vResult.appendChild(vExp2);
               } else {
                  vResult = pDoc.createElementNS(MATHML_NS, vIsUnderover? "mover" : "msup");
                  vResult.appendChild(vExp);
                  vResult.appendChild(vExp2);
               }
            }
            vResult = wrapWithElt("mrow", vResult);
         } else {
            // Other infix symbols wrap the left operand in their tag and add the right one; \atop
            // and \choose get zero line thickness, and \choose is wrapped in mfenced.
            vResult = wrapWithElt(vSymbol.fTag, vExp);
            if (vSymbol.fInput.equals("\\atop") || vSymbol.fInput.equals("\\choose"))
               vResult.setAttribute("linethickness", "0ex");
            vResult.appendChild(vExp2);
            if (vSymbol.fInput.equals("\\choose")) vResult = wrapWithElt("mfenced",
                     vResult);
         }
      } else {
         // No infix follows: rewind and return the base as is, which may be null.
         pStr.setIndex(vPos);
         vResult = vExp;
      }
      return vResult;
   }

   /**
    * Collects parseIExpr results into pFrag until the text ends, a right bracket comes, or a
    * symbol with empty output; then it consumes the bracket and either emits it as an mo or, in
    * matrix mode, reshapes the fragment into table rows.
    */
   protected void parseExpr(StringIterator pStr, boolean pRightbracket, boolean pMatrix, DocumentFragment pFrag) {
      Element vIExpr;
      Element vTrow = null;
      Document vDoc = pFrag.getOwnerDocument();
      Symbol vSymbol;
      while (true) {
         vIExpr = parseIExpr(pStr, vDoc);
         // A null result, as at a right bracket, is not appended.
         if (vIExpr != null) pFrag.appendChild(vIExpr);
         vSymbol = getSymbol(pStr);
         // A symbol with empty output ends the loop without being consumed, so the caller reads it
         // next.
         if (vSymbol == null
                  || (vSymbol.fType == RIGHTBRACKET || vSymbol.fOutput != null
                           && vSymbol.fOutput.length() == 0)) {
            break;
         }
      }
      if (vSymbol != null && vSymbol.fType == RIGHTBRACKET) {
         getSymbolAndMove(pStr);// advance str
         // \right reads the following delimiter, which becomes vSymbol, and "." makes it
         // invisible.
         if (vSymbol.fInput.equals("\\right")) { // right needs matching \\left...? but quiet
            // if matrix
            vSymbol = getSymbolAndMove(pStr);
            if (vSymbol != null && vSymbol.fInput.equals(".")) {
               vSymbol.fInvisible = true; // invisible \\right
            }
         }
         // Rows are built only when the fragment ends with an mrow directly after an mo whose text
         // is "&".
         if (pMatrix && pFrag.getLastChild() != null
                  && pFrag.getLastChild().getNodeName().equals("mrow")
                  && pFrag.getLastChild().getPreviousSibling() != null
                  && pFrag.getLastChild().getPreviousSibling().getNodeName().equals("mo")
                  && pFrag.getLastChild().getPreviousSibling().getFirstChild()
                           .getNodeValue().equals("&")) {
            // Each remaining child is taken as a row and replaced by an mtr, so the loop continues
            // from vTrow; the cast requires element children.
            for (Element vMrow = (Element) pFrag.getFirstChild(); vMrow != null; vMrow = (Element) vTrow
                     .getNextSibling()) {
               vTrow = vDoc.createElementNS(MATHML_NS, "mtr");
               Element vTd = vDoc.createElementNS(MATHML_NS, "mtd");
               vTrow.appendChild(vTd);
               Element vCh;
               // Moves the row's children into cells one by one, opening a new mtd at each child
               // whose first text is "&" and dropping that marker.
               while (vMrow.hasChildNodes()) {
                  vCh = (Element) vMrow.getFirstChild();
                  if (vCh.hasChildNodes()
                           && vCh.getFirstChild().getNodeType() == Node.TEXT_NODE
                           && vCh.getFirstChild().getNodeValue().equals("&")) {
                     vTd = vDoc.createElementNS(MATHML_NS, "mtd");
                     vTrow.appendChild(vTd);
                     vMrow.removeChild(vCh);
                  } else {
                     vTd.appendChild(vCh);
                  }
               }
               pFrag.replaceChild(vTrow, vMrow);
               // The node after each row is removed, so the fragment must alternate rows and
               // separators; e.g. mrow, mo, mrow becomes two mtr elements.
               if (vTrow.getNextSibling() != null) {
                  pFrag.removeChild(vTrow.getNextSibling());
               }

            }
         } else if (vSymbol != null && !vSymbol.fInvisible) {
            pFrag.appendChild(wrapWithElt("mo", vDoc.createTextNode(vSymbol.fOutput)));
         }
      }
   }
}
