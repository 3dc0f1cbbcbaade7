/*
 * Fast Infoset StAX serializer with helpers that each write one value as one element: text as
 * characters, bytes and blobs as octets, and int and long through built-in encoding algorithms,
 * while long attributes are written as text. Each writeElt method opens the element with an empty
 * prefix and namespace, writes its content and closes it, so it must be called where a child
 * element may start. Blobs are streamed through a pooled 64k buffer, and close also shuts the
 * underlying stream.
 */
package eu.velvevo.wspodb.synch.util;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.wspodb.synch.ISynchOutput;
import com.sun.xml.fastinfoset.stax.StAXDocumentSerializer;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

public class SynchOutput extends StAXDocumentSerializer implements ISynchOutput {

  @Override
  public void writeAttrLong(String pAttrName, long pLong) throws XMLStreamException {
    // En texte : le StAXDocumentSerializer de FastInfoset n'encode pas d'attribut par algorithme (SynchInput.getAttrLong le relit)
    writeAttribute(pAttrName, Long.toString(pLong));
  }

  @Override
  public void writeEltText(String pLocalName, String pText) throws XMLStreamException {
    writeStartElement("", pLocalName, "");
    // A null text gives an empty element, which SynchInput.getEltText reads back as an empty
    // string.
    if (pText != null) {
      writeCharacters(pText);
    }
    writeEndElement();
  }

  @Override
  public void writeEltBytes(String pLocalName, byte[] pBytes, int pOffset, int pLen) throws XMLStreamException {
    writeStartElement("", pLocalName, "");
    writeOctets(pBytes, pOffset, pLen);
    writeEndElement();
  }

  @Override
  public void writeEltByte(String pLocalName, byte pByte) throws XMLStreamException {
    writeStartElement("", pLocalName, "");
    // The byte goes out as one octet of content, and SynchInput.getEltByte reads that first octet
    // back.
    writeOctets(new byte[] { pByte }, 0, 1);
    writeEndElement();
  }

  @Override
  public void writeEltInteger(String pLocalName, int pInt) throws XMLStreamException {
    writeStartElement("", pLocalName, "");
    // 3 : algorithme d'encodage int
    writeAlgorithmData(3, new int[] { pInt });
    writeEndElement();
  }

  @Override
  public void writeEltLong(String pLocalName, long pLong) throws XMLStreamException {
    writeStartElement("", pLocalName, "");
    // 4 : algorithme d'encodage long
    writeAlgorithmData(4, new long[] { pLong });
    writeEndElement();
  }

  @Override
  public void writeEltBlob(String pLocalName, IBlob pBlob) throws XMLStreamException {
    writeStartElement("", pLocalName, "");
    try {
      // A null or zero-length blob leaves the element empty.
      long vLen = pBlob == null ? 0 : pBlob.getLength();
      if (vLen != 0) {
        if (pBlob instanceof ValueBlob) {
          if (vLen > Long.MAX_VALUE)
            writeDigestBlobOnly((ValueBlob) pBlob);
          else
            writeBlob(pBlob);
        } else {
          writeBlob(pBlob);
        }
      }
    } catch (XMLStreamException eEx) {
      throw eEx;
    } catch (RuntimeException eEx) {
      throw eEx;
    } catch (Exception eEx) {
      throw new XMLStreamException(eEx);
    }
    writeEndElement();
  }

  /**
   * Ecrit le contenu de l'élément courant encodé par un algorithme intégré de Fast Infoset (3 : int, 4 : long).
   */
  protected void writeAlgorithmData(int pAlgorithmId, Object pData) throws XMLStreamException {
    try {
      // The pending start tag is closed first so the algorithm data becomes its content; the
      // length passed is the array's element count, e.g. 1 for new int[]{pInt}.
      encodeTerminationAndCurrentElement(true);
      encodeCIIBuiltInAlgorithmData(pAlgorithmId, pData, 0, java.lang.reflect.Array.getLength(pData));
    } catch (Exception eEx) {
      throw new XMLStreamException(eEx);
    }
  }

  /** N'écrit rien par défaut. */
  protected void writeDigestBlobOnly(ValueBlob pBlob) throws Exception {
  }

  protected void writeBlob(IBlob pBlob) throws Exception {
    byte[] vBuf = PoolBuffers.popBytes64k();
    InputStream vIn = pBlob.getInputStream(false);
    try {
      int vOffset = 0;
      // read returns -1 at end of stream, which ends the loop; a zero-length read writes nothing.
      while (vOffset >= 0) {
        vOffset = vIn.read(vBuf);
        if (vOffset > 0)
          writeOctets(vBuf, 0, vOffset);
      }
    } finally {
      vIn.close();
      PoolBuffers.freeBytes(vBuf);
    }
  }

  @Override
  public void close() throws XMLStreamException {
    super.close();
    try {
      // _s is the inherited output stream; a failure closing it is rethrown unchecked through
      // TunneledException.
      _s.close();
    } catch (Exception eEx) {
      throw TunneledException.wrap(eEx);
    }
  }
}
