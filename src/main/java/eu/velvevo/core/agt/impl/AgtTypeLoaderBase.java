package eu.velvevo.core.agt.impl;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.LoadOnlyRootDefSaxException;
import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.WDonneeFixe;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.agent.AgtTypeBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Lecteur d'un élément d'une feuille de comportement qui définit un type d'agent (successeur de
 * HComposantTypeLoader). La classe du lecteur est celle déclarée par la classe de composant de
 * l'univers (balise lecteur) dont le code est le nom de l'élément.
 * <ul>
 * <li>élément racine : crée le type (classe déclarée par la classe de composant, sinon
 * getDefaultAgtTypeClass()), attributs "code" (défaut : nom de l'élément), "role" et "axis" (référence
 * de l'agent principal) ;</li>
 * <li>"title" : donnée du titre des agents (cf. xNewData) ;</li>
 * <li>un élément dont le nom est le code d'une classe de composant associée (urn de la classe courante +
 * "/" + nom, sinon "/" + nom) : type fils, lu par le lecteur de cette classe ;</li>
 * <li>les autres éléments sont ceux des sous-classes.</li>
 * </ul>
 */
public abstract class AgtTypeLoaderBase extends FragmentSaxHandlerBase implements IDataResolver {

  public static final String TAG_TITLE = "title";

  public static final String TAG_XXX_ATT_HREF = "href";

  public static final String TAG_XXX_ATT_MIME = "mime";

  public static final String TAG_XXX_ATT_ROLE = "role";

  public static final String TAG_XXX_ATT_AXIS = "axis";

  protected BehaviorSheet fBehaviorSheet = null;

  protected IWClasseComposant fAgtTypeDef = null;

  protected AgtTypeBase fParentAgtType = null;

  protected boolean fOnlyRootDefinition = false;

  /** Type en cours de lecture (null avant l'élément racine). */
  protected AgtTypeBase fCurrentAgtType = null;

  /** Donnée en ligne dont le texte est en cours de lecture (jusqu'à la fin de son élément). */
  protected IAgtData fCurrentData = null;

  protected String fCurrentDataMime = null;

  protected int fCurrentDataDepth = -1;

  protected StringBuilder fCurrentDataText = null;

  /**
   * @param pOnlyRootDefinition true : la lecture s'arrête (LoadOnlyRootDefSaxException) une fois le
   *          type créé sur l'élément racine.
   */
  public void initLoader(BehaviorSheet pBehaviorSheet, IWClasseComposant pAgtTypeDef, AgtTypeBase pParentAgtType, boolean pOnlyRootDefinition) {
    fBehaviorSheet = pBehaviorSheet;
    fAgtTypeDef = pAgtTypeDef;
    fParentAgtType = pParentAgtType;
    fOnlyRootDefinition = pOnlyRootDefinition;
  }

  /**
   * @return la classe des types lus par ce lecteur (constructeur sans argument, sous-classe de
   *         AgtTypeBase).
   */
  public abstract Class getDefaultAgtTypeClass();

  /**
   * @return le type lu.
   */
  public AgtTypeBase getAgtType() {
    return fCurrentAgtType;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the first root element creates the type. The type class must have a no-argument
    // constructor.
    if (isRootElt() && fCurrentAgtType == null) {
      Class vClass = fAgtTypeDef != null ? fAgtTypeDef.hGetCompTypeClasse() : null;
      if (vClass == null) vClass = getDefaultAgtTypeClass();
      AgtTypeBase vAgtType = (AgtTypeBase) vClass.getDeclaredConstructor().newInstance();
      String vCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
      // Without a code attribute, the element name serves as the code.
      vAgtType.initAgtType(fBehaviorSheet, fAgtTypeDef, fParentAgtType, vCode != null ? vCode : pLocalName, pAttributes.getValue(TAG_XXX_ATT_ROLE),
          pAttributes.getValue(TAG_XXX_ATT_AXIS));
      fCurrentAgtType = vAgtType;
      // The child type is registered with its parent before a root-only stop.
      if (fParentAgtType != null) fParentAgtType.addChildType(vAgtType);
      if (fOnlyRootDefinition) {
        vAgtType.setOnlyRootDefinitionLoaded(true);
        // This exception deliberately aborts the parse. BehaviorSheet.xLoad swallows it for a
        // root-only load.
        throw new LoadOnlyRootDefSaxException();
      }
      return true;
    }
    // Elements met before the type exists are not handled here.
    if (fCurrentAgtType == null) return false;
    if (TAG_TITLE.equals(pLocalName)) {
      fCurrentAgtType.setTitle(xNewData(pAttributes));
      return true;
    }
    IWClasseComposant vChildDef = xFindChildAgtTypeDef(pLocalName);
    if (vChildDef != null) {
      AgtTypeLoaderBase vLoader = newLoader(vChildDef);
      // A child loader always reads its element in full and takes over the SAX events for that
      // element.
      vLoader.initLoader(fBehaviorSheet, vChildDef, fCurrentAgtType, false);
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      return true;
    }
    return false;
  }

