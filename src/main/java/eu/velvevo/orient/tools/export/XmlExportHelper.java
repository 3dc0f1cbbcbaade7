/*
 * Writes database records as XML through an Apache XMLSerializer: initOutput resets the
 * serializer, points it at a byte or character stream and installs it as the content handler that
 * the inherited StructWriterXml element methods are used with. Each record becomes a REC element
 * with rid and type attributes. Struct records hold their value and, while fWithRevLinks is set, a
 * REVLINKS element with their reverse links; other records hold their string value or raw bytes.
 * The constructors without an output do not install a content handler, and only initOutput does.
 * The cluster and database methods browse an IDatabase and pass each record through the same
 * per-record path.
 */
package eu.velvevo.orient.tools.export;

import static eu.velvevo.orient.tools.export.XmlImportExportVocab.REC;
import static eu.velvevo.orient.tools.export.XmlImportExportVocab.REVLINKS;
import static eu.velvevo.orient.tools.export.XmlImportExportVocab.rid;
import static eu.velvevo.orient.tools.export.XmlImportExportVocab.type;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.ORecordStringable;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.StructWriterXml;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.utils.collection.IRecordFilter;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

public class XmlExportHelper extends StructWriterXml {

  /**
   * Exports one record into a StringWriter through a fresh helper and returns the text; rev links
   * are included because the flag defaults to true.
   */
  static public String recordAsXml(ORecordInternal<?> pRecord) {
    StringWriter vSw = new StringWriter();
    XmlExportHelper vExporter = new XmlExportHelper(vSw);
    vExporter.exportRecord(pRecord);
    return vSw.toString();
  }

  protected XMLSerializer fXmlSerializer; // Le contentHandler est le serializer lui-même
  protected OutputFormat fXmlOutputFormat; // Format donné à la construction (null : format par défaut du serializer)
  /**
   * Defaults to true; every public export method passes it down, so setWithRevLinks affects all
   * later exports.
   */
  protected boolean fWithRevLinks = true;

  public XmlExportHelper() {
    fXmlSerializer = new XMLSerializer();
  }

  public XmlExportHelper(OutputStream pOut) {
    fXmlSerializer = new XMLSerializer();
    initOutput(pOut);
  }

  public XmlExportHelper(Writer pOut) {
    fXmlSerializer = new XMLSerializer();
    initOutput(pOut);
  }

  public XmlExportHelper(OutputFormat pOutFormat) {
    // The format is both kept for getXmlOutputFormat and given to the serializer; the output still
    // has to be set with initOutput.
    fXmlSerializer = new XMLSerializer(fXmlOutputFormat = pOutFormat);
  }

  public XmlExportHelper(OutputStream pOut, OutputFormat pOutFormat) {
    fXmlSerializer = new XMLSerializer(fXmlOutputFormat = pOutFormat);
    initOutput(pOut);
  }

  public XmlExportHelper(Writer pOut, OutputFormat pOutFormat) {
    fXmlSerializer = new XMLSerializer(fXmlOutputFormat = pOutFormat);
    initOutput(pOut);
  }


  //----------------------------------------------------------------------------------------------
  // Conf et init
  public XMLSerializer getXmlSerializer() {
    return fXmlSerializer;
  }

  public OutputFormat getXmlOutputFormat() {
    return fXmlOutputFormat;
  }

  public boolean isWithRevLinks() {
    return fWithRevLinks;
  }

  public void setWithRevLinks(boolean pWithRevLinks) {
    fWithRevLinks = pWithRevLinks;
  }

