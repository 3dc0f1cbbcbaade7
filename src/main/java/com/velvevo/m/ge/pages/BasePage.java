package com.velvevo.m.ge.pages;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.ITemplatePage;

import eu.velvevo.core.agt.IAgent;

import java.io.Serializable;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Base des templates de pages. Attributs de déclaration communs : "step" (étape de construction, 0 par défaut) et
 * "extFile" (extension du fichier produit). Une page est identifiée par le template, l'agent (source et chemin
 * d'agent) et le paramètre du dialogue.
 */
public abstract class BasePage implements ITemplatePage {

  public static final String ATT_STEP = "step";
  public static final String ATT_EXTFILE = "extFile";

  protected String fTplName = null;

  protected IGenerator fGenerator = null;

  protected int fStep = 0;

  protected String fExtFileName = null;

  @Override
  public ContentHandler init(String pTplName, IGenerator pGenerator, Attributes pAttributes) throws Exception {
    fTplName = pTplName;
    fGenerator = pGenerator;
    if (pAttributes != null) {
      String vStep = pAttributes.getValue(ATT_STEP);
      // A blank step keeps 0; a non-numeric step makes init throw.
      if (vStep != null && vStep.length() > 0) fStep = Integer.parseInt(vStep.trim());
      String vExt = pAttributes.getValue(ATT_EXTFILE);
      // Only a missing attribute is ignored; an empty value is kept.
      if (vExt != null) fExtFileName = vExt;
    }
    // The declaration has no nested content to read.
    return null;
  }

  @Override
  public String getTplName() {
    return fTplName;
  }

  @Override
  public void buildPageIdentity(IAgtDialogPage pDialog, List<Serializable> pIdentity) throws Exception {
    // Two dialogs with the same template, agent source, agent uri and parameter share one page.
    pIdentity.add(fTplName);
    IAgent vAgent = pDialog.getAgent();
    pIdentity.add(vAgent != null && vAgent.getSrc() != null ? vAgent.getSrc().getSrcUri() : null);
    pIdentity.add(vAgent != null ? vAgent.getAgtUri() : null);
    pIdentity.add(pDialog.getParam());
  }

  @Override
  public String getExtFileName(IAgtDialogPage pDialog) throws Exception {
    return fExtFileName;
  }

  @Override
  public int getPageStepFromTpl() {
    return fStep;
  }

}
