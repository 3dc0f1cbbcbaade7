/*
 * Identifier of one to five signed bytes, with its length kept apart so that trailing zero bytes
 * still count. The constructors truncate each int to a byte and build the dash-joined string that
 * toString returns and fromString parses back. Equality, hashing and ordering all read the same
 * five byte fields, and bytes past the length stay 0.
 */
package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

public class ExtendedStructId implements Comparable<ExtendedStructId> {

  /**
   * Parses the form produced by toString, dash-separated signed bytes, e.g. "3-12" gives length 2.
   * Up to five parts are parsed.
   */
  public static ExtendedStructId fromString(String pStringExtendedId) {
    // Each further dash found moves on to the constructor of the next length, and the last part
    // runs to the end of the string.
    int vStart2 = pStringExtendedId.indexOf('-');
    if (vStart2 < 0) {
      return new ExtendedStructId(Byte.parseByte(pStringExtendedId));
    }
    int vStart3 = pStringExtendedId.indexOf('-', vStart2 + 1);
    if (vStart3 < 0) {
      return new ExtendedStructId(Byte.parseByte(pStringExtendedId.substring(0, vStart2)), Byte.parseByte(pStringExtendedId.substring(vStart2 + 1, pStringExtendedId.length())));
    }
    int vStart4 = pStringExtendedId.indexOf('-', vStart3 + 1);
    if (vStart4 < 0) {
      return new ExtendedStructId(Byte.parseByte(pStringExtendedId.substring(0, vStart2)), Byte.parseByte(pStringExtendedId.substring(vStart2 + 1, vStart3)),
          Byte.parseByte(pStringExtendedId.substring(vStart3 + 1, pStringExtendedId.length())));
    }
    int vStart5 = pStringExtendedId.indexOf('-', vStart4 + 1);
    if (vStart5 < 0) {
      return new ExtendedStructId(Byte.parseByte(pStringExtendedId.substring(0, vStart2)), Byte.parseByte(pStringExtendedId.substring(vStart2 + 1, vStart3)),
          Byte.parseByte(pStringExtendedId.substring(vStart3 + 1, vStart4)), Byte.parseByte(pStringExtendedId.substring(vStart4 + 1, pStringExtendedId.length())));
    }
    return new ExtendedStructId(Byte.parseByte(pStringExtendedId.substring(0, vStart2)), Byte.parseByte(pStringExtendedId.substring(vStart2 + 1, vStart3)),
        Byte.parseByte(pStringExtendedId.substring(vStart3 + 1, vStart4)), Byte.parseByte(pStringExtendedId.substring(vStart4 + 1, vStart5)),
        Byte.parseByte(pStringExtendedId.substring(vStart5 + 1, pStringExtendedId.length())));
  }

  /**
   * Bytes beyond fLength stay 0, which compareTo and hashCode rely on when ids of different
   * lengths meet.
   */
  protected byte fB1, fB2, fB3, fB4, fB5;
  // Length set by the constructor used.
  protected int fLength;
  /**
   * Built once by the constructor, so toString does no concatenation.
   */
  protected String fString;

  /**
   * Each constructor casts with (byte), keeping the low 8 bits: 200 is stored as -56 and shown as
   * "-56".
   */
  public ExtendedStructId(int pB1) {
    fB1 = (byte) pB1;
    fLength = 1;
    fString = Byte.toString(fB1);
  }

