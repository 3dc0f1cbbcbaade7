/*
 * Copies a String to a Writer. Each space that follows a digit, or that comes before ':', ';', '!'
 * or '?', becomes a non-breaking space, and an ordinary space that follows a space already written
 * is dropped. The static counter fNSpace carries this state from one character to the next and
 * from one call to the next. Only a non-space character, or the "init" parameter set to "oui" (any
 * case), resets it.
 */
package com.velvevo.s.co.transform.xml;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Writer;

public class HTransformerPonctuation extends HTransformer {

  /**
   * Shared by every instance and every call. If one text ends in a space and the next call has no
   * init, that call's leading ordinary space is dropped.
   */
  private static int fNSpace = 0;

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    try {
      String vTexte = (String) pSrc;
      Writer vWriter = (Writer) pRes;
      String vInit = pParams.hGetValueParam(PARAM_INIT);
      if (vInit != null && vInit.equalsIgnoreCase("oui")) {
        fNSpace = 0;
      }
      // Each input character appends at most one character, so the output is never longer than the
      // input.
      StringBuilder vS = new StringBuilder((int) (vTexte.length() * 1.3));
      for (int i = 0; i < vTexte.length(); i++) {
        switch (vTexte.charAt(i)) {
        case '&':
          fNSpace = 0;
          vS.append("&");
          break;
        case ' ':
          // Espace insécable après un chiffre ou devant : ; ! ?
          if ((i != 0 && ((vTexte.charAt(i - 1) >= '0') && (vTexte.charAt(i - 1) <= '9')))
              || ((i != vTexte.length() - 1) && ((vTexte.charAt(i + 1) == ':') || (vTexte.charAt(i + 1) == ';') || (vTexte.charAt(i + 1) == '!') || (vTexte.charAt(i + 1) == '?')))) {
            vS.append("\u00a0");
            fNSpace++;
          } else if (fNSpace == 0) {
            vS.append(" ");
            fNSpace++;
          }
          break;
        default:
          fNSpace = 0;
          vS.append(vTexte.charAt(i));
          break;
        }
      }
      vWriter.write(vS.toString());
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'uniformisation de la ponctuation");
    }
  }

  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return String.class.isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return Writer.class.isAssignableFrom(pClassRes);
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return "text/xml";
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return ".xml";
  }

  public static final String  PARAM_INIT = "init";
}
