/*
 * Reads the XML produced by StructWriterXml as a SAX handler and replays each element as the
 * matching call on a binary StructWriter. Character data accumulates in fContent, which is reset
 * at every element start, so each end tag sees only the text that followed the last start tag. A V
 * element resolves its struct from the ci and ei attributes when it starts and pushes it on
 * fValuesStack, so the matching end tag can pass that struct to endValue. After parsing, getBytes
 * returns the binary output, and reset empties the writer and the text buffer so the instance can
 * be reused.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.orient.core.serialization.OBase64Utils;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Xml2BinaryStruct extends FragmentSaxHandlerBase {

  /**
   * Splits multi-part extended ids such as "3-7" into their byte parts.
   */
  protected static final Pattern SPLITTER_EXTID = Pattern.compile("-");

  protected StructWriter fWriter;

  /**
   * Structs of the V elements still open, innermost last.
   */
  protected ArrayList<IStruct> fValuesStack = new ArrayList<>();

  protected StringBuilder fContent = new StringBuilder();

  public Xml2BinaryStruct() {
    fWriter = new StructWriter(256);
  }

  public Xml2BinaryStruct(StructWriter pWriter) {
    fWriter = pWriter;
  }

  public byte[] getBytes() {
    return fWriter.toByteArray();
  }

  public void reset() {
    fWriter.reset();
    fContent.setLength(0);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    fContent.setLength(0);
    // Names are compared by reference, so this relies on the parser supplying local names that are
    // the same String instances as the vocabulary constants.
    if (pLocalName == XmlStructVocab.V) {
      IStruct<IValue> vStruct = getStruct(pAttributes);
      fWriter.startValue(vStruct, 2097151);
      fValuesStack.add(vStruct);
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == XmlStructVocab.V) {
      fWriter.endValue(fValuesStack.remove(fValuesStack.size() - 1));
    } else if (pLocalName == XmlStructVocab.b) {
      // 'T' gives true; any other first character gives false.
      fWriter.addAsBoolean(fContent.charAt(0) == XmlStructVocab.TRUE[0]);
    } else if (pLocalName == XmlStructVocab.by) {
      fWriter.addAsByte(Byte.parseByte(fContent.toString()));
    } else if (pLocalName == XmlStructVocab.bytes) {
      fWriter.addAsByteArray(OBase64Utils.decode(fContent.toString()));
    } else if (pLocalName == XmlStructVocab.c) {
      // Only the first character of the text is kept.
      fWriter.addAsChar(fContent.charAt(0));
    } else if (pLocalName == XmlStructVocab.di) {
      fWriter.addAsIntDynLength(Integer.parseInt(fContent.toString()));
    } else if (pLocalName == XmlStructVocab.i) {
      fWriter.addAsInteger(Integer.parseInt(fContent.toString()));
    } else if (pLocalName == XmlStructVocab.dl) {
      fWriter.addAsLongDynLength(Long.parseLong(fContent.toString()));
    } else if (pLocalName == XmlStructVocab.l) {
      fWriter.addAsLong(Long.parseLong(fContent.toString()));
    } else if (pLocalName == XmlStructVocab.s) {
      fWriter.addAsShort(Short.parseShort(fContent.toString()));
    } else if (pLocalName == XmlStructVocab.t) {
      fWriter.addAsString(fContent.toString());
    } else if (pLocalName == XmlStructVocab.chars) {
      // The buffer itself is passed as the CharSequence, without being copied first.
      fWriter.writeChars(fContent);
    }
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    fContent.append(pCh, pStart, pLength);
  }

  protected IStruct<IValue> getStruct(Attributes pAttributes) {
    // Integer.parseInt throws NumberFormatException when the ci attribute is missing, since it
    // receives null.
    int vCoreId = Integer.parseInt(pAttributes.getValue(XmlStructVocab.ci));
    IStruct<IValue> vStruct = StructProvider.getStructByCoreId(vCoreId);
    // The class is checked for equality, so only CoreExtStruct itself, not a subclass, gets the
    // extended id lookup.
    if (vStruct.getClass() == StructAbstract.CoreExtStruct.class) {
      StructAbstract.CoreExtStruct vCoreExtStruct = (StructAbstract.CoreExtStruct) vStruct;
      if (vCoreExtStruct.getExtendedIdLength() == 1) {
        byte vExtendedId = Byte.parseByte(pAttributes.getValue(XmlStructVocab.ei));
        vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(vExtendedId);
      } else {
        // For example, "1-2-3" on a struct with extended id length 3 gives getStruct(1, 2, 3);
        // each part must fit a signed byte (-128 to 127).
        String[] vExtIds = SPLITTER_EXTID.split(pAttributes.getValue(XmlStructVocab.ei));
        // A length outside 1 to 5 matches no case and leaves the core struct unchanged.
        switch (vCoreExtStruct.getExtendedIdLength()) {
          case 2:
            vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(Byte.parseByte(vExtIds[0]), Byte.parseByte(vExtIds[1]));
            break;
          case 3:
            vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(Byte.parseByte(vExtIds[0]), Byte.parseByte(vExtIds[1]), Byte.parseByte(vExtIds[2]));
            break;
          case 4:
            vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(Byte.parseByte(vExtIds[0]), Byte.parseByte(vExtIds[1]), Byte.parseByte(vExtIds[2]),
                Byte.parseByte(vExtIds[3]));
            break;
          case 5:
            vStruct = ((StructAbstract.CoreExtStruct) vStruct).getStruct(Byte.parseByte(vExtIds[0]), Byte.parseByte(vExtIds[1]), Byte.parseByte(vExtIds[2]),
                Byte.parseByte(vExtIds[3]), Byte.parseByte(vExtIds[4]));
            break;
        }
      }
    }
    return vStruct;
  }

}
