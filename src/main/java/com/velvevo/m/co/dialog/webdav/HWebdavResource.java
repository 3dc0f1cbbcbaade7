package com.velvevo.m.co.dialog.webdav;

import java.util.Date;

/**Modèle pour stocker les (méta)données de base d'une resource webdav
 */
public class HWebdavResource implements IHWebdavResource {


  //DATA
  
  /**Attribut WebDav : la valeur est "collection" si c'est un folder 
   */
  protected String fResourceType = null;
  
  /**Le path calculé de la resource (= {@link #fUrlRoot} + {@link #fUriInRoot} */
  protected String fPath = null;
  
  /**{@link #fPath} est décomposé en deux parties {@link #fUrlRoot} qui est la "racine" Webdav de notre site
   * et {@link #fUriInRoot} qui est l'uri relative à cette racine pour accéder à la ressource
   */
  protected String fUrlRoot = null;
  
  /**
   * @see #fUrlRoot
   */
  protected String fUriInRoot     = null;
  
  /**Attribut WebDav : date de dernière modification */
  protected Date fModifDate = null;
  
  /**Attribut WebDav · pour un file : la taille en octets 
   * la valeur -1 est utilisée pour préciser qu'elle n'est pas connue.
   */
  protected long fContentLength = -1;
  
  /**Attribut WebDav  type mime du contenu 
   */
  protected String fContentType = null;
  
  /**Attribut WebDav  date de création */
  protected Date fCreationDate = null;
  
  /**Attribut WebDav  nom*/
  protected String fDisplayName = null;
  
  
  //METHODES
  
  /** permet de connaitre la longeur de la resource
   */
  public long hGetContentLength(){
    return fContentLength;
  }
  
  
  /**  permet de connaitre le type mime de la ressource */
  public String hGetContentType(){
    return fContentType;
  }
  

  /**permet de différencier les files et les folders
   */
  public String hGetResourceType() {
    return fResourceType;
  }
  
  /** permet de connaitre la date de création de la ressource
   */
  public Date hGetCreationDate(){
    return fCreationDate;
  }
  
  /** permet de connaitre le nom court du fichier 
   * <p>nb.ce nom est généré à partir du path si c'est nécessaire
   */
  public String hGetDisplayName(){
    // The name is built from the path on first read and then kept. Changing the root or URI
    // afterwards does not clear it.
    if (fDisplayName == null) hConstructDisplayNameFromPath();
    return fDisplayName;
  }
  
  /** date de dernière modification
   */
  public Date hGetModifDate() {
    return fModifDate;
  }


  /**Récupère le path de la ressource ({@link #fUrlRoot} + {@link #fUriInRoot}), calculé au besoin
   */
  public String hGetPath() {
    // Cached concatenation. Both fUrlRoot and fUriInRoot must be set first, or concat fails.
    if (fPath == null) {
      fPath = fUrlRoot.concat(fUriInRoot);     
    }
    return fPath;
  }
  
  public String hGetUrlRoot(){
    return fUrlRoot;
  }

  public String hGetUriInRoot(){
    return fUriInRoot;
  }
  
  public void hSetContentLength(long contentLength){
    fContentLength=contentLength;
  }

  public void hSetContentType(String contentType){
    fContentType = contentType;
  }

  public void hSetCreationDate(Date creationDate){
    fCreationDate = creationDate;
  }

  public void hSetDisplayName(String displayName){
    fDisplayName = displayName;
  }
  
  
  public void hConstructDisplayNameFromPath(){
    if (this.hGetPath() != null){
      // A trailing slash is dropped: "/dav/docs/" gives "docs", and "/dav/a.txt" gives "a.txt". A
      // path of just "/" gives an empty name.
      if (fPath.endsWith("/")) fDisplayName = fPath.substring(fPath.lastIndexOf('/', fPath.length()-2)+1, fPath.length()-1);
      else  fDisplayName = fPath.substring(fPath.lastIndexOf('/')+1);    
    }
  }

  public void hSetModifDate(Date modifDate){
    fModifDate = modifDate;
  }
  

  // ---UTILITAIRES DE CONSTRUCTION-- 
  
  /** permet de renseigner l'uri de la ressource relative à {@link #fUrlRoot}
   */
  public void hSetUriInRoot(String pUri){
    // Either setter clears the cached path, so the next hGetPath rebuilds it from the current
    // parts.
    fPath = null;
    fUriInRoot = pUri;
  }
  
  public void hSetUrlRoot(String pUrlRoot){
    fPath = null;
    fUrlRoot = pUrlRoot;
  }

  
  /**permet de différencier les files et les folders
   * TYPE_RESOURCE_COLLECTION et TYPE_RESOURCE_NORMAL sont ceux par défaut
   * Si le type est TYPE_RESOURCE_COLLECTION (= "collection"), la ressource est un folder
   */
  public void hSetResourceType(String resourceType) {
    fResourceType = resourceType;
  }

 

}
