/*
 * Event that carries a type string and the workspace handler it concerns; the handler is stored as
 * the EventObject source and cast back by getWspHandler.
 */
package eu.velvevo.wsp.repos;

import java.util.EventObject;

public class WspHandlerEvent extends EventObject{
  
  
  public static String TYPE_LOADED = "loaded";
  public static String TYPE_UNLOADED = "unloaded";
  /** Envoyé avant le déchargement, tant que l'atelier est encore accessible. */
  public static String TYPE_WILLBEUNLOADED = "willBeUnloaded";


  protected String fType;

  public WspHandlerEvent(String pType, IWspHandler pWspHandler){
    super(pWspHandler);
    fType = pType;
  }

  public String getEventType(){
    return fType;
  }

  public IWspHandler getWspHandler(){
    return (IWspHandler)source;
  }
  
}
