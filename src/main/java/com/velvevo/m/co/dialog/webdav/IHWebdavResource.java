package com.velvevo.m.co.dialog.webdav;

import java.util.Comparator;
import java.util.Date;

/**Modèle pour stocker les (méta)données de base d'une resource webdav
 */
public interface IHWebdavResource {
  /**
   * Constante pour comparer un IHWebdavResource par sa propriété DisplayName (insensible à la casse !)
   */
  public static Comparator COMPARATOR_ON_DISPLAYNAME = new Comparator(){
    // Case-insensitive order. A resource whose display name is null makes compare throw.
    public final int compare(Object pObj1, Object pObj2){
      return ((IHWebdavResource)pObj1).hGetDisplayName().compareToIgnoreCase(((IHWebdavResource)pObj2).hGetDisplayName());
    }
  };
  
  
  /**
   * Constante pour comparer un IHWebdavResource par sa propriété DisplayName (insensible à la casse !)
   * Les ressources de type collection sont prioritaires
   */
  public static Comparator COMPARATOR_ON_FOLDER_DISPLAYNAME = new Comparator(){
    // Collections sort before every other resource. Within the same kind, the order is by display
    // name, ignoring case. The type must not be null and must equal "collection" exactly to count
    // as a folder.
    public final int compare(Object pObj1, Object pObj2){
      IHWebdavResource v1 = (IHWebdavResource)pObj1;
      IHWebdavResource v2 = (IHWebdavResource)pObj2;
      boolean v1IsColl = v1.hGetResourceType().equals(IHWebdavResource.TYPE_RESOURCE_COLLECTION);
      boolean v2IsColl = v2.hGetResourceType().equals(IHWebdavResource.TYPE_RESOURCE_COLLECTION);
      if (v1IsColl == v2IsColl) return v1.hGetDisplayName().compareToIgnoreCase(v2.hGetDisplayName());
      else return v1IsColl ? -1 : 1;  
    }
  };
  
  /**Attribut WebDav : la valeur est "collection" si c'est un folder 
   */
  public static final String TYPE_RESOURCE_COLLECTION = "collection";
  
  /**Attribut WebDav : la valeur est "" si c'est un file
   */
  public static final String TYPE_RESOURCE_NORMAL = "";

  
  
  /** permet de connaitre la longeur de la resource
   */
  public long hGetContentLength();
  
  /**  permet de connaitre le type mime de la ressource */
  public String hGetContentType();
  
  /**permet de différencier les files et les folders
   * retourne {@link #TYPE_RESOURCE_COLLECTION} ou {@link #TYPE_RESOURCE_NORMAL}
   */
  public String hGetResourceType();
  
  /** permet de connaitre la date de création de la ressource
   */
  public Date hGetCreationDate();
  
  /** permet de connaitre le nom court du fichier */
  public String hGetDisplayName();
  
  /** date de dernière modification
   */
  public Date hGetModifDate();

  /**Récupère le path de la ressource 
   */
  public String hGetPath();
 
  
}
