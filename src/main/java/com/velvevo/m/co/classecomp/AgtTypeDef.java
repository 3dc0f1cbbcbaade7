/*
 * Holds one component class as the universe declaration reads it: its code, its hosting class, its
 * associated classes, its loader and dialog classes (loaded by name), and its result pages and
 * parameters keyed by code. The URN is derived from the chain of hosting classes and cached until
 * the host changes.
 */
package com.velvevo.m.co.classecomp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe de composant lue dans la déclaration de l'univers.
 */
public class AgtTypeDef implements IAgtTypeDef {

  protected String fCode = null;

  protected String fUrn = null;

  protected IAgtTypeDef fHebergeur = null;

  protected List<IAgtTypeDef> fClassesCompAssoc = new ArrayList<IAgtTypeDef>();

  protected Class fLoaderClasse = null;

  /** Aucune déclaration ne la fixe : le lecteur donne la classe des types. */
  protected Class fCompTypeClasse = null;

  protected Class fDialogClasse = null;

  protected Map<String, String> fPagesResultat = new HashMap<String, String>();

  protected Map<String, String> fParams = new HashMap<String, String>();

  public AgtTypeDef(String pCode) {
    fCode = pCode;
  }

  public String hGetCode() {
    return fCode;
  }

  public String hGetUrn() {
    // Built on first call as the host's URN, then "/", then the code, and cached; with no host the
    // prefix is empty, so code "a" hosted by a rootless "b" gives "/b/a".
    if (fUrn == null) fUrn = (fHebergeur != null ? fHebergeur.hGetUrn() : "") + "/" + fCode;
    return fUrn;
  }

  public IAgtTypeDef hGetClasseComposantHebergeur() {
    return fHebergeur;
  }

  public void wSetClasseComposantHebergeur(IAgtTypeDef pHebergeur) {
    fHebergeur = pHebergeur;
    // Clears the cached URN so the next hGetUrn rebuilds it from the new host.
    fUrn = null;
  }

  public void wAddClasseCompAssoc(IAgtTypeDef pClasseAssoc) {
    fClassesCompAssoc.add(pClasseAssoc);
  }

  public Class hGetLoaderClasse() {
    return fLoaderClasse;
  }

  public void wSetLoaderClasse(String pClassName) throws Exception {
    // Class.forName throws ClassNotFoundException for an unknown name, and it reaches the caller.
    fLoaderClasse = Class.forName(pClassName);
  }

  public Class hGetCompTypeClasse() {
    return fCompTypeClasse;
  }

  public Class hGetDialogClasse() {
    return fDialogClasse;
  }

  public void wSetDialogClasse(String pClassName) throws Exception {
    fDialogClasse = Class.forName(pClassName);
  }

  public void wAddPageResultat(String pCode, String pCodeResultat) {
    // A second entry with the same code replaces the first.
    fPagesResultat.put(pCode, pCodeResultat);
  }

  public String hGetPageResultat(String pCode) {
    // Returns null when no page is declared for this code.
    return fPagesResultat.get(pCode);
  }

  public void wAddParam(String pCode, String pValue) {
    fParams.put(pCode, pValue);
  }

  public String hGetParam(String pCode) {
    return fParams.get(pCode);
  }

  @Override
  public String toString() {
    return "<classeComposant urn=\"" + hGetUrn() + "\"/>";
  }
}
