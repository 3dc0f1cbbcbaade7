package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.img.ImgSrcBase;
import com.velvevo.s.co.transform.img.ImgSrcWithProps;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.sun.star.awt.Size;

public abstract class TransformerOd2ImgBase extends HTransformer  {

	///
	/// PARAMETRES
	/// 
	public static final String PARAM_SIZERULES = "sizeRules";
	public static final String PARAM_OUTPUT_TYPE = "outType";
	public static final String PARAM_OUTPUT_RULES = "outRules";
	public static final String PARAM_BG = "backgroundColor";
	
	public static enum OutputType  {
		PNG(".png","draw_png_Export"), 
		JPEG(".jpeg","draw_jpg_Export"),
		GIF(".gif","draw_gif_Export"),
		SWF(".swf","draw_flash_Export"),
		SVM(".svm","draw_svm_Export"),
		EMF(".emf","draw_emf_Export"),
		PDF(".pdf","draw_pdf_Export"),
		/**
		 * DIMS has no export filter. It produces text holding the computed dimensions rather than
		 * an image.
		 */
		DIMS(".txt",null);

        private final String fFilterFromOdg;
        private final String fExt;

        private OutputType(String pExt, String pFilterFromOdg){
        	fExt = pExt;
        	fFilterFromOdg = pFilterFromOdg;
        }

        public String getExtension(){
        	return fExt;
        }

        public String getMimeType(){
        	return HMimeMgr.hGetMimeMgr(null).hGetMimeFromExt(fExt);
        }

        public String getFilterFromOdg(){
        	return fFilterFromOdg;
        }
	}

	///
	/// CONSTANTES
	///

	// pixels per inch (=96) and 1/100 mm per inch (=2540), both in x and y
	protected final int OO_DPI = 96;
	protected final int OOUNIT_PER_INCH = 2540;
	/**
	 * One pixel is 2540/96, about 26.46 hundredths of a millimetre.
	 */
	protected final float OOUNIT_PER_PX = 2540f/OO_DPI;
	
	///
	/// CHAMPS
	///
	protected int fMarginTop = 15;
	protected int fMarginRight = 15;
	protected int fMarginBottom = 15;
	protected int fMarginLeft = 15;
	
	/**
	 * Translation du param de transformation vers la couleur de fond de l'image en hexa.
	 */
	protected Integer getBg(HTransformParams pParams) {
		String vBg = pParams.hGetValueParam(PARAM_BG);
		if ((vBg!=null) && (vBg.length()>0)) {
			try{
				return Integer.decode(vBg);
			} catch(Exception e) {
				HLogMgr.hPublishException(e, "Parsing backgound failed : "+vBg);
			}
		}
		return null;
	}
	
	/**
	 * Applique le scale aux dimensions de l'objet (s'il est défini dans les paramètres)
	 * @param pOoSrc : la source OO
	 * @param pParams
	 * @param pOoSize la taille du resultat : entrée/sortie
	 * @param pRotationImpl : si false, aucune rotation n'est possible (pour une image matricielle par exemple)
	 *
	 * @return If true, the image will be rotated 90°.
	 * @throws Exception 
	 */
	protected boolean applyScale(OoSrc pOoSrc, HTransformParams pParams, Size pOoSize, boolean pRotationImpl) throws Exception {
		boolean vRotate = false;
		// Without sizeRules the size is left untouched and no rotation is reported.
		String vRules = pParams.hGetValueParam(PARAM_SIZERULES);
		if (vRules!=null && vRules.length()>0) {
			ImgSrcWithProps vImgSrc = new ImgSrcWithProps(pOoSrc.getImgProps());
			try {
				initImgSrc(vImgSrc, pOoSize);
				// Rotation is forbidden when the caller cannot rotate the output.
				if (!pRotationImpl) vImgSrc.setRotateForbidden(true);
				ImgUtil.ResultSize vResultSize = ImgUtil.getSizeFromRules(vImgSrc, vRules);
				if(vResultSize.isWithRotate()){
					vRotate = true;
					// When rotating, the result's width and height are swapped back into source
					// orientation and converted to OO units.
					pOoSize.Width = (int) (vResultSize.getHeight()*OOUNIT_PER_PX);
					pOoSize.Height = (int) (vResultSize.getWidth()*OOUNIT_PER_PX);
				} else if(vImgSrc.getWidth()!=(int)vResultSize.getWidth()){
					pOoSize.Width = (int) (vResultSize.getWidth()*OOUNIT_PER_PX);
					pOoSize.Height = (int) (vResultSize.getHeight()*OOUNIT_PER_PX);
				}
				// Each side is capped at 54067 while keeping the aspect ratio. Multiplying in long
				// avoids int overflow, since 60000*54067 is about 3.2e9. Example: 80000x40000
				// becomes 54067x27033.
				int MAX_OOSIZE = 54067;
				if(pOoSize.Width > MAX_OOSIZE){
					pOoSize.Height = (int) ((long) pOoSize.Height*MAX_OOSIZE/pOoSize.Width);
					pOoSize.Width = MAX_OOSIZE;
				}
				if(pOoSize.Height > MAX_OOSIZE){
					pOoSize.Width = (int) ((long) pOoSize.Width*MAX_OOSIZE/pOoSize.Height);
					pOoSize.Height = MAX_OOSIZE;
				}
			} finally {
				vImgSrc.close();
			}
		}
		return vRotate;
	}
	
