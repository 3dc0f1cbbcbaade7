/*
 * Reads the first block of SWF or FLV data, up to 4096 bytes, and builds a matching header
 * subclass by testing those bytes. The subclass gets both that block and the still-open stream, so
 * it can read further data. The signature and version fields are protected and start as null and
 * zero until set.
 */
package com.velvevo.s.co.transform.flash.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class FlashHeader {
   protected String fSignature = null;

   protected int fVersion = 0;

   /**
    * Test Main
    */
   public static void main(String args[]) {
      try {
         StringBuffer vBuffer = new StringBuffer();
         vBuffer.append("File: ").append(args[0]).append("\n");
         vBuffer.append(buildHeader(args[0]).toString());
         System.out.println(vBuffer.toString());
      } catch (Exception e) {
         System.err.println("Could not read file: " + args[0]);
         e.printStackTrace();
      }
   }

   /**
    * Build the header
    *
    * @param pStream
    * @return the header, or null if the data is neither SWF nor FLV
    * @throws Exception
    */
   public static FlashHeader buildHeader(InputStream pStream) throws Exception {
      byte[] vBytes = new byte[4096];
      // One read may return fewer bytes than asked, so reading repeats until the buffer is full or
      // the stream ends; any unfilled tail stays zero.
      for (int vRead = pStream.read(vBytes); vRead != -1 && vRead < vBytes.length;) {
         int vReadChunk = pStream.read(vBytes, vRead, vBytes.length - vRead);
         if (vReadChunk == -1) break;
         vRead += vReadChunk;
      }

      return buildHeader(vBytes, pStream);
   }
   
   public static FlashHeader buildHeader(byte[] pBytes, InputStream pStreamForMoreData) throws Exception{
      FlashHeader vResult = null;
      // The SWF test runs before the FLV test, and null is returned when neither matches.
      if (SwfHeader.isSwf(pBytes))
         vResult = new SwfHeader(pBytes, pStreamForMoreData);
      else if (FlvHeader.isFlv(pBytes))
         vResult = new FlvHeader(pBytes, pStreamForMoreData);
      return vResult;
   }

   public static FlashHeader buildHeader(String fileName) throws Exception {
      File aFile = new File(fileName);
      // The file stream is passed on without being closed, because the header may still need to
      // read from it.
      return FlashHeader.buildHeader(new FileInputStream(aFile));
   }

   //Getters
   /**
    * @return Returns the signature.
    */
   public String getSignature() {
      return fSignature;
   }

   /**
    * @return Returns the version.
    */
   public int getVersion() {
      return fVersion;
   }

   /**
    * Decode from a file
    *
    * @param pFileName
    * @throws Exception
    */
   public void decodeFromFile(String pFileName) throws Exception {
      File vFile = new File(pFileName);
      FileInputStream vStream = new FileInputStream(vFile);
      byte[] vData = null;
      try {
         // The buffer is the file length capped at 4096, so a 100-byte file gives a 100-byte
         // buffer with no zero padding.
         vData = new byte[Math.min((int) vFile.length(), 4096)];
         for (int vRead = vStream.read(vData); vRead != -1 && vRead < vData.length;) {
            int vReadChunk = vStream.read(vData, vRead, vData.length - vRead);
            if (vReadChunk == -1) break;
            vRead += vReadChunk;
         }
         decodeFromData(vData, vStream);
      } finally {
         // Closing waits until decoding ends, since decodeFromData may read past the first block.
         vStream.close();
      }
   }

   /**
    * Decode from a stream
    *
    * @param pStream
    * @throws Exception
    */
   public void decodeFromData(InputStream pStream) throws Exception {
      byte[] vBytes = new byte[4096];
      for (int vRead = pStream.read(vBytes); vRead != -1 && vRead < vBytes.length;) {
         int vReadChunk = pStream.read(vBytes, vRead, vBytes.length - vRead);
         if (vReadChunk == -1) break;
         vRead += vReadChunk;
      }

      decodeFromData(vBytes, pStream);
   }

   /**
    * Receives the first block and the stream positioned just after it.
    */
   public abstract void decodeFromData(byte[] pBytes, InputStream pStreamForMoreData) throws Exception;
}
