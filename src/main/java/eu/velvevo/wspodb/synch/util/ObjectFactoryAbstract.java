/*
 * Base for synch object factories: initFactory stores the engine and the repository's workspace
 * provider, adapted to OdbWspProvider, which the protected getters then return to subclasses.
 */
package eu.velvevo.wspodb.synch.util;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.wspodb.synch.ISynchEngine;
import eu.velvevo.wspodb.synch.ISynchObjectFactory;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

public abstract class ObjectFactoryAbstract implements ISynchObjectFactory {
  protected ISynchEngine fSynchEngine;
  private OdbWspProvider fOdbWspProvider;

  @Override
  public void initFactory(ISynchEngine pEngine) {
    fSynchEngine = pEngine;
    // Until initFactory has run both fields are null, so getDbDriver throws a
    // NullPointerException.
    fOdbWspProvider = fSynchEngine.getRepository().getWspProvider().getAdapted(OdbWspProvider.class);
  }

  protected OdbWspProvider getOdbWspProvider() {
    return fOdbWspProvider;
  }

  protected IDbDriver getDbDriver() {
    return fOdbWspProvider.getDbDriver();
  }
}
