/*
 * Keeps written text in memory as a list of 4096-char chunks taken from PoolBuffers, filling the
 * last chunk and fetching a new one only when the next char arrives. The same chunks serve as a
 * CharSequence, are copied to a Writer or a SAX handler, and are read through an inner Reader that
 * walks them without copying. closeStream returns all chunks but the first to the pool and empties
 * the text. No method synchronizes, so writing and reading should not overlap across threads.
 */
package eu.velvevo.commons.stream.chars;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

/**
 * Un bloc texte en mémoire, stocké dans une suite de buffers de 4096 caractères pris dans
 * {@link PoolBuffers}.
 */
public class WriterClob extends Writer implements IClob{
  static final protected int sLengthBuf = 4096;

  protected PoolBuffers fPoolBuf = null;
  /**
   * Chunk table; only entries 0 to fCountBuf hold pooled buffers, and it doubles when full.
   */
  protected char[][] fBuf = new char[12][];
  /**
   * Index of the current, partly filled chunk; the constructor moves it from -1 to 0.
   */
  protected int fCountBuf = -1;
  /**
   * Chars used in the current chunk; it may equal 4096 until the next write fetches a new chunk.
   */
  protected int fCount = 0;

  /**
   * Le type mime du fichier.
   */
  protected String fContentType = null;

  /**
   * Reads the outer clob's live chunks, so chars written after it was created are also seen.
   */
  public class XBufferReader extends Reader{
    protected int fPosBuf = 0;
    protected int fPos = 0;

    protected int fMarkBuf = 0;
    protected int fMark = 0;

    protected boolean fCloseBufferStream;

    public XBufferReader(boolean pCloseBufferStream){
      fCloseBufferStream = pCloseBufferStream;
    }

    /**
     * @return -1 if end of stream.
     */
    public int read() throws IOException{
      // Full chunks come first; when fPos reaches 4096 it moves on to the next chunk.
      if(fPosBuf < fCountBuf){
        if(fPos < sLengthBuf){
          return fBuf[fPosBuf][fPos++];
        }else{
          fPosBuf++;
          fPos = 0;
          if(fPosBuf < fCountBuf){
            return fBuf[fPosBuf][fPos++];
          }
        }
      }
      // Only the last chunk stops at fCount instead of 4096.
      if(fPos < fCount){
        return fBuf[fPosBuf][fPos++];
      }
      return -1;
    }

    public int read(char[] pChars, int pOff, int pLen) throws IOException{
      int vRead = 0;
      while(fPosBuf < fCountBuf){
        if(fPos < sLengthBuf){
          int vLen = Math.min(pLen, sLengthBuf - fPos);
          System.arraycopy(fBuf[fPosBuf], fPos, pChars, pOff, vLen);
          fPos += vLen;
          vRead += vLen;
          // Returning here may leave fPos at 4096; the next call moves on to the next chunk.
          if(vLen == pLen){
            return vRead;
          }
          pOff += vLen;
          pLen -= vLen;
        }
        fPosBuf++;
        fPos = 0;
      }
      if(fPos < fCount){
        int vLen = Math.min(pLen, fCount - fPos);
        System.arraycopy(fBuf[fPosBuf], fPos, pChars, pOff, vLen);
        fPos += vLen;
        return vRead + vLen;
      }
      // Returns -1 only when no char at all was copied.
      if(vRead == 0){
        return -1;
      }
      return vRead;
    }

    public boolean ready() throws IOException{
      return true;
    }

    public long skip(long n) throws IOException{
      // TODO coder une selection efficace.
      return super.skip(n);
    }

    /**
     * readlimit is ignored because the whole text stays in memory, so reset works at any distance.
     */
    public void mark(int readlimit){
      fMarkBuf = fPosBuf;
      fMark = fPos;
    }

    public boolean markSupported(){
      return true;
    }

    public void reset() throws IOException{
      fPosBuf = fMarkBuf;
      fPos = fMark;
    }

    public void close() throws IOException{
      if(fCloseBufferStream){
        // Frees the shared chunks, so every reader and the clob itself become empty.
        closeStream();
      }
    }
  }

  public WriterClob(){
    super();
    xGetNextBuf();
  }

  public int length(){
    // Example: fCountBuf 2 and fCount 10 give 2*4096+10 = 8202.
    return fCountBuf * sLengthBuf + fCount;
  }

