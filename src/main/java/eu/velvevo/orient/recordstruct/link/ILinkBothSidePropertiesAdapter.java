package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Adaptation permettant de gérer des propriétés du lien.
 */
public interface ILinkBothSidePropertiesAdapter<BSP extends IValue<?>> {

  /**
   * Returns the properties value shared by both ends of the link; may be null when none is set.
   */
  BSP getBothSideProperties();

  void setBothSideProperties(BSP pBothSidePropertiesValue);

}
