/*
 * Turns an XML document into plain text. It writes character data, comments and every attribute
 * value except the refUri attribute in the SCNS namespace, and drops element names and markup.
 * TextGenerator collapses whitespace runs to one space, drops whitespace at the start of a line,
 * and ends each non-blank text chunk, comment or attribute value with a newline. Characters go
 * into a byte buffer at two bytes each, big-endian (UTF-16BE, no byte order mark), which is
 * flushed when full and at endDocument. hTransform sets TextGenerator as both the content handler
 * and the lexical handler of a pooled SAX reader.
 */
package com.velvevo.s.co.transform.xml;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class TransformerXml2FullText extends HTransformer {
  
  /**
   * Namespace and local name of the one attribute that is never written.
   */
  public static final String SCNS="http://www.utc.fr/ics/scenari/v3/core";
  public static final String ATT_REFURI="refUri";
  /**
   * Buffer size in bytes, read both when the buffer is allocated and in writeChar. It must be even
   * and must not change while a TextGenerator exists; an odd value makes the last char overflow
   * the buffer.
   */
  public static int sBufferSize = 8*1024;
  
  protected static class TextGenerator extends DefaultHandler implements LexicalHandler {
    
    /**
     * Holds sBufferSize/2 chars: 8192 bytes hold 4096 chars.
     */
    protected ByteBuffer fBuf = ByteBuffer.allocate(sBufferSize);
    protected OutputStream fOutput;
    /**
     * True at the start and whenever nothing but whitespace has been written since the last
     * newline. It blocks leading spaces and empty lines.
     */
    protected boolean fStartLine = true;
    protected boolean fPreviousIsSpace = false;
    
    public TextGenerator(OutputStream pOutput) {
      super();
      fOutput = pOutput;
    }
    
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      int vEnd = pStart + pLength;
      for(int i = pStart; i < vEnd ;i++) pushChar(pCh[i]);
      // The parser may split one text node across several calls, and each non-blank piece then
      // ends with its own newline.
      pushBreak();
    }

    public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
      int vLenAtts = pAttributes.getLength();
      for(int i=0;i<vLenAtts;i++) 
        if(!(pAttributes.getURI(i).equals(SCNS) && pAttributes.getLocalName(i).equals(ATT_REFURI))) {
          String vVal = pAttributes.getValue(i);
          int vLen = vVal.length();
          for(int j=0;j<vLen;j++) pushChar((vVal.charAt(j)));
          pushBreak();
        }
    }    
    
    protected void pushBreak() throws SAXException {
      // No newline is written when nothing visible came since the last one.
      if(fStartLine) return;
      writeChar('\n');
      fPreviousIsSpace=true;
      fStartLine=true;
    }
    
    /**
     * Trace of "  foo\n  bar ": the leading spaces are dropped, then "foo", one space for the
     * whole run, "bar" and the trailing space; pushBreak then adds the newline, giving "foo bar
     * \n".
     */
    protected void pushChar(char pCh) throws SAXException {
      if(Character.isWhitespace(pCh)) {
        if(fStartLine) return;
        if(!fPreviousIsSpace) {
          fPreviousIsSpace=true;
          writeChar(' ');
        }
      } else {
        writeChar(pCh);
        fPreviousIsSpace=false;
        fStartLine=false;
      }
    }

    protected void writeChar(char pCh) throws SAXException {
      try {
        // The position stays even, so it is at most sBufferSize-2 before a put. Once the buffer is
        // full, the next char first writes the whole array, then writing restarts at zero.
        if(fBuf.position() < sBufferSize) fBuf.putChar(pCh);
        else {
          fOutput.write(fBuf.array());
          fBuf.clear();
          fBuf.putChar(pCh);
        }
      } catch(Exception e) {
        throw new SAXException(e);
      }
    }
    
    public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
      // Comment text is handled exactly like element text.
      characters(pCh, pStart, pLength);
    }
    
    public void endDocument() throws SAXException {
      try {
        // Only the filled part is written. The stream is neither flushed nor closed here, and text
        // still in the buffer when a parse fails never reaches the stream.
        fOutput.write(fBuf.array(), 0, fBuf.position());
        fBuf.clear();
      } catch(Exception e) {
        throw new SAXException(e);
      }
    }

    /**
     * CDATA bounds, DTD and entity markers are ignored; CDATA content still arrives through
     * characters.
     */
    public void endCDATA() throws SAXException {}
    
    public void endDTD() throws SAXException {}
    
    public void endEntity(String pName) throws SAXException {}
    
    public void startCDATA() throws SAXException {}
    
    public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {}
    
    public void startEntity(String pName) throws SAXException {}
    
  }
  

  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    
    InputStream vInput;
    if(pSrc instanceof InputStream) vInput = (InputStream)pSrc;
    else {
      File vSrc = (File) pSrc;
      if(vSrc.isDirectory()) vSrc = new File(vSrc, vSrc.getName());
      // A path that is not a regular file, such as a missing one, returns with nothing written and
      // no result file created.
      if(!vSrc.isFile()) return;
      vInput = new FileInputStream(vSrc);
    }
    OutputStream vResult = null;
    XMLReader vXmlReader = null;
    try {
      vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      if(pRes instanceof OutputStream) vResult = (OutputStream)pRes;
      else vResult = new FileOutputStream((File) pRes);
      TextGenerator vTextGen = new TextGenerator(vResult);
      vXmlReader.setContentHandler(vTextGen);
      vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vTextGen);
      vXmlReader.parse(new InputSource(vInput));
      // On success only streams opened here are closed. On failure, the catch below closes the
      // caller's streams too.
      if(!(pSrc instanceof InputStream)) vInput.close();
      if(!(pRes instanceof OutputStream)) vResult.close();
    } catch (Exception e) {
      try { if(vInput != null) vInput.close(); } catch(Exception ee) {}
      try { if(vResult != null) vResult.close(); } catch(Exception ee) {}
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation full-text.");
    } finally {
      if(vXmlReader != null) HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return "text/xx-application";
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return ".raw";
  }

}
