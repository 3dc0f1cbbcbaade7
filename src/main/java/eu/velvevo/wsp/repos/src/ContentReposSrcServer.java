/*
 * Source server that exposes a repository's workspaces under one URI tree. The empty URI yields a
 * folder named repos that lists every workspace code from the provider. A URI starting with /code
 * reaches that workspace, and any remaining path is resolved inside it. The resulting node is
 * replaced by its content facet when its item type defines one. The repository is resolved lazily
 * from the owning universe, using the service code set by the loader.
 */
package eu.velvevo.wsp.repos.src;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcContentFolderBase;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.system.SrcSystemBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;

public class ContentReposSrcServer extends SrcSystemBase implements ISrcServer {

  /**
   * Service code read from configuration by ContentReposSrcSystemLoader; it must name an
   * IRepositoryHandler service in the owner universe.
   */
  protected String fCdServiceRepos = null;
  protected IRepository fRepository = null;


  @Override
  public ISrcContent findContentByUri(String pUri){
    // The empty URI is the root; its children are listed from the provider on each call, not
    // cached.
    if(pUri.length() == 0){
      final IWspProvider vWspProvider = getRepository().getWspProvider();
      return new SrcContentFolderBase() {

        @Override
        public String getContentName(){
          return "repos";
        }

        @Override
        public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren){

          if(pListToAppend == null){
            pListToAppend = new ArrayList<String>();
          }
          for(IWspDefinition vWspDefinition : vWspProvider){
            pListToAppend.add(vWspDefinition.getWspCode());
          }
          return pListToAppend;
        }
      };
    }
    // Example: for /ws1/a/b the slash search starts at index 1 and finds 4, giving code ws1 and
    // inner path /a/b; for /ws1 no further slash exists, so the code is ws1 and the inner path is
    // empty.
    int vNexSlash = pUri.indexOf('/', 1);
    String vWspCd = vNexSlash > 0 ? pUri.substring(1, vNexSlash) : pUri.substring(1);
    // An absent workspace maps to the NULL node rather than an exception.
    IHWorkspace vWsp = getRepository().getWsp(vWspCd, true);
    if(vWsp == null){
      return ISrcNode.NULL;
    }
    ISrcNode vResult = vWsp.findNodeByUri(vNexSlash < 0 ? "" : pUri.substring(vNexSlash));
    // If the node's item type has a contentFacet module that is a facet, the facet view replaces
    // the raw node, and checked exceptions from it are rethrown wrapped as unchecked.
    IItemType vItemType = vResult.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
    if(vItemType != null){
      IHModule vModule = vItemType.getModule("contentFacet");
      if(vModule != null && (vModule instanceof IFacet)){
        try{
          vResult = ((IFacet)vModule).getFacet((IWspSrc)vResult, null, null);
        }catch(Exception e){
          throw TunneledException.wrap(e);
        }
      }
    }
    return vResult;
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition){
    // Only the ISrcServer aspect is answered, with this server; any other definition gets null.
    if(pDefinition == ISrcServer.TYPE){
      return this;
    }
    return null;
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception{
    // Browsing starts from a front-end node at the empty URI, which is the repos folder.
    return new SrcNodeFrontEnd(this, "");
  }

  @Override
  public void publishDefinition(ContentHandler pHandler) throws Exception{
    // C pas fini
    throw new Exception("publishDefinition() not implemented");
  }

  /**
   * Synchronized so that concurrent first calls resolve the repository once. A missing service, or
   * one of the wrong type, throws and leaves the field null, so the next call tries again.
   */
  protected synchronized IRepository getRepository(){
    if(fRepository == null){
      IService vService = ((IWUnivers)fOwner).getService(fCdServiceRepos);
      if(vService == null){
        throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas déclaré.");
      }
      if(! (vService instanceof IRepositoryHandler)){
        throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas du type '"
            + IRepositoryHandler.class.getName() + "'.");
      }
      fRepository = ((IRepositoryHandler)vService).getRepository();
    }
    return fRepository;
  }

}
