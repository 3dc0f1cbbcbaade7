/*
 * Describes the admin-server service. The constructor derives a core-version range from the
 * running framework version. newDialog hands each request to a new SvcAdminServerDialog bound to
 * this service.
 */
package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

public class SvcAdminServer extends SvcBase {
  /** La version minimale du coeur */
  protected ScVersion fMinCoreVersion = ScVersion.UNDEFINED_VERSION;

  public ScVersion getMinCoreVersion() {
    return fMinCoreVersion;
  }

  /** La version maximale du coeur */
  protected ScVersion fMaxCoreVersion = ScVersion.UNDEFINED_VERSION;

  public ScVersion getMaxCoreVersion() {
    return fMaxCoreVersion;
  }

  /** Constructeur, spécifie les fMinCoreVersion et fMaxCoreVersion */
  public SvcAdminServer() {
    fMinCoreVersion = new ScVersion(ScFramework.getFrameworkVersion());
    fMinCoreVersion.setMinorVersion(-1);
    fMinCoreVersion.lock();
    // The max bound points to the same locked instance as the min bound, so both getters return
    // one object.
    fMaxCoreVersion = fMinCoreVersion;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminServerDialog(this);
  }

}
