/*
 * Writes an init-app file that maps the transformSet tag to InitAppTransform, runs it through the
 * XML properties loader, then asks the shared transform manager by code for what was registered. A
 * recording transform stores every property it is given, so the checks can see which value and
 * which URL reached it, and its transform call shows the registered instance is the one that was
 * configured.
 */
package eu.velvevo.src.transform;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An init-app file declares &lt;transformSet&gt; for InitAppTransform: its transforms land in TransformMgr.SINGLETON
 * with their properties (value, or src resolved against the init file); a type that is no ITransform is skipped.
 */
class InitAppTransformTest {

  /** Records its properties; transform writes them. */
  public static class Recorder extends TfmBase {
    /**
     * Holds both kinds of property: a String from a value attribute and a URL from a src
     * attribute, each under its key.
     */
    final Map<String, Object> fProps = new HashMap<>();
    @Override public void setTransformProperty(String pKey, String pValue) { fProps.put(pKey, pValue); }
    @Override public void setTransformProperty(String pKey, URL pUrl) { fProps.put(pKey, pUrl); }
    /**
     * Appends the "a" property to the StringBuilder result, so with a = 1 the output is "1" and
     * shows the properties reached this instance.
     */
    @Override public void transform(Object pSrc, Object pRes, TfmParams pParams) { ((StringBuilder) pRes).append(fProps.get("a")); }
    @Override public String getMimeType(TfmParams pParams) { return "text/plain"; }
    @Override public String getFileExtension(TfmParams pParams) { return ".txt"; }
    @Override public boolean isSrcAllowed(Class pClass, TfmParams pParams) { return true; }
    @Override public boolean isResAllowed(Class pClass, TfmParams pParams) { return true; }
  }

  @Test
  void transformSetRegistersTransformsAndTheirProperties(@TempDir Path pDir) throws Exception {
    File vInit = pDir.resolve("init.xml").toFile();
    // The second transform names java.lang.String, which is no ITransform, so it must be skipped
    // while the first is still registered.
    Files.writeString(vInit.toPath(), "<initapplication version='1.0'>"
        + "<declareTag tagName='transformSet' classParser='" + InitAppTransform.class.getName() + "'/>"
        + "<transformSet>"
        + "<transform code='recorder' type='" + Recorder.class.getName() + "'><property key='a' value='1'/><property key='b' src='sub/x.xsl'/></transform>"
        + "<transform code='notATransform' type='java.lang.String'><property key='a' value='2'/></transform>"
        + "</transformSet></initapplication>");
    HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
    // The init file is passed as an external-form URL, which is the base that the relative src
    // sub/x.xsl is resolved against.
    vLoader.hSetParameters(vInit.toURI().toURL().toExternalForm());
    vLoader.hInitApplication(new HInitAppSaxHandler());

    ITransform vTfm = TransformMgr.SINGLETON.getTransform(TfmParams.newTfmParamsOfType("recorder"));
    Recorder vRec = assertInstanceOf(Recorder.class, vTfm);
    assertEquals("recorder", vRec.getTransformCode());
    assertEquals("1", vRec.fProps.get("a"));
    // new URL(base, "sub/x.xsl") resolves the src against the init file's URL, giving sub/x.xsl
    // inside the temporary directory.
    assertEquals(new URL(vInit.toURI().toURL(), "sub/x.xsl"), vRec.fProps.get("b"));
    StringBuilder vOut = new StringBuilder();
    vTfm.transform("in", vOut, null);
    assertEquals("1", vOut.toString());
    // The String entry was dropped, so its code finds no transform and the lookup returns null.
    assertNull(TransformMgr.SINGLETON.getTransform(TfmParams.newTfmParamsOfType("notATransform")));
    // a manager of its own finds its parent's transforms
    assertSame(vTfm, new TransformMgr().getTransform(TfmParams.newTfmParamsOfType("recorder")));
  }
}
