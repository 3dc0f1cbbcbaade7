/*
 * Dialog of the variable-edit service. The default Editer action runs the base dialog. The Enreg
 * action resolves the variable named in the first parameter, finds the service that manages that
 * variable and hands over to a new dialog of that service. After execution, xPostExecute stores
 * the output page computed from the service's page data, along with the variable component that
 * the parameter references.
 */
package com.velvevo.m.co.service.editvar;

import com.velvevo.m.co.composant.variable.WComposantVariable;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;

public class HSDialogEditVar extends HSDialog {
  public static final String CDACTION_EDITER = "Editer";
  public static final String CDACTION_ENREG = "Enreg";
  
  private String fPageResultat = null;
  private WComposantVariable fComposantVariable = null; 

  public HSDialogEditVar(IWService pService) {
    super(pService);
  }

  public WComposantVariable hGetComposantVariable() {
    return fComposantVariable;
  }

  public final Object hGetPageResultat() {
    return fPageResultat;
  }

  protected final String wGetDefaultCdAction() {
    return CDACTION_EDITER;
  }
  
  protected final IHDialog xExecute() throws Exception {
    IHDialog vResult=this;
    // fParam1 must have the form "urnvariable,value". An index of -1 (no comma) or 0 (empty URN)
    // is rejected. Example: "p/age,42" yields the URN "p/age".
    if (hGetCdAction().equals(CDACTION_ENREG)) {
      // Code et valeur de la variable
      String vUrnVariable=null;
      String vCdServiceGestion=null;
      int vIdx = fParam1.indexOf(',');
      if (vIdx<=0) {
        throw HLogMgr.hNewException("Aucune urn de variable dans le paraml '"+fParam1+"' n'est définie (format : 'urnvariable,valeurvariable').");
      } else {
        vUrnVariable = fParam1.substring(0, vIdx);
        try {
          // If the lookup fails, or the component is not a WComposantVariable, the exception is
          // rethrown with the URN and the parameter added to its message.
          WComposantVariable vComp = (WComposantVariable) fService.hGetUnivers().hGetContenuMgr().hGetComposantParRef(fService.hGetPrescription(), vUrnVariable);
          vCdServiceGestion=vComp.hGetCodeServiceGestion().hGetValue(this, fService, null);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "L'urn d'accès à la variable '"+vUrnVariable+"' issu du param '"+fParam1+"' dans la prescription "+fService.hGetPrescription()+" est incorrecte ou ne pointe pas sur un composant de type 'Variable'.");
        }
      }
      
      // Le service de gestion de cette variable
      IWService vService=fService.hGetPrescription().hGetService(vCdServiceGestion);
      // The managing service is looked up in the prescription first, then at universe level.
      if (vService==null) {
        // Essai au niveau univers
        vService=hGetUnivers().hGetService(vCdServiceGestion);
      }
      
      // Récupération du service
      if (vService==null) {
        throw HLogMgr.hNewException("Le service '"+vCdServiceGestion+"' de gestion de la variable de code '"+vUrnVariable+"' n'existe pas.");
      } else {
        // Préparation du dialog du service
        vResult=vService.hNewDialog(this);
        vResult.hSetCdAction(HSDialogEditVar.CDACTION_ENREG);
        vResult.hSetParam(fParam1);
      }
      
    } else {
      vResult=super.xExecute();
    }
    return vResult;
  }

  protected IHDialog xPostExecute() throws Exception {
    // Casts the service to WServiceEditVar. Here fParam1 is used whole as the component reference.
    fPageResultat=((WServiceEditVar)fService).hGetPageSortie().hGetValue(this, fService, null);
    fComposantVariable=(WComposantVariable) fService.hGetUnivers().hGetContenuMgr().hGetComposantParRef(fService.hGetPrescription(), fParam1);
    return this;
  }
}
