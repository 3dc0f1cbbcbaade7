/*
 * Glue between NativeCodeParser (Java) and CodeMirror 5 (npm package codemirror 5.65.21, MIT licence: codemirror-LICENSE).
 * NativeCodeParser evaluates this file first in a "javascript" script engine, then the CodeMirror mode scripts beside it
 * (clike.js ... xml.js, copied unchanged from the package's mode/ folder), then calls parseText(...).
 * CodeMirror itself comes from the package's addon/runmode/runmode-standalone.js (unchanged): the mode API and runMode
 * without any DOM. It sets `window.CodeMirror` where the engine has no `globalThis`.
 */
var window = this;
load("classpath:eu/velvevo/transform/codeparser/jre/runmode-standalone.js");

/**
 * Highlights pText with the CodeMirror mode of pMimeType and hands the result to pTokenHandler (an ICodeHandler):
 * startLine(), then token(text, style) for each token of the line (style null for plain text, or several style names
 * separated by spaces), then endLine(); once for each line. pJsonOptions (JSON text, may be null) holds options of the mode,
 * added to its spec. pMaxLines > 0 keeps only that many first lines; a negative value keeps all.
 */
function parseText(pText, pMimeType, pJsonOptions, pTokenHandler, pMaxLines) {
  var vSpec = {name: pMimeType ? String(pMimeType) : "text/plain"};
  if (pJsonOptions != null) {
    var vOptions = JSON.parse(String(pJsonOptions));
    for (var vKey in vOptions) vSpec[vKey] = vOptions[vKey];
  }
  var vText = String(pText);
  var vMaxLines = Number(pMaxLines);
  if (vMaxLines > 0) {
    var vLines = CodeMirror.splitLines(vText);
    if (vLines.length > vMaxLines) vText = vLines.slice(0, vMaxLines).join("\n");
  }
  pTokenHandler.startLine();
  CodeMirror.runMode(vText, vSpec, function(pToken, pStyle) {
    if (pToken == "\n") {
      pTokenHandler.endLine();
      pTokenHandler.startLine();
    } else {
      pTokenHandler.token(pToken, pStyle ? String(pStyle) : null);
    }
  });
  pTokenHandler.endLine();
}
