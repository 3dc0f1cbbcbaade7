package com.velvevo.s.fw.properties.alone;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 
 * Extend HPropertiesAbstract It permits to set/get an alone property. It is
 * initialised in a static context or with the calling of a static method. (See
 * hRegisterProperties méthod)
 * 
 *
 */
public class XPropAloneProperties extends HPropertiesAbstract {

  /**
   * "Alone" means a single property.
   */
  public static final String TYPE_CODE = "Alone";
  /**
   * The property object.
   */
  private HObjectProperty fProperty = null;
  /**
   * The field of the class. Null if it is linked to a static method.
   */
  private Field fField = null;
  /**
   * The static method of the class. Null if it is linked to a field.
   */
  private Method fMethod = null;
  /**
   * The type of the field or of the method's parameter.
   */
  private Class fTypeObject = null;

  // Déclaration du type de propriété
  static {
    // Runs once when the class is first loaded, so the "Alone" type and its static-method loader
    // exist only after something has loaded this class.
    HPropertiesMgr.hRegisterProperties(TYPE_CODE, XPropAloneProperties.class);
    HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE,
                                             "Static method",
                                             HLoaderFromStaticMethod.class);
  }

  /**
   * Constructor from a string "class_name.field" or "class_name.method".
   */
  public XPropAloneProperties(String pCode) {
    super(pCode);
    try {
      // The last dot splits class from member, so "a.b.C.x" gives class "a.b.C" and member "x"; a
      // code with no dot, or starting with a dot, links nothing.
      int vOffset = pCode.lastIndexOf('.');
      if (vOffset > 0) {
        String vClassName = pCode.substring(0, vOffset);
        String pElem = pCode.substring(vOffset + 1);
        Class vClass = Class.forName(vClassName);
        Field vField = null;
        try {
          vField = vClass.getField(pElem);
        } catch (NoSuchFieldException ee) {
        }

        // If it's a field
        if (vField != null
            && Modifier.isStatic(vField.getModifiers())
            && Modifier.isPublic(vField.getModifiers())) {
          fField = vField;
          fTypeObject = fField.getType();
          // Set the value
          hSetValue(fField.get((Object) null), 0);
        } else { // If it's a method
          // Only a public static method taking exactly one parameter qualifies; the first such
          // overload found wins, and if none match, both fField and fMethod stay null and values
          // are only stored.
          Method[] vList = vClass.getMethods();
          for (int i = 0; i < vList.length; i++) {
            if (Modifier.isStatic(vList[i].getModifiers())
                && Modifier.isPublic(vList[i].getModifiers())
                && vList[i].getName().equals(pElem)) {
              // Get the parameters types.
              Class vParams[] = vList[i].getParameterTypes();
              // The number of parameters is set to one.
              if (vParams != null && vParams.length == 1) {
                fMethod = vList[i];
                fTypeObject = vParams[0]; // The calss of the first argument.
                break;
              }
            }

          }
        }
      }
    } catch (Exception ee) {
      // Any failure (unknown class, inaccessible field) is logged and swallowed, leaving the
      // object usable but unlinked.
      HLogMgr.hPublishException(ee, "Alone property "
                                            + pCode
                                            + " does not matvh with a field or a method.");
    }
  }

  /**
   * Retrieve the type code.
   */
  public String hGetTypeCode() {
    return TYPE_CODE;
  }

  /**
   * Retrieve the value.
   */
  public final Object hGetValue() {
    // Swallows lookup failures so callers get null rather than an exception, unlike the levelled
    // variant below.
    try {
      return HObjectProperty.hGetValue(fProperty);
    } catch (Exception ee) {
      return null; // No exception is passed ...
    }
  }

  /**
   * retrieve the value at a given level.
   */
  public final Object hGetValue(int pLevel) throws XPropertyNotFoundException {
    return HObjectProperty.hGetValue(fProperty, pLevel);
  }

  /**
   * Retrieve the properties object.
   */
  public final HObjectProperty hScanProperty() {
    return fProperty;
  }

  /**
   * This method permits to affect the property from a string and the level.
   */
  public final void hSetString(String pValue, int pLevel) {
    // With no linked type, string assignments are silently ignored.
    if (fTypeObject != null) {
      try {
        // If it is a string
        if (fTypeObject == String.class) {
          hSetValue(pValue, pLevel);
        }

        // Java primary types.
        else if (fTypeObject == int.class) {
          hSetValue(new Integer(pValue), pLevel);
        } else if (fTypeObject == boolean.class) {
          hSetValue(new Boolean(pValue), pLevel);
        } else if (fTypeObject == double.class) {
          hSetValue(new Double(pValue), pLevel);
        } else if (fTypeObject == float.class) {
          hSetValue(new Float(pValue), pLevel);
        } else if (fTypeObject == long.class) {
          hSetValue(new Long(pValue), pLevel);
        } else if (fTypeObject == short.class) {
          hSetValue(new Short(pValue), pLevel);
        } else if (fTypeObject == char.class) {
          // Only the first character is kept; an empty string throws and is logged below.
          hSetValue(new Character(pValue.charAt(0)), pLevel);
        } else if (fTypeObject == byte.class) {
          hSetValue(new Byte(pValue), pLevel);
        }

        else {
          // Instanciation by the step of a constructor.
          Class vDefParams[] = { String.class };
          // Any other type must have a public constructor taking one String, otherwise
          // getConstructor throws and the failure is logged.
          Constructor vConstructor = fTypeObject.getConstructor(vDefParams);
          if (vConstructor != null) {
            Object vParams[] = { pValue };
            hSetValue(vConstructor.newInstance(vParams), pLevel);
          }
        }

      } catch (Exception ee) {
        HLogMgr.hPublishException(ee,
                                  "Set value from String to alone property "
                                          + fCode
                                          + " failed.");
      }
    }
  }

  /**
   * Permet d'affecter une nouvelle valeur (objet) à la propriété.
   */
  public final void hSetValue(Object pValue, int pLevel) {

    // Read before the update so the change test below can compare old and new.
    Object vCurrentValue = hGetValue();
    // Update the stockage.
    fProperty = HObjectProperty.hUpdate(fProperty, pValue, pLevel);

    // If the value has changed, try to impact the parameter.
    if (vCurrentValue != hGetValue()) {

      try {
        if (fField != null) {
          // The raw pValue is written, even if pLevel was not the level that hGetValue now
          // reports.
          fField.set((Object) null, pValue);

        } else if (fMethod != null) {
          Object pParams[] = { pValue };
          fMethod.invoke((Object) null, pParams);
        }
      } catch (Exception ee) {
        HLogMgr.hPublishException(ee, "Field or method can't be affected.");
      }

    }

  }
}
