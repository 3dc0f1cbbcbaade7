/*
 * Lists the accounts of the users involved on the current row's source node, taken from its
 * responsibility aspect. It can keep only the users who hold one of the configured
 * responsibilities. The filter list is parsed once from XML and then stays fixed, while evaluate
 * builds a new array for each row and wraps checked exceptions unchecked.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Comptes des utilisateurs impliqués sur le noeud de la ligne courante (tableau de chaînes). L'attribut
 * <code>responsibilities</code> restreint aux utilisateurs ayant au moins une de ces responsabilités.
 */
public class ResponsiblesFunc implements ISearchFunction {

  /**
   * An empty list means no filter, so every involved user is kept.
   */
  protected String[] fResps = new String[0];

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    try {
      IRespAspect vResp = pContext.getCurrentRow().getSrcNode().getAspect(IRespAspect.TYPE);
      // A node without a responsibility aspect yields an empty array, not null.
      if (vResp == null) return new String[0];
      List<String> vResult = new ArrayList<String>();
      for (IInvolvedUser vUser : vResp.getInvolvedUsers()) {
        if (fResps.length == 0) {
          vResult.add(vUser.getInvolvedAccount());
        } else {
          // The break adds a user at most once even when several responsibilities match: with
          // filter {author, reviewer}, a user holding both gives one entry.
          for (String vUserResp : vUser.getUserResponsibilities()) {
            if (ObjectConverter.stringListContain(fResps, vUserResp)) {
              vResult.add(vUser.getInvolvedAccount());
              break;
            }
          }
        }
      }
      return vResult.toArray(new String[vResult.size()]);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public int getCostFuncHint() {
    return 5;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    // The comma-separated attribute is turned into the filter array by the shared converter.
    fResps = ObjectConverter.getStringList(pAttributes.getValue("responsibilities"));
    return null;
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    return this;
  }
}
