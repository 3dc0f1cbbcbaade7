package com.velvevo.m.co.classecomp;

/**
 * Définition d'une classe de composant (type d'agent) telle que la déclaration de l'univers la
 * construit (balises spul, composant, lecteur, dialogue, pageresultat, param).
 */
public interface IAgtTypeDef extends IWClasseComposant {

  /**
   * In AgtTypeDef, null marks a root class, whose urn is then "/code".
   */
  public IAgtTypeDef hGetClasseComposantHebergeur();

  public void wSetClasseComposantHebergeur(IAgtTypeDef pHebergeur);

  public void wAddClasseCompAssoc(IAgtTypeDef pClasseAssoc);

  public void wSetLoaderClasse(String pClassName) throws Exception;

  public void wSetDialogClasse(String pClassName) throws Exception;

  public void wAddPageResultat(String pCode, String pCodeResultat);

  /**
   * AgtTypeDef returns null when no page was added for that code.
   */
  public String hGetPageResultat(String pCode);

  public void wAddParam(String pCode, String pValue);

  public String hGetParam(String pCode);
}
