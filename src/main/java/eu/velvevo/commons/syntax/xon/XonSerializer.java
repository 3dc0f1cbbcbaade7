/*
 * Implements the JSON serializer interface by emitting XML elements instead of JSON text: objects
 * become "o", arrays "a", strings "s", numbers "n", and null, true and false become empty elements
 * named after the value. key() only stores a name in fCurrentKey; the next container start or
 * value call writes it as a "k" attribute and clears it. Objects, arrays and string values stay
 * open until the matching end call. All output goes through one IXmlWriter, whichever constructor
 * built it.
 */
package eu.velvevo.commons.syntax.xon;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriter2ContentHandler;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializerAbstract;

import org.xml.sax.ContentHandler;

public class XonSerializer extends JsonSerializerAbstract implements IJsonSerializer {

  /**
   * Set once by the constructor; every method writes through it.
   */
  protected IXmlWriter fOut;
  /**
   * Name from the last key() call not yet written; null means the next element gets no "k"
   * attribute.
   */
  protected String fCurrentKey;
    
  public XonSerializer(IXmlWriter pWriter){
    fOut = pWriter;
  }
  
  /**
   * Output becomes events on the given SAX ContentHandler.
   */
  public XonSerializer(ContentHandler pHandler){
    fOut = new XmlWriter2ContentHandler(pHandler);
  }
  
  /**
   * Output is XML text appended to pAppendable; only this constructor makes getAppendable return
   * non-null.
   */
  public XonSerializer(Appendable pAppendable){
    fOut = new XmlWriterAppendable(pAppendable);
  }
  
  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#startObject()
  */
  public IJsonSerializer startObject() throws Exception{
    // A pending key forces the tag to stay open for the "k" attribute before it is closed.
    if(fCurrentKey != null){
      fOut.writeStartTag("o");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndOpenTag();
      // Cleared so elements nested in this object do not inherit the key.
      fCurrentKey = null;
    }else{
      // Without a key the opening tag is written in one call.
      fOut.writeOpenTag("o");
    }
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#startArray()
  */
  public IJsonSerializer startArray() throws Exception{
    if(fCurrentKey != null){
      fOut.writeStartTag("a");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndOpenTag();
      fCurrentKey = null;
    }else{
      fOut.writeOpenTag("a");
    }
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#endObject()
  */
  public IJsonSerializer endObject() throws Exception{
    // No check that an "o" element is open; callers must balance start and end calls.
    fOut.writeCloseTag("o");
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#endArray()
  */
  public IJsonSerializer endArray() throws Exception{
    fOut.writeCloseTag("a");
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#key(java.lang.CharSequence)
  */
  public IJsonSerializer key(CharSequence pKey) throws Exception{
    // Stored as a String now; a null key throws NullPointerException here.
    fCurrentKey = pKey.toString();
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valString(java.lang.Object)
  */
  public IJsonSerializer valString(Object pValue) throws Exception{
    // Combines the three string steps; a null value yields an empty "s" element.
    valStringStart();
    if(pValue != null){
      fOut.characters(pValue.toString());
    }
    valStringEnd();
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valStringStart()
  */
  public IJsonSerializer valStringStart() throws Exception{
    // Opens an "s" element that stays open for valStringPush fragments until valStringEnd.
    if(fCurrentKey != null){
      fOut.writeStartTag("s");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndOpenTag();
      fCurrentKey = null;
    }else{
      fOut.writeOpenTag("s");
    }
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valStringPush(java.lang.CharSequence)
  */
  public IJsonSerializer valStringPush(CharSequence pFragment) throws Exception{
    // Null fragments are skipped; each other fragment is written as character data inside the open
    // "s".
    if(pFragment != null){
      fOut.characters(pFragment);
    }
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valStringEnd()
  */
  public IJsonSerializer valStringEnd() throws Exception{
    // Closes the element opened by valStringStart.
    fOut.writeCloseTag("s");
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valNull()
  */
  public IJsonSerializer valNull() throws Exception{
    // A null value is an empty "null" element, keyed if a key is pending.
    if(fCurrentKey != null){
      fOut.writeStartTag("null");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndEmptyTag();
      fCurrentKey = null;
    }else{
      fOut.writeEmptyTag("null");
    }
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valBoolean(boolean)
  */
  public IJsonSerializer valBoolean(boolean pBoolean) throws Exception{
    if(fCurrentKey != null){
      // The element name itself carries the value, e.g. true gives an empty "true" element.
      fOut.writeStartTag(pBoolean ? "true" : "false" );
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndEmptyTag();
      fCurrentKey = null;
    }else{
      fOut.writeEmptyTag(pBoolean ? "true" : "false");
    }
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valNumber(double)
  */
  public IJsonSerializer valNumber(double pDouble) throws Exception{
    if(fCurrentKey != null){
      fOut.writeStartTag("n");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndOpenTag();
      fCurrentKey = null;
    }else{
      fOut.writeOpenTag("n");
    }
    // Double.toString text, e.g. 1.0 gives "1.0" and 1e10 gives "1.0E10".
    fOut.characters(Double.toString(pDouble));
    fOut.writeCloseTag("n");
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valNumber(int)
  */
  public IJsonSerializer valNumber(int pInt) throws Exception{
    if(fCurrentKey != null){
      fOut.writeStartTag("n");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndOpenTag();
      fCurrentKey = null;
    }else{
      fOut.writeOpenTag("n");
    }
    // Integer text without decimal point, e.g. 42 gives "42".
    fOut.characters(Integer.toString(pInt));
    fOut.writeCloseTag("n");
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valNumber(long)
  */
  public IJsonSerializer valNumber(long pLong) throws Exception{
    if(fCurrentKey != null){
      fOut.writeStartTag("n");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndOpenTag();
      fCurrentKey = null;
    }else{
      fOut.writeOpenTag("n");
    }
    fOut.characters(Long.toString(pLong));
    fOut.writeCloseTag("n");
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#valNumber(java.lang.Number)
  */
  public IJsonSerializer valNumber(Number pNumber) throws Exception{
    if(fCurrentKey != null){
      fOut.writeStartTag("n");
      fOut.writeAttribute("k", fCurrentKey);
      fOut.writeEndOpenTag();
      fCurrentKey = null;
    }else{
      fOut.writeOpenTag("n");
    }
    // The text is whatever the Number's toString gives; a null pNumber throws
    // NullPointerException.
    fOut.characters(pNumber.toString());
    fOut.writeCloseTag("n");
    return this;
  }

  /* (non-Javadoc)
   * @see eu.velvevo.commons.syntax.json.IJsonSerializer#getAppendable()
  */
  public Appendable getAppendable(){
    // Writers built from an IXmlWriter or a ContentHandler have no Appendable to expose, so null
    // is returned.
    if(fOut instanceof XmlWriterAppendable){
      return ((XmlWriterAppendable)fOut).getAppendable();
    }
    return null;
  }

}
