package com.velvevo.s.co.transform.oo.impl;

import java.io.File;

/**
 * Source d'une transformation OpenOffice de ce paquetage : celle de com.velvevo.s.oo.transform, ses
 * fichiers temporaires et ses url passant par le pool de ce paquetage.
 */
public class OoSrc extends com.velvevo.s.oo.transform.OoSrc {

  public static OoSrc getOoSrc(Object pSrc) throws Exception {
    // An existing OoSrc is returned as is, so calling this twice never wraps a source again.
    if (pSrc instanceof OoSrc) return (OoSrc) pSrc;
    return new OoSrc(pSrc);
  }

  /**
   * Fichier temporaire dans le dossier temporaire du pool (partagé avec un serveur distant) s'il est
   * défini, sinon dans celui du système.
   */
  public static File createTempFile(String pPrefix, String pSuffix) throws Exception {
    // If the pool has no temp dir, the file is created in the system temp directory.
    return File.createTempFile(pPrefix, pSuffix, OoConnectionPool.get().getLocalTempDir());
  }

  protected OoSrc(Object pSrc) throws Exception {
    super(pSrc);
  }

  /**
   * @return l'url du document pour le serveur OpenOffice de pCon.
   */
  public String getInternalOoUri(OoConnection pCon) throws Exception {
    OoConnectionPool vPool = OoConnectionPool.get();
    return xGetInternalOoUri(pCon.isLocal(), pCon.getExternalUriReferenceTranslator(), vPool.getLocalTempDir(), vPool.getLocalToDistPathRegex(),
        vPool.getLocalToDistPathRepl());
  }

  @Override
  protected File xNewTempFile(String pPrefix, String pSuffix) throws Exception {
    // Routing through createTempFile puts the base class's temp files in the pool directory too.
    File vFile = createTempFile(pPrefix, pSuffix);
    xAddTemp(vFile);
    return vFile;
  }
}
