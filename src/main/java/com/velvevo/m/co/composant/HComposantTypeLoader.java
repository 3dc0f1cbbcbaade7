package com.velvevo.m.co.composant;

import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base des lecteurs de la définition d'un type de composant (classe de lecteur déclarée par la classe
 * de composant de l'univers) : le type à remplir (hSetCompType) est lu sur l'élément racine de nom
 * fTagRoot et ses enfants ; une sous-classe lit les éléments qui lui sont propres et crée ses données
 * (xNewDonnee : attribut "type" = classe de la donnée, "href" = valeur par référence, "mime").
 */
public abstract class HComposantTypeLoader extends HExtraitSaxHandler implements IHComposantTypeLoader {

  public static final String TAG_DONNEE_ATT_TYPE = "type";

  public static final String TAG_DONNEE_ATT_HREF = "href";

  public static final String TAG_DONNEE_ATT_MIME = "mime";

  protected IHComposantType fCurrentCompType = null;

  protected HContextDonnee fContextDonnee = null;

  /** Donnée en ligne dont le texte est en cours de lecture (jusqu'à la fin de son élément). */
  protected IAgentData fCurrentDonnee = null;

  /**
   * -1 while no inline datum is being read.
   */
  protected int fCurrentDonneeDepth = -1;

  protected StringBuilder fCurrentDonneeText = null;

  /**
   * @param pTagRoot nom de l'élément racine de la définition.
   */
  public HComposantTypeLoader(String pTagRoot) {
    hSetTagRoot(pTagRoot);
  }

  public void hSetCompType(IHComposantType pCompType) {
    fCurrentCompType = pCompType;
  }

  public void hSetContextDonnee(HContextDonnee pContextDonnee) {
    fContextDonnee = pContextDonnee;
  }

  /**
   * La classe des types de composant lus par ce lecteur (quand la classe de composant n'en déclare
   * pas).
   */
  public abstract Class xGetClassComposantType();

  /**
   * L'élément racine est celui du type déjà créé ; les autres éléments ne sont pas traités ici.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return pLocalName.equals(fTagRoot);
  }

  /**
   * Crée la donnée de type pAttributes["type"] (classe IAgentData, constructeur sans argument) : par
   * référence si l'attribut "href" est présent, sinon en ligne (la donnée lit elle-même le contenu de
   * l'élément, ou son texte lui est affecté à la fin de l'élément).
   */
  protected IAgentData xNewDonnee(Attributes pAttributes) throws Exception {
    String vType = pAttributes.getValue(TAG_DONNEE_ATT_TYPE);
    String vHRef = pAttributes.getValue(TAG_DONNEE_ATT_HREF);
    String vMime = pAttributes.getValue(TAG_DONNEE_ATT_MIME);
    IAgentData vResult;
    try {
      // These checks run inside the try, so their message also gets the type and component type
      // appended.
      if (vType == null || vType.length() == 0) throw HLogMgr.hNewException("Le type de la donnée est manquant.");
      Class vClass = Class.forName(vType);
      // Checked before instantiation, so an unrelated class is never constructed.
      if (!IAgentData.class.isAssignableFrom(vClass)) throw HLogMgr.hNewException("La classe '" + vType + "' n'est pas une donnée de composant (IAgentData).");
      vResult = (IAgentData) vClass.getDeclaredConstructor().newInstance();
      if (vMime != null) vResult.wSetMime(vMime);
      // An empty href counts as absent, and the datum is read inline.
      if (vHRef != null && vHRef.length() > 0) {
        vResult.wSetValueParRef(fCurrentCompType, fContextDonnee.hGetDocSource().hFindSourceFromFile(vHRef));
      } else if (!vResult.wSetValueParSaxHandler(fCurrentCompType, this, fContextDonnee)) {
        fCurrentDonnee = vResult;
        // The depth marks the datum's own element. Only the end at that depth closes the capture,
        // so text inside nested elements is collected too.
        fCurrentDonneeDepth = fDepthTag;
        // The buffer is reused from one datum to the next and emptied each time.
        if (fCurrentDonneeText == null) fCurrentDonneeText = new StringBuilder(256);
        fCurrentDonneeText.setLength(0);
      }
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + vType + "' au composant type " + fCurrentCompType + ".");
    }
    return vResult;
  }

  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // SAX may deliver an element's text in several chunks, so the text is appended rather than
    // assigned.
    if (fCurrentDonnee != null) fCurrentDonneeText.append(pCh, pStart, pLength);
  }

  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (fCurrentDonnee != null && fDepthTag == fCurrentDonneeDepth) {
      IAgentData vDonnee = fCurrentDonnee;
      // Cleared before wSetValue, so a failure there does not leave the capture running.
      fCurrentDonnee = null;
      fCurrentDonneeDepth = -1;
      try {
        vDonnee.wSetValue(fCurrentCompType, fCurrentDonneeText.toString(), fContextDonnee);
      } catch (Exception e) {
        // A value failure is published and reading goes on with the following elements.
        HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type " + vDonnee.getClass().getName());
      }
    }
  }
}
