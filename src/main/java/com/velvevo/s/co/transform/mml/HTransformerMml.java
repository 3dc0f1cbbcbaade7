package com.velvevo.s.co.transform.mml;

import com.velvevo.ext.mml2img.Mml2img;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Renders MathML to a PNG, JPG or GIF image through WebEq (Mml2img), writing to a File or an
 * OutputStream.
 */
public class HTransformerMml extends HTransformer
{

  /**
   * Equation <nop/>("png", "jpg" ou "gif")
   */
  public static final String PARAM_FORMAT      = "format";
  public static final String FORMAT_PNG        = "png";
  public static final String FORMAT_JPG        = "jpg";
  public static final String FORMAT_GIF        = "gif";

  /**
   * Code source mml.
   */
  public static final String PARAM_SRC         = "src";

  /**
   * Taille de police en points (12 par défaut).
   */
  public static final String PARAM_PT          = "pt";

  /**
   * Couleur de fond (#FFFFFF par défaut).
   */
  public static final String PARAM_BG          = "bg";

  /**
   * The "src" parameter takes precedence over pSrc. A File source is read through xGetString,
   * which also closes it.
   */
  public void hTransform(final Object pSrc, final Object pRes, final HTransformParams pParams) throws Exception {
    try {
      // Extrait la ressource mml dans une chaîne de caractères
      String vSource = pParams.hGetValueParam(HTransformerMml.PARAM_SRC);
      if (vSource == null) {
        if (pSrc instanceof InputStream) {
          vSource = xGetString((InputStream) pSrc);
        } else if (pSrc instanceof File) {
          final InputStream vInput = new BufferedInputStream(new FileInputStream((File) pSrc));
          vSource = xGetString(vInput);
        } else {
          throw new Exception("Type de source inconnue : " + pSrc);
        }
      }
      this.xTransform(vSource, pRes, pParams);
    } catch (final Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource (MML).");
    }
  }

