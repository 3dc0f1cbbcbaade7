package com.velvevo.s.co.indexeur.mem;

import java.util.Iterator;

public abstract class XConstraint {

  /**
   * fType tells where a constraint takes its rows: the table itself, or across a role in one
   * direction.
   */
  static final int TYPE_TABLE     = 0;
  static final int TYPE_FROM      = 1;
  static final int TYPE_TO        = 2;

  static final int OPERATOR_INTERSECT = 1;
  static final int OPERATOR_EXCLUDE   = 2;
  static final int OPERATOR_UNION     = 3;

  /**
   * -1 marks a constraint whose operator or type was never set; it then matches none of the cases.
   */
  int              fOperator = -1;
  int              fType     = -1;

  /**
   * Renvoie l'itérateur des raws de la table pTableIdx retenus par cette contrainte, combiné avec
   * pItPrec selon fOperator.
   */
  protected abstract Iterator xGetConstraintRawIterator(HIndexeur pIndexeur, Iterator pItPrec, int pTableIdx) throws Exception;

}
