/*
 * Builds a HistoController from an XML fragment through SAX callbacks. The root element creates
 * the controller and reads its three attributes; each later gc element appends one collector, so
 * the document order of gc elements is the order in which collectors run. initDefault is not
 * called, so the pipeline holds only the gc elements given, and getLoadedObject returns the
 * controller once parsing has run.
 */
package eu.velvevo.wspodb.wsp.histo;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wspodb.wsp.IHistoController;

import org.xml.sax.Attributes;

/**
 * Handler SAX chargé de charger {@link HistoController}.
 */
public class HistoControllerLoader extends FragmentSaxHandlerBase implements IObjectLoader<IHistoController> {

   protected HistoController fHistoController = null;

   @Override
   public IHistoController getLoadedObject() {      
      return fHistoController;
   }

   @Override
   protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      boolean vResult = true;
      if(isRootElt()) {         
         // C'est <histoController>
         fHistoController = new HistoController();
         String vVal = pAttributes.getValue("onUserChange");
         if(vVal != null) {
            fHistoController.fOnUserChange = Boolean.parseBoolean(vVal);            
         }
         vVal = pAttributes.getValue("minEllapseTime");
         if(vVal != null) {
            fHistoController.fMinEllapseTime = Integer.parseInt(vVal);
         }
         vVal = pAttributes.getValue("gcThreshold");
         if(vVal != null) {
            fHistoController.fGcThreshold = Integer.parseInt(vVal);
         }
      } else if(pLocalName == "gc") {
         String vType = pAttributes.getValue("type");
         String vRemainingEntriesS = pAttributes.getValue("remainingEntries");
         // Without remainingEntries a collector keeps 20 eligible entries.
         int vRemainingEntries = vRemainingEntriesS != null ? Integer.parseInt(vRemainingEntriesS) : 20;
         
         String vFilterS = pAttributes.getValue("entries");
         GcEntriesAbstract.IGcEntryFilter vFilter = null;
         // A missing or empty entries attribute selects FILTER_ALL, which also deletes flagged
         // entries; "flagged" reads the flag attribute, default 1.
         if(vFilterS != null && vFilterS.length() != 0) {
            if(vFilterS.equals("standard")) {
               vFilter = GcEntriesAbstract.FILTER_STANDARD;
            }
            else if(vFilterS.equals("onUserChange")) {
               vFilter = GcEntriesAbstract.FILTER_ONUSERCHANGE;
            }
            else if(vFilterS.equals("standardOrUserChange")) {
               vFilter = GcEntriesAbstract.FILTER_STANDARDORUSERCHANGE;
            }
            else if(vFilterS.equals("flagged")) {
               String vFlagS = pAttributes.getValue("flag");
               byte vFlag = vFlagS != null ? Byte.parseByte(vFlagS) : 1;
               vFilter = new GcEntriesAbstract.FilterFlag(vFlag);
            }
         } else {
            vFilter = GcEntriesAbstract.FILTER_ALL;
         }
            
         // Example: type "oldest", entries "onUserChange", remainingEntries "30" reproduces the
         // second default collector; nearest also reads ageFactor, default 1.0.
         if(vType.equals("nearest")) {
            String vAgeFactorS = pAttributes.getValue("ageFactor");
            float vAgeFactor = vAgeFactorS != null ? Float.parseFloat(vAgeFactorS) : 1.0f;
            fHistoController.fGcs.add(new GcEntriesNearest(vFilter, vRemainingEntries).setAgeFactor(vAgeFactor));
         } else if(vType.equals("oldest")) {
            fHistoController.fGcs.add(new GcEntriesOldest(vFilter, vRemainingEntries));
         }
      } else {
         vResult = false;
      }
      return vResult;
   }
   
}
