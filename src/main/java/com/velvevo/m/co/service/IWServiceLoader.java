package com.velvevo.m.co.service;

import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.source.IHSource;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.XMLReader;

/**
 * Lecteur SAX de la déclaration d'un service de l'ancienne génération (tag "service" d'un univers
 * ou d'une prescription) : crée le service (IWService) et l'initialise dans sa prescription, ou à
 * défaut dans son univers. Obtenu par HServicesMgr.hGetLoader(type).
 */
public interface IWServiceLoader extends IFragmentSaxHandler {

  /**
   * Universe of the declaration; the service is created here when no prescription is set.
   */
  public void hSetUnivers(IWUnivers pUnivers);

  /**
   * Le service est créé dans cette prescription (sinon dans l'univers).
   */
  public void hSetPrescription(IWPrescription pPrescription);

  /**
   * Document source de la déclaration : il résout les références relatives (href).
   */
  public void hSetDocSource(IHSource pDocSource);

  /**
   * Nom de l'élément qui déclare le service.
   */
  public void hSetTagRoot(String pTagRoot);

  /**
   * Prend la main sur pReader ; l'élément racine est reçu par ce lecteur.
   */
  public void hSetXmlReader(XMLReader pReader);
}
