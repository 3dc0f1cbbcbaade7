/*
 * Reads the root element of an index definition and registers a mono-value index storage manager
 * with the driver. An existing manager of that name is reused only when it is already of this
 * type; otherwise a new one is created, which replaces nothing already registered under another
 * type. The optional attributes set the tree structure, the dictionary key and the cluster name.
 * Property substitution is applied to the name, dictionary key and cluster name, while the
 * structure id is used as given.
 */
package eu.velvevo.orient.manager.index.impl;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.orient.init.ManagerLoader;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import org.xml.sax.Attributes;

public class IndexMonoRidManagerLoader extends ManagerLoader {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vIndexName = SystemPropsParser.replaceProps(pAttributes.getValue("name"));
      IStManager vStMgr = fDbDriver.getManager(vIndexName);
      IndexMonoRidStMgr<?> vIndexMgr;
      if (vStMgr != null && vStMgr instanceof IndexMonoRidStMgr) vIndexMgr = (IndexMonoRidStMgr<?>) vStMgr;
      else vIndexMgr = new IndexMonoRidStMgr<Object>(vIndexName, fDbDriver);
      String vFullStructId = pAttributes.getValue("treeFullStructId");
      if (vFullStructId != null) vIndexMgr.setStructTree((StructTree) StructProvider.getStructByFullId(vFullStructId));
      String vDicKey = pAttributes.getValue("dictionaryKey");
      if (vDicKey != null) vIndexMgr.setIndexRidKey(SystemPropsParser.replaceProps(vDicKey));
      String vClusterName = pAttributes.getValue("clusterName");
      if (vClusterName != null) vIndexMgr.setTreeClusterName(SystemPropsParser.replaceProps(vClusterName));
      fDbDriver.addManager(vIndexMgr);
      return true;
    }
    // Non-root elements are not handled here.
    return false;
  }
}
