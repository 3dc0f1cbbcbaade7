/*
 * Builds an SvcSrcDav from a service XML fragment read as SAX events. The root element creates the
 * service, with the dialog class named by dialogClass when present, and declares it in the
 * universe under its code. A child source element is handed to a generic source-system loader, and
 * that system is set on the service when the element ends. Any other tag goes to the base loader,
 * which knows none.
 */
package eu.velvevo.core.service.srcdav;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader du service SvcSrcDav : &lt;service code type dialogClass?&gt; dont l'élément fils &lt;source type&gt;
 * déclare l'espace de sources servi en webdav (par exemple ContentReposSrcSystemLoader : les ateliers d'un
 * dépôt, "/codeAtelier/chemin").
 */
public class SvcSrcDavLoader extends SvcLoaderBase {

  public static final String TAG_SOURCE = "source";

  protected ISrcSystemLoader fSrcSystemLoader = null;

  @Override
  @SuppressWarnings("unchecked")
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // A failure here is published, not thrown, and reading goes on. If it happens before the
    // service is assigned, fCurrentService stays null.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        SvcSrcDav vService = new SvcSrcDav();
        String vDialogClass = pAttributes.getValue("dialogClass");
        if (vDialogClass != null) vService.setDialogClass((Class<ISvcDialog>) Class.forName(vDialogClass));
        fCurrentService = vService;
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
    } else if (pLocalName == TAG_SOURCE) {
      fSrcSystemLoader = SrcSystemFactory.newGenericSourceSystemLoader(fUnivers, fCurrentDocSource);
      // L'élément source et son contenu sont lus par le loader du système de sources.
      fSrcSystemLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_SOURCE && fSrcSystemLoader != null) {
      // With no service, the loaded system is dropped. Clearing fSrcSystemLoader keeps a later
      // source element from reusing it.
      if (fCurrentService != null) ((SvcSrcDav) fCurrentService).setSrcSystem(fSrcSystemLoader.getSrcSystem());
      fSrcSystemLoader = null;
    }
    // Lets the base loader close an inline data value whose element ends here.
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }
}
