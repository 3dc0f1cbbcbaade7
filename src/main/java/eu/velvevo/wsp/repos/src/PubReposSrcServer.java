/*
 * Source server that works like ContentReposSrcServer but over each workspace's generation folder.
 * The empty URI gives a repos folder listing the workspace codes. A /code path is resolved against
 * that workspace definition's generation root, without loading the workspace or applying facets.
 */
package eu.velvevo.wsp.repos.src;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcContentFolderBase;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
import com.velvevo.src.system.SrcSystemBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;

public class PubReposSrcServer extends SrcSystemBase implements ISrcServer {

  protected String fCdServiceRepos = null;
  protected IRepository fRepository = null;


  @Override
  public ISrcContent findContentByUri(String pUri) {
    // Unlike the content server, the provider is fetched before the empty-URI check, so a
    // misconfigured service fails even for the root.
    final IWspProvider vWspProvider = getRepository().getWspProvider();

    if (pUri.length() == 0) {
      return new SrcContentFolderBase() {

        @Override
        public String getContentName(){
          return "repos";
        }

        @Override
        public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren){

          if (pListToAppend == null) pListToAppend = new ArrayList<String>();
          for (IWspDefinition vWspDefinition : vWspProvider) {
            pListToAppend.add(vWspDefinition.getWspCode());
          }
          return pListToAppend;
        }
      };
    }

    // Same split as the content server: /ws1/out gives code ws1 and inner path /out, while /ws1
    // alone gives an empty inner path.
    int vNexSlash = pUri.indexOf('/', 1);
    String vWspCd = vNexSlash > 0 ? pUri.substring(1, vNexSlash) : pUri.substring(1);

    // The code is looked up only among the provider's definitions, and an unknown code maps to the
    // NULL node.
    IWspDefinition vWspDef = vWspProvider.getWspDefinition(vWspCd);
    if (vWspDef == null){
      return ISrcNode.NULL;
    }

    // The path is resolved in the generation root, not in the content root.
    return vWspDef.getSrcRootGen().findNodeByUri(vNexSlash < 0 ? "" : pUri.substring(vNexSlash));
  }

  @Override
  public Object getAspect(ISrcAspectDef pDefinition){
    if (pDefinition == ISrcServer.TYPE) return this;
    return null;
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception{
    return new SrcNodeFrontEndRestrictRights(this, "", 3);
  }

  @Override
  public void publishDefinition(ContentHandler pHandler) throws Exception{
    // C pas fini
    throw new Exception("publishDefinition() not implemented");
  }

  /**
   * Same lazy, synchronized resolution as the content server: a failure throws and leaves the
   * field null, so a later call retries.
   */
  protected synchronized IRepository getRepository() {
    if (fRepository == null){
      IService vService = ((IWUnivers)fOwner).getService(fCdServiceRepos);
      if (vService == null){
        throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas déclaré.");
      }
      if (! (vService instanceof IRepositoryHandler)){
        throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas du type '" + IRepositoryHandler.class.getName() + "'.");
      }
      fRepository = ((IRepositoryHandler)vService).getRepository();
    }
    return fRepository;
  }

}
