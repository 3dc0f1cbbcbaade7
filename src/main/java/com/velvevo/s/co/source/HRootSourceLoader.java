/*
 * Provides the base SAX handler for loaders that build a root source from an XML description. The
 * caller hands it a stock space and a document source before parsing. Text events accumulate in a
 * buffer that is emptied at each element start. Nothing here assigns fCurrentRootSource, so
 * hGetRootSource returns null unless a subclass sets it.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HRootSourceLoader extends HExtraitSaxHandler implements IHRootSourceLoader {

  protected IHStockSpace fEspace = null;

  protected IHSource fCurrentDocSource = null;

  protected IHSource fCurrentRootSource = null;

  protected StringBuffer fBuf = new StringBuffer(64);

  public IHSource hGetRootSource() {
    return fCurrentRootSource;
  }

  public void hSetDocSource(IHSource pDocSource) {
    fCurrentDocSource = pDocSource;
  }

  @Override
  public void characters(char pChar[], int pStart, int pLength) throws SAXException {
    // SAX may split one text node across several calls, so text is appended here and the whole
    // value is read later from fBuf.
    fBuf.append(pChar, pStart, pLength);
  }

  @Override
  protected boolean xStartElement(final String pUri, final String pLocalName, final String pQName, final Attributes pAttributes) throws Exception {
    // Emptying the buffer at each start tag keeps text from an earlier element out of the next
    // one; returning false gives the default answer to the base handler.
    fBuf.setLength(0);
    return false;
  }

  public void hSetEspace(IHStockSpace pEspace) {
    fEspace = pEspace;
  }
}
