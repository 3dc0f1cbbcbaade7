package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

/**
 * Calcul d'une donnée (IWSDonnee) pour un dialogue et ses arguments : les lectures sont faites une
 * fois pour toutes par la donnée avec ce dialogue ; la valeur calculée est gardée.
 */
public class HDonneeCalculate implements IHDonneeCalculate {

  protected IHDialog fDialog = null;

  protected IWSDonnee fDonnee = null;

  protected Object fVTrad = null;

  protected Object fOptions = null;

  /** Valeur calculée, null tant qu'elle n'a pas été demandée. */
  protected String fValue = null;

  /**
   * The arguments are stored as given. Every delegated call passes this same dialog, producer and
   * options to fDonnee.
   */
  public HDonneeCalculate(IHDialog pDialog, IWSDonnee pDonnee, Object pVTrad, Object pOptions) {
    fDialog = pDialog;
    fDonnee = pDonnee;
    fVTrad = pVTrad;
    fOptions = pOptions;
  }

  public String hGetMime() throws Exception {
    // The mime is not cached, so the data is asked again on each call.
    return fDonnee.hGetMime(fDialog, fVTrad, fOptions);
  }

  public String hGetUrlRessource() throws Exception {
    return fDonnee.hGetUrlRessource(fDialog, fVTrad, fOptions);
  }

  public String hGetValue() throws Exception {
    // The value is computed on the first call and then reused. A null result is not kept, so it is
    // computed again next time.
    if (fValue == null) fValue = fDonnee.hGetValue(fDialog, fVTrad, fOptions);
    return fValue;
  }

  public boolean hIsRessourceRef() throws Exception {
    return fDonnee.hIsRessourceRef(fDialog, fVTrad, fOptions);
  }

  public void hWriteValue(Writer pWriter) throws Exception {
    // After hGetValue has cached the text, that text is written directly. Otherwise the data
    // writes itself and the cache stays empty.
    if (fValue != null) pWriter.write(fValue);
    else fDonnee.hWriteValue(pWriter, fDialog, fVTrad, fOptions);
  }
}
