package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

/**
 * Donnée d'un service (intitulé, icône, page de sortie...), évaluée pour un dialogue. pVTrad est le
 * producteur (service ou agent) qui sert de contexte à l'évaluation.
 */
public interface IWSDonnee {

  /**
   * La donnée vide, commune aux données de service et d'agent (IWADonnee.NULL).
   */
  public static final IWSDonnee NULL = IWADonnee.NULL;

  /**
   * Binds the data to one dialog, producer and options so the result can be read repeatedly.
   * IWADonnee.NULL returns null here.
   */
  public IHDonneeCalculate hCalculate(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception;

  public String hGetMime(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception;

  public String hGetUrlRessource(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception;

  /**
   * Evaluated on every call. Use hCalculate to keep one result for repeated reads.
   */
  public String hGetValue(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception;

  public boolean hIsRessourceRef(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception;

  /**
   * Writes the value to pWriter. IWADonnee.NULL writes nothing.
   */
  public void hWriteValue(Writer pWriter, IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception;
}
