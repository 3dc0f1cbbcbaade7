/*
 * SAX handler that reads the REC format written by XmlExportHelper back into an existing database.
 * At a REC start it loads the record named by the rid attribute. A V element outside REVLINKS is
 * handed, with the same reader, to the Xml2BinaryStruct value handler, while values inside
 * REVLINKS are ignored. At the REC end, the value handler's bytes, finished with a di element
 * holding "0", replace the loaded record's content and the record is saved.
 */
package eu.velvevo.orient.tools.export;

import static eu.velvevo.orient.tools.export.XmlImportExportVocab.REC;
import static eu.velvevo.orient.tools.export.XmlImportExportVocab.REVLINKS;
import static eu.velvevo.orient.tools.export.XmlImportExportVocab.rid;

import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.Xml2BinaryStruct;

import org.xml.sax.Attributes;

public class XmlImportHandler extends FragmentSaxHandlerBase {

  protected Xml2BinaryStruct fValueHandler = new Xml2BinaryStruct();
  protected IDatabase fDatabase;
  protected IRecordStruct<IValue<?>> fCurrentRecord;
  protected boolean fCurrentInRevLinks;

  public XmlImportHandler(IDatabase pDb) {
    fDatabase = pDb;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == REC) {
      // No record is created here: if load returns null, the REC end skips the fill and save.
      fCurrentRecord = (IRecordStruct<IValue<?>>) fDatabase.load(new ORecordId(pAttributes.getValue(rid)));
      //TODO update record si version déférente ?
      fCurrentInRevLinks = false;
    } else if (pLocalName == "V") {
      // Values inside the revLinks are not imported
      if (!fCurrentInRevLinks) {
        fValueHandler.reset();
        fValueHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      }
    } else if (pLocalName == REVLINKS) {
      // The flag is cleared at each REC start, so a REVLINKS section in one record does not
      // suppress values of the next.
      fCurrentInRevLinks = true;
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    final char[] ZERO = new char[] { '0' };
    if (pLocalName == REC && fCurrentRecord != null) {
      fValueHandler.startElement("", "di", "di", null); // Aucun attribut sur un value
      fValueHandler.characters(ZERO, 0, 1);
      fValueHandler.endElement("", "di", "di");
      byte[] vNewBytes = fValueHandler.getBytes();
      fCurrentRecord.fill((ORecordId) fCurrentRecord.getIdentity(), fCurrentRecord.getVersion() /* pour faire le lock (sera testé par le orient qd on récupère le buffer )*/, vNewBytes, true);
      fCurrentRecord.save();
    }
  }


}
