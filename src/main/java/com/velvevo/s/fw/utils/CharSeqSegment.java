package com.velvevo.s.fw.utils;

/**
 * Segment [fStart, fStart+fLength[ d'une CharSequence, lui-même CharSequence, sans copie : il suit le
 * contenu de la séquence source.
 */
public class CharSeqSegment implements CharSequence {

  /**
   * No copy is made. If the source is mutable, its changes show through the segment.
   */
  protected CharSequence fSubCharSeq = null;

  protected int fStart = 0;

  protected int fLength = 0;

  public CharSeqSegment() {
  }

  public CharSeqSegment(CharSequence pSubCharSeq, int pStart, int pEnd) {
    reset(pSubCharSeq, pStart, pEnd);
  }

  /**
   * Repositionne le segment sur [pStart, pEnd[ de pSubCharSeq.
   */
  public void reset(CharSequence pSubCharSeq, int pStart, int pEnd) {
    fSubCharSeq = pSubCharSeq;
    fStart = pStart;
    // pEnd is exclusive: reset(s, 2, 5) covers indices 2, 3 and 4, so the length is 3.
    fLength = pEnd - pStart;
  }

  /** Repositionne le segment dans la même séquence source. */
  public void setSegment(int pStart, int pLength) {
    fStart = pStart;
    fLength = pLength;
  }

  public int getStart() {
    return fStart;
  }

  /** Déplace le début du segment (la longueur est gardée). */
  public void setStart(int pStart) {
    // The end moves together with the start, since fLength is kept.
    fStart = pStart;
  }

  public CharSequence getSubCharSequence() {
    return fSubCharSeq;
  }

  @Override
  public int length() {
    return fLength;
  }

  @Override
  public char charAt(int pIndex) {
    // Bounds are checked against the segment, not the source. Index 0 maps to source index fStart.
    if (pIndex < 0 || pIndex >= fLength) throw new IndexOutOfBoundsException("Index: " + pIndex + ", Length: " + fLength);
    return fSubCharSeq.charAt(fStart + pIndex);
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    if (pStart < 0 || pEnd > fLength || pStart > pEnd) throw new IndexOutOfBoundsException();
    return fSubCharSeq.subSequence(fStart + pStart, fStart + pEnd);
  }

  @Override
  public String toString() {
    // With no source this returns an empty string, whatever fLength holds.
    return fSubCharSeq == null ? "" : fSubCharSeq.subSequence(fStart, fStart + fLength).toString();
  }
}
