package eu.velvevo.commons.util.collector;

/**
 * Collecteur de données par clé : les clés demandées sont fixées par l'implémentation, les
 * producteurs renseignent leurs valeurs (setData), les lecteurs les parcourent (startIterate /
 * nextDataKey). Les clés sont des chaînes internées.
 */
public interface IDatasCollector {

  /** @return la valeur d'une clé (null si non renseignée ou non demandée). */
  public Object getData(String pKey);

  /** Renseigne la valeur d'une clé demandée ; une clé non demandée est ignorée. */
  public void setData(String pKey, Object pValue);

  /** @return true si la clé est demandée et pas encore renseignée. */
  public boolean isDataUnfilled(String pKey);

  /** Place le curseur avant la première clé. */
  public void startIterate();

  /** @return la clé suivante, ou null à la fin. */
  public String nextDataKey();

  /** @return la clé suivante non renseignée, ou null à la fin. */
  public String nextUnfilledDataKey();

  /** Efface les valeurs renseignées (les clés demandées restent). */
  public void resetDatas();
}