  /**
   * Resetting first lets one helper be pointed at a new stream between exports; checked exceptions
   * from the serializer are rethrown wrapped in TunneledException.
   */
  public void initOutput(OutputStream pOut) {
    try {
      fXmlSerializer.reset();
      fXmlSerializer.setOutputByteStream(pOut);
      setContentHandler(fXmlSerializer.asContentHandler());
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public void initOutput(Writer pOut) {
    try {
      fXmlSerializer.reset();
      fXmlSerializer.setOutputCharStream(pOut);
      setContentHandler(fXmlSerializer.asContentHandler());
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  //----------------------------------------------------------------------------------------------
  // export
  public void exportNullRecord(String pRecordId) {
    // Writes an empty REC with only a rid attribute; fAtts is cleared first so it holds only this
    // element's attribute.
    fAtts.clear();
    addAttribute(rid, pRecordId);
    startElement(REC);
    endElement(REC);
  }

  public void exportRecordStruct(IRecordStruct<IValue<?>> pRecord) {
    exportRecordStruct(pRecord, fWithRevLinks);
  }

  public void exportRecord(ORecordInternal<?> pRecord) {
    // Struct records that are not stringable take the struct path; stringable records, even if
    // they are also structs, are written as text, and any other record as the bytes from toStream.
    if (pRecord instanceof IRecordStruct && !(pRecord instanceof ORecordStringable)) {
      exportRecordStruct((IRecordStruct) pRecord, fWithRevLinks);
      return;
    }
    fAtts.clear();
    addAttribute(rid, pRecord.getIdentity().toString());
    addAttribute(type, Orient.instance().getRecordFactoryManager().getRecordTypeName(pRecord.getRecordType()));
    startElement(REC);
    if (pRecord instanceof ORecordStringable)
      writeChars(((ORecordStringable) pRecord).value());
    else
      addAsByteArray(pRecord.toStream());
    endElement(REC);
  }

  public void exportCluster(IDatabase pDb, String pClusterName) {
    // Only IRecordStruct records are written here; other records in the cluster are skipped.
    for (ORecordInternal<?> vRec : pDb.browseCluster(pClusterName))
      if (vRec instanceof IRecordStruct) exportRecordStruct((IRecordStruct) vRec, fWithRevLinks);
  }

  /**
   * vIndex counts every browsed record; records before pOffset are skipped and browsing stops at
   * pOffset + pLimit, with pLimit <= 0 meaning no upper bound, so offset 10 and limit 5 write
   * records 10 to 14. Unlike the unpaged overload, non-struct records are written through
   * exportRecord.
   */
  public void exportCluster(IDatabase pDb, String pClusterName, int pOffset, int pLimit) {
    int vIndex = 0;
    int vEnd = pLimit > 0 ? pOffset + pLimit : Integer.MAX_VALUE;
    for (ORecordInternal<?> vRec : pDb.browseCluster(pClusterName)) {
      if (vIndex >= pOffset) {
        if (vIndex >= vEnd) return;
        if (vRec instanceof IRecordStruct)
          exportRecordStruct((IRecordStruct) vRec, fWithRevLinks);
        else
          exportRecord(vRec);
      }
      vIndex++;
    }
  }

  /**
   * Same paging, but vIndex advances only for records the filter accepts, so offset and limit
   * apply to the filtered sequence; rejected records are neither counted nor written.
   */
  public void exportCluster(IDatabase pDb, String pClusterName, IRecordFilter pFilter, int pOffset, int pLimit) {
    int vIndex = 0;
    int vEnd = pLimit > 0 ? pOffset + pLimit : Integer.MAX_VALUE;
    for (ORecordInternal<?> vRec : pDb.browseCluster(pClusterName)) {
      if (pFilter.acceptRecord(vRec)) {
        if (vIndex >= pOffset) {
          if (vIndex >= vEnd) return;
          if (vRec instanceof IRecordStruct)
            exportRecordStruct((IRecordStruct) vRec, fWithRevLinks);
          else
            exportRecord(vRec);
        }
        vIndex++;
      }
    }
  }

  /**
   * Walks every cluster name and, like the unpaged exportCluster, writes only struct records.
   */
  public void exportDb(IDatabase pDb) {
    for (String vClusterName : pDb.getClusterNames())
      for (ORecordInternal<?> vRec : pDb.browseCluster(vClusterName))
        if (vRec instanceof IRecordStruct) exportRecordStruct((IRecordStruct) vRec, fWithRevLinks);
  }

  //----------------------------------------------------------------------------------------------
  // Helper protected
  protected void exportRecordStruct(IRecordStruct<IValue<?>> pRecord, boolean pWithRevLinks) {
    // A null record writes nothing.
    fAtts.clear();
    if (pRecord != null) {
      addAttribute(rid, pRecord.getIdentity().toString());
      addAttribute(type, Orient.instance().getRecordFactoryManager().getRecordTypeName(pRecord.getRecordType()));
      startElement(REC);
      // Errors while writing the value or the rev links are written into the output through
      // addException, and the finally blocks still end REVLINKS and REC, so each started element
      // is closed.
      try {
        addAsValueOrNull(pRecord.getValue());
        if (pWithRevLinks) {
          // REVLINKS is emitted only when the record has at least one rev link.
          if (!pRecord.getAllRevLinks().isEmpty()) {
            startElement(REVLINKS);
            try {
              for (IValueRevLinks<?> vRevLinks : pRecord.getAllRevLinks()) {
                addAsValueOrNull(vRevLinks);
              }
            } catch (Exception e) {
              addException(e);
            } finally {
              endElement(REVLINKS);
            }
          }
        }
      } catch (Exception e) {
        addException(e);
      } finally {
        endElement(REC);
      }
    }
  }

}
