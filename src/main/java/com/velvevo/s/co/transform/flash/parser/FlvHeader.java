/*
 * Decodes an FLV stream's fixed header (signature, version, audio/video flags, header size), then
 * walks at most MAX_TAGS tags through one DataInputStream that reads the given bytes from offset 0
 * and continues into the optional extra stream. It fills the fields from the first audio tag, the
 * first video tag and the first script tag named "onMetaData"; whichever of these tags comes later
 * overwrites width, height or sample rate set by an earlier one. A truncated stream ends the walk
 * quietly, and anything not found stays 0 or null in the getters.
 */
package com.velvevo.s.co.transform.flash.parser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Header of a FLV file: signature "FLV", version, audio/video flags, then what the first tags tell:
 * the onMetaData script tag (duration, width, height, sample rate...), the first audio tag (codec,
 * sample rate, sample size, mono/stereo) and the first video tag (codec, frame type).
 */
public class FlvHeader extends FlashHeader {

   /** Number of tags read at most to find the metadata, the first audio tag and the first video tag. */
   public static final int MAX_TAGS = 64;

   /**
    * Indexed by the upper nibble of an audio tag's flags byte; all 16 nibble values have an entry,
    * so the lookup cannot go out of bounds.
    */
   protected static final String[] AUDIO_CODECS = { "Linear PCM, platform endian", "ADPCM", "MP3", "Linear PCM, little endian",
         "Nellymoser 16 kHz mono", "Nellymoser 8 kHz mono", "Nellymoser", "G.711 A-law", "G.711 mu-law", "reserved", "AAC", "Speex",
         "reserved", "reserved", "MP3 8 kHz", "Device-specific sound" };

   /**
    * Indexed by bits 3-2 of the flags byte, e.g. flags 0x2E gives format 2 "MP3", rate index 3 =
    * 44100, bit 1 set = 16 bits, bit 0 clear = mono.
    */
   protected static final int[] AUDIO_RATES = { 5512, 11025, 22050, 44100 };

   /**
    * Sixteen entries so any 4-bit codec id is a valid index; ids without a name give a null codec.
    */
   protected static final String[] VIDEO_CODECS = { null, "JPEG", "Sorenson H.263", "Screen video", "On2 VP6",
         "On2 VP6 with alpha channel", "Screen video version 2", "AVC", null, null, null, null, null, null, null, null };

   protected static final String[] FRAME_TYPES = { null, "keyframe", "inter frame", "disposable inter frame", "generated keyframe",
         "video info/command frame", null, null, null, null, null, null, null, null, null, null };

   protected boolean fHasAudio = false;

   protected boolean fHasVideo = false;

   protected double fDuration = 0;

   protected String fAudioCodec = null;

   protected int fAudioSampleRate = 0;

   protected int fAudioSampleSize = 0;

   protected String fAudioType = null;

   protected String fVideoCodec = null;

   protected String fFrameType = null;

   protected int fWidth = 0;

   protected int fHeight = 0;

   /**
    * @return true if the data starts with the FLV signature
    */
   public static boolean isFlv(byte[] pBytes) {
      // Nine bytes is the fixed header decodeFromData reads directly: signature, version, flags
      // and the 4-byte header size.
      if (pBytes == null || pBytes.length < 9) return false;
      return pBytes[0] == 'F' && pBytes[1] == 'L' && pBytes[2] == 'V';
   }

   public FlvHeader() {
   }

   public FlvHeader(byte[] pBytes, InputStream pStreamForMoreData) throws Exception {
      decodeFromData(pBytes, pStreamForMoreData);
   }

