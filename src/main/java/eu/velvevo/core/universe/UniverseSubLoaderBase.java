/*
 * Gives fragment SAX handlers two shared fields, a universe and a current source node, which stay
 * null until their setters are called.
 */
package eu.velvevo.core.universe;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

public abstract class UniverseSubLoaderBase extends FragmentSaxHandlerBase {
  protected IWUnivers fUniverse = null;

  protected ISrcNode fCurrentSrcNode = null;

  public void setUniverse(IWUnivers pUniverse) {
    fUniverse = pUniverse;
  }

  public void setCurrentSrcNode(ISrcNode pCurrentSrcNode) {
    fCurrentSrcNode = pCurrentSrcNode;
  }
}