	/**
	 * Exporte les propriétés calculées selon les règles de taille et de sortie
	 * @param pOoSrc : la source OO
	 * @param pParams
	 * @param pOoSize la taille de la source
	 * @param pRotationImpl : si false, aucune rotation n'est possible (pour une image matricielle par exemple)
	 * @param pResult : la destination du résultat
	 * @throws Exception 
	 */
	protected void exportDims(OoSrc pOoSrc, HTransformParams pParams, Size pOoSize, boolean pRotationImpl, Object pResult) throws Exception {
		String vSizeRules = pParams.hGetValueParam(PARAM_SIZERULES);
		String vOuputRules = pParams.hGetValueParam(PARAM_OUTPUT_RULES);
		ImgSrcWithProps vImgSrc = new ImgSrcWithProps(pOoSrc.getImgProps());
		try {
			initImgSrc(vImgSrc, pOoSize);
			if (!pRotationImpl) vImgSrc.setRotateForbidden(true);
			ImgUtil.ResultSize vResultSize = ImgUtil.getSizeFromRules(vImgSrc, vSizeRules);
			// The computed properties are written into pResult according to outRules.
			ImgUtil.getPropsFromRules(vImgSrc, vResultSize, vOuputRules, pResult);
		} finally {
			vImgSrc.close();
		}
	}

	public int getMarginBottom(HTransformParams pParams) {
		return fMarginBottom;
	}

	public int getMarginLeft(HTransformParams pParams) {
		return fMarginLeft;
	}

	public int getMarginRight(HTransformParams pParams) {
		return fMarginRight;
	}

	public int getMarginTop(HTransformParams pParams) {
		return fMarginTop;
	}
	
	protected void initImgSrc(ImgSrcBase pImgSrc, Size pSize) {
		// OO units are converted to pixels at 96 dpi, so 2540 becomes 96 px.
		pImgSrc.setWidth(translateOoToPx(pSize.Width));
		pImgSrc.setHeight(translateOoToPx(pSize.Height));
		pImgSrc.setWidthDpi(OO_DPI);
		pImgSrc.setHeightDpi(OO_DPI);
	}
	
	protected float translateOoToPx(int pOoSize){
		return pOoSize / OOUNIT_PER_PX;
	}
	
	protected int translatePxToOo(float pPxSize){
		// The cast truncates toward zero.
		return (int)(pPxSize * OOUNIT_PER_PX);
	}

	@Override
	public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
		return OoSrc.isSrcAllowed(pClassSrc, pParams);
	}

	@Override
	public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
		return OoRes.isResAllowed(pClassRes, pParams);
	}
	
	@Override
	public String hGetMimeType(HTransformParams pParams) throws Exception {
		return getOutputType(pParams).getMimeType();
	}
	
	@Override
	public String hGetFileExtension(HTransformParams pParams) throws Exception {
		return getOutputType(pParams).getExtension();
	}
	
	protected OutputType getOutputType(HTransformParams pParams){
		String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
		if(vOutType == null || vOutType.length()==0){
			return OutputType.PNG;
		}
		// valueOf needs the exact enum name and throws IllegalArgumentException for anything else.
		// A missing or empty value gives PNG.
		return OutputType.valueOf(vOutType);
	}

}
