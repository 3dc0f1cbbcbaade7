/*
 * Map entry that also exposes the value it originally held.
 */
package eu.velvevo.orient.utils.collection;

import java.util.Map;

public interface IRecordableMapEntry<K, V> extends Map.Entry<K, V> {

   public V getOriginalValue();

}
