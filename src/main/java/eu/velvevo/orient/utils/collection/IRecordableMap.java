package eu.velvevo.orient.utils.collection;

import java.util.Iterator;
import java.util.Map;

public interface IRecordableMap<K, V> extends Map<K, V>{
   
   /**
    * Special Object value returned by removeKeyOrNULL if the former value mapped to the key was null.
    */
   static final Object NULL = new Object();
   
   public void startRecording();
   
   public void resetRecording();
   
   /**
    * Entries that existed when recording started and have since been removed.
    */
   public Iterator<Entry<K,V>> getRemovedOriginalEntries();
   
   public Object removeKeyOrNULL(Object pKey);
}
