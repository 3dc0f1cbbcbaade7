package com.velvevo.m.ge.generator;

import com.velvevo.m.ge.agent.IAgtDialogPage;

import java.io.Serializable;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * A page template: names the pages it produces, builds their identity for a given dialog and
 * produces them.
 */
public interface ITemplatePage {

  /**
   * La page produite par ce template sera identifiée par l'id de ce tpl.
   * 
   * @return l'id du template.
   */
  public String getTplName();

  /**
   * Construit l'identité de la page par rapport à un dialog spécifique. Concatène à la fin de la liste l'ensemble des élements qui constitue
   * l'identité distincte de cette page par rapport a une autre. Ne pas oublier d'inclure l'identité du template.
   * 
   * @param pDialog le dialog spécifique servant a calculer l'id.
   * @param pIdentity l'identité a compléter.
   */
  public void buildPageIdentity(IAgtDialogPage pDialog, List<Serializable> pIdentity) throws Exception;

  public String getExtFileName(IAgtDialogPage pDialog) throws Exception;

  /**
   * L'étape à laquelle ce template entre en lice pour construction a partir d'un agent.
   */
  public int getPageStepFromTpl();

  /**
   * Construit la page définie par ce template pour ce dialog.
   */
  public void producePage(IAgtDialogPage pDialog) throws Exception;

  /**
   * Receives the template's name, generator and SAX attributes; the caller may stream further SAX
   * events to the returned ContentHandler.
   */
  ContentHandler init(String pTplName, IGenerator pGenerator, Attributes pAttributes) throws Exception;

}
