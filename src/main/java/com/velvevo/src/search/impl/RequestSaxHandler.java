package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import org.xml.sax.Attributes;

/**
 * Un SAXHandler qui configure le {@link RequestEditable} qui lui est fourni. C'est la classe 
 * qui implémente la construction d'une requête à partir d'un flux xml.
 */
public class RequestSaxHandler extends SaxHandlerExpBase {

  /** La requete qui est en cours de configuration à travers l'analyse du flux xml. */
  protected RequestEditable fRequest;
  
  /** Indique si l'analyate est en train de construire l'expression principale de la requête. */
  protected boolean fInWhere=false;

  /** Constructeur pour un handler pour une requête toute neuve. */
  public RequestSaxHandler() {
    fRequest = new RequestEditable();
  }
  
  /** Constructeur pour un handler pour une requête à compléter. */
  public RequestSaxHandler(RequestEditable pRequest, boolean pInWhereClause) {
    fRequest = pRequest;
    fInWhere = pInWhereClause;
  }
  
  /** Retourne la requête qui a été configurée par ce handler lors de l'analyse du flux xml.*/
  public RequestEditable getRequest() {
    return fRequest;
  }
  
  /** {@inheritDoc} */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Inside a where clause, each element passed here becomes a term of the main expression. The
    // first term is stored as is, and later terms are joined into a single And.
    if (fInWhere) {
      // Si on défini l'expression principale
      ISearchExp vExp = fRequest.getMainExpression();
      if (vExp == null) {
        fRequest.setMainExpression(newExp(pUri, pLocalName, pQName, pAttributes));
      } else if (vExp.getClass() == And.class) {
        ((And) vExp).addMember(newExp(pUri, pLocalName, pQName, pAttributes));
      } else {
        // The class test is exact, so any other expression, even a subclass of And, is wrapped
        // together with the new term in a fresh And.
        And vAnd = new And();
        vAnd.addMember(vExp);
        vAnd.addMember(newExp(pUri, pLocalName, pQName, pAttributes));
        fRequest.setMainExpression(vAnd);
      }
    } else if (pLocalName != "request") {
      // Local names are compared by reference, so this relies on the parser passing interned
      // strings.
      if (pLocalName == "select") {
        String vType = pAttributes.getValue("resultType");
        if (vType != null) {
          // An unknown resultType name makes valueOf throw, and non-numeric max or startOffset
          // values make parseInt throw. Absent attributes leave the request's current values
          // untouched.
          fRequest.setResultType(ISearchRequest.ResultType.valueOf(vType));
        }
        String vMaxResults = pAttributes.getValue("max");
        if (vMaxResults != null) {
          fRequest.setMaxResults(Integer.parseInt(vMaxResults));
        }
        String vStartOffset = pAttributes.getValue("startOffset");
        if (vStartOffset != null) {
          fRequest.setStartOffset(Integer.parseInt(vStartOffset));
        }
      } else if (pLocalName == "column") {
        String vColumnName = pAttributes.getValue("name");
        if (vColumnName == null) {
          // The column name falls back to dataKey and stays null if neither attribute is present.
          vColumnName = pAttributes.getValue("dataKey");
        }
        ISearchFunction vFunc = newFunc(pAttributes);
        fRequest.addColumn(vColumnName, vFunc);
      } else if (pLocalName == "where") {
        fInWhere = true;
      } else {
        // Returning false reports the element as not handled here.
        return false;
      }
    }
    return true;
  }
  
  /** {@inheritDoc} */
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Leaving where switches back to select, column and where handling for the following elements.
    if (pLocalName == "where") {
      fInWhere = false;
    }
  }
}
