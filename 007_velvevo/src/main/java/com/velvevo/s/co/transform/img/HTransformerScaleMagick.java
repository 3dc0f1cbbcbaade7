/*
 * Scales and optionally rotates an image file into another file by running ImageMagick's convert
 * as an external process, falling back to HTransformerScaleJai when that fails. hTransform parses
 * the scale, min and max width and height, output format, unit, dpi and rotation parameters, reads
 * the source size and JPEG dpi through ImageInfo, and lets ImgUtil.getSize decide the final scale
 * and whether to rotate. These build the convert command line. If the executable cannot be
 * started, a JAI transformer is stored in the shared static sAltIfExeNotFound, and later calls go
 * straight to it while it stays set; other failures use a one-off JAI transformer. hGetMimeType
 * and hGetFileExtension both derive their result from the same format parameter.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.ext.img2props.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.co.transform.jai.HTransformerScaleJai;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Transformer d'image basé sur Imagemagick
 * <p>
 * ImageMagick, avec repli sur JAI
 */
public class HTransformerScaleMagick extends HTransformer {

	// Info de configuration
	/**
	 * Chemin de l'exécutable convert ; si null, sConvertCommand est utilisé.
	 */
	public static String sConvertUrlExe = null; 
	
	/**
	 * Nom de la commande convert utilisée si sConvertUrlExe est null.
	 * Par défaut : convert
	 */
	public static String sConvertCommand = "convert";
	
	/**
	 * Transformeur to call if the sConvertCommand / sConvertUrlExe cannot be found
	 */
	public static IHTransformer sAltIfExeNotFound = null;
	
