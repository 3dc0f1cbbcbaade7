/*
 * Formats each millisecond timestamp given by its argument as a date string; the base class
 * applies evaluateEntry to each value the argument yields. The optional format pattern is read
 * from XML before the base class reads the rest. It is copied into each clone, so a compiled copy
 * formats the same way.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.SearchFunc1ArgMultivalued;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;

/**
 * Date (timestamp en ms) mise en forme selon l'attribut <code>format</code> (motif de SimpleDateFormat), ou au
 * format ISO de {@link ObjectConverter#sDateFormat}. Une valeur nulle ou négative donne null.
 */
public class Long2DateFunc extends SearchFunc1ArgMultivalued {

  protected String fFormat = null;

  public Long2DateFunc() {
  }

  public Long2DateFunc(ISearchFunction pArg1, String pConcat) {
    super(pArg1, pConcat);
  }

  @Override
  protected ISearchFunction cloneFunc(ISearchFunction pArg1, String pConcat) {
    Long2DateFunc vFunc = new Long2DateFunc(pArg1, pConcat);
    vFunc.fFormat = fFormat;
    return vFunc;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    fFormat = pAtts.getValue("format");
    return super.initFromXml(pAtts);
  }

  @Override
  public Object evaluateEntry(Object pEntry, ISearchContext.ISearchContextInternal pContext) {
    if (pEntry == null) return null;
    long vTime = ObjectConverter.getLong(pEntry);
    // Zero or negative values give null, so 0 never prints as the epoch date in 1970.
    if (vTime <= 0) return null;
    // A custom pattern gets a new SimpleDateFormat on each call; without one, the shared ISO
    // formatter is fetched through get().
    SimpleDateFormat vFormat = fFormat != null ? new SimpleDateFormat(fFormat) : ObjectConverter.sDateFormat.get();
    return vFormat.format(new Date(vTime));
  }
}
