/*
 * Ping service that exposes the core version bounds a client is checked against, and creates a new
 * SvcPingDialog on each newDialog call.
 */
package eu.velvevo.core.service.ping;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

public class SvcPing extends SvcBase {

  protected ScVersion fMinCoreVersion = ScVersion.UNDEFINED_VERSION;
  protected ScVersion fMaxCoreVersion = ScVersion.UNDEFINED_VERSION;

  public ScVersion getMinCoreVersion() {
    return fMinCoreVersion;
  }

  public ScVersion getMaxCoreVersion() {
    return fMaxCoreVersion;
  }

  public SvcPing() {
    // The minimum is the running framework version with its minor part set to -1 and then locked,
    // and the maximum refers to that same object.
    this.fMinCoreVersion = new ScVersion( ScFramework.getFrameworkVersion() );
    this.fMinCoreVersion.setMinorVersion( -1 );
    fMinCoreVersion.lock();
    fMaxCoreVersion = fMinCoreVersion;
  }

  public ISvcDialog newDialog() {
    return new SvcPingDialog( this );
  }

}