  protected void xTransform(final String pSrc, final Object pRes, final HTransformParams pParams) throws Exception {
    try {
      // Loading the WebEq handler up front turns a missing library into the license message below
      // before any rendering starts.
      Class.forName("webeq3.app.Handler");

      // ****************************
      // Paramètres : recherche des paramètres dans l'url
      // *****************************

      // Paramètre bg
      String vBg = pParams.hGetValueParam(HTransformerMml.PARAM_BG);
      if (vBg == null) {
        vBg = "#FFFFFF";
      }

      // Paramètre pt
      int vPt = 12;
      // A "pt" value that is not an integer is silently ignored, and the size stays at 12.
      final String vPtStr = pParams.hGetValueParam(HTransformerMml.PARAM_PT);
      if (vPtStr != null) {
        try {
          vPt = Integer.parseInt(vPtStr);
        } catch (final Exception e) {
        }
      }

      // Paramètre format
      String vOutputFormat = pParams.hGetValueParam(HTransformerMml.PARAM_FORMAT);
      if (vOutputFormat == null) {
        vOutputFormat = HTransformerMml.FORMAT_PNG;
      }

      // Tranform, fichier source => fichier cible grâce à WebEq
      if (pRes instanceof File) {
        // L'image résultat doit être écrite dans un File
        // On va nommer l'image de sortie du transformer comme le File souhaité
        String vExt = vOutputFormat;
        File vFileRes = (File) pRes;
        String vName = vFileRes.getName();
        String vFolder;
        // Si le nom  de l'image souhaité correspond au filtre du transformer on l'utilise directement
        if (vName.endsWith("." + vOutputFormat)) {
          vFolder = vFileRes.getParentFile().getCanonicalPath().concat(File.separator);
          vName = vName.substring(0, vName.length() - (vOutputFormat.length() + 1));
        } else { // sinon par défaut il faut créé un fichier temporaire
          // If the requested name has a different extension, the image is rendered into a temp
          // file and then moved onto the target.
          vFileRes = File.createTempFile("mml2img", "." + vOutputFormat);
          vFolder = vFileRes.getParentFile().getCanonicalPath().concat(File.separator);
          vName = vFileRes.getName();
          vName = vName.substring(0, vName.length() - (vOutputFormat.length() + 1));
        }
        // Rendu du contenu en image
        Mml2img.process(pSrc, vPt, vFolder, vName, vExt, vBg);
        // Si besoin : copie vers le File souhaiter
        if (vFileRes != pRes) {
          ((File) pRes).delete();
          // The target is deleted first because renameTo can fail when the destination exists. A
          // rename can also fail across file systems, which raises this error.
          if (!vFileRes.renameTo((File) pRes)) {
            throw new Exception("Echec à la transformation mml lors de la copie vers " + pRes);
          }
        }
      } else { // Cas de la génération d'un outputStream
        // L'image résultat doit être écrite en mémoire dans un OutputStream
        // Il faut alors utiliser un fichier temporaire pour faire le rendu
        String vExt = vOutputFormat;
        String vName = "mml2img";
        // Rendering always goes to a file, so output to a stream needs a temp file that is removed
        // in finally.
        File vFileRes = File.createTempFile(vName, "." + vOutputFormat);
        try {
          String vFolder = vFileRes.getParentFile().getCanonicalPath().concat(File.separator);
          // Le rendu doit être écrit dans le fichier temporaire
          vName = vFileRes.getName();
          vName = vName.substring(0, vName.length() - (vOutputFormat.length() + 1));
          Mml2img.process(pSrc, vPt, vFolder, vName, vExt, vBg);
          // Copier le résultat temporaire dans le OutputStream
          HStream.hWrite(new FileInputStream(vFileRes), (OutputStream) pRes);
        } finally {
          vFileRes.delete();
        }
      }
    } catch (final NoClassDefFoundError e) {
      // NoClassDefFoundError is an Error, not an Exception, so it needs its own handler to get the
      // license message.
      throw (Exception) HLogMgr.hAddMessage(e, "La librairie 'WebEQ' n'a pas été trouvée. Veuillez acheter une licence et l'installer.", "Error");
    } catch (final ClassNotFoundException e) {
      throw (Exception) HLogMgr.hAddMessage(e, "La librairie 'WebEQ' n'a pas été trouvée. Veuillez acheter une licence et l'installer.", "Error");
    } catch (final Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'accés de WebEQ");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.s.co.transform.HTransformer#hIsSrcAllowed(java.lang.Class,
   * com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsSrcAllowed(final Class pClassSrc, final HTransformParams pParams) {
    // The MML transformer accepts both File and InputStream sources.
    return File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.s.co.transform.HTransformer#hIsResAllowed(java.lang.Class,
   * com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsResAllowed(final Class pClassRes, final HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  /**
   * Retourne la ressource mathml saisie dans pSource
   */
  protected String xGetString(final InputStream pSource) throws Exception {
    // This returns "<math/>" when no "<math" tag occurs within the first block read, at most 4096
    // bytes. The tag is searched for only there.
    String vResult = "<math/>";

    final StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
    final byte[] vBytes = HPoolBuffer.get().hGetBytes4096();
    final char[] vChars = HPoolBuffer.get().hGetChars4096();
    try {
      int vEnd = pSource.read(vBytes);

      // recherche s'il y a une déclaration d'encodage dans le xml et recherche du tag math
      int vOffsTagMath = -1;
      int vInXmlDecl = -1;
      // valeur d'encodage par défaut
      String vEncoding = "UTF-8";

      // The loop stops 4 bytes early because each test looks ahead up to i+4. Before and after the
      // XML declaration it looks for "<?xml" and "<math". Inside the declaration (vInXmlDecl == 0)
      // it looks for "?>" and " encoding". The default encoding is UTF-8.
      for (int i = 0; i < vEnd - 4; i++) {
        if (vInXmlDecl != 0) {
          if (vInXmlDecl < 0 && vBytes[i] == '<' && vBytes[i + 1] == '?' && vBytes[i + 2] == 'x' && vBytes[i + 3] == 'm' && vBytes[i + 4] == 'l') {
            // dans la balise xml ?
            vInXmlDecl = 0;
          }
          if (vBytes[i] == '<' && vBytes[i + 1] == 'm' && vBytes[i + 2] == 'a' && vBytes[i + 3] == 't' && vBytes[i + 4] == 'h') {
            // c'est le tag
            vOffsTagMath = i;
            break;
          }
        } else if (vBytes[i] == '?' && vBytes[i + 1] == '>') { // dans la déclaration xml
          vInXmlDecl = 1;
        } else if (vBytes[i] == ' ' && vBytes[i + 1] == 'e' && vBytes[i + 2] == 'n' && vBytes[i + 3] == 'c' && vBytes[i + 4] == 'o') {
          i += 5;
          if (i < vEnd - 6 && vBytes[i] == 'd' && vBytes[i + 1] == 'i' && vBytes[i + 2] == 'n' && vBytes[i + 3] == 'g') {
            // on cherche la valeur de l'encodage (entre ' ou ")
            int ii = i;
            while (ii < vEnd && vBytes[ii] != '=') {
              ii++;
            }
            int vDebutEnc = -1;
            if (ii < vEnd) {
              while (ii < vEnd) {
                if (vBytes[ii] == '\'' || vBytes[ii] == '"') {
                  vDebutEnc = ++ii;
                  break;
                }
                ii++;
              }
            }
            int vEndEnc = -1;
            if (ii < vEnd) {
              while (ii < vEnd) {
                if (vBytes[ii] == '\'' || vBytes[ii] == '"') {
                  vEndEnc = ii;
                  break;
                }
                ii++;
              }
            }
            if (vDebutEnc > 0 && vEndEnc > 0) {
              vEncoding = new String(vBytes, vDebutEnc, vEndEnc - vDebutEnc);
            }
          }
        }
      }
      if (vOffsTagMath >= 0) {
        final Charset vCharSet = Charset.forName(vEncoding);
        final CharsetDecoder vDecoder = vCharSet.newDecoder();

        // Decoding starts at the "<math" offset, so the XML declaration and any prolog are dropped
        // from the result.
        final ByteBuffer vByteBuf = ByteBuffer.wrap(vBytes, vOffsTagMath, vEnd - vOffsTagMath);
        final CharBuffer vCharBuf = CharBuffer.wrap(vChars);

        // endOfInput stays false while more blocks may follow. The final decode with true and the
        // flush at the end emit any state the decoder still holds.
        vDecoder.decode(vByteBuf, vCharBuf, false);
        vBuf.append(vChars, 0, vCharBuf.position());
        vByteBuf.compact();
        vEnd = pSource.read(vBytes, vByteBuf.position(), vByteBuf.remaining());
        while (vEnd > 0) {
          vByteBuf.position(vByteBuf.position() + vEnd);
          vByteBuf.flip();
          vCharBuf.clear();
          vDecoder.decode(vByteBuf, vCharBuf, false);
          vBuf.append(vChars, 0, vCharBuf.position());
          vByteBuf.compact();
          vEnd = pSource.read(vBytes, vByteBuf.position(), vByteBuf.remaining());
        }
        vByteBuf.flip();
        vCharBuf.clear();
        vDecoder.decode(vByteBuf, vCharBuf, true);
        vDecoder.flush(vCharBuf);
        vBuf.append(vChars, 0, vCharBuf.position());
        vResult = vBuf.substring(0);
      }
      return vResult;
    } finally {
      // The pooled buffers go back to HPoolBuffer, and the source stream is closed on every path,
      // including failures.
      HPoolBuffer.get().hFreeStringBuffer(vBuf);
      HPoolBuffer.get().hFreeBytes(vBytes);
      HPoolBuffer.get().hFreeChars(vChars);
      try {
        pSource.close();
      } catch (final Exception ee) {
      }
    }
  }

  @Override
  public String hGetMimeType(final HTransformParams pParams) throws Exception {
    final String vFormat = pParams.hGetValueParam(HTransformerMml.PARAM_FORMAT);
    String vMimeType = "text/xml";
    if (vFormat != null) {
      if (vFormat.equals(HTransformerMml.FORMAT_GIF)) {
        vMimeType = "image/gif";
      } else if (vFormat.equals(HTransformerMml.FORMAT_JPG)) {
        vMimeType = "image/jpeg";
      } else if (vFormat.equals(HTransformerMml.FORMAT_PNG)) {
        vMimeType = "image/png";
      }
    }
    return vMimeType;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.velvevo.s.co.transform.HTransformer#hGetFileExtension(com.velvevo.s
   * .co.transform.HTransformParams)
   */
  @Override
  public String hGetFileExtension(final HTransformParams pParams) throws Exception {
    final String vFormat = pParams.hGetValueParam(HTransformerMml.PARAM_FORMAT);
    String vExtension = "";
    if (vFormat != null) {
      if (vFormat.equals(HTransformerMml.FORMAT_GIF)) {
        vExtension = ".gif";
      } else if (vFormat.equals(HTransformerMml.FORMAT_JPG)) {
        vExtension = ".jpg";
      } else {
        // With no format the extension is empty. Any non-GIF, non-JPG format gives ".png",
        // matching the PNG rendering used for unknown formats.
        vExtension = ".png";
      }
    }
    return vExtension;
  }

}
