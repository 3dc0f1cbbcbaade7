/*
 * Variable-edit service that adds output page data, set by the loader and read by its dialog, and
 * creates HSDialogEditVar dialogs.
 */
package com.velvevo.m.co.service.editvar;

import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

public class WServiceEditVar extends WService {
  protected IWSDonnee fPageSortie = IWSDonnee.NULL;

  private static final long serialVersionUID = 7216881866037935488L;

  public final IWSDonnee hGetPageSortie() {
    return fPageSortie;
  }

  public final IWSDialog hNewDialog() {
    return new HSDialogEditVar(this);
  }

  public final void xSetPageSortie(IWSDonnee pPageSortie) {
    fPageSortie = pPageSortie;
  }
}
