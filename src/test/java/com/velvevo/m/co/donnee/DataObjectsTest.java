/*
 * Checks the data objects of component and service definitions: a BeanShell script, an XSL that
 * produces a WebMacro template, and external data run through stylesheets. wSetValue stores each
 * definition, and getString computes a value from it. The XSL data first needs wSetComposant to
 * turn a component element into a template. Collaborators are dynamic proxies: stub and answer
 * return a further stub for project interfaces and defaults for a few primitives.
 */
package com.velvevo.m.co.donnee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.donnee.externe.WSDonneeExterne;
import com.velvevo.m.co.service.IWService;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicSystem;
import com.velvevo.s.co.source.IHAliasResolver;

import eu.velvevo.core.service.IService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Data objects of the component/service definitions: BeanShell script, XSL producing a WebMacro
 * template; and the errors they report.
 */
class DataObjectsTest {

  @Test
  void beanshellDataComputesItsValueFromTheScript() throws Exception {
    WDonneeBeanshellDynamique vData = new WDonneeBeanshellDynamique();
    // The parentheses make 2 + 3 an integer sum, giving "sum=5". Without them the string
    // concatenation would give "sum=23".
    vData.wSetValue((IService) null, "String getString(d, o, a){ return \"sum=\" + (a[0] + a[1]); }", null);
    assertEquals("sum=5", vData.getString(null, null, new int[] { 2, 3 }));
  }

  @Test
  void xslDataTransformsTheComponentIntoAWebMacroTemplateThatIsFilled() throws Exception {
    // The XSL emits text that still holds the reference $vArguments.age. That reference is filled
    // later from the map given to getString.
    String vXsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='/person'>Hello <xsl:value-of select='name'/>, you are $vArguments.age.</xsl:template></xsl:stylesheet>";
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new java.io.StringReader("<person><name>Ada</name></person>")));
    // The type must also implement IHAliasResolver, since it is passed as the definition context
    // for the stylesheet.
    IHComposantType vType = (IHComposantType) stub(IHComposantType.class, IHAliasResolver.class);
    WDonneeXslWebMacro vXslData = new WDonneeXslWebMacro();
    vXslData.wSetValue(vType, vXsl, null);
    // The component answers hGetComposantType with the same type stub, and answers every other
    // method by return type through answer.
    IWComposant vComp = (IWComposant) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWComposant.class, IHAliasResolver.class },
        (p, m, a) -> m.getName().equals("hGetComposantType") ? vType : answer(m.getReturnType()));
    // Running the XSL on the person element gives the template "Hello Ada, you are
    // $vArguments.age.", and filling it with age 36 gives the string checked next.
    IAgentData vTemplate = vXslData.wSetComposant(vComp, vDoc.getDocumentElement(), null);
    assertEquals("Hello Ada, you are 36.", vTemplate.getString(null, null, Map.of("age", 36)));
  }

  @Test
  void externalDataRunsItsStylesheetsAndLeavesOutOneThatDoesNotCompile(@TempDir File pDir) throws Exception {
    String vXsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='/p'>Hello <xsl:value-of select='.'/></xsl:template></xsl:stylesheet>";
    // xsl:bogus is an unknown element in the XSLT namespace, so this stylesheet fails to compile
    // and is skipped, while the good one still runs.
    String vBad = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'><xsl:bogus/></xsl:template></xsl:stylesheet>";
    // The service answers hGetPrescription with null, and other methods through answer.
    Object vService = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWService.class },
        (p, m, a) -> m.getName().equals("hGetPrescription") ? null : answer(m.getReturnType()));
    // The stylesheets' relative references resolve against the document declaring the data.
    ISrcNode vDoc = new FsBasicSystem().initRoot(pDir.getPath()).getStartSrcNode();
    WSDonneeExterne vData = new WSDonneeExterne();
    // The source is given in CDATA, so <p>Ada</p> is its text. The broken stylesheet comes after
    // the good one.
    vData.wSetValue((IService) null, "<sourceexterne><source><![CDATA[<p>Ada</p>]]></source><transformationxsl>" + vXsl
        + "</transformationxsl><transformationxsl>" + vBad + "</transformationxsl></sourceexterne>", vDoc);
    assertEquals("Hello Ada", vData.getString(null, vService, null));
  }

  @Test
  void externalDataKeepsTheDefaultNamespaceOfItsSource(@TempDir File pDir) throws Exception {
    String vXsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='/*'>Hello <xsl:value-of select='.'/></xsl:template></xsl:stylesheet>";
    Object vService = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWService.class },
        (p, m, a) -> m.getName().equals("hGetPrescription") ? null : answer(m.getReturnType()));
    ISrcNode vDoc = new FsBasicSystem().initRoot(pDir.getPath()).getStartSrcNode();
    WSDonneeExterne vData = new WSDonneeExterne();
    vData.wSetValue((IService) null, "<sourceexterne><source><p xmlns='urn:p'>Ada</p></source><transformationxsl>" + vXsl
        + "</transformationxsl></sourceexterne>", vDoc);
    assertEquals("Hello Ada", vData.getString(null, vService, null));
  }

  @Test
  void errorsOfScriptsReachTheCaller() throws Exception {
    WDonneeBeanshellDynamique vScript = new WDonneeBeanshellDynamique();
    // The script is cut off, yet wSetValue returns without error.
    vScript.wSetValue((IService) null, "String getString(d, o, a){ return ", null);
    // The syntax error only surfaces when getString is called, and any Exception type passes.
    assertThrows(Exception.class, () -> vScript.getString(null, null, null));
  }

  /** An object of these project interfaces answering nothing (project interfaces: another such object). */
  static Object stub(Class<?>... pTypes) {
    return Proxy.newProxyInstance(DataObjectsTest.class.getClassLoader(), pTypes, (p, m, a) -> answer(m.getReturnType()));
  }

  static Object answer(Class<?> pType) {
    // Project interfaces get another stub, so chained calls do not hit null. Only boolean, int and
    // long get defaults, and any other type gets null.
    if (pType.isInterface() && pType.getName().startsWith("com.velvevo.")) return stub(pType);
    if (pType == boolean.class) return false;
    if (pType == int.class) return 0;
    if (pType == long.class) return 0L;
    return null;
  }
}
