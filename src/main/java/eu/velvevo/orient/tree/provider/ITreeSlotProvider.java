package eu.velvevo.orient.tree.provider;

/**
 * Les feuilles d'un {@link ITree}
 */
public interface ITreeSlotProvider<K, V> extends ITreeNodeProvider<K, V> {

   /**
    * Value stored at pIndex; key and value share the same index.
    */
   V getValue(int pIndex);

   /**
    * Ajouter une nouvelle valeur à la position donnée dans la feuille.
    * @param pIndex L'emplacement dans la feuille à insérer la valeur.
    * @return <code>false</code> si la feuille est pleine et ne contient pas ceci.
    */
   boolean insert(int pIndex, K pKey, V pValue);

   /**
    * Overwrites key and value at pIndex; false when the new entry does not fit.
    */
   boolean replace(int pIndex, K pNewKey, V pNewValue);

}
