/*
 * Decodes values from a byte array by moving a single read cursor forward, in the layout the
 * matching writer produces. getAsValue reads a core struct id byte, lets xGetStruct consume any
 * extended id bytes, lets xReadLength read the body length, and then hands the body to the
 * struct's readValue together with the owner on top of the owner stack. Callers that read nested
 * values push and pop owners around them, so each nested read sees its enclosing owner. Primitive
 * getters and skip methods advance the cursor by the width they consume, so reads must follow the
 * exact order of the writes.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.common.exception.OException;
import com.orientechnologies.common.util.OArrays;
import com.orientechnologies.orient.core.serialization.OBinaryProtocol;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;

public class StructReader
{
  /** Pile des propriétaires des valeurs en cours de lecture. */
  protected ArrayList<IValueOwnerAware> fStackOwners;
  /** Bloc courant dans lequel on lit */
  protected byte[] fBuffer;
  /** Curseur de lecture courant */
  protected int fPosition = 0;

  public StructReader(byte[] pBuffer)
  {
    this.fStackOwners = new ArrayList<IValueOwnerAware>();
    setSource(pBuffer);
  }

  public StructReader(byte[] pBuffer, int pPosition)
  {
    this.fStackOwners = new ArrayList<IValueOwnerAware>();
    setSource(pBuffer, pPosition);
  }

  /**
   * Starts the owner stack with pRootOwner, so peekOwner returns it for top-level values until
   * another owner is pushed.
   */
  public StructReader(byte[] pBuffer, int pPosition, IValueOwnerAware pRootOwner)
  {
    this.fStackOwners = new ArrayList<IValueOwnerAware>();
    setSource(pBuffer, pPosition);
    fStackOwners.add(pRootOwner);
  }

  
  public void pushOwner(IValueOwnerAware pOwner)
  {
    fStackOwners.add(pOwner);
  }
  
  /**
   * Removes the most recent owner; each call must follow a matching pushOwner, because on an empty
   * list ArrayList.remove is called with index -1 and throws.
   */
  public void popOwner()
  {
    fStackOwners.remove(fStackOwners.size() - 1);
  }
  
  public IValueOwnerAware peekOwner()
  {
    int vSize = fStackOwners.size();
    // Returns null when no owner was pushed, and readValue then receives that null.
    return vSize > 0 ? fStackOwners.get(fStackOwners.size() - 1) : null;
  }

  
  @SuppressWarnings("unchecked")
  public <RET extends IValue<?>> RET getAsValue()
  {
    // The id byte is masked so ids 128 to 255 stay positive; xGetStruct may then consume further
    // extended id bytes before the length is read.
    int vCoreStructId = fBuffer[fPosition++] & 0xFF;
    final IStruct<IValue> vStruct = xGetStruct(vCoreStructId);
    int vLen = xReadLength(vStruct, vCoreStructId);
    int vStartBody = fPosition;
    final IValue<?> vValue = vStruct.readValue(this, vLen, peekOwner());
    // The cursor is set to the end of the body from the declared length, not from what readValue
    // consumed, so a struct that reads only part of its body still leaves the reader at the next
    // value.
    fPosition = vStartBody + vLen;
    return (RET) vValue;
  }

  /**
   * Utilisé pour les champs représentant une valeur nullable
   * 
   * @return null si le champ contient une ValueNull
   */
  public <RET extends IValue<?>> RET getAsValueOrNull()
  {
    final IValue<?> vValue = getAsValue();
    // ValueNull.NULL is compared by identity, so only that shared instance maps to null.
    return (vValue == ValueNull.NULL) ? null : (RET) vValue;
  }

  public byte[] getAsByteArray()
  {
    // Byte arrays are prefixed with their length in the variable-length form; a length of 0 yields
    // an empty array.
    final int vSize = getAsIntDynLength();
    final byte[] vPortion = OArrays.copyOfRange(fBuffer, fPosition, fPosition + vSize);
    fPosition += vSize;
    return vPortion;
  }

  public String getAsString()
  {
    final int vSize = getAsIntDynLength();
    // A zero length returns the empty string without decoding, having consumed only the one length
    // byte.
    return vSize == 0 ? "" : readString(vSize);
  }

  public boolean getAsBoolean()
  {
    // Only the byte value 1 reads as true; any other byte reads as false.
    return fBuffer[fPosition++] == 1;
  }

  public char getAsChar()
  {
    char vValue = OBinaryProtocol.bytes2char(fBuffer, fPosition);
    fPosition += 2;
    return vValue;
  }

  public byte getAsByte()
  {
    byte value = fBuffer[fPosition];
    fPosition++;
    return value;
  }

  public short getAsShort()
  {
    short vValue = OBinaryProtocol.bytes2short(fBuffer, fPosition);
    fPosition += 2;
    return vValue;
  }

  public int getAsInteger()
  {
    int vValue = OBinaryProtocol.bytes2int(fBuffer, fPosition);
    fPosition += 4;
    return vValue;
  }

  public long getAsLong()
  {
    long vValue = OBinaryProtocol.bytes2long(fBuffer, fPosition);
    fPosition += 8;
    return vValue;
  }

  public int getAsIntDynLength()
  {
    // Little-endian groups of 7 bits, where a set high bit means another byte follows. A first
    // byte below 0x80 is returned as is, e.g. 0x05 gives 5; bytes 0xAC 0x02 give 0x2C | (2 << 7) =
    // 300.
    byte vCurrent = fBuffer[fPosition++];
    if ((vCurrent & 0x80) == 0)
    {
      return vCurrent;
    }
    int vResult = (vCurrent & 0x7F);
    vCurrent = fBuffer[fPosition++];
    int vShift = 7;
    while ((vCurrent & 0x80) == 0x80)
    {
      vResult |= (vCurrent & 0x7F) << vShift;
      vCurrent = fBuffer[fPosition++];
      vShift += 7;
    }
    // The last byte has its high bit clear. Padding such as 0x85 0x00 still gives 5, so a value
    // written in more bytes than it needs reads back the same.
    vResult |= (vCurrent & 0x7F) << vShift;
    return vResult;
  }

  public long getAsLongDynLength()
  {
    byte vCurrent = fBuffer[fPosition++];
    if ((vCurrent & 0x80) == 0)
    {
      return vCurrent;
    }
    // Same encoding as getAsIntDynLength, but groups are masked with a long constant so shifts
    // past 31 bits keep their bits.
    long vResult = (vCurrent & 0x7FL);
    vCurrent = fBuffer[fPosition++];
    int vShift = 7;
    while ((vCurrent & 0x80) == 0x80)
    {
      vResult |= (vCurrent & 0x7FL) << vShift;
      vCurrent = fBuffer[fPosition++];
      vShift += 7;
    }
    vResult |= (vCurrent & 0x7FL) << vShift;
    return vResult;
  }

  public String readString(int pSize)
  {
    final String vResult = OBinaryProtocol.bytes2string(fBuffer, fPosition, pSize);
    fPosition += pSize;
    return vResult;
  }

  public byte[] readByteArray(int pSize)
  {
    byte[] vPortion = OArrays.copyOfRange(fBuffer, fPosition, fPosition + pSize);
    fPosition += pSize;
    return vPortion;
  }

  /**
   * Permet de lire le prochain byte sans avancer le curseur de lecture.
   * 
   * @return le prochain byte à lire
   */
  public byte peek()
  {
    return fBuffer[fPosition];
  }

  public void skipValue()
  {
    // Reads the same header as getAsValue, including extended id and length bytes, then jumps over
    // the body without building a value.
    int vCoreStructId = fBuffer[fPosition++] & 0xFF;
    IStruct<IValue> vStruct = xGetStruct(vCoreStructId);
    int vLen = xReadLength(vStruct, vCoreStructId);
    fPosition += vLen;
  }

  public void skipString()
  {
    int vSize = getAsIntDynLength();
    fPosition += vSize;
  }

  public void skipBoolean()
  {
    fPosition++;
  }

  public void skipByte()
  {
    fPosition++;
  }

  public void skipShort()
  {
    fPosition += 2;
  }

  public void skipInteger()
  {
    fPosition += 4;
  }

  public void skipLong()
  {
    fPosition += 8;
  }

  public void skipIntDynLength()
  {
    // Advances past every byte whose high bit is set and then past the final byte; the loop body
    // is empty because the work is done in the condition.
    while ((fBuffer[fPosition++] & 0x80) == 0x80)
    {
      ;
    }
  }

  public void skipLongDynLength()
  {
    // Long and int variable-length values end on the same byte rule, so the int skipper serves
    // both.
    skipIntDynLength();
  }

  public void close()
  {
    // Drops the buffer reference; any later read throws NullPointerException until setSource is
    // called.
    fBuffer = null;
  }

  public byte[] getUnderlyingBuffer()
  {
    return fBuffer;
  }

  public void setSource(byte[] pBuffer)
  {
    this.fBuffer = pBuffer;
    fPosition = 0;
  }

  public void setSource(byte[] pBuffer, int pPosition)
  {
    this.fBuffer = pBuffer;
    fPosition = pPosition;
  }

  public int getPosition()
  {
    return fPosition;
  }

  public void setPosition(int pPosition)
  {
    fPosition = pPosition;
  }

  public IStruct<IValue> xGetStruct(int pCoreStructId)
  {
    IStruct<IValue> vStruct = StructProvider.getStructByCoreId(pCoreStructId);
    if (vStruct == null)
    {
      throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId);
    }
    // Only the exact class CoreExtStruct is treated as an extension table; its extended id length
    // says how many more bytes, 1 to 5, to read and pass to getStruct.
    if (vStruct.getClass() == StructAbstract.CoreExtStruct.class)
    {
      StructAbstract.CoreExtStruct vCoreExtStruct = (StructAbstract.CoreExtStruct) vStruct;
      switch (vCoreExtStruct.getExtendedIdLength())
      {
        case 1:
          vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++]);
          if (vStruct == null)
          {
            // The byte is read again from fPosition - 1 for the message, because the cursor has
            // already moved past it.
            throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId + " extStructId=" + fBuffer[fPosition - 1]);
          }
          break;
        case 2:
          vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++]);
          if (vStruct == null)
          {
            throw new ScException("Struct unknown : coredStrucId=" + pCoreStructId + " extStructId=" + fBuffer[fPosition - 2] + '-' + fBuffer[fPosition - 1]);
          }
          break;
        case 3:
          vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++]);
          if (vStruct == null)
          {
            throw new ScException(
                "Struct unknown : coredStrucId=" 
                + pCoreStructId + " extStructId=" 
                + fBuffer[fPosition - 3] + '-' 
                + fBuffer[fPosition - 2] + '-' 
                + fBuffer[fPosition - 1]);
          }
          break;
        case 4:
          vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++]);
          if (vStruct == null)
          {
            throw new ScException(
                "Struct unknown : coredStrucId=" 
                + pCoreStructId + " extStructId=" 
                + fBuffer[fPosition - 4] + '-' 
                + fBuffer[fPosition - 3] + '-' 
                + fBuffer[fPosition - 2] + '-' + fBuffer[fPosition - 1]);
          }
          break;
        case 5:
          vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++], fBuffer[fPosition++]);
          if (vStruct == null)
          {
            throw new ScException(
                "Struct unknown : coredStrucId=" 
                + pCoreStructId + " extStructId=" 
                + fBuffer[fPosition - 5] + '-' 
                + fBuffer[fPosition - 4] + '-' 
                + fBuffer[fPosition - 3] + '-' 
                + fBuffer[fPosition - 2] + '-' + fBuffer[fPosition - 1]);
          }
          break;
        // Other extended id lengths read no bytes and return the CoreExtStruct itself.
        default:
          break;
      }
    }
    return vStruct;
  }

  public int xReadLength(IStruct<IValue> pStruct, int pOriginalCoreStructId)
  {
    // A length of 0 or more is fixed by the struct, and no bytes are read for it.
    int vLen = pStruct.getPredefinedLength();
    if (vLen < 0)
    {
      // Negative predefined length: the length is serialized before the body
      switch (vLen)
      {
        case -6:
          return getAsIntDynLength();
        case -4:
          return getAsInteger();
        case -2:
          // Masked so a short length of 32768 to 65535 stays positive.
          return getAsShort() & 0xFFFF;
        case -1:
          // The mask reads the byte as unsigned, so a byte length of 128 to 255 stays positive.
          return getAsByte() & 0xFF;
        default:
          // Negative codes other than -6, -4, -2 and -1 have no length form here.
          throw new OException();
      }
    }
    return vLen;
  }
}
