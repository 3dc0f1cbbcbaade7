/*
 * Serializes struct values as SAX events sent to a ContentHandler. Each addAs* call emits one
 * element named from XmlStructVocab, with the value as its text. startValue and endValue wrap a
 * nested value in a V element that carries its core id, an optional extended id and an optional
 * name. A single reusable AttributesImpl backs every element start: it is cleared before each
 * primitive element and after each startElement, so attributes set by startValue or a pending info
 * text attach only to the next element. Handler exceptions are rethrown wrapped by
 * TunneledException, while failures inside a value's writeValue are written inline as an ERROR
 * element.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.orient.core.serialization.OBase64Utils;
import com.velvevo.serializer.ISerializerHandler;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

public class StructWriterXml implements IStructWriter {

  /**
   * When true, startValue adds the struct name as a name attribute on the V element.
   */
  protected boolean fPublishStructName = true;

  protected boolean fPublishInfo = true;

  protected ContentHandler fContentHandler;

  /**
   * Info text waiting for the next startElement, which consumes and clears it whether or not it is
   * published.
   */
  protected String fLastInfo;

  /**
   * Shared attribute list handed to the handler on every element start, so it must hold only the
   * attributes meant for the next element.
   */
  protected AttributesImpl fAtts = new AttributesImpl();

  /**
   * Set by startValue so that addAsValue and addAsValueOrNull know whether a V element was already
   * opened when a failure occurred and must be closed to keep the output balanced.
   */
  protected boolean fValueStarted = false;

  public ContentHandler getContentHandler() {
    return fContentHandler;
  }

  public StructWriterXml setContentHandler(ContentHandler pContentHandler) {
    fContentHandler = pContentHandler;
    return this;
  }

  /**
   * @see #setPublishInfo(boolean)
   */
  public boolean isPublishInfo() {
    return fPublishInfo;
  }

  /**
   * Indique si les informations des StructWriter.info(String) doivent être sérialisées ou non. Par défaut à true.
   * 
   * @see #info(String)
   */
  public StructWriterXml setPublishInfo(boolean pPublishInfo) {
    fPublishInfo = pPublishInfo;
    return this;
  }

  /**
   * @see #setPublishStructName(boolean)
   */
  public boolean isPublishStructName() {
    return fPublishStructName;
  }

  /**
   * Indique si le nom des Structs doit être sérialisé ou non. Par défaut à true.
   * 
   * @see IStruct#getStructName()
   */
  public StructWriterXml setPublishStructName(boolean pPublishStructName) {
    fPublishStructName = pPublishStructName;
    return this;
  }

  @Override
  public void addAsBoolean(boolean pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.b);
    if (pContent) {
      // A boolean is one character, 'T' or 'F'; Xml2BinaryStruct reads it back by comparing the
      // first character with 'T'.
      characters(XmlStructVocab.TRUE, 0, 1);
    } else {
      characters(XmlStructVocab.FALSE, 0, 1);
    }
    endElement(XmlStructVocab.b);
  }

  @Override
  public void addAsByte(byte pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.by);
    characters(Byte.toString(pContent));
    endElement(XmlStructVocab.by);
  }

  @Override
  public void addAsByteArray(byte[] pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.bytes);
    // The whole array is Base64-encoded under the same bytes element that writeBytes uses, and the
    // reader turns every bytes element into addAsByteArray.
    characters(OBase64Utils.encodeBytes(pContent));
    endElement(XmlStructVocab.bytes);
  }

  @Override
  public void addAsChar(char pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.c);
    characters(new char[] { pContent }, 0, 1);
    endElement(XmlStructVocab.c);
  }

  @Override
  public void addAsIntDynLength(int pLength) {
    fAtts.clear();
    startElement(XmlStructVocab.di);
    characters(Integer.toString(pLength));
    endElement(XmlStructVocab.di);
  }

  @Override
  public void addAsInteger(int pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.i);
    characters(Integer.toString(pContent));
    endElement(XmlStructVocab.i);
  }

  @Override
  public void addAsLong(long pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.l);
    characters(Long.toString(pContent));
    endElement(XmlStructVocab.l);
  }

  @Override
  public void addAsLongDynLength(long pLength) {
    fAtts.clear();
    startElement(XmlStructVocab.dl);
    characters(Long.toString(pLength));
    endElement(XmlStructVocab.dl);
  }

  @Override
  public void addAsShort(short pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.s);
    characters(Short.toString(pContent));
    endElement(XmlStructVocab.s);
  }

  @Override
  public void addAsString(String pContent) {
    fAtts.clear();
    startElement(XmlStructVocab.t);
    // A null string yields an empty t element, which the reader turns into an empty string rather
    // than null.
    if (pContent != null) {
      characters(pContent);
    }
    endElement(XmlStructVocab.t);
  }

  @Override
  public void addAsValue(IValue<?> pValue, byte[] pBuffer, int pOffset, int pLength) {
    try {
      // Cleared first so the catch below closes a V element only if startValue ran during this
      // write.
      fValueStarted = false;
      // Lazy values are unmarshalled before writing, and a failure here is also reported as an
      // ERROR element.
      if (pValue instanceof IValueLazyLoading)
        ((IValueLazyLoading) pValue).unmarshall();
      pValue.writeValue(this);
    } catch (Exception e) {
      // The error text is written in place of the value; if the V element was already open it is
      // then closed so the document stays well formed.
      addException(e);
      if (fValueStarted)
        endValue(pValue.getStruct());
    }
  }

  @Override
  public void addAsValueOrNull(IValue pValue) {
    if (pValue == null) {
      // A null value is written through the shared null value instead of being skipped.
      ValueNull.NULL.writeValue(this);
    } else {
      try {
        fValueStarted = false;
        pValue.writeValue(this);
      } catch (Exception e) {
        addException(e);
        if (fValueStarted)
          endValue(pValue.getStruct());
      }
    }
  }

  @Override
  public void info(String pInfo) {
    fLastInfo = pInfo;
  }

  @Override
  public boolean isForHumanRead() {
    // Human-readable mode follows the info publishing flag.
    return fPublishInfo;
  }

  @Override
  public void startValue(IStruct<?> pStruct, int pSerializedMaxLength) {
    fAtts.clear();
    // ci carries the core struct id, which the reader passes to StructProvider to find the struct
    // again.
    addAttribute(XmlStructVocab.ci, Integer.toString(pStruct.getCoreStructId()));
    if (pStruct.getExtendedStructId() != null) {
      // ei holds the extended id's toString; the reader expects one byte, or bytes joined by '-',
      // matching the struct's extended id length.
      addAttribute(XmlStructVocab.ei, pStruct.getExtendedStructId().toString());
    }
    if (fPublishStructName) {
      addAttribute(XmlStructVocab.name, pStruct.getStructName());
    }
    startElement(XmlStructVocab.V);
    // pSerializedMaxLength plays no part in XML output.
    fValueStarted = true;
  }

  @Override
  public void endValue(IStruct<?> pStruct) {
    endElement(XmlStructVocab.V);
  }

  @Override
  public void writeChars(CharSequence pChars) {
    fAtts.clear();
    startElement(XmlStructVocab.chars);
    characters(pChars);
    endElement(XmlStructVocab.chars);
  }

  @Override
  public void writeBytes(byte[] pBytes, int pOffset, int pLength) {
    fAtts.clear();
    startElement(XmlStructVocab.bytes);
    characters(OBase64Utils.encodeBytes(pBytes, pOffset, pLength));
    endElement(XmlStructVocab.bytes);
  }

  public void startElement(String pName) {
    try {
      // A pending info text lands on whichever element starts next; when publishing is off it is
      // simply dropped.
      if (fLastInfo != null) {
        if (fPublishInfo)
          addAttribute(XmlStructVocab.info, fLastInfo);
        fLastInfo = null;
      }
      // The namespace URI is null, and the name is used as both local and qualified name.
      fContentHandler.startElement(null, pName, pName, fAtts);
      // Cleared after the call so these attributes never reach a later element start.
      fAtts.clear();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public void endElement(String pName) {
    try {
      fContentHandler.endElement(null, pName, pName);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public void characters(CharSequence pSeq) {
    try {
      // An ISerializerHandler takes the sequence directly, without building a char array.
      if (fContentHandler instanceof ISerializerHandler) {
        ((ISerializerHandler) fContentHandler).characters(pSeq);
      } else {
        fContentHandler.characters(pSeq.toString().toCharArray(), 0, pSeq.length());
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public void characters(char[] pText, int pOffset, int pLen) {
    try {
      fContentHandler.characters(pText, pOffset, pLen);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public void addAttribute(String pName, String pValue) {
    // Attributes are appended without a duplicate check, which is why callers clear the list
    // before starting an element.
    fAtts.addAttribute(null, pName, pName, "CDATA", pValue);
  }

  public void addException(Exception e) {
    // The ERROR element wraps a chars element containing the message text produced by LogMgr for
    // the exception.
    startElement(XmlStructVocab.ERROR);
    writeChars(LogMgr.getMessage(e).readAsTextFormat(true));
    endElement(XmlStructVocab.ERROR);
  }
}
