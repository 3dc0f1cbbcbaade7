/*
 * Wraps a workspace definition as the EventObject source, together with a type string that is
 * normally one of the three constants below.
 */
package eu.velvevo.wsp.provider;

import java.util.EventObject;

/**
 * Evènement sur une définition d'atelier. Les types sont comparés par référence.
 */
public class WspDefEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public static final String TYPE_NEW = "new";
  public static final String TYPE_PROPERTIES_UPDATED = "propertiesUpdated";
  public static final String TYPE_DELETED = "deleted";

  protected String fType;

  public WspDefEvent(String pType, IWspDefinition pWspDefinition) {
    super(pWspDefinition);
    fType = pType;
  }

  public String getEventType() {
    return fType;
  }

  public IWspDefinition getWspDefinition() {
    // The cast holds because the constructor passes the definition as the source.
    return (IWspDefinition) source;
  }
}
