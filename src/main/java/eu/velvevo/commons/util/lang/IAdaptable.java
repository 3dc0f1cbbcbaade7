package eu.velvevo.commons.util.lang;

/**
 * Objet pouvant fournir une vue de lui-même (ou d'un objet associé) sous une autre interface.
 */
public interface IAdaptable {

  /**
   * @return l'objet adapté à l'interface demandée, ou null si cette adaptation n'est pas disponible.
   */
  public <T> T getAdapted(Class<T> pInterface);
}
