package eu.velvevo.orient.utils.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class OverlaySortedMapRemoveEntryTest {

  /** A key put over a wrapped value, then removed with that value, is gone, before and after the push. */
  @Test
  void removingTheAddedValueOfAWrappedKeyRemovesTheKey() {
    TreeMap<String, String> vWrapped = new TreeMap<>(Comparator.<String>naturalOrder());
    vWrapped.put("a", "old");
    OverlaySortedMap<String, String> vMap = new OverlaySortedMap<>(vWrapped, false);
    vMap.put("a", "new");
    assertEquals("new", vMap.removeEntry("a", "new"));
    assertNull(vMap.get("a"));
    assertFalse(vMap.containsKey("a"));
    assertEquals(0, vMap.size());
    // Until pushUpdates the removal lives only in the overlay; the wrapped map must lose the key
    // only once it is pushed.
    vMap.pushUpdates();
    assertFalse(vWrapped.containsKey("a"));
  }
}
