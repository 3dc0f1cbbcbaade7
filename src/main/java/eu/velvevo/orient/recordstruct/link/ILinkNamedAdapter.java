package eu.velvevo.orient.recordstruct.link;

/**
 * Adaptation permettant de gérer des noms de liens.
 */
public interface ILinkNamedAdapter {

  /**
   * @return null s'il n'y a pas de nom.
   */
  String getLinkName();

}
