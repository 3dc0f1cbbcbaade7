/*
 * Parses code text in a given language and pushes its lines and styled tokens to a handler.
 */
package eu.velvevo.transform.codeparser;

import java.net.URI;

public interface ICodeParser {

  public void parseCode(String pCode, ICodeHandler pResultHandler, String pLanguage, String pParserOptions, URI pCustomMode, long pMaxLines) throws Exception;

}
