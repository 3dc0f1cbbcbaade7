/*
 * Builds a query on a base table as an ordered list of constraint objects, without evaluating
 * anything. Each method appends one XConstraint whose operator (intersect, exclude, union) and
 * type (table, from, to) record how its rows combine with the rows yielded by the constraints
 * before it. Value restrictions create index-value constraints; id, role and sub-request
 * operations create XConstraintLiens. Requests passed in are cast to WRequestFs and kept by
 * reference, so constraints added to them afterwards are still seen through this request.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;

import java.util.ArrayList;
import java.util.List;

public class WRequestFs implements IWRequest {

  protected HTable fTable       = null;
  /**
   * Append-only here; order matters because each constraint is combined with the iterator produced
   * by the ones before it.
   */
  protected List   fConstraints = new ArrayList();

  public WRequestFs(final HTable pTableBase) {
    fTable = pTableBase;
  }

  @Override
  public void hExclude(final IWRequest pRequest) {
    // Table-level exclusion: drops from the rows so far those that pRequest yields.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_EXCLUDE;
    vConstraint.fType = XConstraint.TYPE_TABLE;
    vConstraint.fRequest = (WRequestFs) pRequest;
    fConstraints.add(vConstraint);
  }

  @Override
  public final IWTable hGetTable() {
    return fTable;
  }

  @Override
  public void hIntersect(final IWRequest pRequest) {
    // Table-level intersection: keeps only rows also yielded by pRequest.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_TABLE;
    vConstraint.fRequest = (WRequestFs) pRequest;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictAlpha(final IWIndex pIndex, final String[] pValeurs) {
    // Matches when the index value equals any one of pValeurs.
    final XConstraintAlphaIn vConstraint = new XConstraintAlphaIn();
    vConstraint.fIndex = (HIndex) pIndex;
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_FROM;
    vConstraint.fValue = pValeurs;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictAlpha(final IWIndex pIndex, final String pValeur) {
    final XConstraintAlpha vConstraint = new XConstraintAlpha();
    vConstraint.fIndex = (HIndex) pIndex;
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_FROM;
    vConstraint.fValue = pValeur;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictAlphaBorneInt(final IWIndex pIndex, final String[] pValeurs, final int[] pMin, final int[] pMax) {
    // The three arrays are read in parallel by position, so pMin[i] to pMax[i] is the interval
    // paired with pValeurs[i]; all three must be non-null and at least as long as pValeurs.
    final XConstraintAlphaBorneIntIn vConstraint = new XConstraintAlphaBorneIntIn();
    vConstraint.fIndex = (HIndex) pIndex;
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_FROM;
    vConstraint.fValue = pValeurs;
    vConstraint.fMax = pMax;
    vConstraint.fMin = pMin;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictAlphaBorneInt(final IWIndex pIndex, final String pValeur, final int pMin, final int pMax) {
    // Matches when the stored string equals pValeur and its bounds overlap the range pMin to pMax,
    // both ends included.
    final XConstraintAlphaBorneInt vConstraint = new XConstraintAlphaBorneInt();
    vConstraint.fIndex = (HIndex) pIndex;
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_FROM;
    vConstraint.fValue = pValeur;
    vConstraint.fMax = pMax;
    vConstraint.fMin = pMin;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictFrom(final IWRole pRole, final IWRequest pRequestTo) {
    // Keeps rows reached through the fFromLies links, for pRole, of the rows that pRequestTo
    // yields.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_FROM;
    vConstraint.fRole = (HRole) pRole;
    vConstraint.fRequest = (WRequestFs) pRequestTo;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictFrom(final IWRole pRole, final String pIdTo) {
    // pIdTo names a row of the role's target table; the rows kept are those in its fFromLies entry
    // for pRole.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_FROM;
    vConstraint.fRole = (HRole) pRole;
    vConstraint.fId = pIdTo;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictId(final String pId) {
    // Restricts to the single row with this id, found by binary search; an unknown id yields no
    // rows.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_TABLE;
    vConstraint.fId = pId;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictTo(final IWRequest pRequestFrom, final IWRole pRole) {
    // Mirror of hRestrictFrom: keeps rows reached through the fToLies links, for pRole, of the
    // rows that pRequestFrom yields.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_TO;
    vConstraint.fRole = (HRole) pRole;
    vConstraint.fRequest = (WRequestFs) pRequestFrom;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hRestrictTo(final String pIdFrom, final IWRole pRole) {
    // pIdFrom is looked up in the role's source table.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_INTERSECT;
    vConstraint.fType = XConstraint.TYPE_TO;
    vConstraint.fRole = (HRole) pRole;
    vConstraint.fId = pIdFrom;
    fConstraints.add(vConstraint);
  }

  @Override
  public void hUnion(final IWRequest pRequest) {
    // Adds the rows yielded by pRequest to the rows yielded so far.
    final XConstraintLiens vConstraint = new XConstraintLiens();
    vConstraint.fOperator = XConstraint.OPERATOR_UNION;
    vConstraint.fType = XConstraint.TYPE_TABLE;
    vConstraint.fRequest = (WRequestFs) pRequest;
    fConstraints.add(vConstraint);
  }

}
