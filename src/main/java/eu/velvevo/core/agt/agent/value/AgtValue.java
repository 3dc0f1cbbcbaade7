package eu.velvevo.core.agt.agent.value;

import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.agent.AgentBase;
import eu.velvevo.core.dialog.IDialog;

/**
 * Agent valeur (successeur de HAgentSortie) : sa valeur est la donnée source de son type, initialisée
 * pour lui, passée par les transformations XSL du type (cf. DataValue).
 */
public class AgtValue extends AgentBase implements IAgentComputor {

  /**
   * Trace des valeurs calculées sans transformation (DataValue.writeValue).
   */
  public static TracePoint sTrace = TraceMgr.register(AgtValue.class.getName());

  /**
   * This stays IData.NULL until initDatas() runs.
   */
  protected IData fSourceValue = IData.NULL;

  /**
   * @return la donnée source propre à cet agent.
   */
  public IData getSourceValue() {
    return fSourceValue;
  }

  @Override
  protected void initDatas(XPathContext pXpathContext) throws Exception {
    // The title is initialised first. Failures on the source field get their own message.
    super.initDatas(pXpathContext);
    try {
      // The type must be an AgtValueType.
      fSourceValue = ((AgtValueType) fAgtType).getSource().initDataForAgent(this, pXpathContext);
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec à l'initialisation du champ 'source'.");
    }
  }

  @Override
  public String computeAsString(IDialog pDialog, String pArguments) throws Exception {
    // Each call builds a new DataValue, so the value is recomputed with the given dialog and
    // arguments.
    return new DataValue(this, pDialog, pArguments).getString();
  }

  @Override
  public IComputedData computeAsData(IDialog pDialog, String pArguments) throws Exception {
    // This overrides the default, which computes the text up front, and returns the DataValue
    // itself.
    return new DataValue(this, pDialog, pArguments);
  }
}
