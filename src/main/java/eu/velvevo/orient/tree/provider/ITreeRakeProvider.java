package eu.velvevo.orient.tree.provider;

/**
 * Le rake ou branche d'un {@link ITree}.
 */
public interface ITreeRakeProvider<K, V> extends ITreeNodeProvider<K, V> {

   /**
    * Charger le noeud à la position donnée.
    */ 
   ITreeNodeProvider<K, V> loadNode(int pIndex); 
 
   /**
    * Creates an empty rake child at pInsertIndex, shifting later children right.
    */
   ITreeRakeProvider<K, V> insertNewRake(int pInsertIndex);

   /**
    * Creates an empty slot child at pInsertIndex, shifting later children right.
    */
   ITreeSlotProvider<K, V> insertNewSlot(int pInsertIndex);

   /**
    * Returns false when the key cannot be changed in place.
    */
   boolean updateKey(int pIndex, K pNewKey);
}
