package eu.velvevo.core.service;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base des loaders de services : la sous-classe crée le service sur l'élément racine
 * (fCurrentService, déclaré dans fUnivers) et lit ses tags propres ; xNewDonnee() crée les données de
 * service (IServiceData) définies en ligne ou par référence (attribut "href").
 */
public abstract class SvcLoaderBase extends FragmentSaxHandlerBase implements ISvcLoader {

  public static final String TAG_XXX_ATT_HREF = "href";

  protected IWUnivers fUnivers = null;

  protected ISrcNode fCurrentDocSource = null;

  protected SvcBase fCurrentService = null;

  /**
   * Donnée en ligne dont le texte est en cours de lecture (jusqu'à la fin de son élément).
   */
  protected IServiceData fCurrentData = null;

  /**
   * -1 while no inline data is being read.
   */
  protected int fCurrentDataDepth = -1;

  protected StringBuilder fCurrentDataText = null;

  @Override
  public void setUniverse(IWUnivers pUniverse) {
    fUnivers = pUniverse;
  }

  @Override
  public void setSrcNodeResolver(ISrcNode pSrcNode) {
    fCurrentDocSource = pSrcNode;
  }

  /**
   * Aucun tag commun : un tag non traité par la sous-classe est inconnu.
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

  /**
   * Crée la donnée de service de type pAttributes["type"] : par référence si l'attribut "href" est
   * présent, sinon en ligne (la donnée lit elle-même le contenu de l'élément, ou son texte lui est
   * affecté à la fin de l'élément).
   */
  protected IServiceData xNewDonnee(Attributes pAttributes) throws Exception {
    String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
    String vHRef = pAttributes.getValue(TAG_XXX_ATT_HREF);
    IServiceData vResult;
    // An empty href counts as absent, so the data is then defined inline.
    if (vHRef == null || vHRef.length() == 0) {
      try {
        vResult = HSDonneeMgr.hNewDonnee(vType, fCurrentService, fCurrentDocSource);
        // A false result means the data does not read the element itself. Its text is collected
        // here and set at the end of the element.
        if (!vResult.wSetValueParSaxHandler(fCurrentService, this, fCurrentDocSource)) {
          fCurrentData = vResult;
          // The depth is recorded so that only the end of this element, not of a nested one,
          // completes the data.
          fCurrentDataDepth = fDepthTag;
          // The buffer is reused between data elements and emptied for each one.
          if (fCurrentDataText == null) fCurrentDataText = new StringBuilder(256);
          fCurrentDataText.setLength(0);
        }
      } catch (Exception e) {
        throw LogMgr.addMessage(e, "Creating data of type '%s' failed.", vType);
      }
    } else {
      try {
        vResult = HSDonneeMgr.hNewDonneeParRef(vType, fCurrentService, SrcFeaturePaths.findNodeByPath(fCurrentDocSource, vHRef, true));
      } catch (Exception e) {
        throw LogMgr.addMessage(e, "Creating data of type '%s' with external ref '%s' failed.", vType, vHRef);
      }
    }
    return vResult;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Text of nested elements is appended too, while the data element is open.
    if (fCurrentData != null) fCurrentDataText.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (fCurrentData != null && fDepthTag == fCurrentDataDepth) {
      IServiceData vData = fCurrentData;
      // State is cleared before wSetValue, so a failure does not leave the data pending for later
      // elements.
      fCurrentData = null;
      fCurrentDataDepth = -1;
      try {
        vData.wSetValue(fCurrentService, fCurrentDataText.toString(), fCurrentDocSource);
      } catch (Exception e) {
        // A failure is published and loading goes on.
        LogMgr.publishException(e, "Setting the value of a data of type %s failed.", vData.getClass().getName());
      }
    }
  }
}
