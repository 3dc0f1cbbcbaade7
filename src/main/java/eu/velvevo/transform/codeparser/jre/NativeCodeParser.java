/*
 * Tokenizes source text by running CodeMirror-style mode scripts in a JDK JavaScript engine and
 * reporting tokens to a caller-supplied handler. parseCode pops an engine from a pool, binds its
 * arguments in engine scope, evaluates a call to parseText, which the loaded scripts must define,
 * and frees the engine in a finally block. Pooling avoids evaluating the whole script bundle again
 * on every call. Default engines hold the bundled modes, and a map keyed by URI holds engines
 * loaded with one custom mode. Pool access is synchronized on the parser instance.
 */
package eu.velvevo.transform.codeparser.jre;

import eu.velvevo.transform.codeparser.ICodeHandler;
import eu.velvevo.transform.codeparser.ICodeParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class NativeCodeParser implements ICodeParser {

  public static int sMaxPoolSize = 6;
  
  protected List<ScriptEngine> fDefaultPool = new ArrayList<>();
  protected Map<URI, List<ScriptEngine>> fMapCustomPool;
  
  @Override
  public void parseCode(String pSrc, ICodeHandler pTokenHandler, String pSrcMimeType, String pJsonOptions, URI pCustomCmMode, long pMaxLines) throws Exception {
    // A null pCustomCmMode selects the bundled modes; any other URI gets an engine whose only mode
    // is the script found at that URI.
    ScriptEngine vEngine = (pCustomCmMode == null)?popDefaultScriptEngine():popCustomScriptEngine(pCustomCmMode);
    Bindings vBindings = vEngine.getBindings(ScriptContext.ENGINE_SCOPE);
    try {
      // Values are passed as bindings rather than spliced into the script string, so source text
      // containing quotes or newlines needs no escaping.
      vBindings.put("pText", pSrc);
      vBindings.put("pMimeType", pSrcMimeType);
      vBindings.put("pJsonOptions", pJsonOptions);
      vBindings.put("pTokenHandler", pTokenHandler);
      vBindings.put("pMaxLines", pMaxLines);
      vEngine.eval("parseText(pText, pMimeType, pJsonOptions, pTokenHandler, pMaxLines);");
    } finally {
      if(pCustomCmMode == null) freeDefaultScriptEngine(vEngine);
      else {
        freeCustomScriptEngine(vEngine, pCustomCmMode);
      }
      vBindings.remove("tokenHandler");
    }
  }
  
  protected synchronized ScriptEngine popDefaultScriptEngine() throws Exception {
    if(fDefaultPool.size()>0) return fDefaultPool.remove(fDefaultPool.size()-1);
    ScriptEngine vEngine = new ScriptEngineManager().getEngineByName("javascript");
    loadJsFromRes(vEngine, "codeMirror.js");
    loadJsFromRes(vEngine, "clike.js");
    loadJsFromRes(vEngine, "css.js");
    loadJsFromRes(vEngine, "diff.js");
    loadJsFromRes(vEngine, "dtd.js");
    loadJsFromRes(vEngine, "htmlmixed.js");
    loadJsFromRes(vEngine, "javascript.js");
    loadJsFromRes(vEngine, "perl.js");
    loadJsFromRes(vEngine, "php.js");
    loadJsFromRes(vEngine, "properties.js");
    loadJsFromRes(vEngine, "python.js");
    loadJsFromRes(vEngine, "ruby.js");
    loadJsFromRes(vEngine, "shell.js");
    loadJsFromRes(vEngine, "sql.js");
    loadJsFromRes(vEngine, "stex.js");
    loadJsFromRes(vEngine, "vb.js");
    loadJsFromRes(vEngine, "xml.js");
    return vEngine;
  }
  
  protected synchronized void freeDefaultScriptEngine(ScriptEngine pEngine) {
    // The check runs before adding, so with sMaxPoolSize 6 a pool of 6 still takes the engine and
    // grows to 7; from 7 on, returned engines are simply not kept.
    if(fDefaultPool.size()>sMaxPoolSize) return;
    fDefaultPool.add(pEngine);
  }
  
  protected synchronized ScriptEngine popCustomScriptEngine(URI pCustomModePath) throws Exception {
    if(fMapCustomPool == null) fMapCustomPool = new HashMap<>();
    List<ScriptEngine> vPool = fMapCustomPool.get(pCustomModePath);
    if(vPool != null) {
      if(vPool.size()>0) return vPool.remove(vPool.size()-1);
    } else {
      vPool = new ArrayList<>();
      fMapCustomPool.put(pCustomModePath, vPool);
    }
    ScriptEngine vEngine = new ScriptEngineManager().getEngineByName("javascript");
    loadJsFromRes(vEngine, "codeMirror.js");
    // The mode script is fetched through URL.openConnection each time a new custom engine is
    // built; a failed fetch propagates and no engine is pooled.
    InputStream vIn = pCustomModePath.toURL().openConnection().getInputStream();
    try {
      Reader vReader = new InputStreamReader(vIn);
      vEngine.eval(vReader);
    } finally {
      vIn.close();
    }
    return vEngine;
  }
  
  protected synchronized void freeCustomScriptEngine(ScriptEngine pEngine, URI pCustomModePath) {
    List<ScriptEngine> vPool = fMapCustomPool.get(pCustomModePath);
    if(vPool == null) return;
    vPool.add(pEngine);
  }
  
  
  protected void loadJsFromRes(ScriptEngine pEngine, String pPathRes) throws ScriptException, IOException {
    // The name is resolved relative to the package of the runtime class and read in the platform
    // default charset; a missing resource gives a null stream, and the reader constructor then
    // throws.
    Reader vReader = new InputStreamReader(getClass().getResourceAsStream(pPathRes));
    try {
      pEngine.eval(vReader);
    } finally {
      vReader.close();
    }      
  }
  
}
