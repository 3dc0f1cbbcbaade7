package com.velvevo.s.fw.util.xml;

import org.xml.sax.Attributes;

/**
 * Reusable SAX attribute list. Each attribute is stored as four consecutive strings: uri, local
 * name, qname, value. Attribute i occupies slots 4i to 4i+3; for example, index 2 uses slots 8 to
 * 11.
 */
public class HXmlParserAttributes implements Attributes {

  protected int fLength = 0; // number of attributes in the list

  protected String[] fValues = null; // the attribute (uri,localName,qname,value)

  /**
   * pDefaultCapacity must be at least 1: growth doubles the array, and doubling an empty array
   * leaves it empty.
   */
  public HXmlParserAttributes(int pDefaultCapacity) {
    // the length of the attribute storage is the no. of attributes
    // multiplied by 4 (for uri, localname, qname and value)
    fValues = new String[pDefaultCapacity * 4];
  }

  /**
   * Return the number of attributes in this list.
   * 
   * @return The number of attributes in the list.
   * @see #getURI(int)
   * @see #getLocalName(int)
   * @see #getQName(int)
   * @see #getType(int)
   * @see #getValue(int)
   */
  @Override
  final public int getLength() {
    return fLength;
  }

  /**
   * Look up an attribute's Namespace URI by index.
   * 
   * @param pIndex
   *          The attribute index (zero-based).
   * @return The Namespace URI.
   * @see #getLength
   */
  @Override
  final public String getURI(int pIndex) {
    // The index is not checked against fLength. Slots past it may still hold strings from an
    // earlier element, since hReset keeps them.
    return fValues[pIndex * 4];
  }

  /**
   * Look up an attribute's local name by index.
   * 
   * @param pIndex
   *          The attribute index (zero-based).
   * @return The local name.
   * @see #getLength
   */
  @Override
  final public String getLocalName(int pIndex) {
    return fValues[pIndex * 4 + 1];
  }

  /**
   * Look up an attribute's XML qualified (prefixed) name by index.
   * 
   * @param pIndex
   *          The attribute index (zero-based).
   * @return The XML qualified name.
   * @see #getLength
   */
  @Override
  final public String getQName(int pIndex) {
    return fValues[pIndex * 4 + 2];
  }

  /**
   * Look up an attribute's type by index. Attribute types are not tracked, so this is always "CDATA".
   * 
   * @param pIndex
   *          The attribute index (zero-based).
   * @return "CDATA".
   * @see #getLength
   * @see #getType(java.lang.String)
   * @see #getType(java.lang.String,java.lang.String)
   */
  @Override
  final public String getType(int pIndex) {
    return "CDATA";
  }

  /**
   * Look up an attribute's value by index.
   * 
   * @param pIndex
   *          The attribute index (zero-based).
   * @return The attribute's value as a string.
   * @see #getLength
   * @see #getValue(java.lang.String)
   * @see #getValue(java.lang.String,java.lang.String)
   */
  @Override
  final public String getValue(int pIndex) {
    return fValues[pIndex * 4 + 3];
  }

  /**
   * Look up the index of an attribute by Namespace name.
   * 
   * @param pUri
   *          The Namespace URI, or the empty string for a name with no explicit Namespace URI.
   * @param pLocalName
   *          The local name.
   * @return The index of the attribute, or -1 if it does not appear in the list.
   */
  @Override
  final public int getIndex(String pUri, String pLocalName) {
    // Stored local names and URIs must be non-null, because they are the receivers of equals. When
    // names repeat, the first match wins.
    int vLen = fLength * 4;
    for (int i = 0; i < vLen; i += 4) {
      if (fValues[i + 1].equals(pLocalName) && fValues[i].equals(pUri)) {
        return i / 4;
      }
    }

    return -1;

  }

  /**
   * Look up the index of an attribute by XML qualified (prefixed) name.
   * 
   * @param pQName
   *          The qualified (prefixed) name.
   * @return The index of the attribute, or -1 if it does not appear in the list.
   */
  @Override
  final public int getIndex(String pQName) {
    int vLen = fLength * 4;
    // The loop starts at the qname slot, and integer division maps it back to the attribute index;
    // for example, i = 6 gives 1.
    for (int i = 2; i < vLen; i += 4) {
      if (fValues[i].equals(pQName)) {
        return i / 4;
      }
    }

    return -1;
  }

  /**
   * Look up an attribute's type by Namespace name. Attribute types are not tracked, so this is always "CDATA".
   * 
   * @param uri
   *          The Namespace URI, or the empty String if the name has no Namespace URI.
   * @param localName
   *          The local name of the attribute.
   * @return "CDATA".
   * @see #getLength
   * @see #getType(int)
   * @see #getType(java.lang.String)
   */
  @Override
  final public String getType(String uri, String localName) {
    return "CDATA";
  }

  /**
   * Look up an attribute's type by XML qualified (prefixed) name. Attribute types are not tracked, so this is always "CDATA".
   * 
   * @param qName
   *          The XML qualified name.
   * @return "CDATA".
   * @see #getLength
   * @see #getType(int)
   * @see #getType(java.lang.String,java.lang.String)
   */
  @Override
  final public String getType(String qName) {
    return "CDATA";
  }

  /**
   * Look up an attribute's value by Namespace name.
   * 
   * @param pUri
   *          The Namespace URI, or the empty String if the name has no Namespace URI.
   * @param pLocalName
   *          The local name of the attribute.
   * @return The attribute value as a string, or null if the attribute is not in the list.
   * @see #getLength
   * @see #getValue(int)
   * @see #getValue(java.lang.String)
   */
  @Override
  final public String getValue(String pUri, String pLocalName) {
    int vLen = fLength * 4;
    for (int i = 0; i < vLen; i += 4) {
      if (fValues[i + 1].equals(pLocalName) && fValues[i].equals(pUri)) {
        return fValues[i + 3];
      }
    }

    return null;
  }

  /**
   * Look up an attribute's value by XML qualified (prefixed) name.
   * 
   * @param pQName
   *          The XML qualified name.
   * @return The attribute value as a string, or null if the attribute is not in the list.
   * @see #getLength
   * @see #getValue(int)
   * @see #getValue(java.lang.String,java.lang.String)
   */
  @Override
  final public String getValue(String pQName) {
    int vLen = fLength * 4;
    for (int i = 2; i < vLen; i += 4) {
      if (fValues[i].equals(pQName)) {
        return fValues[i + 1];
      }
    }

    return null;
  }

  /**
   * Reset the attribute list for the next tag
   */
  final public void hReset() {
    // Only the count is cleared. The array and its old strings are kept for reuse.
    fLength = 0;
  }

  /**
   * Add an attribute to the list. note: no checking is done for duplication!
   */
  final public void hAdd(String pUri, String pLocalName, String pQName, String pValue) {
    int vOffs = fLength * 4;
    // The array grows by doubling. With capacity 2 (8 slots), the third add finds 8 + 4 > 8 and
    // moves to 16 slots.
    if (vOffs + 4 > fValues.length) {
      String[] vNew = new String[fValues.length * 2];
      System.arraycopy(fValues, 0, vNew, 0, fValues.length);
      fValues = vNew;
    }
    fValues[vOffs++] = pUri;
    fValues[vOffs++] = pLocalName;
    fValues[vOffs++] = pQName;
    fValues[vOffs] = pValue;
    ++fLength;
  }

}
