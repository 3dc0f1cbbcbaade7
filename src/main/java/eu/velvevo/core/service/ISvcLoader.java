package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

/**
 * Loader de la déclaration d'un service (tag "service" d'un univers) : crée le service et le
 * déclare dans l'univers.
 */
public interface ISvcLoader extends IFragmentSaxHandler {

  /**
   * Universe in which the loaded service is declared.
   */
  public void setUniverse(IWUnivers pUniverse);

  /**
   * @param pSrcNode document source de la déclaration, qui résout les références relatives.
   */
  public void setSrcNodeResolver(ISrcNode pSrcNode);
}