  public char charAt(int pIndex){
    // Example: index 8202 gives chunk 2, offset 10, which equals fCount and so throws.
    final int vIdxBuf = pIndex / sLengthBuf;
    final int vOffset = pIndex % sLengthBuf;
    if(vIdxBuf > fCountBuf){
      throw new IndexOutOfBoundsException();
    }
    if(vIdxBuf == fCountBuf){
      if(vOffset >= fCount){
        throw new IndexOutOfBoundsException();
      }
    }
    return fBuf[vIdxBuf][vOffset];
  }

  public CharSequence subSequence(int pStart, int pEnd){
    return toString().subSequence(pStart, pEnd);
  }

  /**
   * @see eu.velvevo.commons.stream.chars.ICharStream#getReader(boolean)
   */
  public Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception{
    return new XBufferReader(pCloseWhenInputStreamIsClosed);
  }

  /**
   * Closing the writer keeps the content, which stays readable.
   */
  public void close() throws IOException{
  }

  public void flush() throws IOException{
  }

  /**
   * @see java.io.Writer#write(char[],int,int)
   */
  public void write(char[] pChars, int pOff, int pLen) throws IOException{
    // The last test catches pOff+pLen wrapping past Integer.MAX_VALUE.
    if((pOff < 0) || (pOff > pChars.length) || (pLen < 0) || ((pOff + pLen) > pChars.length) || ((pOff + pLen) < 0)){
      throw new IndexOutOfBoundsException();
    }
    while(pLen > 0){
      if(fCount >= sLengthBuf){
        xGetNextBuf();
      }
      // Example: fCount 4000 and pLen 200 copy 96 chars, then 104 into a new chunk.
      final int vLen = Math.min(pLen, sLengthBuf - fCount);
      System.arraycopy(pChars, pOff, fBuf[fCountBuf], fCount, vLen);
      fCount += vLen;
      pOff += vLen;
      pLen -= vLen;
    }
  }

  /**
   * @see java.io.Writer#write(char[])
   */
  public void write(char[] pChars) throws IOException{
    write(pChars, 0, pChars.length);
  }

  /**
   * @see java.io.Writer#write(int)
   */
  public void write(int pChar) throws IOException{
    if(fCount >= sLengthBuf){
      xGetNextBuf();
    }
    fBuf[fCountBuf][fCount++] = (char)pChar;
  }

  protected final void xGetNextBuf(){
    fCountBuf++;
    fCount = 0;
    if(fBuf.length <= fCountBuf){
      // At fCountBuf 12 the table grows from 12 to 24 entries.
      char[][] vNew = new char[fCountBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fCountBuf);
      fBuf = vNew;
    }
    fBuf[fCountBuf] = PoolBuffers.popChars4096();
  }

  public String toString(){
    StringBuilder vBuf = new StringBuilder(length());
    for(int i = 0; i < fCountBuf; i++){
      vBuf.append(fBuf[i], 0, sLengthBuf);
    }
    if(fCount > 0){
      vBuf.append(fBuf[fCountBuf], 0, fCount);
    }
    return vBuf.toString();
  }

  /**
   * @see eu.velvevo.commons.stream.chars.ICharStream#writeIn(java.io.Writer)
   */
  public void writeIn(Writer pStream) throws Exception{
    for(int i = 0; i < fCountBuf; i++){
      pStream.write(fBuf[i], 0, sLengthBuf);
    }
    if(fCount > 0){
      pStream.write(fBuf[fCountBuf], 0, fCount);
    }
  }

  public void writeToSaxHandler(ContentHandler pContentHandler) throws Exception{
    for(int i = 0; i < fCountBuf; i++){
      pContentHandler.characters(fBuf[i], 0, sLengthBuf);
    }
    if(fCount > 0){
      pContentHandler.characters(fBuf[fCountBuf], 0, fCount);
    }
  }

  /**
   * @see eu.velvevo.commons.stream.chars.ICharStream#transformAsClob()
   */
  public IClob transformAsClob() throws Exception{
    return this;
  }

  /**
   * @see eu.velvevo.commons.stream.chars.ICharStream#closeStream()
   */
  public void closeStream(){
    final char[][] vChars = fBuf;
    // Chunk 0 is kept so the clob can take new writes without a new chunk.
    for(int i = 1; i <= fCountBuf; i++){
      PoolBuffers.freeChars(vChars[i]);
      vChars[i] = null;
    }
    fCountBuf = 0;
    fCount = 0;
  }

  /**
   * @see eu.velvevo.commons.stream.chars.IClob#getContentType()
   */
  public String getContentType(){
    return fContentType;
  }

  public void setContentType(String pContentType){
    fContentType = pContentType;
  }
}
