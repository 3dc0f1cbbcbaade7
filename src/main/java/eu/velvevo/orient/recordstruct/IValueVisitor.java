package eu.velvevo.orient.recordstruct;

/**
 * Visiteur de structure de valeur. Permet de parcourir facilement une valeur en profondeur ou seulement sur valeurs
 * terminales.
 */
public interface IValueVisitor {

  Result visitValue(IValue<?> pValue);

  /**
   * Chaque visitor ou visiteur de visitor peut choisir de suivre facilement unectaine logique.
   * 
   * gotoNext => continue à boucler
   * skipChildren => ne va pas lire les enfants
   * stopVisiting => arrête complètement le parcours
   */
  enum Result {
    /**
     * skipChildren returns gotoNext from returnResult, so a caller that skips children still
     * carries on with siblings.
     */
    gotoNext, skipChildren(gotoNext), stopVisiting;

    /** pour éviter une étape de conversion, on retourne toujours le résultat demandé (si c'est gotoNext ou skipChildren) **/
    protected Result fReturnResult = this;

    /**
     * Here fReturnResult keeps its default, the constant itself.
     */
    Result() {
    }

    /**
     * Makes returnResult give pReturn in place of this constant.
     */
    Result(Result pReturn) {
      fReturnResult = pReturn;
    }

    /**
     * Result to pass back to the parent visitor.
     */
    public Result returnResult() {
      return fReturnResult;
    }
  }
}
