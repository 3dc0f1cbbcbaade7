/*
 * A mutable SAX Attributes list held in one flat String array with four slots per attribute. It is
 * reusable across elements through reset, and lookups scan linearly. add doubles the array when it
 * is full, and setValue with null removes an entry by shifting the later ones down. Every type
 * query reports CDATA.
 */
package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;

/**
 * Implémentation simple de Attributes de SAX
 */
public class SaxAttributes implements Attributes {
  /** Nb attributs */
  protected int fLength = 0;
  /** Valeurs des attributs : 4 cases contiguës par attribut : uri, localName, qname et value */
  protected String[] fValues = null;

  public SaxAttributes(int pDefaultCapacity) {
    // pDefaultCapacity must be at least 1, because add grows by doubling and a zero-length array
    // stays empty.
    fValues = new String[pDefaultCapacity * 4];
  }

  public final int getLength() {
    return fLength;
  }

  public final String getURI(int pIndex) {
    // pIndex is not checked against fLength, so callers must keep it below getLength.
    return fValues[pIndex * 4];
  }

  public final String getLocalName(int pIndex) {
    return fValues[pIndex * 4 + 1];
  }

  public final String getQName(int pIndex) {
    return fValues[pIndex * 4 + 2];
  }

  public final String getType(int pIndex) {
    return "CDATA";
  }

  public final String getValue(int pIndex) {
    return fValues[pIndex * 4 + 3];
  }

  public final int getIndex(String pUri, String pLocalName) {
    for (int i = 0; i < fLength * 4; i += 4) {
      // The stored entries are the receivers of equals, so each stored URI and local name must be
      // non-null.
      if (fValues[i + 1].equals(pLocalName) && fValues[i].equals(pUri))
        return i / 4;
    }
    return -1;
  }

  public final int getIndex(String pQName) {
    final int vLen = fLength * 4;
    // localName est à 1, on passe par 2
    for (int i = 2; i < vLen; i += 4) {
      if (fValues[i].equals(pQName))
        return i / 4;
    }
    return -1;
  }

  public final String getType(String uri, String localName) {
    return "CDATA";
  }

  public final String getType(String qName) {
    return "CDATA";
  }

  public final String getValue(String pUri, String pLocalName) {
    for (int i = 0; i < fLength * 4; i += 4) {
      if (fValues[i + 1].equals(pLocalName) && fValues[i].equals(pUri))
        return fValues[i + 3];
    }
    return null;
  }

  public final String getValue(String pQName) {
    final int vLen = fLength * 4;
    // localName est à 1, on passe par 2
    for (int i = 2; i < vLen; i += 4) {
      if (fValues[i].equals(pQName))
        return fValues[i + 1];
    }
    return null;
  }

  public void reset() {
    // Old strings stay in the array until later adds overwrite them.
    fLength = 0;
  }

  public void add(String pUri, String pLocalName, String pQName, String pValue) {
    int vOffs = fLength * 4;
    // Example: capacity 2 gives length 8, and the third add, at offset 8, doubles the array to 16.
    if (vOffs + 4 > fValues.length) {
      String[] vNew = new String[fValues.length * 2];
      System.arraycopy(fValues, 0, vNew, 0, fValues.length);
      fValues = vNew;
    }
    fValues[vOffs++] = pUri;
    fValues[vOffs++] = pLocalName;
    fValues[vOffs++] = pQName;
    fValues[vOffs] = pValue;
    fLength++;
  }

  public void add(String pName, String pValue) {
    // The assert runs only with assertions enabled; the attribute is stored with an empty URI and
    // a qname equal to its local name.
    assert pName.indexOf(':') < 0;
    this.add("", pName, pName, pValue);
  }

  public void setValue(int pIndex, String pValue) {
    // Example: removing index 1 of 3 copies slots 8 to 11 down to 4 to 7, clears slots 8 to 11,
    // and leaves a length of 2. pIndex must be below fLength.
    if (pValue == null) { // une valeur null supprime l'attribut : on décale les suivants et on réinitialise la fin du tableau
      int vOffset = pIndex * 4;
      int vSize = fLength * 4;
      if (vOffset + 4 < vSize) {
        System.arraycopy(fValues, vOffset + 4, fValues, vOffset, vSize - vOffset - 4);
      }
      vOffset = vSize - 4;
      fValues[vOffset++] = null;
      fValues[vOffset++] = null;
      fValues[vOffset++] = null;
      fValues[vOffset] = null;
      --fLength;
    } else {
      fValues[pIndex * 4 + 3] = pValue;
    }
  }
}
