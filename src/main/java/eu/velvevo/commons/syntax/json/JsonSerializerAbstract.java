/*
 * Supplies the IJsonSerializer operations that can be built from others: boxing primitive numbers,
 * writing whole arrays, collections and maps, and dispatching any object by type through val.
 * Subclasses provide the primitive writes such as startArray, key, valString and
 * valNumber(Number).
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.ScException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public abstract class JsonSerializerAbstract implements IJsonSerializer {

  @Override
  public IJsonSerializer valStringOrNull(Object pValue) throws Exception {
    if (pValue == null)
      valNull();
    else
      valString(pValue);
    return this;
  }
  
  @Override
  public IJsonSerializer valNumber(double pDouble) throws Exception {
    // Boxes and routes to valNumber(Number); JsonSerializer overrides these to write the primitive
    // directly.
    valNumber(Double.valueOf(pDouble));
    return this;
  }
  
  @Override
  public IJsonSerializer valNumber(int pInt) throws Exception {
    valNumber(Integer.valueOf(pInt));
    return this;
  }
  
  @Override
  public IJsonSerializer valNumber(long pLong) throws Exception {
    valNumber(Long.valueOf(pLong));
    return this;
  }
  
  @Override
  public IJsonSerializer valArray(Object[] pArray) throws Exception {
    startArray();
    for (Object vObject : pArray) {
      val(vObject);
    }
    endArray();
    return this;
  }

  @Override
  public IJsonSerializer valArray(Collection<?> pArray) throws Exception {
    startArray();
    for (Object vObject : pArray) {
      val(vObject);
    }
    endArray();
    return this;
  }

  @Override
  public IJsonSerializer valObject(Map<?, ?> pObject) throws Exception {
    startObject();
    for (Map.Entry<?, ?> vField : pObject.entrySet()) {
      // Each key is written from its toString, in the map's iteration order.
      key(vField.getKey().toString());
      val(vField.getValue());
    }
    endObject();
    return this;
  }

  @Override
  public IJsonSerializer val(Object pObject) throws Exception {
    // Order matters: IJsonisable is tested first so such an object writes itself even if it is
    // also a collection or map, and Object[] comes before the general array test so only primitive
    // arrays go through reflection, where each element is boxed, e.g. an int[] element reaches the
    // Number branch.
    if (pObject == null)
      valNull();
    else if (pObject instanceof IJsonisable) {
      ((IJsonisable) pObject).writeJson(this);
    } else if (pObject instanceof Boolean) {
      valBoolean((Boolean) pObject);
    } else if (pObject instanceof Number) {
      valNumber((Number) pObject);
    } else if (pObject instanceof Object[]) {
      valArray((Object[]) pObject);
    } else if (pObject.getClass().isArray()) {
      startArray();
      for (int i = 0, n = Array.getLength(pObject); i < n; i++) {
        val(Array.get(pObject, i));
      }
      endArray();
    } else if (pObject instanceof Collection<?>) {
      valArray((Collection<?>) pObject);
    } else if (pObject instanceof Map<?, ?>) {
      valObject((Map<?, ?>) pObject);
    } else {
      // Any other type is written as a string from its toString.
      valString(pObject);
    }
    return this;
  }

  @Override
  public Appendable getAppendable() {
    return null;
  }

  @Override
  public boolean isRestrictASCIIChars() {
    return false;
  }

  @Override
  public void setRestrictASCIIChars(boolean pRestrictASCIIChars) {
    // Only false is accepted, since this default has no ASCII-restricted output.
    if (pRestrictASCIIChars) {
      throw new ScException("Not implemented.");
    }
  }

  

}
