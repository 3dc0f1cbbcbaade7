package eu.velvevo.orient.tree.impl;

public interface IBalancingLayout {

  /**
   * Random inserts rebalance into siblings under half full and split evenly.
   */
  public static final IBalancingLayout DEFAULT_BALANCED_RANDOM_INSERT = new BalancedLayout(0.5f, 0.2f, 0.5f);
  /**
   * Incremental inserts never rebalance into siblings and leave the new right node empty on
   * append, so sequential keys fill nodes densely.
   */
  public static final IBalancingLayout DEFAULT_BALANCED_INCREMENTAL_INSERT = new BalancedLayout(0f, 0.2f, 0f);

  /**
   * Appelé lorsque le slot pSlot est plein et que l'on doit y placer la clé pKey et la valeur pValue à l'offset pOffset. Cette méthode peut rééquilibrer
   * les entrées en basculant quelques entrées du slot plein vers un sibling qui l'est moins, ou scinder le slot, puis elle ajoute la nouvelle entrée
   * pKey -> pValue à la bonne place.
   */
  public <K, V> void addSpaceAndPut(RSTreeSlot<K, V> pSlot, int pOffset, K pKey, V pValue);

  /**
   * Appelé suite à suppression d'une entrée d'un slot ou rake. Si la page est trop vide, on peut la supprimer.
   */
  public <K, V> void onRemovedEntry(RSTreeNode<K, V> pNode);

  /**
   * Appelé pour libérer de la place en mémoire.
   */
  public <K, V> void freeMemory(RSTreeNode<K, V> pRoot, float pRate);

}
