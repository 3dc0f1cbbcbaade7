package eu.velvevo.wspodb.struct;

/**
 * Cet adapter permet à un IRecordStruct/IValue de supporter la réinitialisation de son contenu.
 */
public interface IResetContentAdapter {

  /**
   * Réinitialise le contenu.
   *
   * @return vrai si la récursion peut se poursuivre
   */
  boolean resetContent();
}
