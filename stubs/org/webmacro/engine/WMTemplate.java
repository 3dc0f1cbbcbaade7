// Stand-in for the WebMacro template library (org.webmacro), which no registry serves: only the members the project calls.
package org.webmacro.engine;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;

/**
 * Base of the templates: text with variable references. {@code $name} writes the context variable
 * name, {@code $name.a.b} its property a then b (Map key, public getter getA/isA/hGetA, no-argument
 * method a, public field a), {@code $(name.a)} the same delimited, {@code \$} a dollar sign. An
 * unknown variable or property, an unclosed {@code $(} or a failing accessor (its exception as the
 * cause) raise a PropertyException when the template is written.
 */
public abstract class WMTemplate implements Template {

  protected final Broker fBroker;

  /** Parsed once: String for text, String[] for a variable path. */
  private List<Object> fParts = null;

  protected WMTemplate(Broker pBroker) {
    fBroker = pBroker;
  }

  /** The template's text. */
  protected abstract String getTemplateText() throws IOException;

  public void write(FastWriter pOut, Context pContext) throws PropertyException, IOException {
    List<Object> vParts;
    synchronized (this) {
      if (fParts == null) fParts = parse(getTemplateText());
      vParts = fParts;
    }
    for (Object vPart : vParts) {
      if (vPart instanceof String) pOut.write((String) vPart);
      else {
        Object vValue = evaluate((String[]) vPart, pContext);
        if (vValue != null) pOut.write(vValue.toString());
      }
    }
  }

  /**
   * Directives such as #if, #set and #foreach stay literal text in this stub, unlike WebMacro,
   * which executes them.
   */
  private static List<Object> parse(String pText) throws PropertyException {
    List<Object> vParts = new ArrayList<Object>();
    StringBuilder vText = new StringBuilder();
    int vLen = pText.length();
    int i = 0;
    while (i < vLen) {
      char c = pText.charAt(i);
      if (c == '\\' && i + 1 < vLen && pText.charAt(i + 1) == '$') {
        vText.append('$');
        i += 2;
      } else if (c == '$' && i + 1 < vLen && pText.charAt(i + 1) == '(') {
        int vEnd = pText.indexOf(')', i + 2);
        if (vEnd < 0) throw new PropertyException("Malformed template: '$(' without ')' at offset " + i + ".");
        String vPath = pText.substring(i + 2, vEnd).trim();
        if (!isPath(vPath)) throw new PropertyException("Malformed template: '$(" + vPath + ")' is not a variable reference.");
        flush(vText, vParts);
        vParts.add(vPath.split("\\."));
        i = vEnd + 1;
      } else if (c == '$' && i + 1 < vLen && Character.isJavaIdentifierStart(pText.charAt(i + 1))) {
        int j = i + 1;
        while (true) {
          while (j < vLen && Character.isJavaIdentifierPart(pText.charAt(j))) j++;
          // A dot continues the path only when a name follows it ("$a.b" but "$a." ends the sentence).
          if (j + 1 < vLen && pText.charAt(j) == '.' && Character.isJavaIdentifierStart(pText.charAt(j + 1))) j++;
          else break;
        }
        flush(vText, vParts);
        vParts.add(pText.substring(i + 1, j).split("\\."));
        i = j;
      } else {
        vText.append(c);
        i++;
      }
    }
    flush(vText, vParts);
    return vParts;
  }

  private static boolean isPath(String pPath) {
    if (pPath.isEmpty()) return false;
    for (String vName : pPath.split("\\.", -1)) {
      if (vName.isEmpty() || !Character.isJavaIdentifierStart(vName.charAt(0))) return false;
      for (int k = 1; k < vName.length(); k++) if (!Character.isJavaIdentifierPart(vName.charAt(k))) return false;
    }
    return true;
  }

  private static void flush(StringBuilder pText, List<Object> pParts) {
    if (pText.length() > 0) pParts.add(pText.toString());
    pText.setLength(0);
  }

  private static Object evaluate(String[] pPath, Context pContext) throws PropertyException {
    if (!pContext.containsKey(pPath[0])) throw new PropertyException("No such variable: $" + pPath[0] + ".");
    Object vValue = pContext.get(pPath[0]);
    for (int k = 1; k < pPath.length; k++) {
      if (vValue == null) throw new PropertyException("$" + String.join(".", java.util.Arrays.copyOf(pPath, k)) + " is null: no property '" + pPath[k] + "'.");
      vValue = property(vValue, pPath[k]);
    }
    return vValue;
  }

  private static Object property(Object pObject, String pName) throws PropertyException {
    if (pObject instanceof Map) return ((Map<?, ?>) pObject).get(pName);
    String vCap = Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    for (String vMethodName : new String[] { "get" + vCap, "is" + vCap, "hGet" + vCap, pName }) {
      Method vMethod;
      try {
        vMethod = pObject.getClass().getMethod(vMethodName);
      } catch (NoSuchMethodException e) {
        continue;
      }
      try {
        vMethod.setAccessible(true);
        return vMethod.invoke(pObject);
      } catch (InvocationTargetException e) {
        throw new PropertyException("Reading property '" + pName + "' of " + pObject.getClass().getName() + " failed.", e.getCause());
      } catch (IllegalAccessException e) {
        throw new PropertyException("Property '" + pName + "' of " + pObject.getClass().getName() + " is not accessible.", e);
      } catch (RuntimeException e) {
        throw new PropertyException("Reading property '" + pName + "' of " + pObject.getClass().getName() + " failed.", e);
      }
    }
    try {
      Field vField = pObject.getClass().getField(pName);
      if (Modifier.isPublic(vField.getModifiers())) return vField.get(pObject);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      // no such field: reported below
    }
    throw new PropertyException("No property '" + pName + "' on " + pObject.getClass().getName() + ".");
  }
}
