/*
 * Component type for a multi-page component, filled by the page loader and read by the agent when
 * it binds its data. It holds type-level data (default page, page URL, outline status, step), each
 * IAgtData.NULL until its element is loaded, plus an ordered list of pages. Each nested page keeps
 * an active flag, a model, and keyed zones and infos, and parses its own child elements through
 * the loader.
 */
package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.donnee.IAgtData;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.agent.AgtTypeBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class HComposantTypePages extends AgtTypeBase
{

  // Données
  protected IAgtData fPageDefaut = IAgtData.NULL;

  protected IAgtData fUrlPage = IAgtData.NULL;

  protected IAgtData fOutlineStatus = IAgtData.NULL;

  /**
   * Pages in declaration order; pages with the same code are all kept, so the agent builds one
   * agent page per entry.
   */
  protected ArrayList<XPage> fPageList = new ArrayList<XPage>();

  protected IAgtData fStep = IAgtData.NULL;

  /**
   * Type-side page definition, which the agent copies into its own inner page at initialisation.
   */
  public static class XPage
  {

    protected String fCode = null;

    protected IAgtData fActif = IAgtData.NULL;

    protected IAgtData fModele = IAgtData.NULL;

    protected Map fZoneList = new HashMap();

    protected Map fInfoList = new HashMap();

    /**
     * Constructeur principal
     * 
     * @param pCode
     * @throws Exception
     */
    public XPage(String pCode) throws Exception
    {
      fCode = pCode;
      // With no code, or an empty one, the page gets "defaut", so two pages without a code share
      // that code.
      if (fCode == null || fCode.equals(""))
      {
        fCode = "defaut";
      }
    }

    public final IAgtData hGetActif()
    {
      return fActif;
    }

    public final String hGetCode()
    {
      return fCode;
    }

    /**
     * A missing key maps to IAgtData.NULL, never null; hGetZone does the same.
     */
    public final IAgtData hGetInfo(String pCle)
    {
      IAgtData vResult = (IAgtData) fInfoList.get(pCle);
      return vResult == null ? IAgtData.NULL : vResult;
    }

    public final Iterator hGetInfoEntries()
    {
      return fInfoList.entrySet().iterator();
    }

    public final Iterator hGetZoneEntries()
    {
      return fZoneList.entrySet().iterator();
    }

    public final IAgtData hGetModele()
    {
      return fModele;
    }

    public final IAgtData hGetZone(String pCle)
    {
      IAgtData vResult = (IAgtData) fZoneList.get(pCle);
      return vResult == null ? IAgtData.NULL : vResult;
    }

    /**
     * Traitement d'une balise de début dans le loader
     */
    protected boolean xStartElement(HCompTypeLoaderPages pLoader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception
    {
      // Returns false for unrecognised elements; the pages loader does not use the returned value.
      boolean vResult = true;
      // Zone supplémentaire
      if (HCompTypeLoaderPages.TAG_PAGE_ZONE.equals(pLocalName))
      {
        // A zone needs a non-empty "cle" attribute, otherwise loading fails with an exception
        // naming the page and the type; a repeated key replaces the earlier zone, and infos follow
        // the same rules.
        String vCle = pAttributes.getValue(HCompTypeLoaderPages.TAG_XXX_ATT_CLE);
        if (vCle == null || vCle.equals("")) { throw LogMgr.newException("Une zone de la page '" + fCode + "' n'a pas d'attribut '"
            + HCompTypeLoaderPages.TAG_XXX_ATT_CLE + "' défini dans le composant " + pLoader.getAgtType() + "."); }
        fZoneList.put(vCle, pLoader.xNewData(pAttributes));
      }
      // Info supplémentaire
      else if (HCompTypeLoaderPages.TAG_PAGE_INFO.equals(pLocalName))
      {
        String vCle = pAttributes.getValue(HCompTypeLoaderPages.TAG_XXX_ATT_CLE);
        if (vCle == null || vCle.equals("")) { throw LogMgr.newException("Une info de la page '" + fCode + "' n'a pas de '" + HCompTypeLoaderPages.TAG_XXX_ATT_CLE
            + "' défini dans le composant " + pLoader.getAgtType() + "."); }
        fInfoList.put(vCle, pLoader.xNewData(pAttributes));
      }

      // Modèle
      else if (HCompTypeLoaderPages.TAG_PAGE_MODELE.equals(pLocalName))
      {
        // A repeated modele or actif element overwrites the previous one.
        fModele = pLoader.xNewData(pAttributes);
      }
      // Actif
      else if (HCompTypeLoaderPages.TAG_PAGE_ACTIF.equals(pLocalName))
      {
        fActif = pLoader.xNewData(pAttributes);
      }
      else
      {
        vResult = false;
      }
      return vResult;
    }

  }

  /**
   * A linear search by exact code that returns the first match, or null.
   */
  public XPage hGetPage(String pCode)
  {
    for (int i = 0; i < fPageList.size(); i++)
    {
      if (fPageList.get(i).hGetCode().equals(pCode)) return fPageList.get(i);
    }
    return null;
  }

  // Accesseur
  public IAgtData hGetPageDefaut()
  {
    return fPageDefaut;
  }

  public IAgtData hGetUrlPage()
  {
    return fUrlPage;
  }
  
  public IAgtData hGetStep()
  {
    return fStep;
  }

  public IAgtData hGetOutlineStatus()
  {
    return fOutlineStatus;
  }
  
  public List<XPage> hGetPages()
  {
    return fPageList;
  }

  void xAddPage(XPage pPage)
  {
    // A duplicate code is reported through LogMgr.publishException, but the page is still
    // appended, so hGetPage keeps returning the earlier one.
    if (hGetPage(pPage.hGetCode()) != null) LogMgr.publishException("Deux pages avec le même code '" + pPage.hGetCode()
        + "' ont été déclarées dans le composant type '" + this + ". Seule la dernière page a été préservée.");
    fPageList.add(pPage);
  }

  // Représentation dans la classe java
  @Override
  protected Class getDefaultAgtClass()
  {
    return HAgentPages.class;
  }

  /**
   * setter de la pageDefaut
   */
  void xSetPageDefaut(IAgtData pDonnee)
  {
    fPageDefaut = pDonnee;
  }

  void xSetUrlPage(IAgtData pDonnee)
  {
    fUrlPage = pDonnee;
  }

  void xSetOutlineStatus(IAgtData pDonnee)
  {
    fOutlineStatus = pDonnee;
  }

  
  /**
   * setter du step
   * 
   * @param pDonnee La donnée à initialiser
   */
  public void xSetStep(IAgtData pDonnee)
  {
    fStep = pDonnee;
  }  
}
