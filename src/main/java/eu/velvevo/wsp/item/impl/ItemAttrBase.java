/*
 * Base for every item attribute type: it keeps the name and makes each typed getter and setter,
 * ref and problem operation throw an exception that names getAttrType(), so a subclass overrides
 * only the operations its type supports. A null name is stored as an empty string, so getAttrName
 * never returns null. writeJson builds its output from getAttrName, getAttrType and
 * getStringValue, and therefore throws for any subclass that does not override getStringValue.
 */
package eu.velvevo.wsp.item.impl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;

import java.util.Date;
import java.util.Iterator;

public abstract class ItemAttrBase implements IItemAttr {
  protected String fName = "";

  /**
   * The item argument is not stored here.
   */
  public ItemAttrBase(Item pItem, String pName) {
    fName = pName != null ? pName : "";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getAttrName() {
    return fName;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getRefUri() throws Exception {
    // Each unsupported operation throws rather than returning a default, so a caller learns of a
    // type mismatch immediately.
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getRefParams() throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getStringValue() throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Date getDateValue() throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public double getDoubleValue() throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setDateValue(Date pValue) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setDoubleValue(double pValue) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setRefParams(String pValue) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setRefUri(String pValue) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setStringValue(String pValue) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("rawtypes")
  @Override
  public Iterator getProblems() throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public IItemProblem addError(String pCode, String pMessage, String pContent) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public IItemProblem addWarning(String pCode, String pMessage, String pContent) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Boolean isRefValid() throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setRefUriValid(Boolean pValid) throws Exception {
    throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '" + getAttrType() + "'.");
  }


  /**
   * Nom, type et valeur textuelle de l'attribut.
   */
  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    // Produces {"nm": name, "type": type, "value": string value}; an exception from getStringValue
    // propagates after startObject has already been written, leaving the object unclosed.
    pJson.startObject();
    pJson.key("nm").valString(getAttrName());
    pJson.key("type").valString(getAttrType());
    pJson.key("value").valString(getStringValue());
    pJson.endObject();
  }

}
