/*
 * Maps struct ids and Java classes to IStruct instances and wraps plain objects as IValue. Lookups
 * use three static tables: a 256-slot array by core id, an exact-class identity map, and a
 * superclass map sorted most-specific first. load() initializes the struct holder classes before
 * any lookup runs.
 */
package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class StructProvider {
  /**
   * Indexed by core struct id, so valid ids run from 0 to 255, and an empty slot makes the lookups
   * below return null.
   */
  static final IStruct[] STRUCT_CORE_INDEX = new IStruct[256];

  static final IdentityHashMap<Class<?>, IStruct<?>> POJOCLASS_STRUCT_BINDING = new IdentityHashMap<Class<?>, IStruct<?>>();

  /**
   * Returns 1 when o1 is a supertype of o2. With Number and Integer as keys, Integer therefore
   * sorts first, and the scan in findStructForClass meets the narrowest matching superclass before
   * wider ones.
   */
  static final Comparator<Class<?>> CLASS_COMPARATOR = new Comparator<Class<?>>() {
    @Override
    public int compare(Class<?> o1, Class<?> o2) {
      if (o1 == o2)
        return 0;
      else return o1.isAssignableFrom(o2) ? 1 : -1;
    }
  };

  static final SortedMap<Class<?>, IStruct<?>> POJOSUPERCLASS_STRUCT_BINDING = new TreeMap<Class<?>, IStruct<?>>(CLASS_COMPARATOR);

  @SuppressWarnings("unchecked")
  public static IStruct getStructByCoreId(int pCoreStructId) {
    return STRUCT_CORE_INDEX[pCoreStructId];
  }

  @SuppressWarnings("unchecked")
  public static IStruct getStructByFullId(String pFullStructId) {
    // An id with no colon is a plain core id, so "6" reads slot 6. With a colon, as in "160:x",
    // slot 160 must hold a CoreExtStruct, and the text after the colon is parsed into an
    // ExtendedStructId. A non-numeric prefix throws NumberFormatException.
    final int vSep = pFullStructId.indexOf(':');
    if (vSep < 0)
      return STRUCT_CORE_INDEX[Integer.parseInt(pFullStructId)];
    else {
      StructAbstract.CoreExtStruct vExtStruct = (StructAbstract.CoreExtStruct) STRUCT_CORE_INDEX[Integer.parseInt(pFullStructId.substring(0, vSep))];
      return vExtStruct.getStruct(ExtendedStructId.fromString(pFullStructId.substring(vSep + 1)));
    }
  }

  @SuppressWarnings("unchecked")
  public static IStruct<?> findStruct(Object pPojoObject) {
    if (pPojoObject == null)
      return TypesPrimitives.NULL;
    else if (pPojoObject instanceof IValue)
      return ((IValue<?>) pPojoObject).getStruct();
    else
      return findStructForClass(pPojoObject.getClass());
  }

  public static IStruct<?> findStructForClass(Class<?> pPojoClass) {
    // The identity map matches only the exact registered class, so subclasses fall through to the
    // superclass scan. The method returns null when neither table matches.
    IStruct<?> vResult = POJOCLASS_STRUCT_BINDING.get(pPojoClass);
    if (vResult != null)
      return vResult;
    for (Map.Entry<Class<?>, IStruct<?>> vEntry : POJOSUPERCLASS_STRUCT_BINDING.entrySet()) {
      if (vEntry.getKey().isAssignableFrom(pPojoClass))
        return vEntry.getValue();
    }
    return vResult;
  }

  @SuppressWarnings("unchecked")
  public static IValue<?> newValue(Object pPojoObject, IValueOwnerAware pOwner) {
    return findStruct(pPojoObject).toValue(pPojoObject, pOwner);
  }

  public static void load() {
    try {
      // Class.forName initializes each holder class, which constructs its struct constants.
      // TypesBase's static block then also runs the tree configuration.
      Class.forName(TypesPrimitives.class.getName());
      Class.forName(TypesBase.class.getName());
      Class.forName(TypesTree.class.getName());
    } catch (Exception e) {
      throw new OException(e);
    }
  }
}
