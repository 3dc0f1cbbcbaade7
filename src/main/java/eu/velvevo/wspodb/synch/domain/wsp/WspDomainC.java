/*
 * Client-side domain object for one workspace, keyed by its workspace code, with access to the
 * workspace provider's database.
 */
package eu.velvevo.wspodb.synch.domain.wsp;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.synch.client.ICSynchObject;
import eu.velvevo.wspodb.synch.client.ICSynchSessionUpdate;
import eu.velvevo.wspodb.synch.domain.DomainClientAbstract;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.util.List;

public class WspDomainC extends DomainClientAbstract {

  protected OdbWspProvider fWspProvider;
  
  public WspDomainC(String pWspCd, OdbWspProvider pOdbWspProvider) {
    fObjectId = pWspCd;
    fWspProvider = pOdbWspProvider;
  }

  @Override
  public String getTypeName() {
    return "wspDomain";
  }
  
  @Override
  public long getLastServerStamp(ICSynchSessionUpdate pSession) {
    return 0;
  }

  @Override
  public List<ICSynchObject> getObjectsToCommit(ICSynchSessionUpdate pSession) {
    return null;
  }

  @Override
  public void setLastServerStamp(long pNewServerStamp) {
  }
  
  /**
   * Loads a node by scId. The ScIdIndex manager of the thread-local database maps the scId to a
   * record id, whose value is then loaded.
   */
  protected IValueSrcContentId<?> getSrc(String pScId) {
    IDatabase vDb = fWspProvider.getDbDriver().getThreadLocalDatabase();
    IIndexMonoDbMgr<String, ORID> vIdx = vDb.getManager("ScIdIndex");
    return vDb.loadValue(vIdx.get(pScId));
  }

}
