package eu.velvevo.commons.extpoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Liste de points d'extension : entrées par code. fCacheMergeParent garde la vue fusionnée avec la
 * liste parente (cf. SubExtPoints) ; elle est oubliée à chaque modification.
 */
public class EPList extends HashMap<String, EntryList> {

  /**
   * Cleared by put and by clone, so a stale merged view is never copied.
   */
  public EPList fCacheMergeParent = null;

  @Override
  public EntryList put(String pKey, EntryList pValue) {
    fCacheMergeParent = null;
    return super.put(pKey, pValue);
  }

  /**
   * @return les valeurs des entrées, triées par clé de tri croissante.
   */
  public List<Object> getSortedValues() {
    List<EntryList> vEntries = new ArrayList<EntryList>(values());
    // Equal keys come out in the map's iteration order.
    Collections.sort(vEntries, (pE1, pE2) -> Float.compare(pE1.fSortKey, pE2.fSortKey));
    List<Object> vResult = new ArrayList<Object>(vEntries.size());
    for (EntryList vEntry : vEntries) vResult.add(vEntry.fValue);
    return vResult;
  }

  @Override
  public Object clone() {
    EPList vClone = (EPList) super.clone();
    // HashMap.clone is shallow: the entries are shared, but the cache is not.
    vClone.fCacheMergeParent = null;
    return vClone;
  }
}
