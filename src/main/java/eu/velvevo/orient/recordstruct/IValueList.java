package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.utils.collection.IModificationFlag;

import java.util.List;

/**
 * ATTN : ATTENTION les ValueRList sont par nature déclarée multi-threadsafe (accâpté par le DML)
 */
public interface IValueList<E> extends IValue<List<E>>, List<E>, IModificationFlag {

  /**
   * IValueList instances are declared safe for concurrent use; this tells whether reads take that
   * into account.
   */
  boolean isConcurrentReadAccessAware();

}
