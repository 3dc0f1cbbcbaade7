package com.velvevo.s.fw.utils.stream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Flux de contenu qui peut être relu (en InputStream) ou écrit dans un OutputStream, puis libéré par hClose().
 */
public interface IHStream {

  /**
   * @return longueur en octets du contenu
   */
  public int hGetLenght() throws Exception;

  /**
   * @param pCloseWhenInputStreamIsClosed libère ce flux (hClose) à la fermeture de l'InputStream retourné
   */
  public InputStream hGetInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Ecrit le contenu dans pStream (pStream n'est pas fermé).
   */
  public void hWriteIn(OutputStream pStream) throws Exception;

  /**
   * Ajoute le contenu au calcul du CRC.
   */
  public void hUpdateCrc(CRC32 pCrc) throws Exception;

  /**
   * Libère les ressources du flux.
   */
  public void hClose() throws Exception;
}
