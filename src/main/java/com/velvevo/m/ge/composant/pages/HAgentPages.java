/*
 * Runtime agent for a multi-page component. initDatas binds the type's default page, step, outline
 * status and page URL, then copies each type page into an inner XPage whose active flag, model,
 * zones and infos are bound to this agent. Pages are then looked up by code. The outline treats
 * the agent as rejected when its status evaluates to "rejected". setPageResOnDialog builds a
 * result page from a named template and publishes it, and "zone:" results are computed from the
 * dialog's current page.
 */
package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.ge.agent.AgentNavigableBase;
import com.velvevo.m.ge.agent.IAgentOutline;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.dialog.IDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HAgentPages extends AgentNavigableBase implements IAgentComputor,IAgentOutline
{
  public static final String OUTLINE_REJECTED = "rejected";
  public static final String PREFIX_ZONE = "zone:";

  /**
   * These fields stay IData.NULL until initDatas binds them from the component type.
   */
  protected IData fUrlPage = IData.NULL;
  protected IData fOutlineStatus = IData.NULL;
  protected IData fPageDefaut = IData.NULL;
  /**
   * Null until initDatas runs; after that it holds one entry per type page, in the same order.
   */
  protected XPage[] fPages = null;
  protected IData fStep = IData.NULL;

  /**
   * Agent-side copy of a type page, holding bound data instead of type-level data.
   */
  public class XPage
  {
    protected String fCode = null;

    protected IData fActif = IData.NULL;

    protected IData fModele = IData.NULL;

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
      // A missing or empty code becomes "defaut", the same rule the type-side page applies, so
      // codes line up on both sides.
      if (fCode == null || fCode.equals(""))
      {
        fCode = "defaut";
      }
    }

    public final IData hGetActif()
    {
      return fActif;
    }

    public final String hGetCode()
    {
      return fCode;
    }

    public final IData hGetInfo(String pCle)
    {
      // An absent key gives IData.NULL rather than null, so callers can use the result directly;
      // hGetZone does the same.
      IData vResult = (IData) fInfoList.get(pCle);
      return vResult == null ? IData.NULL : vResult;
    }

    public final Iterator hGetInfoEntries()
    {
      return fInfoList.entrySet().iterator();
    }

    public final Iterator hGetZoneEntries()
    {
      return fZoneList.entrySet().iterator();
    }

    public final IData hGetModele()
    {
      return fModele;
    }

    public final IData hGetZone(String pCle)
    {
      IData vResult = (IData) fZoneList.get(pCle);
      return vResult == null ? IData.NULL : vResult;
    }

    /**
     * Initialisation des attributs Data de la page
     * 
     * @param pPageFromAgtType La page source
     * @param pAgent L'agent dans lequel est executé le dialog cible
     * @param pXpathContext La source input xml, utilisée pour exécuter une requete xpath relative à ce noeud.
     * @throws Exception
     */
    protected void initDatas(HComposantTypePages.XPage pPageFromAgtType, IAgent pAgent, XPathContext pXpathContext) throws Exception
    {
      // Each attribute is bound in its own try, so the error message names the attribute that
      // failed and the page code.
      try
      {
        fActif = pPageFromAgtType.hGetActif().initDataForAgent(pAgent, pXpathContext);
      }
      catch (Exception e)
      {
        throw LogMgr.addMessage(e, "Echec à l'initialisation de l'attribut 'actif'  de la page de code '" + fCode + "'.");
      }
      try
      {
        fModele = pPageFromAgtType.hGetModele().initDataForAgent(pAgent, pXpathContext);
      }
      catch (Exception e)
      {
        throw LogMgr.addMessage(e, "Echec à l'initialisation de l'attribut 'modele'  de la page de code '" + fCode + "'.");
      }
      // Zone and info entries keep the type's keys, each value is bound through initDataForAgent,
      // and the first failure stops the copy.
      Iterator vIt = pPageFromAgtType.fZoneList.entrySet().iterator();
      while (vIt.hasNext())
      {
        Map.Entry vEntry = (Map.Entry) vIt.next();
        try
        {
          fZoneList.put(vEntry.getKey(), ((IAgtData) vEntry.getValue()).initDataForAgent(pAgent, pXpathContext));
        }
        catch (Exception e)
        {
          throw LogMgr.addMessage(e, "Echec à l'initialisation de l'élément 'zone' de clé '" + vEntry.getKey()
              + "' dans la page de code '" + fCode + "'.");
        }
      }

      vIt = pPageFromAgtType.fInfoList.entrySet().iterator();
      while (vIt.hasNext())
      {
        Map.Entry vEntry = (Map.Entry) vIt.next();
        try
        {
          fInfoList.put(vEntry.getKey(), ((IAgtData) vEntry.getValue()).initDataForAgent(pAgent, pXpathContext));
        }
        catch (Exception e)
        {
          throw LogMgr.addMessage(e, "Echec à l'initialisation de l'élément 'info' de clé '" + vEntry.getKey()
              + "' dans la page de code '" + fCode + "'.");
        }
      }
    }

  }

  @Override
  protected void initDatas(XPathContext pXpathContext) throws Exception
  {
    super.initDatas(pXpathContext);
    HComposantTypePages vAgtType = (HComposantTypePages) fAgtType;
    // Chargement de l'attribut pageDefaut
    try
    {
      fPageDefaut = vAgtType.hGetPageDefaut().initDataForAgent(this, pXpathContext);
    }
    catch (Exception e)
    {
      throw LogMgr.addMessage(e, "Echec à l'initialisation de la page par défaut.");
    }

    try
    {
      fStep = vAgtType.hGetStep().initDataForAgent(this, pXpathContext);
    }
    catch (Exception e)
    {
      throw LogMgr.addMessage(e, "Echec à l'initialisation de l'étape (step) de la page.");
    }

    try
    {
      fOutlineStatus = vAgtType.hGetOutlineStatus().initDataForAgent(this, pXpathContext);
    }
    catch (Exception e)
    {
      throw LogMgr.addMessage(e, "Echec à l'initialisation du statut de la page dans l'outline.");
    }

    try
    {
      fUrlPage = vAgtType.hGetUrlPage().initDataForAgent(this, pXpathContext);
    }
    catch (Exception e)
    {
      throw LogMgr.addMessage(e, "Echec à l'initialisation de l'URL de la page.");
    }

    // Traitement des pages
    List<HComposantTypePages.XPage> vList = vAgtType.hGetPages();
    // The array is sized from the type list, so a type with no pages gives an empty array, not
    // null.
    fPages = new XPage[vList.size()];
    HComposantTypePages.XPage vPageAgtType = null;
    XPage vPageAgt = null;
    for (int i = 0; i < fPages.length; i++)
    {
      vPageAgtType = vList.get(i);
      // Each page is built with the type page's code, then bound to this agent and context before
      // it is stored.
      vPageAgt = new XPage(vPageAgtType.hGetCode());
      vPageAgt.initDatas(vPageAgtType, this, pXpathContext);
      fPages[i] = vPageAgt;
    }

  }

  /**
   * Classe java correspondante au dialog du composant
   */
  @Override
  protected Class getClassDialog()
  {
    return HDialogPages.class;
  }

  public IData getDataStep()
  {
    return fStep;
  }

  public IData getDataPageDefaut()
  {
    return fPageDefaut;
  }

  public IData getDataUrlPage()
  {
    return fUrlPage;
  }

  public XPage[] getPages()
  {
    return fPages;
  }

  /**
   * A linear search that returns the first page whose code matches, or null when none does; it
   * requires that initDatas has run, because fPages is null before that.
   */
  public XPage getPage(String pCodePage)
  {
    for (int i = 0; i < fPages.length; i++)
    {
      if (fPages[i].hGetCode().equals(pCodePage)) return fPages[i];
    }
    return null;
  }

  /**
   * Construit la page et la place dans le dialog indiqué
   * 
   * @param pDialog Le dialog sur lequel on active la page
   * @param pTemplateName le nom du template à résoudre
   */
  public void setPageResOnDialog(HDialogPages pDialog, String pTemplateName) throws Exception
  {
    // The order of these steps: the result page is set on the dialog and its action switched to
    // "Exe" before publishing. A dialog in synchronous mode is refused with a "Deprecated"
    // exception after that setup and is not published.
    IGenerator vGenerator = pDialog.getGenerator();
    ITemplatePage vTemplate = vGenerator.getTemplatePage(pTemplateName);
    // creation de la page résultat à partir du template
    pDialog.wSetPageRes(vGenerator.createPage(pDialog, vTemplate));
    pDialog.setCdAction("Exe");
    // le mode synchrone n'est plus supporté, sinon on publie
    if (pDialog.wGetSynchMode()) { throw new ScException("Deprecated"); }
    vGenerator.publishPage(pDialog);
  }

  /**
   * Surdéfinition
   * 
   * @param pDialog Le dialog de référence
   */
  @Override
  public boolean isOutlineRejected(IDialog pDialog) throws Exception
  {
    // The status is evaluated against the dialog and this agent; only the exact string "rejected"
    // counts.
    return fOutlineStatus.getString(pDialog, this, null).equals(OUTLINE_REJECTED);
  }

  @Override
  public boolean isOutlineSkipped(IDialog pDialog) throws Exception
  {
    return false;
  }

  @Override
  public boolean isOutlineMaterialized(IDialog pDialog) throws Exception
  {
    return true;
  }

  @Override
  protected IComputedData wGetResultat(IDialog pDialog, String pParams) throws Exception
  {
    // The zone path is taken only when the parameters start with "zone:" and the dialog is an
    // HDialogPages driven by this agent. For example, "zone:titre" looks up key "titre" in the
    // dialog's current page, and an unknown key gives IData.NULL, which is then computed.
    // Everything else goes to the inherited result.
    if (pParams != null && pParams.startsWith(PREFIX_ZONE) && pDialog instanceof HDialogPages && ((HDialogPages) pDialog).getAgent() == this)
    {
      String vZone = pParams.substring(PREFIX_ZONE.length());
      IData vData = ((HDialogPages) pDialog).hGetPageCourante().hGetZone(vZone);
      return vData.compute(pDialog, this, null, false);
    }
    else
    {
      return super.wGetResultat(pDialog, pParams);
    }
  }

}
