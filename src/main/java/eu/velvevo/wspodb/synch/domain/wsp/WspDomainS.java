/*
 * Server-side domain object for one workspace, keyed by its workspace code. It uses the same
 * wspDomain element name as the client side, and for any stamp and sub-domain list it returns null
 * updates.
 */
package eu.velvevo.wspodb.synch.domain.wsp;

import eu.velvevo.wspodb.synch.domain.DomainServerAbstract;
import eu.velvevo.wspodb.synch.server.ISSynchDomain;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.util.List;

public class WspDomainS extends DomainServerAbstract {

  protected OdbWspProvider fWspProvider;
  
  public WspDomainS(String pWspCd, OdbWspProvider pOdbWspProvider) {
    fObjectId = pWspCd;
    fWspProvider = pOdbWspProvider;
  }

  @Override
  public String getTypeName() {
    return "wspDomain";
  }

  @Override
  public ISSynchDomain.IUpdatesToClient getNewUpdatesToClient(long pLastServerStamp, List<ISSynchDomain> pSubDomains) {
    return null;
  }

}
