package eu.velvevo.diff.bcd.api;

/**
 * Contexte d'un calcul de diff, obtenu par {@link IDiffEngine#popContext()}.
 */
public interface IDiffContext {

  /**
   * Partie du contexte utilisée par les analyseurs.
   */
  public interface IDiffContextInternal extends IDiffContext {

    public IDiffEngine getEngine();

    public IDiffSchema getSchema();

    public IDiffScoreComparator getSimilComparator();
  }

  /**
   * Reads the value stored under pKey by setProperty.
   */
  public Object getProperty(String pKey);

  /**
   * @return la valeur précédente, null si aucune.
   */
  public Object setProperty(String pKey, Object pValue);

  public IDiffContext setSchema(IDiffSchema pSchema);

  public IDiffContext setSimilComparator(IDiffScoreComparator pComparator);
}
