package eu.velvevo.core.service;

import com.velvevo.m.co.univers.IWUnivers;

/**
 * Base des services d'un univers (successeur de com.velvevo.m.co.service.WService) : code, univers,
 * déclaration dans l'univers et cycle de vie vide par défaut.
 */
public abstract class SvcBase implements IService {

  protected String fCode = null;

  protected IWUnivers fUnivers = null;

  /**
   * Fixe l'univers et le code du service puis l'ajoute aux services de l'univers.
   */
  public void declareInUniverse(IWUnivers pUniverse, String pCode) throws Exception {
    // Code and universe are set before wAddService, so the universe already sees them when the
    // service is added.
    fUnivers = pUniverse;
    fCode = pCode;
    pUniverse.wAddService(this);
  }

  @Override
  public String getSvcCode() {
    return fCode;
  }

  @Override
  public IWUnivers getUniverse() {
    return fUnivers;
  }

  @Override
  public void initAndLinkServices() throws Exception {
  }

  @Override
  public void startService() throws Exception {
  }

  @Override
  public void unloadService() throws Exception {
  }

  @Override
  public String toString() {
    // For a service of code "list", gives for example "x.MySvc[list]".
    return getClass().getName() + "[" + fCode + "]";
  }
}
