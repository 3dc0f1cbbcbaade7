/*
 * Handles the root XML element that configures a transaction-number manager. It reuses or
 * registers a TransacNumberStMgr under the name resolved through system properties. It then
 * applies the optional storage property key, start value and series offset attributes, each after
 * property substitution.
 */
package eu.velvevo.orient.manager.transacnumber;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.orient.init.ManagerLoader;
import eu.velvevo.orient.manager.IStManager;

import org.xml.sax.Attributes;

public class TransacNumberManagerLoader extends ManagerLoader {

  /** {@inheritDoc} */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCounterName = SystemPropsParser.replaceProps(pAttributes.getValue("name"));
      IStManager vStMgr = fDbDriver.getManager(vCounterName);
      TransacNumberStMgr vCounterMgr;
      // A manager of another type registered under the same name is not reused; a new
      // TransacNumberStMgr is created and added instead.
      if (vStMgr != null && vStMgr instanceof TransacNumberStMgr) {
        vCounterMgr = (TransacNumberStMgr)vStMgr;
      } else {
        vCounterMgr = new TransacNumberStMgr(vCounterName, fDbDriver);
        fDbDriver.addManager(vCounterMgr);
      }

      String vPropKey = pAttributes.getValue("propKeyCounterStorage");
      if (vPropKey != null) {
        vCounterMgr.setPropKeyCounterStorage(SystemPropsParser.replaceProps(vPropKey));
      }

      String vStartValue = pAttributes.getValue("startValue");
      if (vStartValue != null) {
        // The value goes through Integer.parseInt, so a non-integer string throws
        // NumberFormatException. When the attribute is present, its int value replaces the start
        // value of Long.MIN_VALUE + 1 set by the TransacNumberStMgr constructor.
        vCounterMgr.setStartValue(Integer.parseInt(SystemPropsParser.replaceProps(vStartValue)));
      }

      String vOffsetBySeries = pAttributes.getValue("offsetBySeries");
      if (vOffsetBySeries != null) {
        // The offset is parsed the same way and overrides the 256 set by the constructor.
        vCounterMgr.setOffsetBySeries(Integer.parseInt(SystemPropsParser.replaceProps(vOffsetBySeries)));
      }

      fDbDriver.addManager(vCounterMgr);

      return true;
    }
    return false;
  }

}
