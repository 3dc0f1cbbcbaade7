/*
 * Builds a RequestEditable from SAX events. Outside the where part, the request, select, column,
 * where and match elements set request options. Inside the where part, every started element
 * becomes an expression, built by the inherited newExp, and is folded into the request's main
 * expression. A closing where element ends that mode.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import org.xml.sax.Attributes;

/**
 * SaxHandler générique pour les requêtes de recherche.
 * Elle hérite de SaxHandlerExpBase pour le parcours de la partie where.
 */
public class RequestSaxHandler extends SaxHandlerExpBase {

  protected RequestEditable fRequest;
  /**
   * True while started elements are read as expressions; the second constructor lets a caller
   * begin directly inside a where part.
   */
  protected boolean fInWhere = false;

  public RequestSaxHandler() {
    fRequest = new RequestEditable();
  }

  public RequestSaxHandler(RequestEditable pRequest, boolean pInWhereClause) {
    fRequest = pRequest;
    fInWhere = pInWhereClause;
  }

  public RequestEditable getRequest() {
    return fRequest;
  }

  // implement SaxHandlerExpBase
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (fInWhere) {
      // Folding example: for elements A, B, C inside where, the main expression goes A, then
      // And(A,B), then And(A,B,C). The test is on the exact And class, so a subclass of And gets
      // wrapped rather than extended.
      ISearchExp vExp = fRequest.getMainExpression();
      if (vExp == null) {
        fRequest.setMainExpression(newExp(pUri, pLocalName, pQName, pAttributes));
      } else if (vExp.getClass() == And.class) {
        ((And) vExp).addMember(newExp(pUri, pLocalName, pQName, pAttributes));
      } else {
        And vAnd = new And();
        vAnd.addMember(vExp);
        vAnd.addMember(newExp(pUri, pLocalName, pQName, pAttributes));
        fRequest.setMainExpression(vAnd);
      }
    } else {
      if (pLocalName == "request") {
        // Rien à faire
      } else if (pLocalName == "select") {
        String vType = pAttributes.getValue("resultType");
        // valueOf throws IllegalArgumentException for a name that is not a ResultType, and
        // parseInt throws NumberFormatException for non-numeric text.
        if (vType != null) fRequest.setResultType(ISearchRequest.ResultType.valueOf(vType));
        String vMaxResults = pAttributes.getValue("max");
        if (vMaxResults != null) fRequest.setMaxResults(Integer.parseInt(vMaxResults));
        String vStartOffset = pAttributes.getValue("startOffset");
        if (vStartOffset != null) fRequest.setStartOffset(Integer.parseInt(vStartOffset));
      } else if (pLocalName == "column") {
        String vColumnName = pAttributes.getValue("name");
        // The column name falls back to the dataKey attribute when name is absent; the function
        // comes from the inherited newFunc.
        if (vColumnName == null) vColumnName = pAttributes.getValue("dataKey");
        ISearchFunction vFunc = newFunc(pAttributes);
        fRequest.addColumn(vColumnName, vFunc);
      } else if (pLocalName == "where") {
        fInWhere = true;
      } else if (pLocalName == "match") {
        fRequest.setResultType(ISearchRequest.ResultType.match);
        fInWhere = true;
      } else return false;
    }
    // Any other element outside the where part returns false to the base class; every element
    // inside it returns true.
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Only a closing where element leaves where mode.
    if (pLocalName == "where") fInWhere = false;
  }
}
