package eu.velvevo.wspodb.synch.util;

import eu.velvevo.commons.stream.bytes.IBlobWritable;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.vocab.CommonVocab;
import com.sun.xml.fastinfoset.algorithm.BuiltInEncodingAlgorithmFactory;
import com.sun.xml.fastinfoset.stax.StAXDocumentParser;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Fast Infoset reader for synch messages; the element checks below compare names with != and rely
 * on string interning.
 */
public class SynchInput extends StAXDocumentParser implements ISynchInput {

  public SynchInput() {
    super();
    // Interning makes parsed local names identical to the interned constant names, so the
    // reference comparisons in the getElt methods hold.
    this.setStringInterning(true);
    // Closing the parser also closes the underlying stream, so the caller does not have to close
    // it separately.
    this.setForceStreamClose(true);
  }

  @Override
  public byte getAttrByte(String pAttrName, byte pDefaultValue) throws XMLStreamException {
    byte vLastSynchStamp = pDefaultValue;
    // Only attributes without a namespace are looked up; a missing attribute returns the default
    // value.
    // Attributs lus en texte (SynchOutput les écrit ainsi)
    String vValue = getAttributeValue("", pAttrName);
    if (vValue != null)
      vLastSynchStamp = Byte.parseByte(vValue.trim());
    return vLastSynchStamp;
  }

  @Override
  public int getAttrInt(String pAttrName, int pDefaultValue) throws XMLStreamException {
    int vLastSynchStamp = pDefaultValue;
    String vValue = getAttributeValue("", pAttrName);
    if (vValue != null)
      vLastSynchStamp = Integer.parseInt(vValue.trim());
    return vLastSynchStamp;
  }

  @Override
  public long getAttrLong(String pAttrName, long pDefaultValue) throws XMLStreamException {
    long vLastSynchStamp = pDefaultValue;
    String vValue = getAttributeValue("", pAttrName);
    if (vValue != null)
      vLastSynchStamp = Long.parseLong(vValue.trim());
    return vLastSynchStamp;
  }

