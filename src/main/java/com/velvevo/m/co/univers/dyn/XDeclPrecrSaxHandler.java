/*
 * SAX handler that reads a prescription declaration and writes its values straight into the
 * WPrescription given by hSetPrescription, which must be set before parsing. Elements are matched
 * by local name. A service element is handed to a loader chosen by its type attribute, and that
 * loader receives the same prescription, source and reader.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.service.HServicesMgr;
import com.velvevo.m.co.service.IWServiceLoader;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class XDeclPrecrSaxHandler extends HExtraitSaxHandler {

  public static final String TAG_PRESC = "prescription";
  public static final String TAG_PRESC_ATT_INTITULE = "intitule";
  public static final String TAG_PRESC_ATT_ICONE = "icone";
  public static final String TAG_JEUCO = "jeuCo";
  public static final String TAG_JEUFC = "jeuFc";
  public static final String TAG_XXX_ATT_URISOURCE = "uriSource";
  public static final String TAG_COMPROOT = "compRoot";
  public static final String TAG_COMPROOT_ATT_REGEXPCODECOMPTYPE= "regExpCodeCompType";
  public static final String TAG_COMPROOT_ATT_CODECOMP= "codeComp";
  public static final String TAG_SERVICE = "service";
  public static final String TAG_SERVICE_ATT_TYPE = "type";
  public static final String TAG_SERVICE_ATT_CODE = "code";
  
  protected WPrescription fPrescription = null;
  protected IHSource fCurrentDocSource = null;

	public XDeclPrecrSaxHandler(){
    // Registers prescription as the root tag with the base handler.
    super.hSetTagRoot (TAG_PRESC);
  }
  
  public void hSetDocSource (IHSource pDocSource){
    fCurrentDocSource = pDocSource;
  }
  
  public void hSetPrescription (WPrescription pPrescription){
    fPrescription = pPrescription;
  }
  
  protected boolean xStartElement (String pUri, String pLocalName, String pQName, Attributes pAttributes)throws Exception {
    boolean vResult = true;
    // getValue returns null for a missing attribute, so an element without that attribute
    // overwrites the field with null.
    if (TAG_PRESC.equals (pLocalName)) fPrescription.fIntitule = pAttributes.getValue (TAG_PRESC_ATT_INTITULE);
    else if (TAG_JEUCO.equals (pLocalName)) fPrescription.fUriJeuCo = pAttributes.getValue (TAG_XXX_ATT_URISOURCE);
    else if (TAG_JEUFC.equals (pLocalName)) fPrescription.fUriJeuFc = pAttributes.getValue (TAG_XXX_ATT_URISOURCE);
    else if (TAG_COMPROOT.equals (pLocalName)) {
      fPrescription.fCodeCompRoot =pAttributes.getValue (TAG_COMPROOT_ATT_CODECOMP);
      // codeComp takes precedence: the type pattern is compiled only when no explicit code is
      // given, and WPrescription.wInit then derives the code from that pattern.
      if (fPrescription.fCodeCompRoot == null){
        String vRegExp = pAttributes.getValue (TAG_COMPROOT_ATT_REGEXPCODECOMPTYPE);
        if (vRegExp != null){
          fPrescription.fCodeCompTypeRoot = Pattern.compile (vRegExp);
        }
      }
    }else if (TAG_SERVICE.equals (pLocalName)){
      String vCode = pAttributes.getValue (TAG_SERVICE_ATT_CODE);
      String vType = pAttributes.getValue (TAG_SERVICE_ATT_TYPE);
      try{
        // The loader gets service as its root tag and the shared reader, then receives this same
        // service element as its first start event.
        IWServiceLoader vSaxHandler = HServicesMgr.hGetLoader (vType);
        vSaxHandler.hSetPrescription (fPrescription);
        vSaxHandler.hSetDocSource (fCurrentDocSource);
        vSaxHandler.hSetTagRoot (TAG_SERVICE);
        vSaxHandler.hSetXmlReader (fXMLReader);
        vSaxHandler.startElement (pUri,pLocalName,pQName, pAttributes);
      }catch (Exception e){
        // A failing service is only logged and skipped, so the rest of the declaration still
        // parses.
        HLogMgr.hPublishException (e, "Echec à l'installation du service '"+vCode+" de type '"+vType+"' à partir de la source '"+fCurrentDocSource+"'.");
      }
    }
    return vResult;
  }

}
