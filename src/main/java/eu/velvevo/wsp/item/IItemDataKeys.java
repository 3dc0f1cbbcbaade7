package eu.velvevo.wsp.item;

/**
 * Clés des données (champs) d'un item lues ou mises à jour sur les noeuds sources d'un atelier. Les clés sont comparées par
 * référence.
 */
public interface IItemDataKeys {

  /** L'objet {@link IItem} de l'item. */
  public static final String DATAKEY_ITEMOBJECT = "itemObject";

  /** Uri complète de l'item dans son atelier propriétaire (items proxy). */
  public static final String DATAKEY_ITFULLURIINOWNERWSP = "itFullUriInOwnerWsp";
}
