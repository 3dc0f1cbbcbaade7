/*
 * Builds a wrapper source system from an XML declaration, with a basic file-system source as its
 * inner source over a directory that holds one file. It then checks that the id the wrapper gives
 * that file's node leads back to the same uri.
 */
package eu.velvevo.src.impl.addid;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.system.ISrcSystem;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class AddIdSrcSystemTest {

  @Test
  void loadedWrapperGivesIdsThatLeadBackToTheUri() throws Exception {
    // createDirectories makes target/test-data/addid/sub and getParent returns addid, so the
    // wrapped root holds a sub folder and the file resolves as /sub/a.txt.
    Path vRoot = Files.createDirectories(Path.of("target", "test-data", "addid", "sub")).getParent();
    Files.writeString(vRoot.resolve("sub/a.txt"), "hi");
    ISrcSystemLoader vLoader = SrcSystemFactory.newGenericSourceSystemLoader(null, null);
    SAXParserFactory vF = SAXParserFactory.newInstance();
    vF.setNamespaceAware(true);
    XMLReader vReader = vF.newSAXParser().getXMLReader();
    // The loader only yields a system once the reader it set up has parsed a source declaration,
    // so getSrcSystem comes after parse.
    vLoader.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader("<source type='" + AddIdSrcSystemLoader.class.getName() + "'><source type='com.velvevo.src.fs.basic.FsBasicSystem$Loader' path='"
        + vRoot.toAbsolutePath() + "'/></source>")));
    ISrcSystem vSystem = vLoader.getSrcSystem();
    ISrcNode vNode = vSystem.getStartSrcNode().findNodeByUri("/sub/a.txt");
    String vId = vNode.getAspect(IIdAspect.TYPE).getSrcId(false);
    // The id is the uri with an "id:" prefix, and findUriById on the start node turns it back into
    // /sub/a.txt.
    assertEquals("id:/sub/a.txt", vId);
    assertEquals("/sub/a.txt", vSystem.getStartSrcNode().getAspect(IFindUriByIdAspect.TYPE).findUriById(vId));
  }
}
