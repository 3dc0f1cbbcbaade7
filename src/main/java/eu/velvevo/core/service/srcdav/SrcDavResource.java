/*
 * Webdav resource that wraps the source node it was built from, returned unchanged by getSrcNode.
 */
package eu.velvevo.core.service.srcdav;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.webdav.WebdavResource;

public class SrcDavResource extends WebdavResource {
  protected ISrcNode fSrcNode = null;

  public SrcDavResource( ISrcNode pSrcNode ) {
    fSrcNode = pSrcNode;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

}
