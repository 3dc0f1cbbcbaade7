/*
 * Produces a node's content with its local item links rewritten to public ids, and caches the
 * result. getCachedContent keeps a weak reference to the computed blob and the tree's
 * last-modification timestamp in a caller-supplied ICachableContent, recomputing when the
 * reference is cleared or the timestamp no longer matches. LinksRenamingPlan gives the workspace's
 * renaming pass the mapping from local refs to ids.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RenamedContentBuilder {
  
  /**
   * A local ref found in the links maps to a source id built from the linked record's public id;
   * refs not found, or whose link is unresolved, are returned unchanged. isInPlan is true for any
   * listed ref, even an unresolved one.
   */
  public static class LinksRenamingPlan extends HRenamingPlan {
    protected ValueItemLinks fLinks;
    
    public LinksRenamingPlan(ValueItemLinks pLinks) {
      fLinks = pLinks;
    }
    
    @Override
    public String getNewRefUri(String pOldRefUri) {
      int vIdx = fLinks.indexOfLocalRef(pOldRefUri, 0);
      if(vIdx>=0) {
        IRecordStruct<IValueSrcContentId<?>> vRec = fLinks.get(vIdx).getLinked();
        if(vRec!=null) return SrcFeatureIds.buildSrcIdFromIdValue(vRec.getValue().getPublicScId());
      }
      return pOldRefUri;
    }
    
    @Override
    public boolean isInPlan(String pRefUri) {
      return fLinks.indexOfLocalRef(pRefUri, 0) >= 0;
    }
  }
  
  /**
   * The timestamp also encodes state: -2 means a computation is in progress, -1 means the last
   * computation failed, and other values are the tree timestamp the cached blob was built from.
   */
  public interface ICachableContent {
    Reference<IBlob> getCacheContent();
    void setCacheContent(Reference<IBlob> pCacheContent);
    long getCacheLastTimestamp();
    void setCacheLastTimestamp(long pCacheLastTimestamp);
  }
  
  public static IBlob getCachedContent(ICachableContent pContent, OdbWspSrcNodeAbstract pSrc, StatelessSrcNode pStatelessSrc, boolean pCheckFlagNeedRenameStream) {
    // Locking on pContent serialises callers for the same content. Because the lock is reentrant,
    // a nested call on the same thread during a computation sees -2 and gets null.
    synchronized(pContent) {
      if(pContent.getCacheLastTimestamp()==-2) return null;
      Reference<IBlob> vRefBlob = pContent.getCacheContent();
      IBlob vCacheContent = vRefBlob == null ? null : vRefBlob.get();
      IValueSrcContent<?> vSrcContentBody = pStatelessSrc.getDefaultContentBody();
      // Without a content body, the cache is cleared and null is returned.
      if(vSrcContentBody.getContent() == null) {
        pContent.setCacheContent(null);
        return null;
      }
      long vTimestamp = pStatelessSrc.getTreeLastModif();
      // Recompute when the blob was collected, after a failure (-1), or when the tree changed. For
      // example, a blob cached at 1000 is rebuilt once the tree reports 1005.
      if(vCacheContent == null || pContent.getCacheLastTimestamp() < 0 || vTimestamp != pContent.getCacheLastTimestamp()) {
        // Calculer content par rapport aux liens
        ValueItemLinks vLinks = vSrcContentBody.getExtension(WspOdbTypes.ITEM_LINKS);
        // Pas de liens, ou renommage du flux non requis : rien à recalculer
        if(vLinks == null || (pCheckFlagNeedRenameStream && !vLinks.isNeedRenameStream())) return null;
        try {
          pContent.setCacheLastTimestamp(-2); // -2 : calcul en cours, un get pendant ce calcul retourne null
          // When links exist but the list is empty, the raw body content itself is cached, with no
          // renaming pass.
          if(vLinks != null && vLinks.size()>0) {
            IHRenamingPlan vPlan = new RenamedContentBuilder.LinksRenamingPlan(vLinks);
            IHWorkspace vWsp = pSrc.getWspDefinition().getWspProvider().getRepository().getWsp(pSrc.getWspDefinition().getWspCode(), true);
            IByteStream vByteStream = vWsp.applyRenamingPlanOnStream(vPlan, pSrc);
            if(vByteStream != null) {
              vCacheContent = vByteStream.transformAsBlob(); // IMPORTANT : garder un hard ref sur le contenu sinon risque que le gc l'attrape entre le set et le return de la méthode
              pContent.setCacheContent(new WeakReference<IBlob>(vCacheContent));
            } else {
              pContent.setCacheContent(null);
            }
          } else {
            vCacheContent = vSrcContentBody.getContent();
            pContent.setCacheContent(new WeakReference<IBlob>(vCacheContent));
          }
          pContent.setCacheLastTimestamp(vTimestamp);
        } catch(Exception e) {
          // -1 forces the next call to recompute instead of reusing a stale or missing blob.
          pContent.setCacheLastTimestamp(-1);
          throw TunneledException.wrap(e);
        }
      }
      return vCacheContent;
    }
  }
  
}
