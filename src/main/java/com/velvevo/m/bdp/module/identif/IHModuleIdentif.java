package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Module d'identification d'un type d'item : dit à quel point un fichier correspond au type.
 * Chaque méthode retourne un score : 0 = incompatible, Integer.MAX_VALUE = identification sûre,
 * toute autre valeur = compatible avec ce score (voir HTreatIdentif).
 */
public interface IHModuleIdentif extends IHModule {

  /**
   * Identification par l'uri, le nom et le type de contenu du fichier (première étape, sans lire le fichier).
   */
  public int hMatchName(String pUri, String pName, String pContentType) throws Exception;

  /**
   * Indique si ce type attend un contenu XML (les étapes hMatchXmlTagRoot et hMatchXpath ne sont alors tentées).
   */
  public boolean hIsXmlType() throws Exception;

  /**
   * Identification par le tag racine du document XML.
   */
  public int hMatchXmlTagRoot(String pTagRoot, String pTagRootNs, String pLocalName) throws Exception;

  /**
   * Identification par une requête XPath sur le document XML.
   */
  public int hMatchXpath(XPathContext pXPathContext, Document pDom) throws Exception;

  /**
   * Identification par l'analyse du contenu du fichier.
   */
  public int hMatchStream(InputStream pStream) throws Exception;
}
