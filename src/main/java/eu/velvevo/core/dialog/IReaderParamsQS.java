package eu.velvevo.core.dialog;

import java.util.Map;

/**
 * Initialiseur des paramètres d'un dialogue à partir d'une queryString (ex : url d'un goToDialog) ou
 * d'une table de paramètres.
 */
public interface IReaderParamsQS {

  /**
   * @param pMap table nom de paramètre / valeur (String ou String[]).
   */
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception;

  /**
   * Reads the parameters of a query string, e.g. the part after '?' in a goToDialog url.
   */
  public void initDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception;
}
