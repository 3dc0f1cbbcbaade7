package com.velvevo.m.co.jelly;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import org.apache.commons.jelly.XMLOutput;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Tag écrivant le résultat de l'exécution d'un service ou d'un agent: <br/>
 * <br/>
 * &nbsp;&lt;ns:resultat [refService=id service] [refAgent=id agent] [refDialog=id dialog] format=["text|xml"] var="nomVariable" [arguments="valeur arguments"] /&gt;
 * <br/>
 * <br/>
 * &nbsp;format : par défaut 'text'<br/>
 */
public class ZTagResultat extends ZTag {

  public static final String FORMAT_TEXT = "text";
  public static final String FORMAT_XML = "xml";

  /**
   * Référence à un agent présent sur le dialog. Identifié par l'id de l'agent
   */
  protected Object fRefAgent = null;
  /**
   * Référence à un service. Identifié par un id de service
   */
  protected Object fRefService = null;
  /**
   * Référence à un dialog. Identifié par l'id de dialog
   */
  protected Object fRefDialog = null;
  /**
   * Arguments passés à la méthode getResultat du service ou de l'agent
   */
  protected Object fArguments = null;
  /**
   * Format de sortie en cas de valeur pas en texte: "text", "xml"
   */
  protected String fFormat = null;
  /**
   * @return Returns the fFormat.
   */
  public String getFormat() {
    return this.fFormat;
  }

  /**
   * Nom de la variable contenant le résultat
   */
  protected String fVar = null;

  /**
   * @see org.apache.commons.jelly.TagSupport#doTag(org.apache.commons.jelly.XMLOutput)
   */
  protected void xDoTag(XMLOutput pOutput) throws Exception {
    // Lookup order: the referenced agent first, then the referenced service, and last the agent or
    // service held by the dialog itself.
    IWAgentAvecResultat vAgent = wGetAgentAvecResultat(wGetRefAgent(this.fRefAgent));
    IHDialog vDialog = wGetRefDialogDefault(this.fRefDialog);
    if (vAgent != null) {
      xTreatDonnee(vAgent.hGetResultat(vDialog, this.fArguments), pOutput);
    } else {
      IWService vService = wGetRefService(this.fRefService);
      if (vService != null && vService instanceof IWServiceAvecResultat) {
        xTreatDonnee(((IWServiceAvecResultat) vService).hGetResultat(vDialog, this.fArguments), pOutput);
      } else if (vDialog instanceof IWADialog) {
        vAgent = wGetAgentAvecResultat(((IWADialog) vDialog).hGetAgent());
        if (vAgent != null) {
          xTreatDonnee(vAgent.hGetResultat(vDialog, this.fArguments), pOutput);
        }
      } else if (vDialog instanceof IWSDialog) {
        vService = ((IWSDialog) vDialog).hGetService();
        if (vService instanceof IWServiceAvecResultat) {
          xTreatDonnee(((IWServiceAvecResultat) vService).hGetResultat(vDialog, this.fArguments), pOutput);
        }
      }
    }
  }

  protected void xTreatDonnee(IHDonneeCalculate pDonnee, XMLOutput pOutput) throws Exception {
    // Format defaults to "text". A value other than "text" or "xml" produces nothing: no variable
    // is set and no output is written.
    String vFormat = (this.fFormat != null ? this.fFormat : FORMAT_TEXT);
    // With var set, the raw value goes into the context variable and nothing is written to the
    // output. Only the text format is supported in this mode.
    if (this.fVar != null) {
      if (vFormat.equals(FORMAT_TEXT)) {
        getContext().setVariable(this.fVar, pDonnee.hGetValue());
      } else if (vFormat.equals(FORMAT_XML)) {
        throw HLogMgr.hNewException("Format XML avec variable Non codé...");
      }
    } else {
      // Without var, the value is first written to a buffer. It is then sent as characters, or
      // parsed as XML whose events go to the output, so the xml format needs well-formed content.
      HBufferStreamChar vBuf = new HBufferStreamChar();
      try {
        pDonnee.hWriteValue(vBuf);
        if (vFormat.equals(FORMAT_TEXT)) {
          vBuf.hSendToSaxHandler(pOutput);
        } else if (vFormat.equals(FORMAT_XML)) {
          XMLReader vReader = new SAXParser();
          vReader.setContentHandler(pOutput);
          vReader.parse(new InputSource(vBuf.hGetReader(false)));
        }
      } catch (Exception e) {
        throw e;
      } finally {
        // The buffer is released on every path, including a parse failure.
        vBuf.hClose();
      }
    }
  }

  /**
   * @return Returns the fRefAgent.
   */
  public Object getRefAgent() {
    return this.fRefAgent;
  }

  /**
   * @return Returns the fRefDialog.
   */
  public Object getRefDialog() {
    return this.fRefDialog;
  }

  /**
   * @return Returns the fRefService.
   */
  public Object getRefService() {
    return this.fRefService;
  }

  /**
   * @return Returns the fVar.
   */
  public String getVar() {
    return this.fVar;
  }

  /**
   * @param pString
   * Le fFormat à définir.
   */
  public void setFormat(String pString) {
    this.fFormat = pString;
  }

  /**
   * @param pObject
   * Le fRefAgent à définir.
   */
  public void setRefAgent(Object pObject) {
    this.fRefAgent = pObject;
  }

  /**
   * @param pObject
   * Le fRefDialog à définir.
   */
  public void setRefDialog(Object pObject) {
    this.fRefDialog = pObject;
  }

  /**
   * @param pObject
   * Le fRefService à définir.
   */
  public void setRefService(Object pObject) {
    this.fRefService = pObject;
  }

  /**
   * @param pString
   * Le fVar à définir.
   */
  public void setVar(String pString) {
    this.fVar = pString;
  }
  /**
   * @return Returns the fArguments.
   */
  public Object getArguments() {
    return this.fArguments;
  }
  /**
   * @param pObject The fArguments to set.
   */
  public void setArguments(Object pObject) {
    this.fArguments = pObject;
  }
}
