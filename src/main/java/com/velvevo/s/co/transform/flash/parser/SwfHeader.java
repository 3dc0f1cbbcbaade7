package com.velvevo.s.co.transform.flash.parser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Header of a SWF file: signature ("FWS" plain, "CWS" zlib-compressed after the 8th byte), version,
 * file length, stage bounds (RECT in twips, given here in pixels), frame rate and frame count.
 * LZMA-compressed files ("ZWS") are not recognised.
 */
public class SwfHeader extends FlashHeader {

   protected long fFileLength = 0;

   protected int fMinX = 0;

   protected int fMaxX = 0;

   protected int fMinY = 0;

   protected int fMaxY = 0;

   protected float fFrameRate = 0;

   protected int fNumberOfFrames = 0;

   /**
    * @return true if the data starts with a SWF signature (FWS or CWS)
    */
   public static boolean isSwf(byte[] pBytes) {
      // Eight bytes cover the signature, the version and the file length.
      if (pBytes == null || pBytes.length < 8) return false;
      return (pBytes[0] == 'F' || pBytes[0] == 'C') && pBytes[1] == 'W' && pBytes[2] == 'S';
   }

   public SwfHeader() {
   }

   public SwfHeader(byte[] pBytes, InputStream pStreamForMoreData) throws Exception {
      decodeFromData(pBytes, pStreamForMoreData);
   }

   @Override
   public void decodeFromData(byte[] pBytes, InputStream pStreamForMoreData) throws Exception {
      if (!isSwf(pBytes)) throw new Exception("Data is not a SWF stream.");
      fSignature = new String(pBytes, 0, 3, "ISO-8859-1");
      fVersion = pBytes[3] & 0xFF;
      // Little-endian 32 bits, masked as long so that a high top byte does not turn the value
      // negative.
      fFileLength = (pBytes[4] & 0xFFL) | ((pBytes[5] & 0xFFL) << 8) | ((pBytes[6] & 0xFFL) << 16) | ((pBytes[7] & 0xFFL) << 24);
      InputStream vBody = new ByteArrayInputStream(pBytes, 8, pBytes.length - 8);
      if (pStreamForMoreData != null) vBody = new SequenceInputStream(vBody, pStreamForMoreData);
      // Compression starts after the 8-byte header, so the inflater wraps only the rest.
      if (pBytes[0] == 'C') vBody = new InflaterInputStream(vBody);
      DataInputStream vIn = new DataInputStream(vBody);
      // RECT: 5 bits giving the size of the 4 signed fields Xmin, Xmax, Ymin, Ymax (twips).
      BitReader vBits = new BitReader(vIn);
      int vNbBits = vBits.readUBits(5);
      // Twips are converted to pixels by integer division, truncating toward zero: 11000 twips
      // gives 550.
      fMinX = vBits.readSBits(vNbBits) / 20;
      fMaxX = vBits.readSBits(vNbBits) / 20;
      fMinY = vBits.readSBits(vNbBits) / 20;
      fMaxY = vBits.readSBits(vNbBits) / 20;
      // Frame rate: 8.8 fixed point, little endian (fraction byte first).
      int vFraction = vIn.readUnsignedByte();
      // vBits took whole bytes from vIn, so the padding bits after RECT were dropped and vFraction
      // came from the next byte.
      int vInteger = vIn.readUnsignedByte();
      // Bytes 0x00, 0x18 give 24.0, and bytes 0x80, 0x1D give 29.5.
      fFrameRate = vInteger + vFraction / 256f;
      // Little-endian 16-bit count.
      fNumberOfFrames = vIn.readUnsignedByte() | (vIn.readUnsignedByte() << 8);
   }

   /**
    * @return the length of the whole (uncompressed) file, as the header gives it.
    */
   public long getFileLength() {
      return fFileLength;
   }

   public int getMinX() {
      return fMinX;
   }

   public int getMaxX() {
      return fMaxX;
   }

   public int getMinY() {
      return fMinY;
   }

   public int getMaxY() {
      return fMaxY;
   }

   /**
    * @return frames per second.
    */
   public float getFrameRate() {
      return fFrameRate;
   }

   public int getNumberOfFrames() {
      return fNumberOfFrames;
   }

   public String toString() {
      StringBuilder vBuf = new StringBuilder();
      vBuf.append("Signature: ").append(fSignature).append('\n');
      vBuf.append("Version: ").append(fVersion).append('\n');
      vBuf.append("File length: ").append(fFileLength).append('\n');
      vBuf.append("Bounds: ").append(fMinX).append(',').append(fMinY).append(' ').append(fMaxX).append(',').append(fMaxY).append('\n');
      vBuf.append("Frame rate: ").append(fFrameRate).append('\n');
      vBuf.append("Frames: ").append(fNumberOfFrames).append('\n');
      return vBuf.toString();
   }

   /** Reads bit fields, most significant bit first. */
   protected static class BitReader {
      protected final InputStream fIn;

      protected int fCurrent = 0;

      /**
       * Counts the bits of fCurrent not yet read. It keeps its value between calls, so a field can
       * cross byte boundaries.
       */
      protected int fBitsLeft = 0;

      protected BitReader(InputStream pIn) {
         fIn = pIn;
      }

      protected int readUBits(int pNbBits) throws Exception {
         int vResult = 0;
         for (int i = 0; i < pNbBits; i++) {
            if (fBitsLeft == 0) {
               fCurrent = fIn.read();
               if (fCurrent < 0) throw new EOFException("SWF header truncated.");
               fBitsLeft = 8;
            }
            fBitsLeft--;
            vResult = (vResult << 1) | ((fCurrent >> fBitsLeft) & 1);
         }
         return vResult;
      }

      protected int readSBits(int pNbBits) throws Exception {
         // A zero width yields 0 without reading anything.
         if (pNbBits == 0) return 0;
         // Sign extension: the 5 bits 10110 (22) have the top bit set, so the result becomes -10.
         int vResult = readUBits(pNbBits);
         // sign extension
         if ((vResult & (1 << (pNbBits - 1))) != 0) vResult |= -1 << pNbBits;
         return vResult;
      }
   }
}
