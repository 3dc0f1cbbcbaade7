/*
 * Copies an XML input stream to an output stream through a pooled SAX reader, a filter and a
 * serializer, replacing the value of one namespace-qualified attribute with the value the renaming
 * plan maps it to. The source stream and matching attribute are fixed at construction; writeIn
 * parses the whole source once per call, and the inner filter reads the plan and attribute names
 * from the enclosing instance.
 */
package com.velvevo.m.bdp.module.rename.uii;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.stream.bytes.OutputStreamByteStream;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class RenamedRefUriStream extends OutputStreamByteStream {

  protected IHRenamingPlan fRenamingPlan;

  protected ISrcNode fSrcFrom;

  protected ISrcNode fSrcTarget;

  protected String fAttRefUriNs;

  protected String fAttRefUriLocalName;

  public RenamedRefUriStream(InputStream pStream, IHRenamingPlan pRenamingPlan, ISrcNode pSrcFrom, ISrcNode pSrcTarget, String pAttRefUriNs,
      String pAttRefUriLocalName) {
    fInputSrc = pStream;
    fRenamingPlan = pRenamingPlan;
    fSrcFrom = pSrcFrom;
    fSrcTarget = pSrcTarget;
    fAttRefUriNs = pAttRefUriNs;
    fAttRefUriLocalName = pAttRefUriLocalName;
  }

  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    try {
      // A null source writes nothing to pStream.
      if (fInputSrc == null) return;
      XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
      XFilterRefUri vUriFilter = new XFilterRefUri(vReader);
      vReader.setContentHandler(vUriFilter);
      vReader.setDTDHandler(vUriFilter);

      // Output is UTF-8 without indentation, and preserved whitespace keeps text nodes as parsed.
      OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
      vOutputFormat.setPreserveSpace(true);
      XMLSerializer vSerialiser = new XMLSerializer(vOutputFormat);
      // The lexical handler goes straight to the serializer, so comments and CDATA reach the
      // output without passing through the filter.
      vReader.setProperty("http://xml.org/sax/properties/lexical-handler", vSerialiser);

      vSerialiser.setOutputByteStream(pStream);
      vUriFilter.setContentHandler(vSerialiser);
      vUriFilter.setDTDHandler(vSerialiser);

      InputSource vInputSrc = new InputSource(fInputSrc);
      vReader.parse(vInputSrc);
      PoolXmlReader.singleton().freeXmlReader(vReader);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * XMLFilterImpl pour le redressement des uii
   */
  public class XFilterRefUri extends XMLFilterImpl {

    public XFilterRefUri(XMLReader pParent) {
      super(pParent);
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // The match uses namespace and local name, so any prefix on the attribute matches; the index
      // is -1 when the element has no such attribute.
      int vIdx = pAtts.getIndex(fAttRefUriNs, fAttRefUriLocalName);
      if (vIdx >= 0) {
        String vOldRefUri = pAtts.getValue(vIdx);
        // An absent or empty value is passed on unchanged, without consulting the plan.
        if (vOldRefUri == null || vOldRefUri.length() == 0) {
          super.startElement(pUri, pLocalName, pQName, pAtts);
        } else {
          String vNewRefUri = fRenamingPlan.getNewRefUri(vOldRefUri);
          // A null result or an unchanged value keeps the original attributes; otherwise a mutable
          // copy is made, e.g. refUri "a" mapped to "b" gives a copy whose attribute at the same
          // index holds "b".
          if (vNewRefUri != null && !vNewRefUri.equals(vOldRefUri)) {
            AttributesImpl vAtts = new AttributesImpl(pAtts);
            vAtts.setValue(vIdx, vNewRefUri);
            super.startElement(pUri, pLocalName, pQName, vAtts);
          } else {
            super.startElement(pUri, pLocalName, pQName, pAtts);
          }
        }
      } else {
        super.startElement(pUri, pLocalName, pQName, pAtts);
      }
    }
  }
}
