/*
 * Converts an OpenDocument file to an image by picking a specialised transformer from the
 * package's main MIME type. Drawing, spreadsheet and formula types are each sent to a shared
 * transformer, which gets the original source, result and parameters. A missing or unrecognised
 * MIME type returns without writing anything and without error.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;

import java.io.File;

public class TransformerOd2Img extends TransformerOd2ImgBase {

	/**
	 * These instances are created once and shared by every call of every TransformerOd2Img.
	 */
	private static final TransformerOd2ImgBase TRANSFORM_ODG = new TransformerOdg2Img();
	private static final TransformerOd2ImgBase TRANSFORM_ODF = new TransformerOdf2Img();
	private static final TransformerOd2ImgBase TRANSFORM_ODS = new TransformerOds2Img();

    @Override
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    	OoSrc vSrc = OoSrc.getOoSrc(pSrc);
    	// The OdFile is only used to read the MIME type; the delegate receives the OoSrc itself.
    	ISrcContent vSrcElem = vSrc.getAsSourceFs();
    	OdFile vOdFile = new OdFile();
    	try {
    		vOdFile.initFromOdFile(vSrcElem);
    		String vMime = vOdFile.getMainMime();
    		if(vMime != null){
    			TransformerOd2ImgBase vTranfsorm = null;
    			if(vMime.equals("application/vnd.oasis.opendocument.graphics")){
    				vTranfsorm = TRANSFORM_ODG;
    			} else if (vMime.equals("application/vnd.oasis.opendocument.spreadsheet")){
    				vTranfsorm = TRANSFORM_ODS;
    			} else if (vMime.equals("application/vnd.oasis.opendocument.formula")){
    				vTranfsorm = TRANSFORM_ODF;
    			}
    			if(vTranfsorm != null){
    				vTranfsorm.hTransform(vSrc, pRes, pParams);
    			} 
    		} 
    	} finally {
    		vOdFile.close();
    	}
	}


	public static void main(String[] args) {
		try {
			TransformerOd2Img vTransf = new TransformerOd2Img();
			File vRes = new File(args[1]);
			// Fixed parameters: DIMS output writes text with pixel, dpi and millimetre dimensions
			// at 96 dpi.
			String vArgs = "sizeRules=Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))&outType=DIMS&outRules=Str(pattern'$wpx,$hpx,$dpi,$wmm,$hmm')";
			vTransf.hTransform(new File(args[0]), vRes,  HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + vArgs, "UTF-8"));
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

}
