/*
 * Extends the service XML loader so that a codeServiceRepository element sets the repository
 * service code on the service being loaded. Every other element is passed to the base loader.
 */
package eu.velvevo.wsp.service;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public abstract class SvcWspBaseLoader extends SvcLoaderBase {
  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      ((SvcWspBase)fCurrentService).setCodeServiceRepository(xNewDonnee(pAttributes));
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
