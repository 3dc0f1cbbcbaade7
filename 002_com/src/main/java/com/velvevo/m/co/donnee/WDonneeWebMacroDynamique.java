/*
 * Holds a WebMacro script and renders it on each call. The script is either inline text or the
 * path of a published resource. On first use it is compiled into a Template. Each render runs that
 * template with a fresh context holding the dialog, the owner (as agent or service) and the
 * arguments, and returns the output as a string. getString and writeValue both go through
 * xGetValue. The data reports level 3, is never a resource reference, and returns itself when
 * bound to a component.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.StreamTemplate;
import org.webmacro.engine.StringTemplate;

public class WDonneeWebMacroDynamique extends WDonnee implements Cloneable{
  // TRACE
  static public HTrace sTrace=HTraceMgr.hRegister(WDonneeWebMacroDynamique.class.getName(),"Trace les executions des données WebMacro dynamiques.");

  /**
   * Encodage utilisé par le faststream
   */
  static public String sEncoding="ISO-8859-1";

  /**
   * Le template WebMacro associé à la valeur de cette donnée.
   *
   * Il n'est utilisé que pour une donnée WebMacro dynamique.
   */
  protected transient Template fTemplate=null;
  
  private static final long serialVersionUID = -2407615995127548058L;
  
  public WDonneeWebMacroDynamique(){
    super();
  }

  /**
   * Création d'une donnée webmacro dynamique à partir d'un script.
   */
  public WDonneeWebMacroDynamique(IWComposant pComp, String pContent) throws Exception {
    // The component's type and the raw script go to xSetStaticValue. Nothing is compiled here;
    // compilation waits for the first xGetValue call.
    xSetStaticValue(pComp.hGetComposantType(), pContent);
  }

  /**
   * Niveau 3 : interprétation d'un script webmacro.
   *
   * @see com.velvevo.m.co.donnee.IData#getLevel()
   * @return 3
   */
  @Override
  final public int getLevel() throws Exception{
    return 3;
  }
  @Override
  final public String getString(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    return xGetValue(pDialog, pOwner, pArguments);
  }

  @Override
  final public String getUrlRes(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    // Output is produced at render time from the dialog and owner, so there is no URL to hand out.
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  @Override
  final public boolean isResRef(IHDialog pDialog, Object pOwner, Object pArguments)
      throws Exception{
    return false;
  }

  @Override
  final public void writeValue(Writer pWriter, IHDialog pDialog, Object pOwner,
      Object pArguments) throws Exception{
    pWriter.write(xGetValue(pDialog, pOwner, pArguments));
  }

  /**
   * @see com.velvevo.m.co.donnee.IAgentData#wSetComposant(com.velvevo.m.co.composant.IWComposant,
   *      com.velvevo.xsldom.xpath.XPathContext)
   * @return cette donnée
   */
  @Override
  final public IAgentData wSetComposant(IWComposant pComposant, XPathContext pXPathContext)
      throws Exception{
    // The script is already bound at construction, so no per-component copy is made and the same
    // instance is returned.
    return this;
  }

  /**
   * Aucune initialisation nécessaire.
   *
   * @see com.velvevo.m.co.donnee.WDonnee#xInitDonneeFc(com.velvevo.m.co.composant.IHComposantType)
   */
  @Override
  final protected void xInitDonneeFc(IHComposantType pCompType) throws Exception{
  }

  /**
   * Compiles the template once and runs it into an in-memory byte buffer encoded with sEncoding.
   * It then decodes the buffer with the same encoding and returns the text.
   */
  final String xGetValue(final IHDialog pDialog, final Object pOwner, final Object pArguments) throws Exception{
    Broker vBroker=Broker.getBroker();
    // Locking on this instance means concurrent first renders compile the template only once.
    // Because fTemplate is transient, a deserialized instance starts with null and recompiles on
    // its next render.
    synchronized(this){
      // Le template est compilé au premier appel
      if(fTemplate==null){
        if(fTemplate==null){
          // When fRessource is set, fContent is a path. It is looked up in the dialog's universe
          // publication space and read as a stream. Otherwise fContent is the script text itself.
          if(fRessource){
            // On charge la resource
            fTemplate=new StreamTemplate(vBroker, pDialog.hGetUnivers().hGetEspacePublications().hFindElemByPath(fContent).hGetReader());
          }else{
            fTemplate=new StringTemplate(vBroker, fContent);
          }
        }
      }
    }
	ByteArrayOutputStream vOutPut = new ByteArrayOutputStream(256);
    FastWriter vWriter=vBroker.getFastWriter(vOutPut, sEncoding);
    // A new context per call keeps variables from one render out of the next, while the compiled
    // template is shared.
    Context vContext=new Context(vBroker);
    vContext.put("vDialog", pDialog);
    // A null owner, or one that is neither an IWAgent nor an IWService, is not exposed to the
    // script at all.
    if(pOwner!=null){
    	if(pOwner instanceof IWAgent){
    		vContext.put("vAgent", pOwner);
    	}else if (pOwner instanceof IWService) {
			vContext.put("vService", pOwner);
    	}
    }

    if(pArguments!=null){
      vContext.put("vArguments", pArguments);
    }
    try{
      fTemplate.write(vWriter, vContext);
    }catch(PropertyException e){
    	// When the PropertyException wraps an Exception, its message is logged against that cause
    	// and the cause is rethrown, so callers see the underlying error. Other cases rethrow the
    	// PropertyException unchanged.
    	if (e.getCause() != null && e.getCause() instanceof Exception) {
    		// Afin d'assurer la lisibilité de l'erreur
        HLogMgr.hAddMessage(e.getCause(), e.getMessage());
    		throw (Exception) e.getCause();
    	} else {
    		throw e;
    	}
    }
    finally{
      // Closing in finally flushes buffered bytes into vOutPut, which the decode below reads.
      vWriter.close();
    }
    return vOutPut.toString(sEncoding);
  }
}
