/*
 * Parses an exported XML stream with a pooled XMLReader, using an XmlImportHandler set up as the
 * root handler, which saves each REC element's value into pDb.
 */
package eu.velvevo.orient.tools.export;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XmlImportHelper {
  public void updateFromXml(InputStream pIn, IDatabase pDb) throws Exception {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
    XmlImportHandler vHandler = new XmlImportHandler(pDb);
    vHandler.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(pIn));
  }

}
