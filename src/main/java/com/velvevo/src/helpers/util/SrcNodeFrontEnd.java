/*
 * Forwards node operations to a back-end ISrcServer by URI. The constructor looks the URI up once
 * and keeps the result in fCachedSrcContent. Every content call delegates to that cached object
 * until refresh swaps it. Navigation builds a fresh node, with its own lookup, for each target
 * URI. getAspect searches in a fixed order: inherited aspects, itself as refresh aspect, the
 * cached content, then the server for aspects touching no content.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fonctionne en front end il fait le pont avec un autre serveur.
 *
 */
public class SrcNodeFrontEnd extends SrcNodeBase implements ISrcNode, IRefreshAspect {
  
  protected ISrcServer fBackEndServer = null;
  protected ISrcContent fCachedSrcContent = null;
  
  public SrcNodeFrontEnd (ISrcServer pBackEndServer, String pUri){
    fBackEndServer = pBackEndServer;
    fUri = pUri;
    // fUri must be assigned before this lookup, which reads it.
    fCachedSrcContent = fBackEndServer.findContentByUri(fUri);
  }

  @Override
  public Object getAspect (ISrcAspectDef pDefinition){
    Object vResult = super.getAspect(pDefinition);
    if(vResult != null)
      return vResult;
    // Bijection aspects not already supplied stop here with null and never reach the cached
    // content or the server.
    if(pDefinition == IRefreshAspect.TYPE) // Je suis le role refresh
      return this;
    else if(pDefinition.isBijection())
      return null;

    vResult = fCachedSrcContent.getAspect(pDefinition);
    if(vResult != null)
      return vResult;
    // Aspects that read or write content, properties or meta, or resolve paths, come only from the
    // content. If it gave none, the server is not asked.
    if(pDefinition.canReadContent() || pDefinition.canReadProperties() || pDefinition.canReadMeta() || pDefinition.canResolvePath()
        || pDefinition.canWriteContent() || pDefinition.canWriteMeta() || pDefinition.canWriteProperties())
      return null;
    return fBackEndServer.getAspect(pDefinition);
  }
  
  @Override
  public ISrcContent findContentByUri (String pUri){
    return fBackEndServer.findContentByUri(pUri);
  }
  
  @Override
  public ISrcNode findNodeChild (String pChildName){
    // Each call builds a new node and so does a new back-end lookup. Name "x" under "a/b" gives
    // "a/b/x".
    return new SrcNodeFrontEnd(fBackEndServer, fUri + "/" + pChildName);
  }
  
  @Override
  public ISrcNode findNodeByUri (String pUri){
    return new SrcNodeFrontEnd(fBackEndServer, pUri);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<ISrcNode> listChildrenNodes (List<ISrcNode> pListToAppend){
    // null means a leaf. An empty list returns pListToAppend untouched, or the shared immutable
    // empty list when none is given.
    List<String> vListContent = fCachedSrcContent.listChildrenNames(null, 0);
    if(vListContent == null) //C'est une feuille
      return null;
    else if(vListContent.size() == 0)
      return pListToAppend != null ? pListToAppend : Collections.<ISrcNode>emptyList();
    if(pListToAppend == null)
      pListToAppend = new ArrayList<ISrcNode>(vListContent.size());
    // One builder is reused for all children. The prefix "a/b/" stays and setLength cuts back to
    // it after each name, so "c" then "d" give "a/b/c" then "a/b/d". The extra 128 is only initial
    // capacity.
    StringBuilder vSb = new StringBuilder(fUri.length()+128);
    vSb.append(fUri);
    vSb.append('/');
    int vOffsetStartName = vSb.length();
    for(String vName : vListContent){
      vSb.append(vName);
      // Going through findNodeByUri lets a subclass that overrides it choose each child's node
      // type.
      pListToAppend.add(findNodeByUri(vSb.toString()));
      vSb.setLength(vOffsetStartName);
    }
    return pListToAppend;
  }
  
  @Override
  public boolean refresh (){
    // A null answer keeps the old cached content and reports false. Otherwise, later calls see the
    // new content.
    final ISrcContent vNewContent = SrcFeatureRefresh.refreshContentFromServer(fBackEndServer, fUri, fCachedSrcContent);
    if(vNewContent == null)
      return false;
    fCachedSrcContent = vNewContent;
    return true;
  }
  
  @Override
  public boolean createAsFile (Object... pOptions) throws Exception{
    return fCachedSrcContent.createAsFile(pOptions);
  }
  
  @Override
  public boolean createAsFolder (Object... pOptions) throws Exception{
    return fCachedSrcContent.createAsFolder(pOptions);
  }
  
  @Override
  public long getContentSize (){
    return fCachedSrcContent.getContentSize();
  }
  
  @Override
  public int getContentStatus (){
    return fCachedSrcContent.getContentStatus();
  }
  
  @Override
  public String getContentType (){
    return fCachedSrcContent.getContentType();
  }
  
  @Override
  public long getLastModif (){
    return fCachedSrcContent.getLastModif();
  }
  
  @Override
  public long getTreeLastModif (){
    return fCachedSrcContent.getTreeLastModif();
  }
  
  @Override
  public List<String> listChildrenNames (List pListToAppend, int pStatusChildren){
    return fCachedSrcContent.listChildrenNames(pListToAppend, pStatusChildren);
  }
  
  @Override
  public InputStream newInputStream (boolean pEnsureBuffered) throws Exception{
    return fCachedSrcContent.newInputStream(pEnsureBuffered);
  }
  
  @Override
  public OutputStream newOutputStream (boolean pEnsureBuffered) throws Exception{
    return fCachedSrcContent.newOutputStream(pEnsureBuffered);
  }
  
  @Override
  public boolean removeSrc () throws Exception{
    return fCachedSrcContent.removeSrc();
  }
  
}