  @Override
  public String getEltText(String pLocalName) throws XMLStreamException {
    // vérifier que l'élément courant est bien le start tag demandé (noms internés)
    if (pLocalName != getLocalName())
      throw new XMLStreamException("Tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    // si next() === text => OK sinon si pas un end tag => KO
    String vResult;
    // An element with no text, written by writeEltText with a null text, goes straight to its end
    // tag and is read as an empty string.
    if (next() != XMLStreamConstants.CHARACTERS) {
      if (getEventType() != XMLStreamConstants.END_ELEMENT)
        throw new XMLStreamException("Text expected in tag '" + pLocalName + "', but found " + getEventDescription() + " found.");
      vResult = "";
    } else {
      // récupérer le text
      vResult = getText();

      // vérifier que le next est bien l'end tag demandé
      if (next() != XMLStreamConstants.END_ELEMENT)
        throw new XMLStreamException("End tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");
    }
    return vResult;
  }

  @Override
  public byte getEltByte(String pLocalName) throws XMLStreamException {
    // vérifier que l'élément courant est bien le start tag demandé (noms internés)
    if (pLocalName != getLocalName())
      throw new XMLStreamException("Tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    // si next() === text => OK sinon KO
    if (next() != XMLStreamConstants.CHARACTERS)
      throw new XMLStreamException("Text expected in tag '" + pLocalName + "', but found " + getEventDescription() + " found.");

    // récupérer le text
    byte vResult = getTextAlgorithmBytes()[getTextAlgorithmStart()];

    // vérifier que le next est bien l'end tag demandé
    if (next() != XMLStreamConstants.END_ELEMENT)
      throw new XMLStreamException("End tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    return vResult;
  }

  @Override
  public int getEltInt(String pLocalName) throws XMLStreamException {
    // vérifier que l'élément courant est bien le start tag demandé (noms internés)
    if (pLocalName != getLocalName())
      throw new XMLStreamException("Tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    // si next() === text => OK sinon KO
    if (next() != XMLStreamConstants.CHARACTERS)
      throw new XMLStreamException("Text expected in tag '" + pLocalName + "', but found " + getEventDescription() + " found.");

    // récupérer le text
    int vResult = ((int[]) getTextAlgorithmObject())[0];

    // vérifier que le next est bien l'end tag demandé
    if (next() != XMLStreamConstants.END_ELEMENT)
      throw new XMLStreamException("End tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    return vResult;
  }

  @Override
  public long getEltLong(String pLocalName) throws XMLStreamException {
    // vérifier que l'élément courant est bien le start tag demandé (noms internés)
    if (pLocalName != getLocalName())
      throw new XMLStreamException("Tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    // si next() === text => OK sinon KO
    if (next() != XMLStreamConstants.CHARACTERS)
      throw new XMLStreamException("Text expected in tag '" + pLocalName + "', but found " + getEventDescription() + " found.");

    // récupérer le text
    long vResult = ((long[]) getTextAlgorithmObject())[0];

    // vérifier que le next est bien l'end tag demandé
    if (next() != XMLStreamConstants.END_ELEMENT)
      throw new XMLStreamException("End tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    return vResult;
  }

  @Override
  public Object getEltBlob(String pLocalName) throws XMLStreamException {
    // vérifier que l'élément courant est bien le start tag demandé (noms internés)
    if (pLocalName != getLocalName())
      throw new XMLStreamException("Tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    // If the element carries a digest attribute, the digest string is returned instead of the
    // content, and the element is expected to be empty.
    Object vResult = getAttributeValue("", CommonVocab.blobDigest);
    if(vResult == null) {
      // pas de digest : lire le contenu binaire dans un blob
      IBlobWritable vBlob = new OutputStreamBlob();
      try {
        OutputStream vOut = vBlob.asOutputStream(false, false);
        // The content can arrive as several consecutive binary chunks; the loop stops on the first
        // event that is not characters, which must be the end tag.
        while (next() == XMLStreamConstants.CHARACTERS) {
          vOut.write(getTextAlgorithmBytes(), getTextAlgorithmStart(), getTextAlgorithmLength());
        }
        // The stream is closed before the blob is returned so that the blob is complete. On any
        // failure the error is wrapped in an XMLStreamException.
        vOut.close();
        vResult = vBlob;
      } catch (Exception eEx) {
        throw new XMLStreamException(eEx);
      }
    } else {
      // Moves past the start tag; the next event must be the end tag.
      next();
    }
    // vérifier que l'on est bien sur l'end tag demandé
    if (getEventType() != XMLStreamConstants.END_ELEMENT)
      throw new XMLStreamException("End tag '" + pLocalName + "' expected, but " + getEventDescription() + " found.");

    return vResult;
  }

  /**
   * @return le contenu texte courant décodé par son algorithme intégré (int[], long[]...).
   */
  protected Object getTextAlgorithmObject() throws XMLStreamException {
    try {
      return BuiltInEncodingAlgorithmFactory.getAlgorithm(getTextAlgorithmIndex()).decodeFromBytes(getTextAlgorithmBytes(), getTextAlgorithmStart(), getTextAlgorithmLength());
    } catch (Exception eEx) {
      throw new XMLStreamException(eEx);
    }
  }

  @Override
  public String getEventDescription() {
    switch (getEventType()) {
      case XMLStreamConstants.START_ELEMENT:
        return "start element '" + getLocalName() + "'";
      case XMLStreamConstants.END_ELEMENT:
        return "end element '" + getLocalName() + "'";
      case XMLStreamConstants.CHARACTERS:
        return "characters node '" + getText() + "'";
      case XMLStreamConstants.COMMENT:
        return "comment node '" + getText() + "'";
      case XMLStreamConstants.SPACE:
        return "space node";
      case XMLStreamConstants.START_DOCUMENT:
        return "start document";
      case XMLStreamConstants.END_DOCUMENT:
        return "end document";
      case XMLStreamConstants.CDATA:
        return "cdata node '" + getText() + "'";
      case XMLStreamConstants.ENTITY_REFERENCE:
      case XMLStreamConstants.NAMESPACE:
      case XMLStreamConstants.PROCESSING_INSTRUCTION:
      case XMLStreamConstants.NOTATION_DECLARATION:
      case XMLStreamConstants.ENTITY_DECLARATION:
      case XMLStreamConstants.ATTRIBUTE:
      case XMLStreamConstants.DTD:
      default:
        return "node type '" + getEventType() + "'";
    }
  }
}
