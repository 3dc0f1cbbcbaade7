package eu.velvevo.commons.syntax.cdm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cette classe permet de construire un objet Java à partir d'un CDM.
 * <br>Les objets =&gt; Map&lt;String, Object&gt; avec LinkedHashMap.
 * <br>Les Arrays =&gt; List&lt;Object&gt; avec ArrayList par exemple.
 * <br>Les properties avec nom null (les racines) =&gt; une String.
 *
 */
public class CdmObjectBuilder implements ICdmHandler {

  /**
   * Returns null for null input, a String when the whole CDM is one quoted value, and nested Maps
   * and Lists otherwise.
   */
  public static Object parseCdm(CharSequence pCdm) throws Exception {
    if(pCdm == null) {
      return null;
    }
    CdmParser vParser = CdmParser.getPooledParser();
    CdmObjectBuilder vObjBuilder = new CdmObjectBuilder();
    // parse clears the parser's references to the source in its finally block, so the instance can
    // go back to the pool right after.
    vParser.parse(pCdm, vObjBuilder);
    CdmParser.freePooledParser(vParser);

    return vObjBuilder.getBuildedObject();
  }

  protected Object fCurrentObject = null;
  protected List<Object> fStack = new ArrayList<Object>();

  /** Retourne l'objet java construit. */
  public Object getBuildedObject() {
    return fCurrentObject;
  }

  /** Reset le builder pour une réutilisation immédiate. */
  public void reset() {
    fCurrentObject = null;
    fStack.clear();
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#property(java.lang.CharSequence, java.lang.CharSequence) */
  @Override
  public void property(CharSequence pName, CharSequence pValue) throws Exception {
    if(fCurrentObject == null) {
      // La propriété est l'objet
      if(pName == null) {
        // Only the root-string case passes a null name. The value is copied with toString()
        // because the parser reuses its CharSequences.
        fCurrentObject = pValue.toString();
        return;
      }

      // length == 0 pour la racine
      if(pName.length() == 0) {
        // With no container open yet, an empty name starts a List holder and any other name starts
        // a Map holder. The holder then receives this property.
        fCurrentObject = createArray();
      } else {
        fCurrentObject = createObject();
      }
    }
    addObj(pName, pValue.toString());
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#startObject(java.lang.CharSequence) */
  @Override
  public void startObject(CharSequence pName) throws Exception {
    if(fCurrentObject != null) {
      fStack.add(fCurrentObject);
      // Nouvelle arrayList ou LinkedHashMap
      Object vNewObj = createObject();
      addObj(pName, vNewObj);
      fCurrentObject = vNewObj;
    } else if(pName.length() == 0) {
      // CDM direct sur l'objet avec sa racine interne : ( ... )
      fCurrentObject = createObject();
    } else {
      // CDM avec nom de la racine à virer : root( ... )
      fCurrentObject = createObject();
      // The second pass sees the Map just created. It pushes that Map and stores the new object
      // under pName, so root(a'1') builds {root={a=1}}.
      startObject(pName); // on relance mais l'obj n'est plus null
    }
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#endObject() */
  @Override
  public void endObject() throws Exception {
    // An empty stack means the top-level container itself is closing, so fCurrentObject stays as
    // the result.
    if(fStack.size() == 0) {
      // Le cas où le CDM est le nom de la racine que l'on a supprimé
      // cf startObject(root(obj(name'toto')))
      return;
    }
    fCurrentObject = fStack.remove(fStack.size() - 1);
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#startArray(java.lang.CharSequence) */
  @Override
  public void startArray(CharSequence pName) throws Exception {
    if(fCurrentObject != null) {
      fStack.add(fCurrentObject);
      // Nouvelle arrayList ou LinkedHashMap
      Object vNewArray = createArray();
      addObj(pName, vNewArray);
      fCurrentObject = vNewArray;
    } else if(pName.length() == 0) {
      // CDM direct sur l'objet avec sa racine interne : ( ... )
      fCurrentObject = createArray();
    } else {
      // CDM avec nom de la racine à virer : root( ... )
      fCurrentObject = createObject();
      // The holder is a Map here too, so root*'a'- builds {root=[a]}.
      startArray(pName); // on relance mais l'obj n'est plus null
    }
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#endArray() */
  @Override
  public void endArray() throws Exception {
    if(fStack.size() == 0) {
      // Le cas où le CDM est le nom de la racine que l'on a supprimé
      // cf startArray(root(*name'toto'-))
      return;
    }
    fCurrentObject = fStack.remove(fStack.size() - 1);
  }

  /** Ajoute pNewObj à l'objet ou l'array courant. */
  protected void addObj(CharSequence pName, Object pNewObj) {
    // A repeated name in a Map replaces the earlier value but keeps its first position in the
    // LinkedHashMap. Names inside a List are dropped.
    if(fCurrentObject instanceof Map) { // obj CDM
      ((Map)fCurrentObject).put(pName.toString(), pNewObj);
    } else { // (a aussi le nom mais on ne le garde pas)
      ((List)fCurrentObject).add(pNewObj);
    }
  }

  /** Création de l'objet JavaCdm. */
  protected Map<String, Object> createObject() {
    return new LinkedHashMap<String, Object>();
  }

  /** Création de l'array java. */
  protected List<Object> createArray() {
    return new ArrayList<Object>();
  }
}
