package eu.velvevo.orient.recordstruct.link;

/**
 * Ajout d'une date de lien sur le lien
 */
public interface ILinkTimedAdapter {

  /**
   * Time attached to the link, as a long.
   */
  long getLinkTime();

}
