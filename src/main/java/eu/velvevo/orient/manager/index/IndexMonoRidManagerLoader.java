/*
 * Configures an index from the root element of its XML description. It reuses the driver's manager
 * with the given name when that is an IndexMonoRidStMgr, creates one otherwise, applies the
 * optional attributes and registers the manager with the driver.
 */
package eu.velvevo.orient.manager.index;

import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.orient.init.ManagerLoader;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

@SuppressWarnings({
    "unchecked", "rawtypes"
})
public class IndexMonoRidManagerLoader extends ManagerLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // Every attribute value goes through system property substitution before use.
      String vIndexName = SystemPropsParser.replaceProps(pAttributes.getValue("name"));
      IStManager vStMgr = fDbDriver.getManager(vIndexName);
      IndexMonoRidStMgr vIndexMgr;
      if ((vStMgr == null || !(vStMgr instanceof IndexMonoRidStMgr))) {
        vIndexMgr = new IndexMonoRidStMgr(vIndexName, fDbDriver);
      } else {
        vIndexMgr = (IndexMonoRidStMgr) vStMgr;
      }
      // Without dictionaryKey the manager keeps its current storage key, which for a new manager
      // is the index name.
      String vDicKey = pAttributes.getValue("dictionaryKey");
      if (vDicKey != null) {
        vIndexMgr.setIndexRidKey(SystemPropsParser.replaceProps(vDicKey));
      }
      String vClusterName = pAttributes.getValue("clusterName");
      if (vClusterName != null) {
        vIndexMgr.setClusterName(SystemPropsParser.replaceProps(vClusterName));
      }
      String vKeySer = pAttributes.getValue("keySerializerClass");
      if (vKeySer != null) {
        // The class is loaded by name and built with its no-argument constructor, and any failure
        // is thrown out of this method.
        vIndexMgr.setKeySerializer(((OStreamSerializer) Class.forName(SystemPropsParser.replaceProps(vKeySer)).newInstance()));
      }
      fDbDriver.addManager(vIndexMgr);
      // True marks the root element as handled; any other element gives false.
      return true;
    }
    return false;
  }

}
