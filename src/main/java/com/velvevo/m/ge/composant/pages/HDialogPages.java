package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.ge.agent.AgtDialogNavigableBase;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IPage;

import eu.velvevo.core.dialog.IDialog;

/**
 * Dialogue d'un agent pages (HAgentPages). La page courante est celle dont le code est la page par défaut de l'agent
 * (pagedefaut), à défaut la première page. L'action "Afficher" (par défaut) crée la page résultat à partir du modèle
 * de la page courante et la publie (HAgentPages.setPageResOnDialog) ; le script d'entrée du dialogue est l'url de sa
 * page, créée et publiée au besoin.
 */
public class HDialogPages extends AgtDialogNavigableBase implements IAgtDialogPage {

  /**
   * This is also the default action (getDefaultCdAction). xExecuteDialog handles only this action
   * and passes any other to the base dialog.
   */
  public static final String CDACTION_AFFICHER = "Afficher";

  /** Préfixe d'une url de page dont le nom peut être changé pour éviter un fichier existant. */
  public static final String PREFIX_MUTABLEDST = "mutabledst:";

  /** La page résultat */
  protected IPage fPageRes = null;

  /** Mode synchrone (n'est plus supporté : HAgentPages.setPageResOnDialog le refuse) */
  protected boolean fSynchMode = false;

  @Override
  public HAgentPages getAgent() {
    return (HAgentPages) fAgent;
  }

  /**
   * @return la page courante de l'agent, ou null si l'agent n'a pas de page.
   */
  public HAgentPages.XPage hGetPageCourante() throws Exception {
    HAgentPages vAgent = getAgent();
    HAgentPages.XPage[] vPages = vAgent.getPages();
    if (vPages == null || vPages.length == 0) return null;
    String vCode = vAgent.getDataPageDefaut().getString(this, vAgent, null);
    // getPage returns the first page with a given code, so duplicate codes resolve to the
    // earliest. An unknown code falls back to the first page.
    HAgentPages.XPage vPage = (vCode != null && vCode.length() > 0) ? vAgent.getPage(vCode) : null;
    return vPage != null ? vPage : vPages[0];
  }

  public void wSetPageRes(IPage pPage) {
    fPageRes = pPage;
  }

  public boolean wGetSynchMode() {
    return fSynchMode;
  }

  public IPage getPage() {
    return fPageRes;
  }

  /**
   * L'url de page de l'agent (urlPage) ; à défaut le code de l'agent suivi de ".html", modifiable (mutabledst:).
   */
  public String getPageUrl() throws Exception {
    HAgentPages vAgent = getAgent();
    String vUrl = vAgent.getDataUrlPage().getString(this, vAgent, null);
    // For example, agent code "home" gives "mutabledst:home.html". createPage strips the prefix
    // and looks for a free file name.
    if (vUrl == null || vUrl.length() == 0) vUrl = PREFIX_MUTABLEDST + vAgent.getAgtCodeAsString() + ".html";
    return vUrl;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_AFFICHER;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_AFFICHER.equals(getCdAction())) {
      xShowPage();
      return this;
    }
    return super.xExecuteDialog();
  }

  /** Crée et publie la page résultat à partir du modèle de la page courante. */
  protected void xShowPage() throws Exception {
    HAgentPages.XPage vPage = hGetPageCourante();
    // With no pages nothing is built and fPageRes stays null, so wWriteScriptEntree tries again on
    // each call.
    if (vPage == null) return;
    getAgent().setPageResOnDialog(this, vPage.hGetModele().getString(this, getAgent(), null));
  }

  @Override
  protected void wWriteScriptEntree(StringBuilder pBuf) throws Exception {
    if (fPageRes == null) xShowPage();
    // The URL is written even when no page could be built.
    pBuf.append(getPageUrl());
  }
}
