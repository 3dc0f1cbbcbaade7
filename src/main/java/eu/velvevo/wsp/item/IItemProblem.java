package eu.velvevo.wsp.item;

import com.velvevo.serializer.simple.IXmlWriter;

/**
 * Problème détecté sur un item ou un attribut d'item.
 */
public interface IItemProblem {

  /** Error ou Warning. */
  public String getProblemType();

  /**
   * Item looks up content problems by this code.
   */
  public String getProblemCode();

  public String getProblemMessage();

  public String getProblemDetails();

  public void writeXml(IXmlWriter pXmlWriter) throws Exception;
}
