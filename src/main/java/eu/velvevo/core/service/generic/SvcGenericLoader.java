package eu.velvevo.core.service.generic;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcGenericLoader extends SvcLoaderBase {

  public static final String TAG_DIALOGRESULT = "dialogResult";

  public static final String TAG_ATTRIBUTE = "attribute";
  public static final String TAG_ATTRIBUTE_ATT_CODE = "code";

  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;

    // Only the root element creates the service. Every nested tag acts on the service created
    // here.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // Without a code attribute, nothing is created and the problem is only logged.
      if (vCode != null) {
        try {
          fCurrentService = new SvcGeneric();
          fCurrentService.declareInUniverse(fUnivers, vCode);
        } catch (Exception e) {
          // A failed declaration is logged and parsing goes on, because vResult stays true.
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        LogMgr.publishException("Un tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    }

    // déclaration éventuelle d'un résultat pour le dialogue.
    else if (TAG_DIALOGRESULT == pLocalName)
      ((SvcGeneric)fCurrentService).setDialgResult(xNewDonnee(pAttributes));
    else if (TAG_ATTRIBUTE == pLocalName)
      // ajout des attributs de service
      // les attributs ne sont pas modifiables => accès principalement en lecture depuis le dialogue
      ((SvcGeneric)fCurrentService).addSvcAttribute(pAttributes.getValue(TAG_ATTRIBUTE_ATT_CODE), xNewDonnee(pAttributes));
    else vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);

    // sauf erreur fatale, on continue de parcourir le fichier XML,
    // meme si la déclaration du service n'est pas valide.
    return vResult;
  }
}
