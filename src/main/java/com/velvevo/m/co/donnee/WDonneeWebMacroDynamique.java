/*
 * Renders a WebMacro template into a string for one dialog. The template is built on the first
 * call and kept in fTemplate for later calls. When fRessource is set, fContent is a path, looked
 * up in the universe's publication space and read as a stream. Otherwise fContent is the template
 * text itself. Each call builds a fresh context holding the dialog, the owner and the arguments,
 * then writes through a writer encoded with sEncoding into a byte buffer. It decodes that buffer
 * with the same encoding, and both getString and writeValue go through xGetValue.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

import java.io.ByteArrayOutputStream;
import java.io.Writer;

import org.w3c.dom.Element;
import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.StreamTemplate;
import org.webmacro.engine.StringTemplate;

public class WDonneeWebMacroDynamique extends WDonnee implements Cloneable{
	
  private static final long serialVersionUID = -2407615995127548058L;
  
 	/**
 	 * Transient, so a deserialized instance starts with null here and rebuilds the template on its
 	 * next xGetValue call.
 	 */
 	protected transient Template fTemplate = null;

 	public static HTrace sTrace = HTraceMgr.hRegister(WDonneeWebMacroDynamique.class.getName(),"Trace les executions des données WebMacro dynamiques.");
 	/**
 	 * Used both to encode the output in the writer and to decode the buffer, so characters this
 	 * encoding cannot represent do not survive rendering.
 	 */
 	public static String sEncoding="ISO-8859-1";
	public WDonneeWebMacroDynamique() {
		super();
	}

	public WDonneeWebMacroDynamique(IWComposant pComp, String pContent) throws Exception {
		super();
		// Stores the script as this data's static content, tied to the component's type;
		// WDonneeXslWebMacro builds its result this way.
		xSetStaticValue(pComp.hGetComposantType(), pContent);
	}

	@Override
	public final int getLevel() throws Exception {
		return 3;
	}
	
	@Override
	public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		return xGetValue(pDialog, pOwner, pArguments);
	}

	@Override
	public final String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		// The value is computed per call from the template, so there is no fixed resource URL to
		// give.
		throw new Exception("Cette donnée n'est pas une ressource statique.");
	}

	@Override
  public final boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return false;
  }

	@Override
	public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		pWriter.write(xGetValue(pDialog, pOwner, pArguments));
	}
	
	public final IAgentData wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception {
		//Ne font rien, c'est le contenu initial qui fait foi.
		return this;
	}

	final String xGetValue(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		// Construction du WebMacro.
		// -------------------------
		Broker vBroker = Broker.getBroker();
		// Locking on this instance means concurrent first calls build a single template instead of
		// each assigning its own.
		synchronized (this) {
			if(fTemplate == null) {
				if(fTemplate == null) {
					if (fRessource) {
						fTemplate = new StreamTemplate(vBroker, pDialog.getUniverse().hGetEspacePublications().hFindElemByPath(this.fContent).hGetReader());
					}
					else {
						fTemplate = new StringTemplate(vBroker, this.fContent);
					}
				}
			}
		}
		
		// Préparation du "écrivain".
		// --------------------------
		ByteArrayOutputStream vOutPut = new ByteArrayOutputStream(256);
    // Output goes to the in-memory buffer, not the caller's writer, so writeValue writes only a
    // fully rendered string.
    FastWriter vWriter = vBroker.getFastWriter(vOutPut, sEncoding);
		// Préparation du contexte.
		// ------------------------
    Context vContext = new Context(vBroker);
    vContext.put("vDialog", pDialog);
    if (pOwner != null) {
      // An owner that is both an agent and a service is exposed only as vAgent; an owner of
      // neither kind is not put in the context.
      if (pOwner instanceof IWAgent || pOwner instanceof IAgent) {
        vContext.put("vAgent", pOwner);
      }
      else if(pOwner instanceof IWService || pOwner instanceof IService) {
        vContext.put("vService", pOwner);
      }
    }
		if(pArguments != null) {
			vContext.put("vArguments", pArguments);
		}
		try {
	    // Lancement.
	    // ----------
			fTemplate.write(vWriter, vContext);
		}
		catch (PropertyException e) {
		  // Unwraps a checked cause so callers see the real failure, logged with the WebMacro
		  // message; an Error cause or no cause rethrows the PropertyException itself.
		  if(e.getCause() != null && e.getCause() instanceof Exception) {
		    HLogMgr.hAddMessage(e.getCause(), e.getMessage());
		    throw (Exception)e.getCause();
		  }
		  else {
		    throw e;
		  }
		}finally {
			// Closing flushes buffered text into vOutPut before it is read below; it runs on
			// failure too.
			vWriter.close();
		}
		return vOutPut.toString(sEncoding);
	}

  @Override
  protected final void xInitDonneeFc(IHComposantType pCompType) throws Exception {
    // Rien à initialiser : le template est construit à la première exécution.
  }
}
