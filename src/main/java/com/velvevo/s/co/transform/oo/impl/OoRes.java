package com.velvevo.s.co.transform.oo.impl;

/**
 * Résultat d'une transformation OpenOffice de ce paquetage : celui de com.velvevo.s.oo.transform,
 * son url passant par le pool de ce paquetage.
 */
public class OoRes extends com.velvevo.s.oo.transform.OoRes {

  public OoRes(Object pRes) {
    super(pRes);
  }

  /**
   * @return l'url où le serveur OpenOffice de pCon doit écrire le résultat.
   */
  public String getInternalOoUri(OoConnection pCon) throws Exception {
    // The pool settings are read on every call, so a later setter change applies to the next URL
    // built.
    OoConnectionPool vPool = OoConnectionPool.get();
    return xGetInternalOoUri(pCon.isLocal(), pCon.getExternalUriReferenceTranslator(), vPool.getLocalToDistPathRegex(), vPool.getLocalToDistPathRepl());
  }
}
