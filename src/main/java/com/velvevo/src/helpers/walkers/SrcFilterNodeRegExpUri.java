package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import java.util.regex.Pattern;

/**
* {@link ISrcFilterNode} qui n'accepte que les {@link ISrcNode} dont le résultat du test de l'uri sur une expression régulière vaut la valeur attendue.
*
*/
public class SrcFilterNodeRegExpUri implements ISrcFilterNode{
  /**
   * Matched against the whole URI through matches(), not find(), so a partial match does not
   * count.
   */
  protected Pattern fPattern;
  /**
   * With false, the filter keeps the nodes whose URI does not match.
   */
  protected boolean fResultMatch;

  /**
   * Conctructeur
   * @param pRegExp expession régulière à utiliser. (immutable)
   * @param pResultMatch valeur du résutat attendu pour accepter
   */
  public SrcFilterNodeRegExpUri(Pattern pRegExp, boolean pResultMatch){
    fPattern = pRegExp;
    fResultMatch = pResultMatch;
  }

  /**
   * Accepte le {@link ISrcNode} si le match de son uri sur l'expression régulière vaut la valeur attendue, le rejette sinon.
   * @throws Exception
   */
  @Override
  public FilterResult isNodeAccepted(ISrcNode pSource) throws Exception{
    // Never returns skip, so a rejected node also hides all its descendants.
    return fPattern.matcher(pSource.getSrcUri()).matches() == fResultMatch ? FilterResult.accept : FilterResult.reject;
  }

}