   @Override
   public void decodeFromData(byte[] pBytes, InputStream pStreamForMoreData) throws Exception {
      if (!isFlv(pBytes)) throw new Exception("Data is not a FLV stream.");
      fSignature = new String(pBytes, 0, 3, "ISO-8859-1");
      fVersion = pBytes[3] & 0xFF;
      // Flag bit 2 announces audio and bit 0 video; these decide which tag kinds the walk waits
      // for.
      fHasAudio = (pBytes[4] & 0x04) != 0;
      fHasVideo = (pBytes[4] & 0x01) != 0;
      // Big-endian 32-bit header size, e.g. 00 00 00 09 gives 9.
      int vHeaderSize = ((pBytes[5] & 0xFF) << 24) | ((pBytes[6] & 0xFF) << 16) | ((pBytes[7] & 0xFF) << 8) | (pBytes[8] & 0xFF);
      // The stream starts at byte 0, so skipping vHeaderSize below lands on the first tag whatever
      // that size is.
      InputStream vBody = new ByteArrayInputStream(pBytes);
      // Tags beyond the buffer are then read from pStreamForMoreData.
      if (pStreamForMoreData != null) vBody = new SequenceInputStream(vBody, pStreamForMoreData);
      DataInputStream vIn = new DataInputStream(vBody);
      try {
         skipFully(vIn, vHeaderSize);
         // A kind absent from the flags counts as done, so the loop stops once the metadata and
         // every announced kind have been seen.
         boolean vMetaDone = false, vAudioDone = !fHasAudio, vVideoDone = !fHasVideo;
         for (int vTag = 0; vTag < MAX_TAGS && !(vMetaDone && vAudioDone && vVideoDone); vTag++) {
            // Every tag, the first included, is preceded by the 4-byte size of the previous tag.
            vIn.readInt(); // PreviousTagSize
            // Only the low 5 bits give the tag type; the upper bits are masked off.
            int vType = vIn.readUnsignedByte() & 0x1F;
            int vDataSize = readUI24(vIn);
            skipFully(vIn, 7); // timestamp (4) + stream id (3)
            // An empty tag of type 0 ends the walk; an empty tag of any other type is skipped.
            if (vDataSize == 0) {
               // end of data (or buffer padded with zeros)
               if (vType == 0) break;
               continue;
            }
            byte[] vData;
            switch (vType) {
            case 8: // audio
               int vFlags = vIn.readUnsignedByte();
               // One less because the flags byte was already consumed.
               skipFully(vIn, vDataSize - 1);
               if (!vAudioDone) {
                  fAudioCodec = AUDIO_CODECS[(vFlags >> 4) & 0x0F];
                  // A rate already set from onMetaData is kept; a later onMetaData still
                  // overwrites this one.
                  if (fAudioSampleRate == 0) fAudioSampleRate = AUDIO_RATES[(vFlags >> 2) & 0x03];
                  fAudioSampleSize = (vFlags & 0x02) != 0 ? 16 : 8;
                  fAudioType = (vFlags & 0x01) != 0 ? "stereo" : "mono";
                  vAudioDone = true;
               }
               break;
            case 9: // video
               vData = new byte[vDataSize];
               vIn.readFully(vData);
               if (!vVideoDone) {
                  fFrameType = FRAME_TYPES[(vData[0] >> 4) & 0x0F];
                  int vCodec = vData[0] & 0x0F;
                  fVideoCodec = VIDEO_CODECS[vCodec];
                  // Only Sorenson H.263 (codec 2) frames are decoded for a size, and only while
                  // metadata has not given both dimensions.
                  if ((fWidth == 0 || fHeight == 0) && vCodec == 2) readH263Size(vData);
                  vVideoDone = true;
               }
               break;
            case 18: // script data
               vData = new byte[vDataSize];
               vIn.readFully(vData);
               // readMetaData answers false for a script tag whose name is not "onMetaData", so
               // later script tags are still tried.
               if (!vMetaDone) vMetaDone = readMetaData(vData);
               break;
            // Setting vTag to MAX_TAGS makes the loop condition fail after the increment.
            default:
               // not a FLV tag: stop there
               vTag = MAX_TAGS;
            }
         }
      } catch (EOFException e) {
         // short file: keeps what was read
      }
   }

   /**
    * Sorenson H.263 picture header: 17 bits start code, 5 bits version, 8 bits temporal ref, 3 bits
    * picture size, then the custom width/height if the size code is 0 or 1.
    */
   protected void readH263Size(byte[] pData) {
      // Bytes 1 to 9 hold the 72 picture-header bits; byte 0 is the frame type/codec byte.
      if (pData.length < 10) return;
      // The long keeps only the last 64 bits, so byte 1 shifts out; only bits below position 42
      // are used, so that is harmless.
      long vBits = 0;
      for (int i = 1; i < 10; i++)
         vBits = (vBits << 8) | (pData[i] & 0xFF);
      // 72 bits read, first bit at position 71
      int vPos = 72 - 30;
      int vSizeCode = (int) ((vBits >> (vPos - 3)) & 0x07);
      vPos -= 3;
      switch (vSizeCode) {
      case 0:
         // Size code 0: 8-bit width at bits 38-31, 8-bit height at bits 30-23.
         fWidth = (int) ((vBits >> (vPos - 8)) & 0xFF);
         fHeight = (int) ((vBits >> (vPos - 16)) & 0xFF);
         break;
      case 1:
         // Size code 1: 16-bit width shifted by 23, 16-bit height shifted by 7, still inside the
         // 64 kept bits.
         fWidth = (int) ((vBits >> (vPos - 16)) & 0xFFFF);
         fHeight = (int) ((vBits >> (vPos - 32)) & 0xFFFF);
         break;
      case 2: fWidth = 352; fHeight = 288; break;
      case 3: fWidth = 176; fHeight = 144; break;
      case 4: fWidth = 128; fHeight = 96; break;
      case 5: fWidth = 320; fHeight = 240; break;
      case 6: fWidth = 160; fHeight = 120; break;
      }
   }

