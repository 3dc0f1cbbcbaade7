package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Permet de calculer la longueur d'un flux de sortie sans en stocker le contenu.
 */
public class OutputStreamCounter extends OutputStream{
  /**
   * Counts bytes written since creation or the last resetCounter; the bytes themselves are
   * dropped.
   */
  protected int fCount = 0;

  /**
   * @see java.io.OutputStream#write(byte[],int,int)
   */
  public void write(byte[] b, int off, int pLen) throws IOException{
    // Adds pLen as given; neither b nor off is checked.
    fCount += pLen;
  }

  /**
   * @see java.io.OutputStream#write(byte[])
   */
  public void write(byte[] pBytes) throws IOException{
    fCount += pBytes.length;
  }

  /**
   * @see java.io.OutputStream#write(int)
   */
  public void write(int b) throws IOException{
    fCount++;
  }

  public int getLength(){
    return fCount;
  }

  public void resetCounter(){
    fCount = 0;
  }
}
