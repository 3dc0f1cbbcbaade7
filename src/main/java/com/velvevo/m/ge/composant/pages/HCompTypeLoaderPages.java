/*
 * SAX loader for multi-page component types. While a type is loading, it sends the type-level
 * elements (default page, page URL, step, outline status) to the type's setters. Each page element
 * opens a new page, and other elements are forwarded to that open page until the page element
 * closes. Elements outside a type, and unmatched elements when no page is open, go to the
 * inherited handling.
 */
package com.velvevo.m.ge.composant.pages;

import eu.velvevo.core.agt.impl.AgtTypeLoaderBase;

import org.xml.sax.Attributes;

public class HCompTypeLoaderPages extends AgtTypeLoaderBase
{

  public static final String TAG_PAGEDEFAUT = "pagedefaut";

  public static final String TAG_URLPAGE = "urlPage";

  public static final String TAG_STEP = "step";

  public static final String TAG_OUTLINESTATUS = "outlineStatus";

  public static final String TAG_PAGE = "page";

  public static final String TAG_PAGE_MODELE = "modele";

  public static final String TAG_PAGE_ZONE = "zone";

  public static final String TAG_PAGE_ACTIF = "actif";

  public static final String TAG_PAGE_SCRIPTAVANTENTREE = "scriptavantentree";

  public static final String TAG_PAGE_SCRIPTAVANTSORTIE = "scriptavantsortie";

  public static final String TAG_PAGE_INFO = "info";

  public static final String TAG_XXX_ATT_CLE = "cle";

  /**
   * The page currently open: it is set on a page start tag, cleared on its end tag, and decides
   * where nested elements go.
   */
  protected HComposantTypePages.XPage fCurrentPage = null;

  /**
   * Surdéfinition
   */
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception
  {
    // Only the closing tag of an open page is consumed here; every other end tag, including a page
    // end tag with no open page, reaches the inherited handler.
    if (fCurrentPage != null && pLocalName == TAG_PAGE)
    {
      fCurrentPage = null;
    }
    else
    {
      super.xEndElement(pNamespaceURI, pLocalName, pQName);
    }
  }

  /**
   * Classe java du compType correspondant au composant.
   */
  @Override
  public Class getDefaultAgtTypeClass()
  {
    return HComposantTypePages.class;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception
  {
    boolean vResult = true;
    if (fCurrentAgtType != null)
    {
      // The type-level tags are checked before the open page, so a pagedefaut, urlPage, step or
      // outlineStatus element nested in a page still sets the type-level value.
      HComposantTypePages vAgtType = (HComposantTypePages) fCurrentAgtType;
      // Chargement de l'attribut pageDefaut
      if (TAG_PAGEDEFAUT == pLocalName)
      {
        vAgtType.xSetPageDefaut(xNewData(pAttributes));
      }
      // urlPage
      else if (TAG_URLPAGE == pLocalName)
      {
        vAgtType.xSetUrlPage(xNewData(pAttributes));
      }
      // Chargement de l'attribut step
      else if (TAG_STEP == pLocalName)
      {
        vAgtType.xSetStep(xNewData(pAttributes));
      }
      else if (TAG_OUTLINESTATUS == pLocalName)
      {
        vAgtType.xSetOutlineStatus(xNewData(pAttributes));
      }
      // Nouvelle page
      else if (TAG_PAGE == pLocalName)
      {
        fCurrentPage = new HComposantTypePages.XPage(pAttributes.getValue("code"));
        vAgtType.xAddPage(fCurrentPage);
      }
      // Élément de la page
      else if (fCurrentPage != null)
      {
        fCurrentPage.xStartElement(this, pUri, pLocalName, pQName, pAttributes);
      }
      else
      {
        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    }
    else
    {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
