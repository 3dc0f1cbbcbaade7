package eu.velvevo.facet.export;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** FacetExport, loaded by its loader: an item holding references is exported through the type's rename module. */
class FacetExportTest {

  @SuppressWarnings("unchecked")
  static <T> T obj(Class<T> pItf, Map<String, Object> pAnswers) {
    return (T)Proxy.newProxyInstance(pItf.getClassLoader(), new Class<?>[]{pItf}, (p, m, a) -> {
      Object vAnswer = pAnswers.get(m.getName());
      return vAnswer instanceof java.util.function.Function ? ((java.util.function.Function<Object[], Object>)vAnswer).apply(a) : vAnswer;
    });
  }

  static IWspSrc item(IItemType pType, String pAttrType) {
    List<IItemAttr> vAttrs = pAttrType == null ? List.of() : List.of(obj(IItemAttr.class, Map.of("getAttrType", pAttrType)));
    IItem vItem = obj(IItem.class, Map.of("getItemType", pType, "countAttrs", vAttrs.size(), "getAttrs", (java.util.function.Function<Object[], Object>)a -> vAttrs.iterator()));
    return obj(IWspSrc.class, Map.of("getAspect", vItem, "getSrcUri", "/export/a.xml", "getContentStatus", 1));
  }

  @Test
  void itemWithRefsIsExportedRenamed() throws Exception {
    IHModuleRename vRename = obj(IHModuleRename.class, Map.of("renameStream", (java.util.function.Function<Object[], Object>)a -> {
      try {
        OutputStreamBlob vBlob = new OutputStreamBlob();
        vBlob.write(("<a ref='" + ((IHRenamingPlan)a[0]).getNewRefUri("/b.xml") + "'/>").getBytes(StandardCharsets.UTF_8));
        vBlob.close();
        return vBlob;
      } catch(Exception e) {
        throw new RuntimeException(e);
      }
    }));
    IHModuleSave vSave = obj(IHModuleSave.class, Map.of("isUnknownStream", false));
    Map<String, Object> vModules = new HashMap<>();
    Map<String, Object> vTypeAnswers = new HashMap<>(Map.of("getItemContentStatus", 1, "getModuleRename", vRename, "getModuleSave", vSave,
        "setModule", (java.util.function.Function<Object[], Object>)a -> vModules.put((String)a[0], a[1])));
    IItemType.IItemTypeInternal vType = obj(IItemType.IItemTypeInternal.class, vTypeAnswers);
    FacetExportLoader vLoader = new FacetExportLoader();
    vLoader.setObjectType(vType);
    SAXParserFactory vF = SAXParserFactory.newInstance();
    vF.setNamespaceAware(true);
    XMLReader vReader = vF.newSAXParser().getXMLReader();
    vLoader.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader("<module code='exp'/>")));
    IFacet vFacet = (IFacet)vModules.get("exp");

    ISrcNode vExported = vFacet.getFacet(item(vType, "Ref"), null, null);
    assertEquals(17, vExported.getContentSize());
    try(InputStream vIn = vExported.newInputStream(false)) {
      assertEquals("<a ref='/b.xml'/>", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
    // an item without references (plain attributes only) is given as it stands
    IWspSrc vPlain = item(vType, "String");
    assertSame(vPlain, vFacet.getFacet(vPlain, null, null));
  }
}
