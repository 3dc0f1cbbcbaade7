/*
 * Search function that reads a named property from the item aspect of the current row's source
 * node. initFromXml sets the property name from the propName attribute, evaluate collects every
 * attribute value of that name, and compile returns this same instance unchanged.
 */
package com.velvevo.wsp.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Valeur(s) d'une propriété (attribut <code>propName</code>) de l'item de la ligne courante : une chaîne, un
 * tableau s'il y en a plusieurs, null si l'item ne l'a pas.
 */
public class ItemPropFunc implements ISearchFunction {

  protected String fPropName;

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    try {
      IItem vItem = pContext.getCurrentRow().getSrcNode().getAspect(IWspSrc.ITEM_ASPECT_TYPE);
      // Rows whose source node has no item aspect yield null without reading any attribute.
      if (vItem == null) return null;
      List<String> vValues = new ArrayList<String>();
      for (Iterator<IItemAttr> vIt = vItem.getAttrs(fPropName); vIt.hasNext();) {
        vValues.add(vIt.next().getStringValue());
      }
      // No values gives null and one value gives that string itself. Two or more give a String
      // array in getAttrs order, so values a and b give {"a","b"}.
      if (vValues.isEmpty()) return null;
      return vValues.size() == 1 ? vValues.get(0) : vValues.toArray(new String[vValues.size()]);
    } catch (Exception e) {
      // Every exception from the aspect lookup or the attribute iteration is rethrown through
      // TunneledException.wrap, since evaluate declares no checked exception.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public int getCostFuncHint() {
    return 10;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    fPropName = pAttributes.getValue("propName");
    return null;
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    return this;
  }
}
