package com.velvevo.m.bdp.itemtype;

import com.velvevo.m.bdp.module.IHModuleLoader;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse du xml de définition des Items : 1 type = 1 fichier XML
 * 
 *
 */
public class XItemTypeSaxHandler extends DefaultHandler {

  /**
   * Le tag décrivant un type (unique en parent = fsParent)
   */
  static public final String TAG_PARENT = "fsParent";

  /**
   * Le tag racine de la définition d'un type de module de base.
   */
  static public final String TAG_BDP = "bdp";
  /**
   * Attribut de type bdp : l'historisation
   */
  static public final String TAG_BDP_ATT_HISTO = "historisation";
  /**
   * Attribut de type bdp : sa signature
   */
  static public final String TAG_BDP_ATT_SIGNATURE = "classSignature";

  /**
   * Code du module d'enregistrement dans la définition d'un type bdp (on attend un IHModuleSave;)
   */
  static public final String TAG_SAVE = "enregistrement";
  /**
   * Code du module d'identification dans la définition d'un type bdp (on attend un IHModuleIdentif)
   */
  static public final String TAG_IDENTIF = "identification";
  /**
   * Code du module de renommage dans la définition d'un type bdp (on attend un IHModuleRename)
   */
  static public final String TAG_RENAME = "renommage";

  /**
   * Attribut du fsParent
   */
  static public final String TAG_PARENT_ATT_SPACE = "espace";
  /**
   * Attribut du fsParent
   */
  static public final String TAG_PARENT_ATT_CODE = "code";

  /**
   * Attribut de tous les modules : leur code de référence
   */
  static public final String TAG_XXX_ATT_CODEMODULE = "codeModule";

  /**
   * Une chaine de langage pour passer en historisation automatique pour un itemType.
   */
  static final public String HISTO_MODE_AUTO = "auto";
  /**
   * Une chaine de langage pour passer en historisation systématique pour un itemType.
   */
  static final public String HISTO_MODE_ALWAYS = "toujours";
  /**
   * Une chaine de langage pour passer en non historisation pour un itemType.
   */
  static final public String HISTO_MODE_NETHER = "jamais";

  /**
   * Le parser utilisé pour le chargement des gestionnaires.
   * </p>
   * C'est directement via ce parser que les handlers seront installés en cours de route.
   */
  protected XMLReader fXmlReader = null;

  /**
   * Le type d'item à charger.
   */
  protected HItemType fItemType = null;

  protected IHTransaction fTrans = null;

  protected int fDepthPass = -1;

  protected String fCurrentCateg = null;

  /**
   * Le constructeur, commun à tous les gestionnaires. Initialise les variables.
   * 
   * @param pXmlReader
   *          Le parser utilisé pour le chargement du type d'item.
   * @param pItemType
   *          Le type d'item à charger.
   * @param pTrans
   *          La transaction en cours.
   */
  public XItemTypeSaxHandler(XMLReader pXmlReader, HItemType pItemType, IHTransaction pTrans) {
    super();
    fItemType = pItemType;
    fXmlReader = pXmlReader;
    fTrans = pTrans;
  }

  /**
   * The == tests compare references, so they need the reader to deliver interned local names, as
   * the SAX string-interning feature does.
   */
  @Override
  public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    try {
      // Zero or more means a skipped element is open: nested starts only raise the counter. At -1
      // elements are handled normally.
      if (fDepthPass >= 0) {
        fDepthPass++;
        return;
      }
      // Héritage de l'élmement
      if (TAG_PARENT == pLocalName) {
        // The referenced type is looked up in this item type's own workspace, by space and code.
        String vSpace = pAtts.getValue(TAG_PARENT_ATT_SPACE);
        String vCode = pAtts.getValue(TAG_PARENT_ATT_CODE);
        HItemType vRef = (HItemType) fItemType.hGetWorkspace().hGetItemType( vSpace, vCode);
        // Runs before any later sibling is read, so fields that this file sets afterwards replace
        // what the referenced type set on fItemType.
        vRef.xLoadItemTypeParse( fItemType, fTrans);
      }

      // Définition d'un élément BDP
      else if (TAG_BDP == pLocalName) {
        // Never reset, so the save, identification and rename tags are accepted anywhere after the
        // first bdp start tag.
        fCurrentCateg = TAG_BDP;
        // Signature
        fItemType.xSetItemTypeSgn( pAtts.getValue(TAG_BDP_ATT_SIGNATURE));
      }
      // Enregistrement
      else if (fCurrentCateg == TAG_BDP && TAG_SAVE == pLocalName) {
        fItemType.fCdModuleSave = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);
      }
      // Identification
      else if (fCurrentCateg == TAG_BDP && TAG_IDENTIF == pLocalName) {
        fItemType.fCdModuleIdentif = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);
      }
      // Renommage
      else if (fCurrentCateg == TAG_BDP && TAG_RENAME == pLocalName) {
        fItemType.fCdModuleRename = pAtts.getValue(TAG_XXX_ATT_CODEMODULE);
      }
      // Autres Modules
      else if ("module" == pLocalName) {
        String vType = pAtts.getValue("type");
        // The "type" attribute must name a class with a public no-argument constructor that
        // implements IHModuleLoader. A missing attribute or a wrong class fails and is rethrown
        // below.
        Class vClass = Class.forName( vType);
        IHModuleLoader vLoader = (IHModuleLoader) vClass.newInstance();
        vLoader.hSetItemType( fItemType);
        // The loader may install its own handler on fXmlReader to read this element's content.
        vLoader.hInitSaxHandlerForElement( fXmlReader, pNamespaceURI, pLocalName, pQName, pAtts);
      }
    }
    catch (Exception e) {
      // Every failure, including class loading and casts, becomes a SAXException naming the tag,
      // with the cause's message attached.
      throw (SAXException) HLogMgr.hAddMessage( new SAXException( "Echec au parsing à l'ouverture du tag '" + pLocalName + "'."), HLogMgr
          .hGetMessage( e));
    }
  }
  
  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Ends a skip: closing the element at which the counter was 0 brings it back to -1.
    if (fDepthPass >= 0) {
      fDepthPass--;
    }
  }
}
