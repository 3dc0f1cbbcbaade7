/*
 * Receives parsed code line by line as text tokens, each with an optional style name.
 */
package eu.velvevo.transform.codeparser;

public interface ICodeHandler {

  public void startLine();

  public void token(String pString, String pStyle);

  public void endLine();
}
