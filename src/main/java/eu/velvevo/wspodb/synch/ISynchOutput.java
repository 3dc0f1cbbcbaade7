/*
 * Writes a synch stream as an XML and low-level Fast Infoset stream writer. It adds helpers that
 * write a long attribute, or an element holding text, a byte, an int, a long, a slice of a byte
 * array or a blob. Each helper may throw XMLStreamException.
 */
package eu.velvevo.wspodb.synch;

import eu.velvevo.commons.stream.bytes.IBlob;
import org.jvnet.fastinfoset.stax.LowLevelFastInfosetStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface ISynchOutput extends XMLStreamWriter, LowLevelFastInfosetStreamWriter {

  void writeAttrLong(String pLocalName, long pValue) throws XMLStreamException;

  void writeEltText(String pLocalName, String pText) throws XMLStreamException;

  void writeEltByte(String pLocalName, byte pValue) throws XMLStreamException;

  void writeEltInteger(String pLocalName, int pValue) throws XMLStreamException;

  void writeEltLong(String pLocalName, long pValue) throws XMLStreamException;

  void writeEltBytes(String pLocalName, byte[] pBuffer, int pOffset, int pLen) throws XMLStreamException;

  void writeEltBlob(String pLocalName, IBlob pBlob) throws XMLStreamException;

}
