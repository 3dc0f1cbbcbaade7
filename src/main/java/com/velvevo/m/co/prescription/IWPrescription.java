package com.velvevo.m.co.prescription;

import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWUnivers;

/**
 * Prescription : un contenu de formation de l'univers (jeu de composants) avec ses services.
 */
public interface IWPrescription {

  public String hGetID();

  public IWUnivers hGetUnivers();

  public String hGetDescriptionIntitule();

  /**
   * Id du noeud (composant principal) par lequel une instance commence.
   */
  public String hGetIdNoeudDepart() throws Exception;

  public void hAddService(IWService pService) throws Exception;

  /**
   * Le service de ce code dans la prescription, null s'il n'existe pas.
   */
  public IWService hGetService(String pCode) throws Exception;

  public boolean hHaveService(String pIdService) throws Exception;

  public void hCheckUpdate(HUpdates pUpdates) throws Exception;

  /**
   * Typed as Object, so whoever stores a value with wSetContenuMgrInfo must cast it when reading
   * it back.
   */
  public Object wGetContenuMgrInfo();

  public void wSetContenuMgrInfo(Object pObject);
}
