/*
 * Callback told whether a pack was added or removed.
 */
package eu.velvevo.wsp.pack;

public interface IPackListener {

  void onPackUpdate(IPack pPack, EventType pEventType);
  
  public enum EventType {
    addedPack,
    removedPack
  }
  
}
