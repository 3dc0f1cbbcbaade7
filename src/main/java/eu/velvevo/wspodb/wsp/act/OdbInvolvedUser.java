/*
 * Wraps one involved-user record of an annotation: reads go straight to the wrapped record, and
 * setUserResponsibilities runs inside a transaction on the thread-local database. The account is
 * kept at construction so that, whenever the wrapped record is null, it is looked up again through
 * the owning annotation before use.
 */
package eu.velvevo.wspodb.wsp.act;

import com.velvevo.src.feature.responsibility.IInvolvedUser;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;

public class OdbInvolvedUser implements IInvolvedUser {

  protected OdbWspSrcAnnot fOwner;
  protected IInvolvedUser fSub;
  private String fAccount;
  
  public OdbInvolvedUser(OdbWspSrcAnnot pOwner, IInvolvedUser pSub) {
    fSub = pSub;
    // Cached so loadSub can find the record again by account; it stays null when no record is
    // given.
    fAccount = pSub != null ? pSub.getInvolvedAccount() : null;
    fOwner = pOwner;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String[] getUserResponsibilities() {
    if(fSub == null) loadSub();
    return fSub.getUserResponsibilities();
  }

  @Override
  public String getInvolvedAccount() {
    if(fSub == null) loadSub();
    return fSub.getInvolvedAccount();
  }

  @Override
  public void setUserResponsibilities(String... pResps) {
    // Begins a transaction and runs the change through an optimistic update. Any Throwable rolls
    // back and is rethrown wrapped, so commit is reached only on success.
    IDatabase vDb = fOwner.getWspDefinition().getDbDriver().getThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          if(fSub == null) loadSub();
          fSub.setUserResponsibilities(pResps);
        }
      }.run();      
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }     
    vDb.commit();
  }
  
  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    if(fSub == null) loadSub();
    fSub.writeJson(pJson);
  }
  
  protected void loadSub() {
    // Lookup goes through the owner with the workspace-owner check forced on (true).
    fSub = fOwner.getStatelessAnnot(true).getInvolvedUser(fAccount);
  }
}
