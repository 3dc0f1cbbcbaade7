package eu.velvevo.wsp.service.gencommit;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

import java.lang.reflect.Constructor;

/**
 * Service de validation (Commit) d'une génération d'un item. Le dialogue ({@link SvcGenCommitDialog}) est abstrait : ce que
 * valider veut dire (commitGen) est propre à chaque déploiement, dont le dialogue est nommé à la déclaration du service
 * (attribut dialog, voir {@link SvcGenCommitLoader}).
 */
public class SvcGenCommit extends SvcWspBase {

  protected Constructor<? extends SvcGenCommitDialog> fDialogConstructor = null;

  public void setDialogClass(Class<? extends SvcGenCommitDialog> pClass) throws Exception {
    // The dialog class needs a public constructor taking exactly SvcWspBase. Otherwise
    // getConstructor fails here, when the service is set up.
    fDialogConstructor = pClass.getConstructor(SvcWspBase.class);
  }

  @Override
  public ISvcDialog newDialog() {
    try {
      // Constructor failures are rethrown unchecked. Called before setDialogClass, the null
      // constructor fails the same way.
      return fDialogConstructor.newInstance(this);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
