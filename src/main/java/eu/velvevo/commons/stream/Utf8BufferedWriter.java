package eu.velvevo.commons.stream;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writer bufferisé encodant en UTF-8 sur un flux de sortie.
 */
public class Utf8BufferedWriter extends BufferedWriter {

  public Utf8BufferedWriter(OutputStream pOut) {
    // The charset is explicit, so the output does not depend on the platform default. Up to 8192
    // chars wait in the buffer until flush() or close().
    super(new OutputStreamWriter(pOut, StandardCharsets.UTF_8), 8192);
  }
}
