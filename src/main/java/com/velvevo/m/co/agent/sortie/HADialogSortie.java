package com.velvevo.m.co.agent.sortie;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.composant.sortie.HComposantTypeSortie;
import com.velvevo.m.co.composant.sortie.WComposantSortie;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IAgentData;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Dialogue d'un agent de sortie (classe de dialogue déclarée par la classe de composant
 * <code>dialogue classe="com.velvevo.m.co.agent.sortie.HADialogSortie"</code>) : les actions de
 * navigation sont celles de HADialog ; sa page de résultat est la sortie de l'agent, la donnée
 * 'source' de son composant passée dans les transformations XSL de son type, dans l'ordre déclaré.
 */
public class HADialogSortie extends HADialog implements IHPageResultatServlet {

  public static final String CDACTION_GETNEXT = "GetNext";

  public Object hGetPageResultat() {
    return this;
  }

  protected String wGetDefaultCdAction() {
    return CDACTION_GETNEXT;
  }

  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    WComposantSortie vComp = (WComposantSortie) fAgent.hGetComposant();
    IAgentData vSource = vComp.hGetSource();
    // The source is read with no dialog or arguments, so pDialog does not change the output.
    String vValue = vSource.getString(null, fAgent, null);
    String vMime = vSource.getMime(null, fAgent, null);
    List vTransforms = ((HComposantTypeSortie) vComp.hGetComposantType()).hGetTransformsList();
    if (vTransforms != null) {
      for (int i = 0; i < vTransforms.size(); i++) {
        StringWriter vOut = new StringWriter();
        ((Templates) vTransforms.get(i)).newTransformer().transform(new StreamSource(new StringReader(vValue)), new StreamResult(vOut));
        vValue = vOut.toString();
      }
      // Once the list exists, the mime type is text/html whatever the source declares, even if the
      // list is empty.
      vMime = "text/html";
    }
    // A null mime falls back to text/plain, and the charset is always UTF-8.
    pResponse.setContentType((vMime != null ? vMime : "text/plain") + "; charset=UTF-8");
    pResponse.getWriter().write(vValue);
  }
}
