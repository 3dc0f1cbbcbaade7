package eu.velvevo.core.execframe.httpservlet.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodage Base64 (RFC 4648, sans retour à la ligne) des identifiants d'une authentification http
 * Basic.
 */
public abstract class Base64Coder {

  /**
   * @return les caractères Base64 des octets.
   */
  public static char[] encode(byte[] pBytes) {
    // US-ASCII decodes exactly, since Base64 output holds only ASCII characters.
    return new String(Base64.getEncoder().encode(pBytes), StandardCharsets.US_ASCII).toCharArray();
  }
}