  public ExtendedStructId(int pB1, int pB2) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fLength = 2;
    fString = Byte.toString(fB1) + '-' + Byte.toString(fB2);
  }

  public ExtendedStructId(int pB1, int pB2, int pB3) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fB3 = (byte) pB3;
    fLength = 3;
    fString = Byte.toString(fB1) + '-' + Byte.toString(fB2) + '-' + Byte.toString(fB3);
  }

  public ExtendedStructId(int pB1, int pB2, int pB3, int pB4) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fB3 = (byte) pB3;
    fB4 = (byte) pB4;
    fLength = 4;
    fString = Byte.toString(fB1) + '-' + Byte.toString(fB2) + '-' + Byte.toString(fB3) + '-' + Byte.toString(fB4);
  }

  public ExtendedStructId(int pB1, int pB2, int pB3, int pB4, int pB5) {
    fB1 = (byte) pB1;
    fB2 = (byte) pB2;
    fB3 = (byte) pB3;
    fB4 = (byte) pB4;
    fB5 = (byte) pB5;
    fLength = 5;
    fString = Byte.toString(fB1) + '-' + Byte.toString(fB2) + '-' + Byte.toString(fB3) + '-' + Byte.toString(fB4) + '-' + Byte.toString(fB5);
  }

  public int getExtendedIdLength() {
    return fLength;
  }

  /**
   * Offsets 0 to 4 are accepted whatever the length, so an offset at or past getExtendedIdLength
   * returns 0 rather than failing. Only offsets outside 0..4 throw.
   */
  public byte getByte(int offset) {
    switch (offset) {
    case 0:
      return fB1;
    case 1:
      return fB2;
    case 2:
      return fB3;
    case 3:
      return fB4;
    case 4:
      return fB5;
    default:
      throw new OException("Offset " + offset + " not allowed.");
    }
  }

  public byte getByte1() {
    return fB1;
  }

  public byte getByte2() {
    return fB2;
  }

  public byte getByte3() {
    return fB3;
  }

  public byte getByte4() {
    return fB4;
  }

  public byte getByte5() {
    return fB5;
  }

  /**
   * Compares bytes up to the longer of both lengths, unused bytes counting as 0, then by length.
   */
  @Override
  public int compareTo(ExtendedStructId pO) {
    // Example: (5) against (5,0) ties on byte 1. The longer length 2 makes byte 2 compared, and 0
    // against 0 ties. The final length comparison then gives -1, which keeps this order consistent
    // with equals.
    if (fB1 > pO.fB1)
      return 1;
    if (fB1 < pO.fB1)
      return -1;
    if (Math.max(fLength, pO.fLength) > 1) {
      if (fB2 > pO.fB2)
        return 1;
      if (fB2 < pO.fB2)
        return -1;
      if (Math.max(fLength, pO.fLength) > 2) {
        if (fB3 > pO.fB3)
          return 1;
        if (fB3 < pO.fB3)
          return -1;
        if (Math.max(fLength, pO.fLength) > 3) {
          if (fB4 > pO.fB4)
            return 1;
          if (fB4 < pO.fB4)
            return -1;
          if (Math.max(fLength, pO.fLength) > 4) {
            if (fB5 > pO.fB5)
              return 1;
            if (fB5 < pO.fB5)
              return -1;
          }
        }
      }
    }
    // Reached only when every byte up to the longer length matches, so the shorter id sorts first.
    return Integer.compare(fLength, pO.fLength);
  }

  @Override
  public int hashCode() {
    // fLength is left out, so (5) and (5,0) share a hash while equals still tells them apart. This
    // is allowed, since equal ids always hash alike.
    int hash = (int) fB1;
    hash = 31 * hash + (int) fB2;
    hash = 31 * hash + (int) fB3;
    hash = 31 * hash + (int) fB4;
    hash = 31 * hash + (int) fB5;
    return hash;
  }

  @Override
  public boolean equals(Object pObj) {
    if (pObj == null) {
      return false;
    }
    // The classes must match exactly, so an instance of a subclass never equals a plain
    // ExtendedStructId.
    if (pObj.getClass() != getClass()) {
      return false;
    }
    final ExtendedStructId other = (ExtendedStructId) pObj;
    return this.fLength == other.fLength && this.fB1 == other.fB1 && this.fB2 == other.fB2 && this.fB3 == other.fB3 && this.fB4 == other.fB4
        && this.fB5 == other.fB5;
  }

  @Override
  public String toString() {
    return fString;
  }

}
