package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.dialog.IContext;

/**
 * Générateur statique : produit toutes les pages d'une publication dans un dossier de destination. Usage :
 * setDestRoot, initDestination (verrouille la destination), setProperty..., generate, closeDestination.
 */
public interface IGeneratorStatic extends IGenerator {

  /**
   * Set before initDestination, because the destination lock is keyed from this root.
   */
  public void setDestRoot(ISrcNode pDestRoot);

  /**
   * DestLockMgr keys the lock from this node's file path, or from its uri when it has none.
   */
  public ISrcNode getDestRoot();

  /**
   * Prend le verrou d'écriture de la destination et prépare une nouvelle génération.
   * 
   * @return false si une génération ou une autre opération occupe déjà cette destination.
   */
  public boolean initDestination();

  /**
   * Lance la génération dans la destination initialisée.
   */
  public void generate(IContext pContext) throws Exception;

  /**
   * Produit les pages en attente.
   */
  public void wTreatStackPages() throws Exception;

  /**
   * Termine la génération : fixe le statut de la destination et libère son verrou.
   * 
   * @param pFailed la génération a échoué.
   */
  public void closeDestination(boolean pFailed);

  /**
   * @return le statut de la destination (GeneratorStatic.STATUSDEST_*).
   */
  public int getDestStatus();

}
