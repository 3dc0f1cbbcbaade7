package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Implémentation basique d'une lnk. Se connecte en interne vers une source (backend) et délègue
 * les opérations de contenu à la ressource obtenue sur ce backend.
 */
public class SrcNodeLnkFrontEnd extends SrcNodeLnkBase implements IRefreshAspect {

  /**
   * Node whose content operations are delegated to fSrcContent, which is fetched from fBackEnd at
   * fBackEndUri.
   */
  protected ISrcServer fBackEnd = null;
  
  /**
   * Never null, because a null uri becomes "". A child uri is this uri plus "/" plus the name, so
   * a root "" gives "/name".
   */
  protected String fBackEndUri = null;
  
  /**
   * Stays null until refresh() gets content. Everything that delegates to it fails before the
   * first successful refresh.
   */
  protected ISrcContent fSrcContent = null;
  
  public SrcNodeLnkFrontEnd(ISrcServer pBackEnd, String pUriBackEnd) {
    fBackEnd = pBackEnd;
    fBackEndUri = pUriBackEnd == null ? "" : pUriBackEnd;
  }

  // *************************************************************************************
  // Remplissages des aspects
  // *************************************************************************************

  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    // Aspects of the base class come first. IRefreshAspect is answered by this node.
    Object vResult = super.getAspect(pDefinition);
    if(vResult == null) {
      if(pDefinition == IRefreshAspect.TYPE) vResult = this;
      else {
        // A bijection aspect is tied to its node, so it is not borrowed from the back-end content.
        if(pDefinition.isBijection()) return null;
        else return fSrcContent.getAspect(pDefinition);
      }
    }
    return vResult;
  }
  
  // *************************************************************************************
  // Navigation dans la source (hérité )
  // *************************************************************************************

  @Override
  protected ISrcNodeLnk findChild(String pName) {
    // A new child is created on every call, with nothing cached. Setting the parent triggers a
    // back-end refresh each time.
    return new SrcNodeLnkFrontEnd(fBackEnd, new StringBuilder(fBackEndUri.length()+1+pName.length())
      .append(fBackEndUri)
      .append('/')
      .append(pName)
      .toString()).setNodeLnkParent(this);
  }
  
  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) {
    // The uri is rebuilt first, so the refresh happens after the new parent is in place.
    super.setNodeLnkParent(pParent);
    // Dès qu'on pose un nouveau parent, il faut évidemment refresh
    SrcFeatureRefresh.refresh(this);
    return this;
  }
  
  
  // *************************************************************************************
  // Méthodes de gestion du nom et d'overrides éventuels
  // *************************************************************************************

  /** Redéfinition de la méthode de récupération du nom de la ressource
   * 
   * @return le nom de la ressource, obtenu à partir de l'uri relative utilisée pour la récupération de la ressource.<br>
   * S'il n'y a pas de / la valeur renvoyée est donc cette uri relative entière<br>
   */
  @Override
  protected String getOriginalContentName() {
    // For example, "/a/b" gives "b", and "" gives "".
    int vOffs = fBackEndUri.lastIndexOf('/');
    if(vOffs >= 0) return fBackEndUri.substring(vOffs+1);
    else return fBackEndUri;
  }

  // *************************************************************************************
  // Implémentation de ISrcContent // ISrcNode
  // *************************************************************************************

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fSrcContent.newInputStream(pEnsureBuffered);
  }

  @Override
  @SuppressWarnings("rawtypes")
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    return fSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fSrcContent.newOutputStream(pEnsureBuffered);
  }
  
  
  @Override
  public long getTreeLastModif() {
    return fSrcContent.getTreeLastModif();
  }

  @Override
  public long getContentSize() {
    return fSrcContent.getContentSize();
  }

  @Override
  public int getContentStatus() {
    return fSrcContent.getContentStatus();
  }

  @Override
  public boolean createAsFile(Object... pOptions) {
    return fSrcContent.createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) {
    return fSrcContent.createAsFolder(pOptions);
  }
  
  @Override
  public boolean removeSrc() {
    return fSrcContent.removeSrc();
  }

  
  // *************************************************************************************
  // Implémentation de IRefreshAspect
  // *************************************************************************************

  /** On utilise SrcFeatureRefresh pour obtenir le contenu à jour depuis le backend.
   * Si aucun nouveau contenu n'est obtenu, le contenu courant est conservé.
   * 
   * @return true si le contenu a été remplacé
   */
  @Override
  public boolean refresh() {
    // The current content is passed in, so the call can reuse it. A null result is treated as
    // "nothing new".
    ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(fBackEnd, fBackEndUri, fSrcContent);
    if(vNewContent == null) return false;
    else {
      fSrcContent = vNewContent;
      return true;
    }
  }
  
  
  
}
