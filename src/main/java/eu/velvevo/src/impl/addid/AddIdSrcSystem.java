/*
 * Wraps a sub source system: it publishes a "source" element whose type names AddIdSrcSystemLoader
 * around the sub system's own definition. Its start node comes back wrapped in AddIdSrcNode.
 */
package eu.velvevo.src.impl.addid;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.SrcSystemWrapperBase;

import eu.velvevo.commons.util.xml.SaxAttributes;

import org.xml.sax.ContentHandler;

public class AddIdSrcSystem extends SrcSystemWrapperBase {

  @Override
  public void publishDefinition(ContentHandler pHandler) throws Exception {
    SaxAttributes vAtts = new SaxAttributes(2);
    vAtts.add("", "type", "type", AddIdSrcSystemLoader.class.getName());
    pHandler.startElement("", "source", "source", vAtts);
    fSubSourceSystem.publishDefinition(pHandler);
    pHandler.endElement("", "source", "source");
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception {
    return new AddIdSrcNode(this, fSubSourceSystem.getStartSrcNode());
  }

}
