/*
 * SAX loader for group-page component types. Inside a type being loaded, each link element becomes
 * a data entry appended to that type's link list. Every other element, and any element outside a
 * type, goes to the inherited handling.
 */
package com.velvevo.m.ge.composant.grouppages;

import eu.velvevo.core.agt.impl.AgtTypeLoaderBase;

import org.xml.sax.Attributes;

public class HCompTypeLoaderGroupPages extends AgtTypeLoaderBase
{

  public static final String TAG_LINK = "link";

  @Override
  public Class getDefaultAgtTypeClass()
  {
    return HComposantTypeGroupPages.class;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception
  {
    boolean vResult = true;
    if (fCurrentAgtType != null)
    {
      HComposantTypeGroupPages vCompType = (HComposantTypeGroupPages) fCurrentAgtType;
      // Chargement d'un lien
      if (TAG_LINK == pLocalName)
      {
        // The data is built from the link element's attributes.
        vCompType.xAddLink(xNewData(pAttributes));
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
