/*
 * Handles counter configuration elements from XML. On the root element it resolves the name
 * through system-property substitution and reuses the driver's CounterMgr of that name, or creates
 * and registers one. It then applies the optional storage key, start value and series offset
 * attributes. These must be set before the counter's first use, since CounterMgr setters refuse
 * changes once its record is loaded.
 */
package eu.velvevo.orient.manager.counter;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.orient.init.ManagerLoader;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class CounterManagerLoader extends ManagerLoader {

  /** {@inheritDoc} */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCounterName = SystemPropsParser.replaceProps(pAttributes.getValue("name"));

      //récupère le counter
      IStManager vStMgr = fDbDriver.getManager(vCounterName);
      CounterMgr vCounterMgr;
      // A manager of another type registered under the same name is not reused; a new CounterMgr
      // is created and added.
      if (vStMgr != null && vStMgr instanceof CounterMgr) {
        vCounterMgr = (CounterMgr) vStMgr;
      } else {
        vCounterMgr = new CounterMgr(vCounterName, fDbDriver);
        fDbDriver.addManager(vCounterMgr);
      }

      //configure le counter
      String vDicKey = pAttributes.getValue("propKeyCounterStorage");
      if (vDicKey != null) {
        // Each attribute value passes through replaceProps before use.
        vCounterMgr.setPropKeyCounterStorage(SystemPropsParser.replaceProps(vDicKey));
      }

      String vStartValue = pAttributes.getValue("startValue");
      if (vStartValue != null) {
        // Integer.parseInt throws NumberFormatException if the substituted text is not an integer,
        // for example "abc".
        vCounterMgr.setStartValue(Integer.parseInt(SystemPropsParser.replaceProps(vStartValue)));
      }

      String vOffsetBySeries = pAttributes.getValue("offsetBySeries");
      if (vOffsetBySeries != null) {
        vCounterMgr.setOffsetBySeries(Integer.parseInt(SystemPropsParser.replaceProps(vOffsetBySeries)));
      }

      fDbDriver.addManager(vCounterMgr); //enregistre le counter
      return true;
    } else {
      // Elements other than the root are not handled here.
      return false;
    }
  }
}
