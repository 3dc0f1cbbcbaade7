/*
 * Agents that compute themselves into a value; the default computeAsData wraps the text from
 * computeAsString as plain-text data without a node.
 */
package eu.velvevo.core.agt;

import com.velvevo.m.co.donnee.IComputedData;

import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Agent qui se calcule en une valeur.
 */
public interface IAgentComputor extends IAgent {

  public String computeAsString(IDialog pDialog, String pArguments) throws Exception;

  /**
   * Par défaut, la valeur calculée par computeAsString(), en texte.
   */
  public default IComputedData computeAsData(final IDialog pDialog, final String pArguments) throws Exception {
    // Computed once, eagerly, at this call; every accessor of the returned object reuses this same
    // string.
    final String vValue = computeAsString(pDialog, pArguments);
    return new IComputedData() {
      @Override
      public String getMime() {
        return "text/plain";
      }

      @Override
      public String getUrlRes() throws Exception {
        // Text data is never a static resource, matching isResRef returning false.
        throw new Exception("Cette donnée n'est pas une ressource statique.");
      }

      @Override
      public String getString() {
        return vValue;
      }

      @Override
      public Node getNode() {
        return null;
      }

      @Override
      public boolean isResRef() {
        return false;
      }

      @Override
      public void writeValue(Writer pWriter) throws Exception {
        // A null result writes nothing rather than failing.
        if (vValue != null) pWriter.write(vValue);
      }
    };
  }
}
