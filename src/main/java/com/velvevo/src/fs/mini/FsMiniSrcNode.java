/*
 * Wraps a file-system entry as a node in a tree addressed by logical URIs, keeping its URI and the
 * physical root folder that URIs resolve against. Each node is built by a constructor and then
 * initNode, which must run before the URI is used. Children and lookups go through newNode and
 * newContent, so subclasses can supply their own types, and the root is passed down to every node
 * made. Caller-given paths pass through checkUri, which throws on any '..' segment before the path
 * is used.
 */
package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.relocate.IRelocateAsRootAspect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FsMiniSrcNode extends FsMiniSrcContentCheckCase implements ISrcNode,IRelocateAsRootAspect {
 
  /**
   * Physical folder that logical URIs resolve against; every node made from this one shares it
   * unchanged until relocateAsRoot sets a new one.
   */
  protected File fFileRoot = null;
  
  protected FsMiniSrcNode(String pCanonicalPath) {
    super(pCanonicalPath);
  }
  
  protected FsMiniSrcNode(File pParent, String pPath) {
    super(pParent, pPath);
  }
  
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) {
    if(pDefinition == IRelocateAsRootAspect.TYPE) return this;
    else if(pDefinition == ISrcNode.TYPE) return this;
    return super.getAspect(pDefinition);
  }

  protected FsMiniSrcNode initNode(String pLogicalUri, File pPhysicalFileRoot) {
    fUri = pLogicalUri;
    fFileRoot = pPhysicalFileRoot;
    return this;
  } 
  
  protected FsMiniSrcNode newNode(File pParent, String pPhysicalPath) {
    return new FsMiniSrcNode(pParent, pPhysicalPath);
  }
  

  
  protected FsMiniSrcContent newContent(File pParent, String pPhysicalPath) {
    // Content gets the case check only when it is enabled; otherwise status is read without the
    // extra canonical-path lookup.
    return isCheckCase() ? new FsMiniSrcContentCheckCase(pParent, pPhysicalPath) : new FsMiniSrcContent(pParent, pPhysicalPath);
  }
  
  private static String checkUri(String pUri) {
    if (pUri != null) {
      int vStart = 0;
      for (int i = 0; i <= pUri.length(); i++) {
        // Segments end at '/', the platform separator or the end of the string, and only a segment
        // exactly '..' is rejected, so 'a/../b' throws while 'a/..b' passes; null is returned as
        // is.
        if (i == pUri.length() || pUri.charAt(i) == '/' || pUri.charAt(i) == File.separatorChar) {
          if (i - vStart == 2 && pUri.startsWith("..", vStart)) throw new IllegalArgumentException("Invalid uri : " + pUri);
          vStart = i + 1;
        }
      }
    }
    return pUri;
  }
  
  @Override
  public ISrcNode findNodeChild(String pChildName) {
    checkUri(pChildName);
    // The child path is resolved against this node, and its URI is this node's URI plus '/' and
    // the name.
    String vUri = fUri+"/"+pChildName;
    return newNode(this, pChildName).initNode(vUri, fFileRoot);
  }
  
  @Override
  public ISrcNode findNodeByUri(String pUri) {
    checkUri(pUri);
    // Unlike findNodeChild, the path is resolved against the root, and the URI is kept exactly as
    // given.
    return newNode(fFileRoot, pUri).initNode(pUri, fFileRoot);
  }

  @Override
  public String getSrcName() {
    return getContentName();
  }
    
  @Override
  public String getSrcUri() {
    return fUri;
  }
  
  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    String[] vFiles = list();
    // Returns null when this is not a listable folder. An empty folder gives pListToAppend, or an
    // immutable empty list when none is given.
    if(vFiles == null) return null;
    else if (vFiles.length == 0) return pListToAppend != null ? pListToAppend : Collections.<ISrcNode>emptyList();
    if(pListToAppend == null) pListToAppend=new ArrayList(vFiles.length);
    // One builder is reused: the prefix fUri plus '/' stays and each name is appended, then cut
    // off again at vOffsetParent. For fUri '/docs' the offset is 6 and child 'a' gets '/docs/a'.
    final StringBuilder vSb = new StringBuilder(fUri.length() + 65);
    vSb.append(fUri); vSb.append('/');
    int vOffsetParent = vSb.length();
    for (String vName : vFiles) {
      vSb.append(vName);
      pListToAppend.add(newNode(this, vName).initNode(vSb.toString(), fFileRoot));
      vSb.setLength(vOffsetParent);
    }
    return pListToAppend;
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    checkUri(pUri);
    return newContent(fFileRoot, pUri);
  }
  
  @Override
  public ISrcNode relocateAsRoot() {
    // The new root is this node's own path with an empty URI, so later lookups resolve below it.
    File vFileRoot = new File(getPath());
    return newNode(vFileRoot,"").initNode("", vFileRoot);
  }
}
