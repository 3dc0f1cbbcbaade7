/*
 * Builds an OpenDocument formula file from MathML. A bundled template formula is copied once into
 * a temp file and loaded into an OdFile. Its content.xml is replaced by the MathML, settings.xml
 * is optionally rewritten with a font size, and the archive is written to the result File. The
 * MathML comes from the "content" parameter when present, otherwise from the source object. The
 * template copy is kept in a static field and handed out by a synchronized static accessor, so all
 * instances reuse one extracted file.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerMml2Odf extends HTransformer {

	public static final String PARAM_CONTENT = "content";
	public static final String PARAM_FONTSIZE = "fontSize";
	protected static File sMasterOdf = null;

	/**
	 * Execute la transformation d'un MathML en OpenDocument formula
	 * <ol>
	 * <li>On charge le master de la formule odf</li>
	 * <li>On remplace le content.xml par le MathML passé en param
	 * <li>On exporte le tout
	 * </ol>
	 */
    @Override
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    	ISrcContent vNewSettings = null;
    	OoSrc vSrc = null;
    	String vSrcMathML = pParams.hGetValueParam(PARAM_CONTENT);
		// When the content parameter is set it takes precedence and pSrc is not read at all.
		vSrc = OoSrc.getOoSrc(vSrcMathML==null ? pSrc : vSrcMathML);
		OdFile vOdf = new OdFile();
		try {
			String vFontSize = getFontSize(pParams);
			// The template must be loaded before content.xml is replaced, so its other entries,
			// including the settings.xml read below, stay in the exported package.
			vOdf.initFromOdFile(getMasterOdf());
			vOdf.addFile("content.xml", vSrc.getAsSource());
			if(vFontSize != null){
				// The filtered settings come from the template entry just loaded; the resulting
				// temporary content is removed in the finally block.
				vNewSettings = FormulaSettings.getFilteredContent(vOdf.getSourceEntry("settings.xml"), vFontSize);
				vOdf.addFile("settings.xml", vNewSettings);
			}
			// pRes is cast to File, which matches the result types accepted by hIsResAllowed.
			vOdf.export(new FileOutputStream((File)pRes));
		} catch (Exception e) {
			// The exception is annotated with a message through the log manager and rethrown, so
			// callers still receive a failure.
			throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la transformation d'une ressource OpenDocument.");
		} finally {
			if(vNewSettings != null){
				try{vNewSettings.removeSrc();}catch(Exception e2){HLogMgr.hPublishException(e2);}
			}
			// Close failures are swallowed so they cannot hide an exception already thrown from
			// the try block.
			try{vSrc.close();}catch(Exception e1){}
			try{vOdf.close();}catch(Exception e1){}
		}
	}
    @Override
    public String hGetFileExtension(HTransformParams pParams) throws Exception {
        return ".odf";
    }

    @Override
	public String hGetMimeType(HTransformParams pParams) throws Exception {
		// The MIME type is looked up from the ".odf" extension rather than stored separately.
		return HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(hGetFileExtension(pParams));
	}

	@Override
	public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
		return File.class.isAssignableFrom(pClassRes);
	}

	@Override
	public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
		return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
	}

	public static void main(String[] args) {
		try {
			TransformerMml2Odf vTransf = new TransformerMml2Odf();
			// Arguments are the source file, the result file, and a query string appended after
			// transform=od2x.
			vTransf.hTransform(new File(args[0]), new File(args[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + args[2], "UTF-8"));
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

	protected String getFontSize(HTransformParams pParams){
		String pFontSize = pParams.hGetValueParam(PARAM_FONTSIZE);
		// An empty value is treated like an absent one, so settings.xml is then left as in the
		// template.
		if(pFontSize != null && pFontSize.length()>0) return pFontSize;
		return null;
	}

	protected static synchronized File getMasterOdf() throws Exception{
		// The template is extracted again if the temp copy was never made or is no longer a
		// regular file.
		if(sMasterOdf == null || !sMasterOdf.isFile()){
			InputStream vInput = TransformerMml2Odf.class.getResourceAsStream("DefaultFormula.odf");
			sMasterOdf = File.createTempFile("masterOdf",".odf");
			sMasterOdf.deleteOnExit();
			OutputStream vOut =  new FileOutputStream(sMasterOdf);
			try { HStream.hWrite(vInput, vOut);}
			finally {
				vOut.close();
			}
		}
		return sMasterOdf;
	}
}