   /**
    * AMF0 "onMetaData" followed by an ECMA array (or object): reads duration, width, height and audiosamplerate.
    *
    * @return true if it was the metadata tag.
    */
   protected boolean readMetaData(byte[] pData) throws Exception {
      DataInputStream vIn = new DataInputStream(new ByteArrayInputStream(pData));
      try {
         // Type 2 is an AMF0 string; readUTF reads its 2-byte length and then the characters.
         if (vIn.readUnsignedByte() != 2) return false;
         if (!"onMetaData".equals(vIn.readUTF())) return false;
         int vType = vIn.readUnsignedByte();
         // The ECMA array count is skipped because the loop stops on the end marker; any type
         // other than 8 or 3 is still the metadata tag but yields nothing.
         if (vType == 8) vIn.readInt(); // approximate count
         else if (vType != 3) return true;
         while (true) {
            String vKey = vIn.readUTF();
            int vValueType = vIn.readUnsignedByte();
            // An empty key followed by type 9 is the AMF0 object-end marker.
            if (vKey.length() == 0 && vValueType == 9) break;
            // Nested values are read only to advance the stream; only top-level numbers are kept.
            Object vValue = readAmfValue(vIn, vValueType);
            if (vValue instanceof Double) {
               double vNum = ((Double) vValue).doubleValue();
               if ("duration".equals(vKey)) fDuration = vNum;
               else if ("width".equals(vKey)) fWidth = (int) vNum;
               else if ("height".equals(vKey)) fHeight = (int) vNum;
               else if ("audiosamplerate".equals(vKey)) fAudioSampleRate = (int) vNum;
            }
         }
      } catch (EOFException e) {
         // truncated metadata: keeps what was read
      }
      // True even when the data was cut short, so the walk does not look for another metadata tag.
      return true;
   }

   protected Object readAmfValue(DataInputStream pIn, int pType) throws Exception {
      switch (pType) {
      case 0: return Double.valueOf(pIn.readDouble());
      case 1: return Boolean.valueOf(pIn.readUnsignedByte() != 0);
      case 2: return pIn.readUTF();
      case 3: // object
      case 8: // ECMA array
         if (pType == 8) pIn.readInt();
         while (true) {
            String vKey = pIn.readUTF();
            int vValueType = pIn.readUnsignedByte();
            // Nested objects and arrays are consumed up to their end marker and yield no value.
            if (vKey.length() == 0 && vValueType == 9) return null;
            readAmfValue(pIn, vValueType);
         }
      case 5: // null
      case 6: // undefined
         return null;
      // Type 7 is a 2-byte reference index.
      case 7: pIn.readUnsignedShort(); return null;
      case 10: // strict array
         int vCount = pIn.readInt();
         for (int i = 0; i < vCount; i++)
            readAmfValue(pIn, pIn.readUnsignedByte());
         return null;
      case 11: // date
         pIn.readDouble();
         pIn.readShort();
         return null;
      case 12: // long string
         skipFully(pIn, pIn.readInt());
         return null;
      default:
         // An unknown type is thrown as EOFException, so readMetaData's catch keeps the values
         // read so far instead of failing the whole decode.
         throw new EOFException("Unknown AMF type " + pType);
      }
   }

   protected static int readUI24(DataInputStream pIn) throws Exception {
      // Big-endian 24-bit value, e.g. 00 01 00 gives 256.
      return (pIn.readUnsignedByte() << 16) | (pIn.readUnsignedByte() << 8) | pIn.readUnsignedByte();
   }

   protected static void skipFully(DataInputStream pIn, int pLength) throws Exception {
      while (pLength > 0) {
         // skipBytes may skip fewer bytes than asked, or none.
         int vSkipped = pIn.skipBytes(pLength);
         if (vSkipped <= 0) {
            // When nothing is skipped, reading one byte tells a stream that has ended apart from
            // one that has not; a zero or negative length skips nothing.
            if (pIn.read() < 0) throw new EOFException();
            vSkipped = 1;
         }
         pLength -= vSkipped;
      }
   }

   public boolean getHasAudio() {
      return fHasAudio;
   }

   public boolean getHasVideo() {
      return fHasVideo;
   }

   /**
    * @return duration in seconds (from the metadata), 0 if unknown.
    */
   public double getDuration() {
      return fDuration;
   }

   public String getAudioCodec() {
      return fAudioCodec;
   }

   /**
    * @return sample rate in Hz.
    */
   public int getAudioSampleRate() {
      return fAudioSampleRate;
   }

   /**
    * @return bits per sample (8 or 16).
    */
   public int getAudioSampleSize() {
      return fAudioSampleSize;
   }

   /**
    * @return "mono" or "stereo".
    */
   public String getAudioType() {
      return fAudioType;
   }

   public String getVideoCodec() {
      return fVideoCodec;
   }

   public String getFrameType() {
      return fFrameType;
   }

   public int getWidth() {
      return fWidth;
   }

   public int getHeight() {
      return fHeight;
   }

   public String toString() {
      StringBuilder vBuf = new StringBuilder();
      vBuf.append("Signature: ").append(fSignature).append('\n');
      vBuf.append("Version: ").append(fVersion).append('\n');
      vBuf.append("Audio: ").append(fHasAudio).append(' ').append(fAudioCodec).append(' ').append(fAudioSampleRate).append("Hz ")
            .append(fAudioSampleSize).append("bits ").append(fAudioType).append('\n');
      vBuf.append("Video: ").append(fHasVideo).append(' ').append(fVideoCodec).append(' ').append(fFrameType).append(' ')
            .append(fWidth).append('x').append(fHeight).append('\n');
      vBuf.append("Duration: ").append(fDuration).append('\n');
      return vBuf.toString();
   }
}
