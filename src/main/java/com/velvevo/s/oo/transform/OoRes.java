package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.uri.XExternalUriReferenceTranslator;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.util.regex.Pattern;

/**
 * Résultat d'une transformation OpenOffice : le fichier où le serveur OpenOffice écrit le document
 * exporté. Un résultat "DIMS" (dimensions calculées, TransformerOd2ImgBase) est du texte, qui peut
 * aussi aller dans un flux.
 */
public class OoRes {

  /**
   * Any object is kept, but only a File gets past getAsFile.
   */
  protected Object fRes = null;

  public OoRes(Object pRes) {
    fRes = pRes;
  }

  /**
   * Un fichier ; pour outType=DIMS aussi un OutputStream, un Writer ou un Appendable.
   */
  public static boolean isResAllowed(Class pClassRes, HTransformParams pParams) {
    if (File.class.isAssignableFrom(pClassRes)) return true;
    // Without params, only a File is allowed.
    String vOutType = pParams != null ? pParams.hGetValueParam(TransformerOd2ImgBase.PARAM_OUTPUT_TYPE) : null;
    if (TransformerOd2ImgBase.OutputType.DIMS.name().equals(vOutType)) {
      return OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes) || Appendable.class.isAssignableFrom(pClassRes);
    }
    return false;
  }

  public File getAsFile() throws Exception {
    if (fRes instanceof File) return (File) fRes;
    throw HLogMgr.hNewException("Le r\u00e9sultat d'une transformation OpenDocument doit \u00eatre un fichier : " + fRes);
  }

  /**
   * @return l'url où le serveur OpenOffice de pCon doit écrire le résultat.
   */
  public String getInternalOoUri(OoConnection pCon) throws Exception {
    OoConnectionPool vPool = OoConnectionPool.get();
    return xGetInternalOoUri(pCon.isLocal(), pCon.getExternalUriReferenceTranslator(), vPool.getLocalToDistPathRegex(), vPool.getLocalToDistPathRepl());
  }

  /**
   * Un serveur distant ne peut écrire que dans l'espace partagé (chemin que pRegex reconnaît).
   */
  protected String xGetInternalOoUri(boolean pLocal, XExternalUriReferenceTranslator pTranslator, Pattern pRegex, String pRepl) throws Exception {
    // The match uses the canonical path, so links and ".." segments are resolved before the shared
    // space is checked.
    File vFile = getAsFile().getAbsoluteFile();
    // Unlike a source, a result outside the shared space is not copied, so the call fails. A local
    // server or a null regex skips the check.
    if (!pLocal && pRegex != null && !pRegex.matcher(vFile.getCanonicalPath()).find())
      throw HLogMgr.hNewException("Le r\u00e9sultat " + vFile + " n'est pas dans l'espace partag\u00e9 avec le serveur OpenOffice (localToDistPathRegex).");
    return OoSrc.toInternalOoUri(vFile, pLocal, pTranslator, pRegex, pRepl);
  }

  @Override
  public String toString() {
    return "OoRes[" + fRes + "]";
  }
}
