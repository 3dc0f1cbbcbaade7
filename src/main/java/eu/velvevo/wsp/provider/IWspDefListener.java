package eu.velvevo.wsp.provider;

/**
 * Ecoute les créations, modifications et suppressions de définitions d'ateliers d'un {@link IWspProvider}.
 */
public interface IWspDefListener {

  /**
   * @param pOrder La priorité sous laquelle ce listener a été enregistré.
   */
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder);
}
