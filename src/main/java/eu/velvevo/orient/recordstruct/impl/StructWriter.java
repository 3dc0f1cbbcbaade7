/*
 * Encodes values into a growable byte array in the layout that StructReader decodes. startValue
 * writes the core id byte and any extended id bytes, then reserves room for the body length and
 * pushes that room's offset on an int stack; the caller writes the body, and endValue pops the
 * offset and writes the real length back into it. Calls to startValue and endValue must nest like
 * brackets for the same struct. When a variable-length prefix was reserved too small,
 * writeDynamicLength moves the body forward to fit it. Writes go through assureSpaceFor, which may
 * replace fBuffer with a larger array.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.common.exception.OException;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.serialization.OBinaryProtocol;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

import java.io.IOException;
import java.io.OutputStream;

public class StructWriter implements IStructWriter
{
  /**
   * Copies shorter than this many bytes use a plain loop; longer ones use System.arraycopy.
   */
  private static final int NATIVE_COPY_THRESHOLD = 9;
  protected static final int[] EMPTY = new int[0];
  
  /** Used to keep positions during nested blocks */
  protected int[] fStackStartLenValue = EMPTY;
  /**
   * Number of offsets currently held in fStackStartLenValue; the next push goes at this index.
   */
  protected int fStackCurrentPos = 0; 
  
  /** buffer where we write */
  protected byte[] fBuffer;
  /** Write offset in fBuffer */
  protected int fPosition;
  
  public StructWriter()
  {
    this(1024);
  }

  /**
   * Writes into the given array from offset 0; growth replaces it with a new array, so the
   * caller's array holds the data only while it stays large enough.
   */
  public StructWriter(byte[] pStream)
  {
    fBuffer = pStream;
  }

  public StructWriter(int pInitialCapacity)
  {
    fBuffer = new byte[pInitialCapacity];
  }
  
  // ------------------------------------------------------------------------------------------------


  @Override
  public void startValue(IStruct<?> pStruct, int pSerializedMaxLength)
  {
    assureSpaceFor(1);
    final int offsetId = fPosition++;
    int vCoreId = pStruct.getCoreStructId();
    int vBytesForLen;
    switch(pStruct.getPredefinedLength())
    {
      case -6: // dynamic length
        // The hint sizes the reserved prefix, e.g. 300 reserves 2 bytes; if the body turns out
        // longer, endValue shifts it.
        vBytesForLen = getBytesForDynLength(pSerializedMaxLength);
        fBuffer[offsetId] = (byte) vCoreId;
      break;
      case -4: // int length
        vBytesForLen = 4;
        fBuffer[offsetId] = (byte) vCoreId;
      break;
      case -2: // short length
        vBytesForLen = 2;
        fBuffer[offsetId] = (byte) vCoreId;
      break;
      case -1: // byte length
        vBytesForLen = 1;
        fBuffer[offsetId] = (byte) vCoreId;
      break;
      default: // Predefined length
        fBuffer[offsetId] = (byte) vCoreId;
        vBytesForLen = 0;
    }
    // Extended id bytes follow the core id and come before the length, the order in which
    // StructReader reads them.
    ExtendedStructId extendedStructId = pStruct.getExtendedStructId();
    if (extendedStructId != null)
    {
      int len = extendedStructId.getExtendedIdLength();
      assureSpaceFor(len);
      for(int i=0; i<len; i++) fBuffer[fPosition++] = extendedStructId.getByte(i);
    }
    if(vBytesForLen > 0)
    {
      pushPosition();
      assureSpaceFor(vBytesForLen);
      // The first reserved byte holds the reserved byte count until endValue reads it for dynamic
      // lengths and overwrites it with the length.
      fBuffer[fPosition] = (byte)vBytesForLen;
      fPosition += vBytesForLen;
    }
  }

  @Override
  public void endValue(IStruct<?> pStruct)
  {
    int vPredefinedLen = pStruct.getPredefinedLength();
    // Fixed-length structs reserved nothing and pushed nothing, so nothing is popped.
    if(vPredefinedLen >= 0) return; // predefined length, nothing to write.
    int vStartLen = popPosition();
    if(vPredefinedLen == -6)
    {
      int vBytesForLen = fBuffer[vStartLen];
      // The body length excludes the reserved prefix; e.g. a prefix at 10 with 2 bytes and
      // fPosition 17 gives 5, written as 0x85 0x00.
      writeDynamicLength(fPosition - vStartLen - vBytesForLen, vBytesForLen, vStartLen);
    }
    else
    {
      switch(vPredefinedLen)
      {
        case -4:
          OBinaryProtocol.int2bytes(fPosition - vStartLen - 4, fBuffer, vStartLen);
        break;
        case -2:
          // Lengths above 32767 wrap to a negative short, which the reader masks back into the
          // range 0 to 65535.
          OBinaryProtocol.short2bytes((short)(fPosition - vStartLen - 2), fBuffer, vStartLen);
        break;
        case -1:
          fBuffer[vStartLen] = (byte)(fPosition - vStartLen - 1);
        break;
        default:
          throw new OException();
      }
    }
  }

  @Override
  public void info(String pInfo)
  {
  }
  
  @Override
  public boolean isForHumanRead()
  {
    return false;
  }


  @Override
  public void addAsValueOrNull(IValue pValue)
  {
    if (pValue == null)
    {
      // A null value is written as the ValueNull struct, which getAsValueOrNull turns back into
      // null.
      ValueNull.NULL.writeValue(this);
    }
    else
    {
      pValue.writeValue(this);
    }
  }

  @Override
  public void addAsValue(IValue<?> pValue, byte[] pBuffer, int pOffset, int pLength)
  {
    // pLength is both the size hint for a dynamic prefix and the exact number of body bytes
    // written.
    startValue(pValue.getStruct(), pLength);
    write(pBuffer, pOffset, pLength);
    endValue(pValue.getStruct());
  }
  
  @Override
  public void addAsIntDynLength(int pLength)
  {
    if (pLength < 0)
    {
      // A negative int keeps its sign bits under >>=, so without this check the loop would never
      // reach the single-byte case.
      throw new IllegalArgumentException("Negative int length : " + pLength);
    }
    final boolean vChet = true;
    for (; vChet;)
    {
      // When no bits above the low 7 remain, the final byte is written without the continuation
      // bit, and the loop ends only through this return. E.g. 300 writes 0xAC, then 2.
      if ((pLength & ~0x7F) == 0)
      {
        write(pLength);
        return;
      }
      else
      {
        write((pLength & 0x7F) | 0x80);
        pLength >>= 7;
      }

    }
  }

  @Override
  public void addAsLongDynLength(long pLength)
  {
    if (pLength < 0L)
    {
      throw new IllegalArgumentException("Negative long length : " + pLength);
    }
    final boolean vChet = true;
    for (; vChet;)
    {
      if ((pLength & ~0x7FL) == 0)
      {
        // The cast keeps the value because only the low 7 bits are left.
        write((int)pLength);
        return;
      }
      else
      {
        write(((int) pLength & 0x7F) | 0x80);
        pLength >>= 7;
      }

    }
  }

  @Override
  public void addAsByteArray(byte pContent[])
  {
    if (pContent == null)
    {
      // Null is written as length 0, so it reads back as an empty array, not null.
      addAsIntDynLength(0);
      return;
    }
    int vLen = pContent.length; 
    addAsIntDynLength(vLen);
    assureSpaceFor(vLen);
    write(pContent, 0, vLen);
  }

  @Override
  public void addAsByte(byte pContent)
  {
    write(pContent);
  }
  
  @Override
  public void addAsString(String pContent)
  {
    if (pContent == null  ||  pContent.length() == 0) 
    {
      // Null and empty strings both encode as length 0 and read back as the empty string.
      addAsIntDynLength(0);
      return;
    }
    final int vSizePos = fPosition;
    // writeChars takes at most 3 bytes per char, so the prefix is sized for that case; e.g. 50
    // chars reserve getBytesForDynLength(150) = 2 bytes. The real byte count is written back
    // afterwards.
    int vBytesForSize = getBytesForDynLength(pContent.length() * 3); // Approximatively.
    assureSpaceFor(vBytesForSize);
    fPosition += vBytesForSize;
    writeChars(pContent);
    writeDynamicLength(fPosition - vSizePos - vBytesForSize, vBytesForSize, vSizePos);
  }

  @Override
  public void addAsBoolean(boolean pContent)
  {
    addAsByte((byte)(pContent ? 1 : 0));
  }

  @Override
  public void addAsChar(char pContent)
  {
    assureSpaceFor(2);
    OBinaryProtocol.char2bytes(pContent, fBuffer, fPosition);
    fPosition += 2;
  }

  @Override
  public void addAsInteger(int pContent)
  {
    assureSpaceFor(4);
    OBinaryProtocol.int2bytes(pContent, fBuffer, fPosition);
    fPosition += 4;
  }

  @Override
  public void addAsLong(long pContent)
  {
    assureSpaceFor(8);
    OBinaryProtocol.long2bytes(pContent, fBuffer, fPosition);
    fPosition += 8;
  }

  @Override
  public void addAsShort(short pContent)
  {
    assureSpaceFor(2);
    OBinaryProtocol.short2bytes(pContent, fBuffer, fPosition);
    fPosition += 2;
  }

  @Override
  public void writeChars(CharSequence pChars)
  {
    int c;
    if(pChars == null) return;
    for (int i = 0; i < pChars.length(); i++)
    {
      c = pChars.charAt(i);
      // One byte for chars below 0x80, two below 0x800, three otherwise; each char is encoded on
      // its own, so a surrogate pair becomes two 3-byte groups.
      if (c < 0x80)
      {
        assureSpaceFor(1);
        fBuffer[fPosition++] = (byte) c;
      }
      else if (c < 0x800) 
      {
        assureSpaceFor(2);
        fBuffer[fPosition++] = (byte) (0xC0 | (c >> 6));
        fBuffer[fPosition++] = (byte) (0x80 | (c & 0x3F));
      }
      else 
      {
        assureSpaceFor(3);
        fBuffer[fPosition++] = (byte) (0xE0 | (c >> 12));
        fBuffer[fPosition++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        fBuffer[fPosition++] = (byte) (0x80 | (c & 0x3F));
      }
    }
  }

  @Override
  public void writeBytes(byte[] pBytes, int pOffset, int pLength)
  {
    write(pBytes, pOffset, pLength);
  }

  
  /** publish the stream to given outputStream (flush should be done outside)*/
  public void publish(OutputStream out) throws IOException
  {
    // Only the written part, fPosition bytes, is sent.
    out.write(fBuffer, 0, fPosition);
  }
  
  public byte[] toByteArray()
  {
    int vPos = fPosition;
    byte[] vResult = new byte[vPos];
    byte[] vBuf = fBuffer;
    if (vPos < NATIVE_COPY_THRESHOLD)
    {
      for (int i = 0; i < vPos; i++)
      {
        vResult[i] = vBuf[i];
      }
    }
    else
    {
      System.arraycopy(vBuf, 0, vResult, 0, vPos);
    }
    return vResult;
  }
  
  public byte[] toByteArray(int pMinLength)
  {
    int vPos = fPosition;
    // The result is at least pMinLength long; bytes past fPosition stay zero.
    byte[] vResult = new byte[Math.max(vPos, pMinLength)];
    byte[] vBuf = fBuffer;
    if (vPos < NATIVE_COPY_THRESHOLD)
    {
      for (int i = 0; i < vPos; i++)
      {
        vResult[i] = vBuf[i];
      }
    }
    else
    {
      System.arraycopy(vBuf, 0, vResult, 0, vPos);
    }
    return vResult;
  }
  
  public int size()
  {
    return fPosition;
  }
  
  public int capacity()
  {
    return fBuffer.length;
  }
  
  public void reset()
  {
    // Keeps the current array and its capacity; only the write offset returns to 0.
    fPosition = 0;
  }
  
  
  // ------------------------------------------------------------------------------------------------
  // ------------------------------------------------------------------------------------------------
  
  protected void write(int b)
  {
    assureSpaceFor(1);
    fBuffer[fPosition++] = (byte) b;
  }
  
  protected void write(byte[] pBuffer, int pOffset, int pLength)
  {
    final int vStartPos = fPosition;
    final int vEndPos = vStartPos + pLength;
    assureSpaceFor(pLength);
    byte[] vBuf = fBuffer;
    if (pLength < NATIVE_COPY_THRESHOLD) // Explicit copy for small amount of data.
    {
      for (int i = 0; i < pLength; i++)
      {
        vBuf[vStartPos + i] = pBuffer[pOffset + i];
      }
    }
    else // Native copy
    {
      System.arraycopy(pBuffer, pOffset, vBuf, vStartPos, pLength);
    }
    fPosition = vEndPos;
  }
  
  protected void writeDynamicLength(int pLength, final int pFixedBytes, final int pOffset)
  {
    // Write pLength on pFixedBytes at pOffset
    int vLen = pLength;
    int vOffset = pOffset;
    // Every reserved byte but the last gets the continuation bit with the next 7 bits of the
    // length.
    for(int i=1; i<pFixedBytes; i++)
    {
      fBuffer[vOffset++] = (byte) (vLen | 0x80);
      vLen >>= 7;
    }
    // Bits left after the last reserved byte mean the prefix is too short. E.g. 300 in 1 reserved
    // byte: 2 needed, diff 1, the body moves one byte right, and the recursive call writes 0xAC
    // 0x02.
    if (vLen > 0x7F)
    {
      // Not enough reserved bytes: shift the content to make room for the length.
      Orient.instance().getProfiler().updateStat("StructWriter.dynamicLength.needTranslate", pLength);
      
      int vBytesNeeded = getBytesForDynLength(pLength);
      int vDiff = vBytesNeeded - pFixedBytes;
      // Room is ensured before the shift, since the body's new end lies diff bytes past fPosition.
      assureSpaceFor(vDiff);
      System.arraycopy(fBuffer, pOffset + pFixedBytes, fBuffer, pOffset + vBytesNeeded, fPosition - pOffset - pFixedBytes);
      fPosition += vDiff;
      writeDynamicLength(pLength, vBytesNeeded, pOffset);
    }
    else 
    {
      fBuffer[vOffset] = (byte) vLen;
    }
  }
  
  protected void assureSpaceFor(int pLength)
  {
    if (fBuffer.length < fPosition + pLength)
    {
      Orient.instance().getProfiler().updateCounter("OStructWriter.resize", 1L);
      // Grows to twice the length or to exactly what is needed, whichever is larger; only the
      // first fPosition bytes are carried over.
      byte[] vNewBuf = new byte[Math.max(fBuffer.length << 1, fPosition + pLength)];
      System.arraycopy(fBuffer, 0, vNewBuf, 0, fPosition);
      fBuffer = vNewBuf;
    }
  }

  protected int getBytesForDynLength(int pLength)
  {
    // Each prefix byte carries 7 bits, so 1 byte covers up to 127, 2 up to 16383, and 5 cover any
    // non-negative int.
    if (pLength <= 0x7F) return 1;
    if (pLength <= 0x3FFF) return 2;
    if (pLength <= 0x1FFFFF) return 3;
    if (pLength <= 0xFFFFFFF) return 4;
    return 5;
  }
  
  protected void pushPosition()
  {
    if(fStackStartLenValue.length == fStackCurrentPos)
    {
      // The offset stack grows by 12 slots whenever it is full.
      int[] newStack = new int[fStackStartLenValue.length + 12];
      System.arraycopy(fStackStartLenValue, 0, newStack, 0, fStackStartLenValue.length);
      fStackStartLenValue = newStack;
    }
    fStackStartLenValue[fStackCurrentPos++] = fPosition;
  }
  
  protected int popPosition()
  {
    return fStackStartLenValue[--fStackCurrentPos];
  }  
  
}
