/*
 * Evaluates an XPath expression against the XML document of the current row's node and returns the
 * result as a string. initFromXml stores the expression and returns a SAX handler that fills the
 * prefix-to-URI map from ns child elements. getCompiled compiles the expression on the first
 * evaluate call and keeps it, so prefixes must be registered before that call. compile returns
 * this same instance, and the function declares no data keys.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;

/**
 * Valeur (chaîne) d'une expression XPath (attribut <code>xpath</code>) évaluée sur le document XML de la ligne
 * courante. Les préfixes sont déclarés par des éléments fils <code>ns prefix="" uri=""</code>. Un contenu qui
 * n'est pas un document XML donne null.
 */
public class XPathFunc implements ISearchFunction {

  /**
   * XPath source from the xpath attribute; it is null when the attribute is absent.
   */
  protected String fXPath;

  /**
   * The namespace context built in getCompiled reads this map directly, not a snapshot of it.
   */
  protected Map<String, String> fNs = new HashMap<String, String>();

  /**
   * Compiled form cached by getCompiled; being transient, it is null after deserialization and is
   * rebuilt on the next call.
   */
  protected transient XPathExpression fCompiled;

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    try {
      Document vDoc = SrcFeatureCachedObjects.getDom(pContext.getCurrentRow().getSrcNode(), true);
      // Content that is not an XML document yields null instead of an error.
      if (vDoc == null) return null;
      // With XPathConstants.STRING, an expression that selects no node evaluates to the empty
      // string, not null.
      return getCompiled().evaluate(vDoc, XPathConstants.STRING);
    } catch (Exception e) {
      // Checked exceptions are wrapped because evaluate declares none.
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Synchronized so that concurrent first calls compile only once and all share the cached
   * expression.
   */
  protected synchronized XPathExpression getCompiled() throws Exception {
    if (fCompiled == null) {
      XPath vXPath = XPathFactory.newInstance().newXPath();
      vXPath.setNamespaceContext(new NamespaceContext() {
        @Override
        public String getNamespaceURI(String pPrefix) {
          // An undeclared prefix resolves to null.
          return fNs.get(pPrefix);
        }

        @Override
        public String getPrefix(String pNamespaceURI) {
          // Linear scan: if two prefixes share a URI, whichever the HashMap iterates first is
          // returned.
          for (Map.Entry<String, String> vEntry : fNs.entrySet()) {
            if (vEntry.getValue().equals(pNamespaceURI)) return vEntry.getKey();
          }
          return null;
        }

        @Override
        public Iterator<String> getPrefixes(String pNamespaceURI) {
          String vPrefix = getPrefix(pNamespaceURI);
          // Yields at most one prefix, matching getPrefix.
          return vPrefix == null ? java.util.Collections.<String>emptyIterator() : java.util.Collections.singletonList(vPrefix).iterator();
        }
      });
      fCompiled = vXPath.compile(fXPath);
    }
    return fCompiled;
  }

  @Override
  public int getCostFuncHint() {
    return 60;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    fXPath = pAttributes.getValue("xpath");
    return new com.velvevo.src.search.helpers.base.SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        if (pLocalName == "ns") {
          // A later ns element with the same prefix replaces the earlier URI.
          fNs.put(pAtts.getValue("prefix"), pAtts.getValue("uri"));
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    // There are no argument functions to compile, so the instance is reused unchanged.
    return this;
  }
}
