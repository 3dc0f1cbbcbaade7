/*
 * Compiles XSL files into reusable JAXP Templates and caches them by URI, resolving each URI
 * against an optional root directory. hGetTemplate reads the cache without locking and falls back
 * to the synchronized xCreateTemplate, which checks the map again before compiling. With update
 * checks on, a changed file time evicts the entry and compiles the file again. The root and
 * factory should be set before the first lookup, because cached entries keep the file they were
 * built from.
 */
package com.velvevo.s.fw.util.xsl;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class HPoolTemplatesXsl {

	protected String fPoolCode = null;
	protected File fRootUrl = null;
	protected boolean fCheckUpdt = false;
	protected TransformerFactory fFactory = null;
	/**
	 * Keyed by URI with XTemplateHandler values; Hashtable methods are synchronized, so
	 * hGetTemplate can read it without the pool lock.
	 */
	protected Map fMap = new Hashtable();

	class XTemplateHandler {
		protected File fFile = null;
		/**
		 * File time taken at compile; any difference, older or newer, triggers a recompile.
		 */
		protected long fLastUpdates = 0;
		protected Templates fTemplate = null;
	}

	public HPoolTemplatesXsl(String pCode) {
		fPoolCode = pCode;
	}

	public Templates hGetTemplate(String pUri) throws Exception {
		XTemplateHandler vResult = (XTemplateHandler) fMap.get(pUri);
		if(vResult == null){
			vResult = xCreateTemplate(pUri);
		}
		else if(fCheckUpdt){
			// A deleted file reports 0, which differs, so the recompile then throws the not-found
			// exception.
			long vLast = vResult.fFile.lastModified();
			if(vLast != vResult.fLastUpdates){
				// Removal is required because xCreateTemplate returns an existing entry unchanged.
				fMap.remove(pUri);
				vResult = xCreateTemplate(pUri);
			}
		}
		return vResult != null ? vResult.fTemplate : null;
	}

	public void hSetCheckUpdates(boolean pCheck) {
		fCheckUpdt = pCheck;
	}

	public void hSetFactoryXsl(TransformerFactory pFactory) {
		fFactory = pFactory;
	}

	public void hSetRootUrl(String pRootUrl) {
		fRootUrl = new File(pRootUrl);
	}

	/**
	 * The second lookup under the lock stops two threads that both missed from compiling the same
	 * file twice.
	 */
	public synchronized XTemplateHandler xCreateTemplate(String pUri) throws Exception {
		XTemplateHandler vResult = (XTemplateHandler) fMap.get(pUri);
		if(vResult != null) return vResult;
		File vTemplateFile = xGetFile(pUri);
		if(!vTemplateFile.isFile()){
			throw new Exception("Le fichier '"+vTemplateFile.getAbsolutePath()+"' construit à partir de l'Uri '"+pUri+"' dans le pool de template Xsl '"+fPoolCode+"' est introuvable.");
		}
		try{
			vResult = new XTemplateHandler();
			vResult.fFile = vTemplateFile;
			vResult.fLastUpdates = vTemplateFile.lastModified();
			// Falls back to the default JAXP factory when none was set.
			if(fFactory == null) fFactory = TransformerFactory.newInstance();
			StreamSource vSrc = new StreamSource(vTemplateFile);
			vResult.fTemplate = fFactory.newTemplates(vSrc);
			// Stored only after a successful compile, so a failure leaves no entry and the next
			// call tries again.
			fMap.put(pUri, vResult);
			return vResult;
		}
		catch(Exception e){
			vResult = null;
			throw (Exception) HLogMgr.hAddMessage(e, "La compilation du template Xsl d'Uri '"+pUri+"' issu du fichier '"+vTemplateFile.getAbsolutePath()+"' dans le pool de code '"+fPoolCode+"' a échoué.");
		}
	}

	/**
	 * Relative URIs resolve under the root; e.g. root "xsl" and URI "a/b.xsl" give xsl/a/b.xsl.
	 */
	public File xGetFile(String pUri) {
		return fRootUrl != null ? new File(fRootUrl, pUri) : new File(pUri);
	}
}
