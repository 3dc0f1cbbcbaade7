package eu.velvevo.wspodb.synch.entity.livenode;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.wspodb.synch.util.SynchInput;
import eu.velvevo.wspodb.synch.util.SynchOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamConstants;

import org.junit.jupiter.api.Test;

/**
 * A live node written by writeDatas, inside a response element, read back by readDatas (Fast Infoset, as the synchronisation
 * sends it).
 */
class LiveNodeEntityDatasTest {

  @Test
  void liveNodeWithoutWspFieldsIsReadUpToItsOwnEnd() throws Exception {
    LiveNodeEntityDatas vDatas = new LiveNodeEntityDatas(); // no wsp field set: no wsp block
    vDatas.fServerStamp = 12;
    vDatas.fLastModif = 34;
    vDatas.fLastUser = "guest";
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    SynchOutput vOut = new SynchOutput();
    vOut.setOutputStream(vBytes);
    vOut.writeStartDocument();
    vOut.writeStartElement("updateResp");
    vDatas.writeDatas(vOut, "wspA", "wspA", "", false);
    vOut.writeEndElement();
    vOut.writeEndDocument();
    vOut.close();

    SynchInput vIn = new SynchInput();
    vIn.setInputStream(new ByteArrayInputStream(vBytes.toByteArray()));
    vIn.nextTag(); // updateResp
    vIn.nextTag(); // liveNode
    LiveNodeEntityDatas vRead = new LiveNodeEntityDatas();
    vRead.readDatas(vIn, false);
    assertEquals(12, vRead.fServerStamp);
    assertEquals("guest", vRead.fLastUser);
    assertEquals("liveNode", vIn.getLocalName()); // on the end of the live node, not beyond it
    assertEquals(XMLStreamConstants.END_ELEMENT, vIn.nextTag());
    assertEquals("updateResp", vIn.getLocalName());
  }
}
