/*
 * Service that picks the admin dialog suited to the repository's workspace provider and keeps the
 * system user handed to type migrations, 'migration' unless the loader sets another.
 */
package eu.velvevo.wsp.service.adminwsp;

import eu.velvevo.commons.user.UserSystem;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wspfs.FsWspProvider;
import eu.velvevo.wspfs.service.adminwspfs.SvcAdminWspFsDialog;

public class SvcAdminWsp extends SvcWspBase {
  protected UserSystem fMigrationUser = new UserSystem("migration");//$NON-NLS-1$

  @Override
  public ISvcDialog newDialog() {
    // A folder repository gets the dialog with its own actions (CheckWspOnPath, ChangePaths).
    if (getRepository(null).getWspProvider() instanceof FsWspProvider) return new SvcAdminWspFsDialog(this);
    return new SvcAdminWspDialog(this);
  }

  public UserSystem getMigrationUser() {
    return fMigrationUser;
  }

  /**
   * A null or empty account leaves no migration user, so getMigrationUser then returns null.
   */
  public void setMigrationSystemUser(String pAccount) {
    if(pAccount == null || pAccount.length() == 0) {
      fMigrationUser = null;
    } else {
      fMigrationUser = new UserSystem(pAccount);
    }
  }
}
