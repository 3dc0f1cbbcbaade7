/*
 * Compiles dot-separated paths into IJsonPath steps that walk nested Map and List values. Each
 * segment becomes a PathField, and a path with several segments becomes a PathChain that feeds
 * each step's result into the next. A step that cannot apply yields null instead of throwing.
 */
package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class JsonPath {

  public interface IJsonPath {
    public Object execute(Object pThis);
  }
  
  protected static Pattern sSplitter = Pattern.compile("\\.");
  
  protected static class PathField implements IJsonPath{
    
    protected String fName;
    
    public PathField(String pName) {
      fName = pName;
    }

    @Override
    public Object execute(Object pThis) {
      // Maps are looked up by name; Lists by the name read as an index, where a parse or range
      // failure gives null; any other value gives null.
      if(pThis instanceof Map) {
        return ((Map<?,?>)pThis).get(fName);
      } else if(pThis instanceof List) {
        try {
          int vOffset = Integer.parseInt(fName);
          return ((List<?>)pThis).get(vOffset);
        } catch (Exception e) {
          return null;
        }
      } else {
        return null;
      }
    }
  }
  
  protected static class PathChain extends ArrayList<IJsonPath> implements IJsonPath {
    
    public PathChain() {
      super();
    }
    
    public PathChain(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    @Override
    public Object execute(Object pThis) {
      Object vResult = pThis;
      for (IJsonPath vPath : this) {
        vResult = vPath.execute(vResult);
      }
      return vResult;
    }
    
  }
  
  /**
   * Compile un chemin dont les parties sont séparées par des points.
   * @param pPath le chemin
   * @return le chemin compilé, ou null si pPath est null ou vide
   */
  public static IJsonPath compilePath(String pPath) {
    // "items.0.name" gives a chain of three fields; "items" gives a single PathField with no chain
    // around it.
    if (pPath != null && pPath.length() != 0) {
      String [] vParts = sSplitter.split(pPath);
      if (vParts.length > 1) {
        PathChain vResult = new PathChain(vParts.length);
        for (String vPart: vParts) {
          vResult.add(new PathField(vPart));
        }
        return vResult;
      } else {
        return new PathField(vParts[0]);
      }
    }
    return null;
  }
}
