/*
 * Configures a WSDonneeExterne from a "sourceexterne" element during SAX parsing. A "source" child
 * creates the source data through HSDonneeMgr, either from an href reference or inline. Inline
 * data either reads its own children or has their text collected here and assigned when the
 * element ends. A "transformationxsl" child is compiled at once from its href, or its inline XML
 * is captured and compiled when it closes. Two fields, fCurrentDonnee and fCurrentTransform,
 * record which capture is in progress, and the end of the root element triggers xInitEnd.
 */
package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.IService;

import org.xml.sax.Attributes;

/**
 * Handler SAX d'initialisation d'une donnée de type 'externe' (WSDonneeExterne) : lit sa source
 * et ses transformations XSL, en ligne ou par référence.
 */
public class XSInitDonneeSaxHandler extends FragmentSaxHandlerBase {
  public static final String TAG_ROOT_DONNEE = "sourceexterne";
  public static final String TAG_SOURCE = "source";
  public static final String TAG_TRANSFORMATIONXSL = "transformationxsl";

  public static final String TAG_XXX_ATT_TYPE = "type";
  public static final String TAG_XXX_ATT_HREF = "href";
  
  /**
   * Base location for resolving href values and the system ids of created data.
   */
  protected ISrcNode fCurrentDocSource = null;
  protected IService fService = null;
  protected WSDonneeExterne fDonnee = null;
  /**
   * Non-null only while the text of an inline source is being collected.
   */
  protected IServiceData fCurrentDonnee = null;
  /**
   * True only while the XML of an inline transformation is being collected.
   */
  protected boolean fCurrentTransform = false;
  protected HExtraitSaxHandlerToText fSaxHandlerToText= null;
  protected HExtraitSaxHandlerToXml fSaxHandlerToXml = null;

  public XSInitDonneeSaxHandler(WSDonneeExterne pDonnee, IService pService, ISrcNode pSource) {
    fDonnee = pDonnee;
    fService = pService;
    fCurrentDocSource = pSource;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // A pending data takes the collected text, or an empty string if nothing was collected;
    // assignment failures are only logged, and the data stays in fSource.
    if (fCurrentDonnee != null) {
      // On enregistre le contenu effectué jusq'u'à présent dans le buffer comme valeur
      if (fSaxHandlerToText.hGetStringBuilder().length() > 0) {
        try {
          fCurrentDonnee.wSetValue(fService, fSaxHandlerToText.hGetStringBuilder().substring(0), fCurrentDocSource);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec lors de l'affectation du contenu d'une donnée de type " + fCurrentDonnee.getClass().getName());
        }
      } else {
        // Contenu vide : on affecte une chaine vide.
        try {
          fCurrentDonnee.wSetValue(fService, "", fCurrentDocSource);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type "
              + fCurrentDonnee.getClass().getName());
        }
      }          
      // Cleared so that the next element end is not taken as the end of a data.
      fCurrentDonnee = null;
    } else if (fCurrentTransform) {
      if (fSaxHandlerToXml.hGetStringBuilder().length() > 0) {
        // An inline transformation with no collected XML is skipped rather than compiled.
        fDonnee.xAddTransformXsl(fSaxHandlerToXml.hGetStringBuilder().substring(0), false, fCurrentDocSource);
      }
      fCurrentTransform = false;
    } else if (isRootElt()) {
      fDonnee.xInitEnd();
    }    
  }
  
  /**
   * With an absent or empty href the data is created inline; otherwise it is created from the node
   * the href designates, resolved against fCurrentDocSource.
   */
  public IServiceData xNewDonnee(String pType, Attributes pAttributes) throws Exception {
    String vHRef;
    IServiceData vResult = null;
    if ((vHRef = pAttributes.getValue(TAG_XXX_ATT_HREF)) == null
        || vHRef.equals("")) {
      // Donnée 'simple'
      try {
        vResult = HSDonneeMgr.hNewDonnee(pType, fService, fCurrentDocSource);
        // False means the new data cannot read its own children, so its text is captured here
        // instead. The extractor and its 256-character builder are created once and then reused,
        // being cleared each time.
        if (! vResult.wSetValueParSaxHandler(fService, this, fCurrentDocSource)) {
          fCurrentDonnee = vResult;
          if(fSaxHandlerToText == null) {
            fSaxHandlerToText = new HExtraitSaxHandlerToText();
            fSaxHandlerToText.hSetStringBuilder(new StringBuilder(256));
          }          
          fSaxHandlerToText.hGetStringBuilder().setLength(0); 
          fSaxHandlerToText.hSetXmlReader(fXMLReader, false);
          }
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "'.");
      }
    } else {
      // Ref externe.
      try {  
        vResult = HSDonneeMgr.hNewDonneeParRef(pType, fService, SrcFeaturePaths.findNodeByPath(fCurrentDocSource, vHRef, true));          
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'ajout d'une donnée de type '" + pType + "' et de ref externe '" + vHRef + "'.");
      }    
    }
    return vResult;
  }
  
  public IServiceData xNewDonnee(Attributes pAttributes) throws Exception {
    // The type comes from the "type" attribute and is passed on even when absent.
    return xNewDonnee(pAttributes.getValue(TAG_XXX_ATT_TYPE), pAttributes);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Tag names are compared by identity, so this match depends on the parser supplying interned
    // local names, just as the string constants are interned literals.
    if (TAG_SOURCE == pLocalName) {
      fDonnee.fSource = xNewDonnee(pAttributes);
    } else if (TAG_TRANSFORMATIONXSL == pLocalName) {
      String vHref = pAttributes.getValue(TAG_XXX_ATT_HREF);
      // A non-empty href is compiled immediately as an external file; otherwise the element's XML
      // content is captured into the reused buffer.
      if (vHref != null && !"".equals(vHref)) {
        fDonnee.xAddTransformXsl(vHref, true, fCurrentDocSource);
      } else {
      // On enregistre le contenu XML de la transformation en ligne dans le buffer
      if(fSaxHandlerToXml == null) {
        fSaxHandlerToXml = new HExtraitSaxHandlerToXml();
        fSaxHandlerToXml.hSetStringBuilder(new StringBuilder(256));
      }
      fSaxHandlerToXml.hGetStringBuilder().setLength(0); 
      fSaxHandlerToXml.hSetXmlReader(fXMLReader, false);
      // On indique que l'on est dans une transformation XSL
      fCurrentTransform = true;
      }
    }
    // Every start element is reported as handled.
    return true;
  }
  
  
  
}
