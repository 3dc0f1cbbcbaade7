package eu.velvevo.orient.utils.collection;

/**
 * A Map (e.g. a SortedMap) may implements this interface to provide a way to check if this map has been modified.
 */
public interface IModificationFlag {
   /**
    * Returns a value that stops being equal once the collection changes.
    */
   public Object getModificationFlag();
}
