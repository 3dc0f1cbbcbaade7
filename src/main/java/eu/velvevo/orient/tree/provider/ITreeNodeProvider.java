package eu.velvevo.orient.tree.provider;

/**
 * Les feuilles ou rake d'un {@link ITree}
 */
public interface ITreeNodeProvider<K, V> {

   /**
    * True when this node is a rake (branch) and so holds child nodes rather than values.
    */
   boolean isRake();

   int getSize();

   K getKey(int pIndex);

   float getFillRate();

   /**
    * Simplement enlever le record de cette feuille du rake.
    * @param pIndex L'emplacement de ce record dans le rake.
    */
   void remove(int pIndex);

   /**
    * Adopter tous les records de cette feuille par celle donnée puis supprimer cette feuille.
    * @return <code>false</code> si l'adopter ne peut pas adopter toutes les valeurs.
    */
   boolean adoptAllEntriesFromLeft(ITreeNodeProvider<K, V> pLeft);

   /**
    * Mirror of adoptAllEntriesFromLeft; false when this node cannot take every entry of the right
    * node.
    */
   boolean adoptAllEntriesFromRight(ITreeNodeProvider<K, V> pRight);

   /**
    * Augmenter la taille de cette feuille en adoptant des records de la feuille donnée puis supprimer les records de cette autre feuille.
    */
   int adoptEntriesFromLeft(ITreeNodeProvider<K, V> pLeftNodeProvider, float pFillRate);

   /**
    * Mirror of adoptEntriesFromLeft; returns an int count, with pFillRate as the target fill
    * ratio.
    */
   int adoptEntriesFromRight(ITreeNodeProvider<K, V> pRightNodeProvider, float pFillRate);

   /**
    * Supprimer cette feuille, après fusion avec une autre feuille.
    */
   void deleteNode();

   boolean isDirty();

}
