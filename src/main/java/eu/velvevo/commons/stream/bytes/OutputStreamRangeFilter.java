package eu.velvevo.commons.stream.bytes;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes on only the bytes whose position lies in the window from fStartOffset to fEndOffset. An
 * end offset of -1 passes everything through.
 */
public class OutputStreamRangeFilter extends FilterOutputStream{
  protected OutputStream fStream;
  protected int fStartOffset;
  protected int fEndOffset;

  protected int fCurrentOffset = 0;

  public OutputStreamRangeFilter(OutputStream pOutputStream, int pStartOffset, int pEndOffset){
    super(pOutputStream);
    fStream = pOutputStream;
    fStartOffset = pStartOffset;
    fEndOffset = pEndOffset;
  }

  @Override
  public void write(byte[] pBytes) throws IOException{
    // Redirige pour ne faire qu'une seule méthode.
    write(pBytes, 0, pBytes.length);
  }

  @Override
  public void write(byte[] pBytes, int pOffset, int pLen) throws IOException{
    if(isRangeEnabled()){
      // Beyond the end offset nothing is written, and the position stops advancing.
      if(fCurrentOffset > fEndOffset){
        return;
      }

      if(fCurrentOffset >= fStartOffset){
        // On est dans notre fenêtre.
        int vEnd = fCurrentOffset + pLen;

        if(vEnd <= fEndOffset){
          // Et la chaîne ne déborde pas.
          fCurrentOffset += pLen;
          fStream.write(pBytes, pOffset, pLen);

        }else{
          // La chaîne déborde, on écrit juste la fin de la fenêtre.
          fStream.write(pBytes, pOffset, fEndOffset - fCurrentOffset + 1);
          fCurrentOffset += pLen;
        }
      }else{
        // Pas encore dans notre fenêtre.
        int vEnd = fCurrentOffset + pLen;

        if(vEnd < fStartOffset){
          // Toute la chaîne est avant la fenêtre.
          fCurrentOffset += pLen;

        }else{
          // Une debut de la chaîne est avant la fenêtre, une fin est après.
          // On recursive sur la fin.
          int vDelta = fStartOffset - fCurrentOffset;
          fCurrentOffset += vDelta;
          // One level of recursion is enough, since the position now equals fStartOffset.
          write(pBytes, pOffset + vDelta, pLen - vDelta);
        }
      }
    }else{
      fStream.write(pBytes, pOffset, pLen);
    }
  }

  @Override
  public void write(int pByte) throws IOException{
    if(isRangeEnabled()){
      // Both bounds are inclusive: window 2..4 writes the bytes at positions 2, 3 and 4.
      if((fCurrentOffset >= fStartOffset) && (fCurrentOffset <= fEndOffset)){
        fStream.write(pByte);
      }
      fCurrentOffset++;
    }else{
      fStream.write(pByte);
    }
  }

  /**
   * @return true dés que le range est actif (qu'il y a un endOffset).
   */
  protected boolean isRangeEnabled(){
    return fEndOffset != -1;
  }

  /**
   * Renvoie la différence entre endOffset et startOffset.
   * @return (endOffset-startOffset).
   */
  public int getLength(){
    return fEndOffset - fStartOffset;
  }

  public int getStartOffset(){
    return fStartOffset;
  }

  public int getEndOffset(){
    return fEndOffset;
  }
}
