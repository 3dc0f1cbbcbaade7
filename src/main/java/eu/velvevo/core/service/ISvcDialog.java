/*
 * A dialog that also exposes the service it belongs to.
 */
package eu.velvevo.core.service;

import eu.velvevo.core.dialog.IDialog;

/**
 * Dialogue d'un service.
 */
public interface ISvcDialog extends IDialog {

  public IService getService();
}
