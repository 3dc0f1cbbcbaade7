package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds HashMap, ArrayList and boxed scalar values from parser events. The top of fStackContainer
 * is the container currently being filled.
 */
public class JsonStandardHandler implements IJsonHandler {

  protected String fKey;
  protected ArrayList<Object> fStackContainer = new ArrayList<>();

  
  /**
   * Reset handler. Must be called between 2 uses.
   */
  public void reset() {
    fKey = null;
    fStackContainer.clear();
  }

  /**
   * Reset handler for a new parsing.
   * @param pArrayContainer Array in which root value will be appended.
   */
  public void reset(Collection pArrayContainer) {
    fKey = null;
    fStackContainer.clear();
    fStackContainer.add(pArrayContainer);
  }

  /**
   * Reset handler for a new parsing.
   * @param pObjectContainer Object in which root value will be set (keyed with pKey).
   * @param pKey Key of the root value.
   */
  public void reset(Map<String,Object> pObjectContainer, String pKey) {
    fKey = pKey;
    fStackContainer.clear();
    fStackContainer.add(pObjectContainer);
  }

  /**
   * Get the root of the json structure.
   */
  public Object getRoot() {
    if(fStackContainer.isEmpty()) return null;
    else return fStackContainer.get(0);
  }
  
  
  
  @Override
  public void startObject() {
    // With an empty stack, setValueInContainer pushes the new map as root and startObject pushes
    // it again. endObject then pops only the copy, leaving the root at index 0 for getRoot.
    fStackContainer.add(setValueInContainer(new HashMap<String,Object>()));
  }

  @Override
  public void endObject() {
    fStackContainer.remove(fStackContainer.size()-1);
  }

  @Override
  public void startArray() {
    fStackContainer.add(setValueInContainer(new ArrayList<Object>()));
  }

  @Override
  public void endArray() {
    fStackContainer.remove(fStackContainer.size()-1);
  }

  @Override
  public void setKey(CharSequence pKey) {
    // Copied because the reader reuses the CharSequence it passes in.
    fKey = pKey.toString();
  }

  @Override
  public void setString(CharSequence pValue) {
    setValueInContainer(pValue.toString());
  }

  @Override
  public void setNumber(double pValue) {
    // Whole numbers within int range are stored as Integer, and all others as Double. For example,
    // 3.0 gives 3 and 3.5 stays 3.5. 1e10 casts to 2147483647, which is not equal, so it stays
    // Double.
    int vInt = (int)pValue;
    if (vInt == pValue) // Int
      setValueInContainer(vInt);
    else
      setValueInContainer(pValue);
  }

  @Override
  public void setBoolean(boolean pValue) {
    setValueInContainer(pValue);
  }

  @Override
  public void setNull() {
    setValueInContainer(null);
  }

  @SuppressWarnings("unchecked")
  protected Object setValueInContainer(Object pObj) {
    int vSize = fStackContainer.size();
    if(vSize > 0) {
      Object vContainer = fStackContainer.get(vSize-1);
      if(vContainer instanceof Map) {
        if(fKey == null)
          throw new ScException("JsonReader : key not inited");
        ((Map)vContainer).put(fKey, pObj);
      } else if (vContainer instanceof Collection) {
        ((Collection)vContainer).add(pObj);
      } else {
        throw new ScException("Json Container not allowed: "+vContainer);
      }
    } else { // Root
      // A scalar root becomes the only stack entry. getRoot then returns it, or null if the value
      // was JSON null.
      fStackContainer.add(pObj);
    }
    return pObj;
  }

}
