/*
 * Reads a synch stream as an XML and Fast Infoset stream reader. It adds helpers that read an
 * attribute or an element as text, a byte, an int, a long or a blob. The attribute getters take a
 * default value, and the helpers may throw XMLStreamException.
 */
package eu.velvevo.wspodb.synch;

import org.jvnet.fastinfoset.stax.FastInfosetStreamReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface ISynchInput extends XMLStreamReader, FastInfosetStreamReader {

  byte getAttrByte(String pLocalName, byte pDefaultValue) throws XMLStreamException;

  int getAttrInt(String pLocalName, int pDefaultValue) throws XMLStreamException;

  long getAttrLong(String pLocalName, long pDefaultValue) throws XMLStreamException;

  String getEltText(String pLocalName) throws XMLStreamException;

  byte getEltByte(String pLocalName) throws XMLStreamException;

  int getEltInt(String pLocalName) throws XMLStreamException;

  long getEltLong(String pLocalName) throws XMLStreamException;

  Object getEltBlob(String pLocalName) throws XMLStreamException;

  String getEventDescription();

}
