package eu.velvevo.orient.tree.provider;

/**
 * Storage side of a tree: root loading, global size and creation of root nodes.
 */
public interface ITreeProvider<K, V> {

   /**
    * Returned by getSize() when the count is not known without loading the tree.
    */
   public static final int SIZE_UNKNOWN = -1;

   /**
    * If true, iteration of the tree should be done in a concurrent mode, locking the current rake.
    * @param pConcurrReadAccess Does we need to do concurrent read access ?
    */
   void setConcurrReadAccess(boolean pConcurrReadAccess);

   /**
    * Nombre de valeurs contenues dans cet arbre avec les modifications en cours.
    * <p>Cette méthode ne déclenche pas le chargement l'arbre.</p>
    * @return Le nombre de valeurs global ou <code>SIZE_UNKNOWN</code>.
    */
   int getSize();

   /**
    * Charger la racine de cet arbre si cette action n'a pas déjà été faite.<br/>
    * Peut être <code>null</code> si cet arbre est vide. 
    */
   ITreeNodeProvider<K, V> loadRoot();

   /**
    * Adjusts the stored size by a signed delta, e.g. -1 after one removal.
    */
   public void setSizeByDelta(int pSizeDelta);

   public void setSize(int pSize);

   void setRoot(ITreeNodeProvider<K, V> pRoot);

   /**
    * Créer un nouveau rake et le donner comme racine de cet arbre.<br/>
    * Le noeud donné en paramètre est ajouté au début du rake créé.
    */
   ITreeRakeProvider<K, V> createRakeAsRoot(ITreeNodeProvider<K, V> pFirstNode);

   /**
    * Creates an empty slot (leaf) and makes it the root of this tree.
    */
   ITreeSlotProvider<K, V> createSlotAsRoot();

   public boolean isTreeDirty();

   int getDefaultRakeCapacity();

   int getDefaultSlotCapacity();

   /**
    * Returns a provider for the same tree, possibly a new instance, reloaded from storage.
    */
   public ITreeProvider<K, V> reloadTreeProvider();
}
