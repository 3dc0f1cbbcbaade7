package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Resource;

/**
 * Une implémentation d'une ressource ANT basée sur un {@link ISrcNode}.<br>
 * Cette implémentation peut être utilisée à la fois pour les {@link org.apache.tools.ant.types.ResourceCollection} et la tags qui utilise
 * des {@link Resource}.
 */
public class AntResourceSrcNode extends Resource {

  /**
   * L'id de la ressource parent directe de cette ressource.
   */
  protected String fFromId;
  
  /**
   * Le path de la ressource parent directe de cette ressource.
   */
  protected String fPath;
  
  /**
   * Le noeud source contenant les informations de cette ressource.
   */
  protected ISrcNode fSrcNode;

  /**
   * Uri de la collection contenant toutes les ressources dont fait parti cette resource.
   */
  protected String fUriCollectionRoot = "";

  /**
   * No-arg form for Ant's own instantiation; the node then comes from a reference, setSrcNode, or
   * fromId plus path, and is resolved by getSrcNode.
   */
  public AntResourceSrcNode() {
    super();
  }

  /**
   * @param pSrcNode
   */
  public AntResourceSrcNode(ISrcNode pSrcNode) {
    super();
    initSrcNode(pSrcNode);
  }
  
  /**
   * @param pUriRoot
   * @param pSrcNode
   */
  public AntResourceSrcNode(String pUriRoot, ISrcNode pSrcNode) {
    super();
    initSrcNode(pUriRoot, pSrcNode);
  }

  /**
   * @return L'id de la ressource parent à partir de laquelle cette ressource a été construite.
   */
  public String getFromId() {
    return fFromId;
  }

  
  /**
   * @param pFromId
   */
  public void setFromId(String pFromId) {
    fFromId = pFromId;
  }

  
  /**
   * @return Le path à partir de la ressource parent à partir de laquelle cette ressource a été construite.
   */
  public String getPath() {
    return fPath;
  }

  
  /**
   * @param pPath
   */
  public void setPath(String pPath) {
    fPath = pPath;
  }
  
  /**
   * Calcule le {@link ISrcNode} pointé par cette ressource.
   * Si c'est une ref, g {@link #getCheckedRef()}.getSrcNode(), Si FromId, va cherher la ressource id et le path
   * Sinon, retourne simplement le srcNode
   */
  public ISrcNode getSrcNode() {
    // A reference delegates the whole lookup to the referenced resource, which must itself be an
    // AntResourceSrcNode.
    if (isReference()) {
      return ((AntResourceSrcNode)getCheckedRef()).getSrcNode();
    } else if (fSrcNode != null) {
      return fSrcNode;
    } else {
      if (fFromId != null) {
        // fromId must name a project reference that is an AntResourceSrcNode; a missing reference
        // fails the build.
        AntResourceSrcNode vFrom = (AntResourceSrcNode)getProject().getReference(fFromId);
        if (vFrom == null) {
          throw new BuildException("Reference Id not found: " + fFromId);
        }
        ISrcNode vNode = vFrom.getSrcNode();
        // Without a path the parent's node itself is returned.
        if (fPath == null) {
          return vNode;
        } else {
          try {
            // The path is resolved relative to the parent node; the last argument is true only
            // when the parent is a file (status 1).
            return SrcFeaturePaths.findNodeByPath(vFrom.getSrcNode(), fPath, vNode.getContentStatus() == 1);
          } catch(Exception e) {
            throw new BuildException("Resolve path '"+ fPath + "'failed from : " +fFromId, e);
          }
        }
      } else {
        // Neither a node nor fromId is set, so there is nothing to resolve.
        throw new BuildException("SrcNode not specified.");
      }
    }   
  }

  /**
   * Initialise cette ressource avec le {@link ISrcNode}.
   *
   * @param pSrcNode
   * @throws BuildException
   */
  protected void initSrcNode(ISrcNode pSrcNode) throws BuildException {
    initSrcNode("", pSrcNode);
  }
  
  protected void initSrcNode(String pUriRoot, ISrcNode pSrcNode) throws BuildException {
    // The root must be stored before naming, because the name is cut from the URI using its
    // length.
    fUriCollectionRoot = pUriRoot;
    setSrcNode(pSrcNode);
    try {
      int vSt = pSrcNode.getContentStatus();
      // A node with an empty URI is named by its content name instead.
      if (pSrcNode.getSrcUri().length() == 0) {
        setName(getSrcNode().getContentName());
      } else {        
        // The name is the URI relative to the collection root, without the separator: root "/lib"
        // and URI "/lib/a/b.xml" give "a/b.xml".
        setName(getSrcNode().getSrcUri().substring(fUriCollectionRoot.length()+1));
      }
      // -1 : inexistant, 1 : fichier, 2 : répertoire
      setExists(vSt != -1);
      setLastModified(pSrcNode.getLastModif());
      setDirectory(vSt == 2);
      // Size is only set for files (status 1).
      if (vSt == 1) {
        setSize(pSrcNode.getContentSize());
      }
    } catch(Exception e) {
      throw new BuildException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }
  
  /* (non-Javadoc)
   * @see java.lang.Iterable#iterator()
   */
  @SuppressWarnings("unchecked")
  public Iterator iterator() {
    // Non-directories use Ant's default iteration over this single resource.
    if (!isDirectory()) {
      return super.iterator();
    }
    try {
      final SrcIteratorNode<ISrcNode> vSrcIt = new SrcIteratorNode<ISrcNode>(getSrcNode());
      // Children keep the same collection root, so their names stay relative to it.
      final String vUriRoot = fUriCollectionRoot;
      return new IteratorBufferedNextBase<AntResourceSrcNode>() {
        @Override
        public boolean hasNext() {
          // A node already fetched and not yet consumed is reported without advancing the walker.
          if (fNext != null) {
            return true;
          }
          try {
            ISrcNode vNext = vSrcIt.nextNode();
            // A null from the walker ends the iteration.
            fNext = vNext != null ? new AntResourceSrcNode(vUriRoot, vNext) : null;
          } catch(Exception e) {
            // hasNext cannot declare checked exceptions, so they are tunneled unchecked.
            throw TunneledException.wrap(e);
          }
          return fNext != null;
        }
      };
    } catch(Exception e) {
      throw new BuildException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }
  
  /* (non-Javadoc)
   * @see org.apache.tools.ant.types.Resource#getInputStream()
   */
  public InputStream getInputStream() throws IOException {
    try {
      return getSrcNode().newInputStream(true);
    } catch (Exception e) {
      // Any failure, including an unresolved node, surfaces as an IOException carrying the
      // formatted message.
      throw new IOException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }
  
  public OutputStream getOutputStream() throws IOException {
    try {
      return getSrcNode().newOutputStream(true);
    } catch (Exception e) {
      throw new IOException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Resolves the node first, so it can throw BuildException when no node can be found.
    return getSrcNode().getSrcUri();
  }
  
  protected void setSrcNode(ISrcNode srcNode) {
    fSrcNode = srcNode;
  }
}
