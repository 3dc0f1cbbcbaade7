package eu.velvevo.commons.syntax.xon;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Lecture du format XON écrit par XonSerializer : o (objet, Map), a (tableau, List), s (chaîne), n
 * (nombre), true, false et null ; le nom d'un membre d'objet est dans l'attribut "k".
 */
public abstract class XonParser {

  /**
   * Handler SAX construisant l'objet Java d'un fragment XON (Map, List, String, Long / Double,
   * Boolean ou null) ; getLoadedObject() rend la dernière valeur de premier niveau lue.
   */
  public static class XsonSaxHandler extends FragmentSaxHandlerBase implements IObjectLoader<Object> {

    /**
     * The last value that closed with no container open. It stays null until such a value is read,
     * and a fragment whose root is <null/> also leaves it null.
     */
    protected Object fLoadedObject = null;

    /** Conteneurs ouverts (Map ou List) et clé de chaque valeur en cours. */
    protected List<Object> fStack = new ArrayList<Object>();

    protected List<String> fKeys = new ArrayList<String>();

    protected StringBuilder fText = new StringBuilder();

    @Override
    public Object getLoadedObject() {
      return fLoadedObject;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // The stacks are cleared at each root element, so one handler can read several fragments in
      // turn without keys or containers left over from an earlier one.
      if (isRootElt()) {
        fStack.clear();
        fKeys.clear();
        // Lu depuis l'élément qui le porte (initSaxHandlerForElement, ex. <pref type>) : cet élément n'est que le porteur de la valeur.
        if (fSaxHandlerParent != null && fRootAlreadyReadByParent) return true;
      }
      // fKeys and fStack always grow and shrink together, one entry per open element. The key is
      // null for array items and for the top-level value.
      fKeys.add(pAttributes.getValue("k"));
      fText.setLength(0);
      if ("o".equals(pLocalName)) fStack.add(new LinkedHashMap<String, Object>());
      else if ("a".equals(pLocalName)) fStack.add(new ArrayList<Object>());
      else fStack.add(null);
      return true;
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      fText.append(pCh, pStart, pLength);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      // When the parent handler read the carrier element, its start pushed nothing, so its end
      // finds the stack empty and is ignored.
      if (fStack.isEmpty()) return;
      // Scalar elements pushed a null placeholder, which is replaced below by the value of the
      // collected text. The o and a elements keep the container their children filled.
      Object vValue = fStack.remove(fStack.size() - 1);
      String vKey = fKeys.remove(fKeys.size() - 1);
      if ("s".equals(pLocalName)) vValue = fText.toString();
      else if ("n".equals(pLocalName)) vValue = xParseNumber(fText.toString().trim());
      else if ("true".equals(pLocalName)) vValue = Boolean.TRUE;
      else if ("false".equals(pLocalName)) vValue = Boolean.FALSE;
      else if ("null".equals(pLocalName)) vValue = null;
      fText.setLength(0);
      // An empty stack means the value was top level, so it becomes the loaded object.
      Object vParent = fStack.isEmpty() ? null : fStack.get(fStack.size() - 1);
      if (vParent instanceof Map) ((Map<String, Object>) vParent).put(vKey, vValue);
      else if (vParent instanceof List) ((List<Object>) vParent).add(vValue);
      else if (fStack.isEmpty()) fLoadedObject = vValue;
    }

    /**
     * Integers come back as Long and anything else as Double. "42" gives 42L, while "1.5" and
     * "1e3" give Doubles. An integer beyond the long range, such as 9223372036854775808, also
     * falls back to Double. Text that is neither throws NumberFormatException.
     */
    protected static Number xParseNumber(String pNum) {
      try {
        return Long.valueOf(pNum);
      } catch (NumberFormatException e) {
        return Double.valueOf(pNum);
      }
    }
  }
}
