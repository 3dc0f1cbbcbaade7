package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.IService;

/**
 * Setters a service uses to fill a data object after construction. wSetValueParSaxHandler returns
 * false when an implementation does not read its value from the SAX stream.
 */
public interface IServiceData extends IData{
  
  /**
   * The cast runs when this interface is initialized. It succeeds only if the runtime type of
   * IData.NULL also implements IServiceData; otherwise initialization fails with
   * ClassCastException.
   */
  public static IServiceData NULL = (IServiceData) IData.NULL;
  
  public static final String NAMEVARINSCRIPT_SERVICE = "vService";
  
  /*
   * Set le type mime de la donnée.
   */
  public void wSetMime(String pMimeType);
  
  /*
   * Set la valeur de la donnée à partir d'une chaine de caractère. La donnée aura déjà était été créé à l'aide du constructeur. La valeur 
   * dépliée de la donnée peut être construite à partir de l'expression en faisant appel au service du moteur. On passe en paramètre le type de base
   * d'un doc source pour pouvoir résoudre les éventuelles url relative dans l'expression.
   * @param service d'exécution
   * @param pValue La valeur à déplier.
   * @param pDocSourceBase le src engine node du docuemnt qui a servi pour le déploiement. Peut être null.
   */
  public void wSetValue(IService pService, String pValue, ISrcNode pDocSourceBase) throws Exception;
    
  /*
   * Set la valeur de la donnée à partir d'une source de type string. La donnée aura déjà était été créé à l'aide du constructeur. La valeur 
   * dépliée de la donnée peut être construite à partir de l'expression en faisant appel au service du moteur. On passe en paramètre le type de base
   * d'un doc source pour pouvoir résoudre les éventuelles url relative dans l'expression.
   * @param service d'exécution
   * @param pDocSource La source string vers laquelle pointe.
   */
  public void wSetValueParRef(IService pService, ISrcNode pDocSource) throws Exception;
  
  /*
   * Set la valeur de la donnée à partir d'un sax handler. Les dépendances peuvent être injecté dans le sax handler,
   * cependant toutes les sources de data doivent avoir été créés à l'aide du constructeur. La valeur 
   * dépliée de la donnée peut être construite à partir de l'expression en faisant appel au service du moteur. On passe en paramètre le type de base
   * d'un doc source pour pouvoir résoudre les éventuelles url relative dans l'expression.
   * @param service d'exécution
   * @param pHandlerPere sax handler qui aura le role d'element <datacontenu> 
   * @param pDocSourceBase le src engine node du docuemnt qui a servi pour le déploiement. Peut être null.
   * @return true si le handler a réussi à gérer la donnée, false sinon.
   */
  public boolean wSetValueParSaxHandler(IService pService, FragmentSaxHandlerBase pHandlerPere, ISrcNode pDocSourceBase) throws Exception ;

}
