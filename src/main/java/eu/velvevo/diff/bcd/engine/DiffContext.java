/*
 * Holds the settings for one diff computation: the engine, the score comparator, the schema, and a
 * free-form property map. The setters return the context so calls can be chained.
 */
package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffEngine;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreComparator;

import java.util.HashMap;
import java.util.Map;

public class DiffContext implements IDiffContext.IDiffContextInternal {

  protected DiffEngine fEngine;
  protected IDiffScoreComparator fSimilComp;
  protected IDiffSchema fAnalyzers;
  /**
   * Each context gets its own map, so properties set on one context are not seen by another.
   */
  protected Map<String, Object> fProperties = new HashMap<String, Object>();
  
  public DiffContext(DiffEngine pEngine, IDiffScoreComparator pSimilComparator, IDiffSchema pAnalyzers) {
    fEngine = pEngine;
    fSimilComp = pSimilComparator;
    fAnalyzers = pAnalyzers;
  }
 
  @Override
  public IDiffEngine getEngine() {
    return fEngine;
  }

  @Override
  public IDiffSchema getSchema() {
    return fAnalyzers;
  }

  @Override
  public IDiffScoreComparator getSimilComparator() {
    return fSimilComp;
  }

  @Override
  public Object getProperty(String pKey) {
    return fProperties.get(pKey);
  }

  @Override
  public Object setProperty(String pKey, Object pValue) {
    // Returns the previous value for the key, or null if there was none.
    return fProperties.put(pKey, pValue);
  }

  @Override
  public IDiffContext setSchema(IDiffSchema pSchema) {
    // Only this context's reference changes; the engine keeps its own schema.
    fAnalyzers = pSchema;
    return this;
  }

  @Override
  public IDiffContext setSimilComparator(IDiffScoreComparator pComparator) {
    fSimilComp = pComparator;
    return this;
  }

}
