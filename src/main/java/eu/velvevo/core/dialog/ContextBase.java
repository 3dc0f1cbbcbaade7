/*
 * Keeps the named buffers shared by a context's dialogs in a map created on the first putBuffer,
 * so reads and removals before that return null. Entry accessors act on the buffer found by key:
 * Map buffers by key and value, Collection buffers by membership.
 */
package eu.velvevo.core.dialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base des contextes : les buffers nommés (Collection, Map ou StringBuilder) partagés par les dialogues du contexte.
 */
public abstract class ContextBase implements IContext {

  /** Buffers nommés de ce contexte, null tant qu'il n'y en a pas. */
  protected Map<String, Object> fBuffers = null;

  @Override
  public void putBuffer(String pKeyBuffer, Object pBuffer) {
    if (fBuffers == null) fBuffers = new HashMap<String, Object>();
    fBuffers.put(pKeyBuffer, pBuffer);
  }

  @Override
  public Object removeBuffer(String pKeyBuffer) {
    return fBuffers != null ? fBuffers.remove(pKeyBuffer) : null;
  }

  @Override
  public Object getBuffer(String pKeyBuffer) {
    return fBuffers != null ? fBuffers.get(pKeyBuffer) : null;
  }

  @Override
  public Object getEntryBuffer(String pKeyBuffer, Object pEntry) {
    Object vBuffer = getBuffer(pKeyBuffer);
    if (vBuffer instanceof Map) return ((Map<?, ?>) vBuffer).get(pEntry);
    // A Collection holds no values, so a contained entry is returned as itself: with ["a"], entry
    // "a" gives "a" and "b" gives null.
    if (vBuffer instanceof Collection) return ((Collection<?>) vBuffer).contains(pEntry) ? pEntry : null;
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception {
    Object vBuffer = getBuffer(pKeyBuffer);
    if (vBuffer instanceof Map) {
      ((Map<Object, Object>) vBuffer).put(pEntry, pEntryValue);
      return true;
    }
    // Adds the value, or the entry itself when the value is null, and returns true even when a Set
    // already held it.
    if (vBuffer instanceof Collection) {
      ((Collection<Object>) vBuffer).add(pEntryValue != null ? pEntryValue : pEntry);
      return true;
    }
    // Reached for a missing buffer or any other type, such as StringBuilder.
    return false;
  }
}
