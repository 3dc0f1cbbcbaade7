/*
 * Maps HTTP and WebDAV status codes to their reason phrases, with named constants for the
 * WebDAV-specific codes. The map is filled once by the static initializer when the class loads.
 * After that, getStatusText only reads from it and falls back to "Unknown" for any code it does
 * not hold.
 */
package eu.velvevo.core.webdav;

import java.util.HashMap;
import java.util.Map;

/**
 * Constantes http / webdav (RFC 2616, RFC 4918) : textes des codes de statut.
 */
public abstract class WebdavConstant {

  /**
   * WebDAV status codes are named here because HttpServletResponse defines no constants for them;
   * the same constants are used as map keys below, so code and text cannot drift apart.
   */
  public static final int SC_MULTI_STATUS = 207;

  public static final int SC_UNPROCESSABLE_ENTITY = 422;

  public static final int SC_LOCKED = 423;

  public static final int SC_FAILED_DEPENDENCY = 424;

  public static final int SC_INSUFFICIENT_STORAGE = 507;

  /**
   * Keyed by boxed status code; it is written only in the static block, and afterwards only read.
   */
  protected static final Map<Integer, String> sStatusTexts = new HashMap<Integer, String>();
  static {
    sStatusTexts.put(100, "Continue");
    sStatusTexts.put(101, "Switching Protocols");
    sStatusTexts.put(102, "Processing");
    sStatusTexts.put(200, "OK");
    sStatusTexts.put(201, "Created");
    sStatusTexts.put(202, "Accepted");
    sStatusTexts.put(203, "Non-Authoritative Information");
    sStatusTexts.put(204, "No Content");
    sStatusTexts.put(205, "Reset Content");
    sStatusTexts.put(206, "Partial Content");
    // WebDAV codes are inserted among the standard ones in numeric order, but the order has no
    // effect on a HashMap.
    sStatusTexts.put(SC_MULTI_STATUS, "Multi-Status");
    sStatusTexts.put(300, "Multiple Choices");
    sStatusTexts.put(301, "Moved Permanently");
    sStatusTexts.put(302, "Found");
    sStatusTexts.put(303, "See Other");
    sStatusTexts.put(304, "Not Modified");
    sStatusTexts.put(305, "Use Proxy");
    sStatusTexts.put(307, "Temporary Redirect");
    sStatusTexts.put(400, "Bad Request");
    sStatusTexts.put(401, "Unauthorized");
    sStatusTexts.put(402, "Payment Required");
    sStatusTexts.put(403, "Forbidden");
    sStatusTexts.put(404, "Not Found");
    sStatusTexts.put(405, "Method Not Allowed");
    sStatusTexts.put(406, "Not Acceptable");
    sStatusTexts.put(407, "Proxy Authentication Required");
    sStatusTexts.put(408, "Request Timeout");
    sStatusTexts.put(409, "Conflict");
    sStatusTexts.put(410, "Gone");
    sStatusTexts.put(411, "Length Required");
    sStatusTexts.put(412, "Precondition Failed");
    sStatusTexts.put(413, "Request Entity Too Large");
    sStatusTexts.put(414, "Request-URI Too Long");
    sStatusTexts.put(415, "Unsupported Media Type");
    sStatusTexts.put(416, "Requested Range Not Satisfiable");
    sStatusTexts.put(417, "Expectation Failed");
    sStatusTexts.put(SC_UNPROCESSABLE_ENTITY, "Unprocessable Entity");
    sStatusTexts.put(SC_LOCKED, "Locked");
    sStatusTexts.put(SC_FAILED_DEPENDENCY, "Failed Dependency");
    sStatusTexts.put(500, "Internal Server Error");
    sStatusTexts.put(501, "Not Implemented");
    sStatusTexts.put(502, "Bad Gateway");
    sStatusTexts.put(503, "Service Unavailable");
    sStatusTexts.put(504, "Gateway Timeout");
    sStatusTexts.put(505, "HTTP Version Not Supported");
    sStatusTexts.put(SC_INSUFFICIENT_STORAGE, "Insufficient Storage");
  }

  /**
   * @return le texte du statut, ou "Unknown" pour un code inconnu.
   */
  public static String getStatusText(int pStatus) {
    // The int is autoboxed for the lookup. For example, 423 gives "Locked", while 418 and 306 are
    // absent from the map and give "Unknown".
    String vText = sStatusTexts.get(pStatus);
    return vText != null ? vText : "Unknown";
  }
}
