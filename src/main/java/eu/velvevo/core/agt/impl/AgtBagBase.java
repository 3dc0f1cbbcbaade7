/*
 * An agent bag kept as an in-memory stree document, holding its provider and id. It also pools
 * XPathContext objects: popXPathContext hands out a pooled context or a new one, and
 * freeXPathContext clears a context and returns it to the pool. Both pool operations lock the
 * list, so contexts can be borrowed and returned from several threads.
 */
package eu.velvevo.core.agt.impl;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtProvider;

import java.util.ArrayList;

public abstract class AgtBagBase extends DocumentImpl implements IAgtBag.IAgtBagInternal {

  protected IAgtProvider fAgtProvider;

  protected String fAgtBagId;

  /**
   * A stack of cleared, reusable contexts; the last one freed is the first one reused.
   */
  protected ArrayList fXPathContextStack = new ArrayList(3);

  public AgtBagBase(IAgtProvider pAgtProvider, String pAgtBagId) {
    super(8192);
    // Built in memory: marked complete so that the stree never waits for a parser (Xalan 2.1.0).
    setComplete(true);
    fAgtProvider = pAgtProvider;
    fAgtBagId = pAgtBagId;
  }

  /** {@inheritDoc} */
  public String getAgtBagId() {
    return fAgtBagId;
  }

  /** {@inheritDoc} */
  public IAgtProvider getAgtProvider() {
    return fAgtProvider;
  }

  /** {@inheritDoc} */
  public XPathContext popXPathContext() {
    XPathContext vResult = null;
    synchronized (fXPathContextStack) {
      if (fXPathContextStack.size() > 0) {
        vResult = (XPathContext) fXPathContextStack.remove(fXPathContextStack.size() - 1);
      }
    }
    // When the pool is empty a new context is created, so callers never get null.
    return vResult == null ? new XPathContext() : vResult;
  }

  /** {@inheritDoc} */
  public void freeXPathContext(XPathContext pXPathContext) {
    // Variables, source trees and the URI resolver are all cleared before pooling, so the next
    // borrower starts with no state left by this one.
    pXPathContext.reset();
    pXPathContext.getVarStack().removeAllElements();
    pXPathContext.getSourceTreeManager().reset();
    pXPathContext.getSourceTreeManager().setURIResolver(null);
    synchronized (fXPathContextStack) {
      fXPathContextStack.add(pXPathContext);
    }
  }

  @Override
  public String toString() {
    return "<agtBag agtBagId=\"" + getAgtBagId() + "\" />";
  }
}