	// Nom de paramètre utilisés par ce transformer
	public static final String PARAM_ECH = "scale"; // echelle
	/**
	 * Bounds are read as floats in the unit given by PARAM_UNIT; 0 or absent means no bound is
	 * passed to getSize.
	 */
	public static final String PARAM_MINL = "minWidth";	// dimension mini
	public static final String PARAM_MAXL = "maxWidth"; // dimension maxi
	public static final String PARAM_MINH = "minHeight"; // dimension mini
	public static final String PARAM_MAXH = "maxHeight"; // dimension maxi
	public static final String PARAM_ENCOD = "type";	// encodage spécifique (jpeg, gif, etc.)
	public static final String PARAM_ROTATION = "allowRotation";	// besoin rotation
	public static final String PARAM_ALGO = "interpolation";	// algo d'interpolation
	public static final String PARAM_UNIT = HTransformerProps.PARAM_UNIT;
	public static final String PARAM_DPI = HTransformerProps.PARAM_DPI;

		
	/**
	 * Exécution du traitement de transformation de la source 
	 */
	
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		// While the static fallback is set, whether by configuration or after a failed start
		// below, the whole ImageMagick path is skipped, including the parameter checks.
		if (sAltIfExeNotFound != null) {
			sAltIfExeNotFound.hTransform(pSrc, pRes, pParams);
			return;
		}
		InputStream	vStream = null;
		OutputStream vResult = null;
		File vSrcFile = (File)pSrc;
		// Same directory rule as HTransformerProps: a directory a/b is read as a/b/b.
		if (vSrcFile.isDirectory()) {
			vSrcFile = new File(vSrcFile, vSrcFile.getName());
		}
		// This stream only feeds ImageInfo; convert reads the source file by its path.
		vStream = new FileInputStream(vSrcFile);
		try {
			// paramètres spécifiques gérés dans ce transformer
			String vEch = pParams.hGetValueParam(PARAM_ECH);
			String vMinW = pParams.hGetValueParam(PARAM_MINL);
			String vMaxW = pParams.hGetValueParam(PARAM_MAXL);
			String vMinH = pParams.hGetValueParam(PARAM_MINH);
			String vMaxH = pParams.hGetValueParam(PARAM_MAXH);
			String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
			String vUnit = pParams.hGetValueParam(PARAM_UNIT);
			String vDpi = pParams.hGetValueParam(PARAM_DPI);
			String vAllowRotation = pParams.hGetValueParam(PARAM_ROTATION);
			// The format defaults to "JPEG" and becomes the prefix of the convert output argument,
			// as in "PNG:" followed by the result's canonical path.
			if (vFormat == null || vFormat.length() == 0) vFormat = "JPEG";
			float vEchF = 1f;
			// A missing or empty numeric parameter keeps its default (scale 1, bounds 0); a
			// malformed one aborts with a message that quotes the value, unlike HTransformerProps,
			// which ignores a bad dpi.
			if (vEch != null && vEch.length() > 0) {
				try {
					vEchF = Float.parseFloat(vEch);
				} catch (Exception e) {
					throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de l'échelle '" + vEch + "' (de type float).");
				}
			}
			float vMinWF = 0f;
			if (vMinW != null && vMinW.length() > 0) {
				try {
					vMinWF = Float.parseFloat(vMinW);
				} catch (Exception e) {
					throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur minimum '" + vMinW + "' (de type float) de la ressource.");
				}
			}
			float vMaxWF = 0f;
			if (vMaxW != null && vMaxW.length() > 0) {
				try {
					vMaxWF = Float.parseFloat(vMaxW);
				} catch (Exception e) {
					throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur maximum '" + vMaxW + "' (de type float) de la ressource.");
				}
			}
			float vMinHF = 0f;
			if (vMinH != null && vMinH.length() > 0) {
				try {
					vMinHF = Float.parseFloat(vMinH);
				} catch (Exception e) {
					throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la hauteur minimum '" + vMinH + "' (de type float) de la ressource.");
				}
			}
			float vMaxHF = 0f;
			if (vMaxH != null && vMaxH.length() > 0) {
				try {
					vMaxHF = Float.parseFloat(vMaxH);
				} catch (Exception e) {
					throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la hauteur maximum '" + vMaxH + "' (de type float) de la ressource.");
				}
			}
			int vDpiI = 0;
			if (vDpi != null && vDpi.length() > 0) {
				try {
					vDpiI = Integer.parseInt(vDpi);
				} catch (Exception e) {
					throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la qualité '" + vDpi + "' (de type int) de la ressource.");
				}
			}
			if (vUnit == null || vUnit.length() == 0) vUnit = "px";
			boolean vAllowRotationB = false;
			// Rotation is enabled only by "true", in any letter case.
			if (vAllowRotation != null && vAllowRotation.equalsIgnoreCase("true")) vAllowRotationB = true;
			
			
			int vWidthOri = 0;
			int vHeightOri = 0;
			ImageInfo vImageInfo = new ImageInfo();
			vImageInfo.setDetermineImageNumber(false);
			vImageInfo.setCollectComments(false);
			vImageInfo.setInput(vStream);
			if (vImageInfo.check()) {
				String vValueMimeType = vImageInfo.getMimeType();
				// A positive JPEG dpi overrides the dpi parameter here, the reverse of
				// HTransformerProps, where the parameter wins.
				if (vValueMimeType == "image/jpeg" || vValueMimeType == "image/pjpeg") {
					int vValueQ = vImageInfo.getPhysicalWidthDpi();
					if (vValueQ>0) vDpiI = vValueQ;
				}
			}
			else HLogMgr.hPublishTrace("Format d'image non reconnu : " + vSrcFile );

			// An unrecognised format is only traced; width and height are still taken from
			// ImageInfo and passed on to getSize.
			if (vDpiI == 0) vDpiI = 72;
			vWidthOri = vImageInfo.getWidth();
			vHeightOri = vImageInfo.getHeight();
			// In cm units every bound is converted to pixels at the dpi in use, so getSize always
			// gets pixels; the scale factor is passed unchanged.
			ImgUtil.Size vImgSizeMgr = ImgUtil.getSize(
					vWidthOri,
					vHeightOri,
					vEchF, 
					vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMinWF, vDpiI) : vMinWF, 
					vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMinHF, vDpiI) : vMinHF, 
					vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMaxWF, vDpiI) : vMaxWF, 
					vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMaxHF, vDpiI) : vMaxHF,
					vAllowRotationB
					);
			float vFinalScale = vImgSizeMgr.getScale();
			// Ligne de commande convert : <exe> <src> [-resize x%] [-rotate -90] <format>:<res>
			ArrayList<String> vCmds = new ArrayList<String>(8);
			vCmds.add(sConvertUrlExe != null ? new File(sConvertUrlExe).getCanonicalPath() : sConvertCommand);
			vCmds.add(vSrcFile.getCanonicalPath());
			// -resize is added only for a positive scale other than 1.
			if (vFinalScale > 0f && vFinalScale != 1.0) {
				vCmds.add("-resize");
				// Math.round on a float returns an int, so dividing by 100 drops the decimals: a
				// scale of 0.4567 gives 4567 / 100 = 45, written as "45%".
				vCmds.add(Math.round(vFinalScale * 10000) / 100 + "%");
			}
			// The -90 rotation is added only when getSize has chosen to rotate.
			if (vImgSizeMgr.isWithRotate()){
				vCmds.add("-rotate");
				vCmds.add("-90");
			}
			vCmds.add(vFormat + ":" + ((File)pRes).getCanonicalPath());
			try {
				String[] vCommands = vCmds.toArray(new String[vCmds.size()]);
				// Passing an array keeps each path as a single argument even with spaces; the null
				// arguments keep the parent's environment and working directory.
				Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
				InputStream vErrStream = vProcess.getErrorStream();
				// stderr is read to its end before waitFor, and any text on it counts as a
				// failure, even with exit code 0.
				String vErr = HStream.hGetString(new InputStreamReader(vErrStream));
				vProcess.waitFor();
				if (vErr != null && vErr.length() > 0) {
					throw HLogMgr.hNewException(vErr);
				}
				if (vProcess.exitValue() != 0) {
					throw HLogMgr.hNewException("Convert failed.");
				}
			} catch (IOException e) {
				HLogMgr.hPublishException(e, "ImageMagick not found, fallback to JAI.", "Info");
				sAltIfExeNotFound = new HTransformerScaleJai();
				sAltIfExeNotFound.hTransform(pSrc, pRes, pParams);
			} catch (Exception e) {
				HLogMgr.hPublishException(e, "ImageMagick convert failed, fallback to JAI.", "Info");
				HTransformerScaleJai vtr = new HTransformerScaleJai();
				vtr.hTransform(pSrc, pRes, pParams);
			}
		} catch (Exception e) {
			// Failures, including those from the JAI fallback, are rethrown with the parameters
			// added to the message.
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource." + pParams);
		} finally {
			vStream.close();
			if (vResult != null) {
				vResult.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
		// Only files are accepted, because convert works on paths, not streams.
		return File.class.isAssignableFrom(pClassSrc);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
		// Only a File target is accepted, since convert writes to the path.
		return File.class.isAssignableFrom(pClassRes);
	}

	public String hGetMimeType(HTransformParams pParams) throws Exception {
		String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
		if (vFormat == null || vFormat.length() == 0) vFormat = "JPEG";
		// The comparison is case-sensitive: any format other than "JPEG", "PNG" or "GIF" gives
		// "image" here and an empty extension below, while convert still receives the format as
		// given.
		if (vFormat.equals("JPEG")) {
			return "image/jpeg";
		} else if (vFormat.equals("PNG")) {
			return "image/png";
		} else if (vFormat.equals("GIF")) {
			return "image/gif";
		}
		return "image";
	}


	public String hGetFileExtension(HTransformParams pParams) throws Exception {

		String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
		if (vFormat == null || vFormat.length() == 0) vFormat = "JPEG";
		if (vFormat.equals("JPEG")) {
			return ".jpg";
		} else if (vFormat.equals("PNG")) {
			return ".png";
		} else if (vFormat.equals("GIF")) {
			return ".gif";
		}
		return "";
	}

}