  /**
   * Classe de composant associée à la classe courante de ce code, null si aucune.
   */
  protected IWClasseComposant xFindChildAgtTypeDef(String pCode) {
    IWUnivers vUniverse = fBehaviorSheet != null ? fBehaviorSheet.getUniverse() : null;
    if (vUniverse == null) return null;
    IWClasseComposant vDef = null;
    // The qualified URN is tried first, then the global one. For example, class URN "/a" and code
    // "b" look up "/a/b", then "/b".
    if (fAgtTypeDef != null) vDef = vUniverse.hGetClasseComposantByUrn(fAgtTypeDef.hGetUrn() + "/" + pCode);
    if (vDef == null) vDef = vUniverse.hGetClasseComposantByUrn("/".concat(pCode));
    // A component class that declares no loader class is not treated as a child type.
    return vDef != null && vDef.hGetLoaderClasse() != null ? vDef : null;
  }

  /**
   * Nouveau lecteur de la classe déclarée par une classe de composant.
   */
  public static AgtTypeLoaderBase newLoader(IWClasseComposant pAgtTypeDef) throws Exception {
    Class vClass = pAgtTypeDef.hGetLoaderClasse();
    // A null loader class, or one that is not an AgtTypeLoaderBase, is rejected.
    if (vClass == null || !AgtTypeLoaderBase.class.isAssignableFrom(vClass)) throw LogMgr.newException("Loader class of component class '%s' is not an agent type loader : %s.",
        pAgtTypeDef.hGetUrn(), vClass);
    return (AgtTypeLoaderBase) vClass.getDeclaredConstructor().newInstance();
  }

  /**
   * Crée la donnée de type pAttributes["type"] (nom d'une classe IAgtData, WDonneeFixe par défaut) :
   * par référence si l'attribut "href" est présent (chemin relatif à la feuille, alias "bs:"...
   * admis), sinon en ligne (la donnée lit elle-même le contenu de l'élément, ou son texte lui est
   * affecté à la fin de l'élément). L'attribut "mime" donne son type mime.
   */
  public IAgtData xNewData(Attributes pAttributes) throws Exception {
    String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
    String vHRef = pAttributes.getValue(TAG_XXX_ATT_HREF);
    String vMime = pAttributes.getValue(TAG_XXX_ATT_MIME);
    IAgtData vResult;
    try {
      vResult = xNewDataInstance(vType);
      if (vHRef == null || vHRef.length() == 0) {
        // Data that reads the element content itself gets its mime at once. Otherwise its text is
        // collected until the element closes.
        if (vResult.wSetValueParSaxHandler(fCurrentAgtType, this, this)) {
          if (vMime != null) vResult.wSetMime(vMime);
        } else {
          fCurrentData = vResult;
          fCurrentDataMime = vMime;
          // The current depth is recorded so that only the closing tag of this element completes
          // the data.
          fCurrentDataDepth = fDepthTag;
          if (fCurrentDataText == null) fCurrentDataText = new StringBuilder(256);
          // The builder is reused between data elements and cleared here.
          fCurrentDataText.setLength(0);
        }
      } else {
        // The href is resolved relative to the behavior sheet source, after alias resolution.
        vResult.wSetValueParRef(fCurrentAgtType, SrcFeaturePaths.findNodeByPath(fBehaviorSheet.getBsSrcNode(), fBehaviorSheet.resolveAlias(vHRef), true));
        if (vMime != null) vResult.wSetMime(vMime);
      }
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Creating data of type '%s' (ref '%s') for agent type %s failed.", vType, vHRef, fCurrentAgtType);
    }
    return vResult;
  }

  protected IAgtData xNewDataInstance(String pType) throws Exception {
    // A missing or empty type gives a WDonneeFixe.
    if (pType == null || pType.length() == 0) return new WDonneeFixe();
    Class<?> vClass = Class.forName(pType);
    if (!IAgtData.class.isAssignableFrom(vClass)) throw LogMgr.newException("Class '%s' of data type is not an agent data (IAgtData).", pType);
    return (IAgtData) vClass.getDeclaredConstructor().newInstance();
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Text is collected only while an inline data is waiting for its value.
    if (fCurrentData != null) fCurrentDataText.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Ends of nested elements are ignored. Only the element that opened the data completes it.
    if (fCurrentData != null && fDepthTag == fCurrentDataDepth) {
      IAgtData vData = fCurrentData;
      // The pending state is cleared before the value is set, so a failing wSetValue leaves no
      // pending data behind.
      fCurrentData = null;
      fCurrentDataDepth = -1;
      vData.wSetValue(fCurrentAgtType, fCurrentDataText.toString(), this);
      if (fCurrentDataMime != null) vData.wSetMime(fCurrentDataMime);
    }
  }
}
