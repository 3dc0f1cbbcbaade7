/*
 * Holds a dynamically included piece of data that delegates to another data object, its source,
 * and writes that source's output through an XWriter built with the request context and the XML
 * flag. The source is filled in by parsing XML with XInitDonneeInclusionSaxHandler, which calls
 * wSetSource on a "source" element; the XML comes from a string, a document source stream, or an
 * enclosing SAX parse. wSetComposant binds a clone to a component, so the unbound instance stays
 * as a template. An explicit MIME type overrides the source's.
 */
package com.velvevo.m.co.donnee.inclusion;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.donnee.HDonneeCalculate;
import com.velvevo.m.co.donnee.IHContextDonnee;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WDonneeInclusionDynamique implements IWADonnee, Serializable, Cloneable {

  /**
   * Interned MIME type set through wSetMime; null means the source's MIME type is reported
   * instead.
   */
  protected String    fMime      = null;
  /**
   * Starts as IWADonnee.NULL rather than null, so calls made before a source is set go to that
   * object instead of throwing NullPointerException.
   */
  protected IWADonnee fSource    = IWADonnee.NULL;
  /**
   * Passed to every XWriter this class creates; the no-argument constructor leaves it true.
   */
  protected boolean   fSrcIsXml  = true;

  public WDonneeInclusionDynamique(boolean pIsXml) {
    fSrcIsXml = pIsXml;
  }

  public WDonneeInclusionDynamique() {
  }

  @Override
  public final IHDonneeCalculate hCalculate(IHDialog pRequester, Object pHandlerDonneeParent, Object pContextSource) throws Exception {
    return new HDonneeCalculate(pRequester, this, pHandlerDonneeParent, pContextSource);
  }

  @Override
  public final int hGetLevel() throws Exception {
    return 3;
  }

  @Override
  public final String hGetMime(IHDialog pRequester, Object pHandlerDonneeParent, Object pContextSource) throws Exception {
    // Example: with fMime "text/plain" that value is returned without consulting the source; with
    // fMime null the source decides.
    return (fMime == null) ? fSource.hGetMime(pRequester, pHandlerDonneeParent, pContextSource) : fMime;
  }

  @Override
  public final String hGetUrlRessource(IHDialog pRequester, Object pHandlerDonneeParent, Object pContextSource) throws Exception {
    // Always fails, matching hIsRessourceRef returning false: a dynamic inclusion has no static
    // resource URL.
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  public final String hGetValue(IHDialog pRequester, Object pHandlerDonneeParent, Object pContextSource) throws Exception {
    String vResult = "";
    StringWriter vWriter = null;
    try {
      // Pooled writer: it must be returned in the finally block, even when the source throws.
      vWriter = HPoolBuffer.get().hGetStringWriter();
      fSource.hWriteValue(new XWriter(vWriter, pRequester, pHandlerDonneeParent, pContextSource, fSrcIsXml), pRequester, pHandlerDonneeParent,
          pContextSource);
      // substring(0) copies the text into a new String before the writer goes back to the pool,
      // where its buffer can be reused.
      vResult = vWriter.getBuffer().substring(0);
    } finally {
      HPoolBuffer.get().hFreeStringWriter(vWriter);
    }
    return vResult;
  }

  public final boolean hIsRessourceRef(IHDialog pRequester, Object pHandlerDonneeParent, Object pContextSource) throws Exception {
    return false;
  }

  @Override
  public final void hWriteValue(Writer pWriter, IHDialog pRequester, Object pHandlerDonneeParent, Object pContextSource) throws Exception {
    // Same wrapping as hGetValue, but written straight to the caller's writer with no intermediate
    // buffer.
    fSource.hWriteValue(new XWriter(pWriter, pRequester, pHandlerDonneeParent, pContextSource, fSrcIsXml), pRequester, pHandlerDonneeParent, pContextSource);

  }


  private static final long serialVersionUID = 6256987919803839057L;

  private final void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Restores the interning that wSetMime applies, since deserialization creates a fresh String
    // instance.
    if (fMime != null) fMime = fMime.intern();
  }

  @Override
  public final String toString() {
    // Builds the description in a pooled buffer, which is released only after its content has been
    // copied out.
    StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
    vBuf.append("<donnee type=\"");
    vBuf.append(getClass().getName());
    vBuf.append("\">");
    if (fMime != null) {
      vBuf.append("<mime>");
      vBuf.append(fMime);
      vBuf.append("</mime>");
    }
    vBuf.append("<source>");
    vBuf.append(fSource);
    vBuf.append("</refdonnee>");
    String vRes = vBuf.substring(0);
    HPoolBuffer.get().hFreeStringBuffer(vBuf);
    return vRes;
  }


  @Override
  public final IWADonnee wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception {
    // Object.clone is shallow: the copy shares fMime and fSrcIsXml, and only its fSource is
    // replaced by the bound source, so this instance is left unchanged.
    WDonneeInclusionDynamique vResult = (WDonneeInclusionDynamique) this.clone();
    vResult.fSource = fSource.wSetComposant(pComposant, pNodeRoot, pSource);
    return vResult;
  }

  @Override
  public final void wSetMime(String pMimeType) {
    // Interning lets equal MIME strings share one instance; null clears the override.
    fMime = (pMimeType == null) ? null : pMimeType.intern();
  }

  public final void wSetSource(IWADonnee pSource) {
    fSource = pSource;
  }

  public final void wSetValue(IHComposantType pHCompType, String pValue, IHContextDonnee pContextDonnee) throws Exception {
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
    try {
      InputSource vInputSource = null;
      // pHCompType must also implement IHAliasResolver, or this cast throws ClassCastException.
      pContextDonnee.hGetDocSource().hSetAliasResolver((IHAliasResolver) pHCompType);
      vXmlReader.setEntityResolver(pContextDonnee.hGetDocSource());
      vInputSource = new InputSource(new StringReader(pValue));
      XInitDonneeInclusionSaxHandler vHandler = new XInitDonneeInclusionSaxHandler(this, pHCompType);
      // With "source" as the root tag, the handler builds a data object from that element's
      // attributes and stores it here through wSetSource.
      vHandler.hSetTagRoot(XInitDonneeInclusionSaxHandler.TAG_SOURCE);
      vHandler.hSetXmlReader(vXmlReader);
      vHandler.hSetContextDonnee(pContextDonnee);
      vXmlReader.setContentHandler(vHandler);
      vXmlReader.parse(vInputSource);
    } finally {
      // The reader goes back to the pool whether parsing succeeds or fails.
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  public final void wSetValueParRef(IHComposantType pHCompType, IHSource pDocSource) throws Exception {
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
    InputSource vInputSource = null;
    InputStream vStream = pDocSource.hGetInputStream();
    try {
      pDocSource.hSetAliasResolver((IHAliasResolver) pHCompType);
      vXmlReader.setEntityResolver(pDocSource);
      vInputSource = new InputSource(vStream);
      // The system id lets the parser resolve relative references against the document's location.
      vInputSource.setSystemId(pDocSource.hGetSystemId());
      XInitDonneeInclusionSaxHandler vHandler = new XInitDonneeInclusionSaxHandler(this, pHCompType);
      vHandler.hSetTagRoot(XInitDonneeInclusionSaxHandler.TAG_SOURCE);
      vHandler.hSetXmlReader(vXmlReader);
      // No caller context exists here, so one is built from the document source and a static
      // prefix resolver created with null.
      vHandler.hSetContextDonnee(new HContextDonnee(pDocSource, new PrefixResolverStatic(null)));
      vXmlReader.setContentHandler(vHandler);
      vXmlReader.parse(vInputSource);
    } finally {
      if (vStream != null) {
        // Closed here because this method obtained it from hGetInputStream.
        vStream.close();
      }
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  public final boolean wSetValueParSaxHandler(IHComposantType pHCompType, HExtraitSaxHandler pHandlerPere, IHContextDonnee pContextDonnee) throws Exception {
    XInitDonneeInclusionSaxHandler vHandler = new XInitDonneeInclusionSaxHandler(this, pHCompType);
    vHandler.hSetTagRoot(XInitDonneeInclusionSaxHandler.TAG_SOURCE);
    // Reuses the enclosing parse's reader rather than taking one from the pool, and the method
    // reports true regardless.
    vHandler.hSetXmlReader(pHandlerPere.hGetXMLReader(), false);
    vHandler.hSetContextDonnee(pContextDonnee);
    return true;
  }

}
