/*
 * Checks that the SAX handler for XML properties files keeps a label whose text contains an entity
 * as one whole value. A SAX parser may deliver such text over several characters calls.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.stringlist.HLabelsProperties;
import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** Labels read from the XML properties file. */
class XStringListSaxHandlerTest {

  @Test
  void aLabelWithAnEntityIsStoredWhole() throws Exception {
    // Loads and initialises HLabelsProperties, so any static setup it does has run before the
    // document is parsed.
    Class.forName(HLabelsProperties.class.getName());
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.newSAXParser().parse(new InputSource(new StringReader(
        "<properties type='Labels' code='xStringListTest'><string code='k'>Tom &amp; Jerry</string></properties>")), new XStringListSaxHandler());
    // The handler stored the values under the Labels type and the document's code xStringListTest,
    // and this call fetches them from there.
    HStringListProperties vLabels = (HStringListProperties) HPropertiesMgr.hGetOrCreateProperties(HLabelsProperties.TYPE_CODE, "xStringListTest");
    assertEquals("Tom & Jerry", vLabels.hGetValue("k"));
  }
}
