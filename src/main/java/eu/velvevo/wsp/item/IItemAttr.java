package eu.velvevo.wsp.item;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.syntax.json.IJsonisable;

import java.util.Date;
import java.util.Iterator;

/**
 * Attribut d'un item (String, Ref, Date, Number, Xml, Text). Les accesseurs qui ne relèvent pas du type de l'attribut lèvent une
 * exception.
 */
public interface IItemAttr extends IJsonisable {

  public String getAttrName();

  /** String, Ref, Date, Number, Xml ou Text. */
  public String getAttrType();

  public String getStringValue() throws Exception;

  public void setStringValue(String pValue) throws Exception;

  public Date getDateValue() throws Exception;

  public void setDateValue(Date pValue) throws Exception;

  /**
   * Value of a Number attribute.
   */
  public double getDoubleValue() throws Exception;

  public void setDoubleValue(double pValue) throws Exception;

  /**
   * Reference accessors apply to Ref attributes and throw on the other types.
   */
  public String getRefUri() throws Exception;

  public void setRefUri(String pValue) throws Exception;

  public String getRefParams() throws Exception;

  public void setRefParams(String pValue) throws Exception;

  /** Validité de la référence : true, false, ou null si pas encore vérifiée. */
  public Boolean isRefValid() throws Exception;

  /**
   * Passing null marks the reference as not yet checked.
   */
  public void setRefUriValid(Boolean pValid) throws Exception;

  /**
   * Item collects these problems only from Ref attributes.
   */
  @SuppressWarnings("rawtypes")
  public Iterator getProblems() throws Exception;

  public IItemProblem addError(String pCode, String pMessage, String pContent) throws Exception;

  public IItemProblem addWarning(String pCode, String pMessage, String pContent) throws Exception;

  /**
   * Item writes the attributes in list order, and its reader appends them, so the order survives a
   * round trip.
   */
  public void writeXml(IXmlWriter pWriter) throws Exception;
}
