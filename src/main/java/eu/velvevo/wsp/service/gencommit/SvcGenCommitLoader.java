package eu.velvevo.wsp.service.gencommit;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Chargeur du service {@link SvcGenCommit} : &lt;service code type dialog="classe du dialogue"&gt; (une sous-classe de
 * {@link SvcGenCommitDialog} avec un constructeur (SvcWspBase)), avec le tag codeServiceRepository.
 */
public class SvcGenCommitLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcGenCommit vService = new SvcGenCommit();
        // Class.forName throws if the dialog attribute is missing or names an unknown class, and
        // asSubclass throws if the class is not a SvcGenCommitDialog. Either way the catch below
        // logs it and the service is not declared.
        vService.setDialogClass(Class.forName(pAttributes.getValue("dialog")).asSubclass(SvcGenCommitDialog.class));
        fCurrentService = vService;
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        // The failure is only logged. The method still returns true, so the rest of the document
        // keeps loading.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
