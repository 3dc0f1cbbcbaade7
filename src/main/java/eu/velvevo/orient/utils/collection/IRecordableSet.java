/*
 * Set that can record changes once started and list the original entries removed since.
 */
package eu.velvevo.orient.utils.collection;

import java.util.Iterator;
import java.util.Set;

public interface IRecordableSet<E> extends Set<E> {
   
   public void startRecording();
   
   public void resetRecording();
   
   public Iterator<E> getRemovedOriginalEntries();
}
