package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée d'un type d'agent ou d'un service, évaluée pour un dialogue et son propriétaire (agent ou
 * service) avec des arguments.
 */
public interface IData {

  /**
   * La donnée vide : valeurs null, niveau 0.
   */
  public static final IData NULL = new DataNull();

  /**
   * Calcule la donnée une fois ; pAddOwnerToExecStack empile le propriétaire sur la pile
   * d'exécution du dialogue pendant le calcul.
   */
  public IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception;

  /**
   * 0 pour une donnée fixe, plus pour une donnée calculée.
   */
  public int getLevel() throws Exception;

  /**
   * This takes the same inputs as compute but evaluates once, with no computed wrapper.
   */
  public String getMime(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  public String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  /**
   * May return null (IComputedData.NULL_NODE). HDonneeUtils then writes nothing and gives a null
   * string.
   */
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  public boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  /**
   * The value is written straight to pWriter instead of being returned as a string.
   */
  public void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception;
}
