package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.awt.Size;

import java.io.File;

/**
 * Rapport de transformation vers le fichier destination, spécialisé pour les images...
 */
public class TransformerExportImgBase extends TransformerExport {
	public static final String PARAM_MAXWIDTH = "maxWidth";
	public static final String PARAM_MAXHEIGHT = "maxHeight";
	public static final String PARAM_MINWIDTH = "minWidth";
	public static final String PARAM_MINHEIGHT = "minHeight";
	public static final String PARAM_SCALE = "scale";
	public static final String PARAM_ALLOWROTATION = "allowRotation";
	public static final String PARAM_BG = "backgroundColor";

	protected int fMarginTop = 15;
	protected int fMarginRight = 15;
	protected int fMarginBottom = 15;
	protected int fMarginLeft = 15;

	/**
	 * Pour le parsing des dimensions présentes dans les params
	 * @param pDim
	 * @param pDefault valeur de retour si le parsing échoue
	 * @return  : les dimensions en 1/100 de mm ou pDefault si une erreur est survenue à la conversion
	 */
	protected int parseDim(String pDim, int pDefault) {
		if (pDim != null && pDim.length() > 0) {
			try {
				if (pDim.endsWith("cm")) { // en cm
					// A value in cm is multiplied by 1000 to get hundredths of a millimetre, so
					// "2cm" gives 2000.
					return Math.round(Float.parseFloat(pDim.substring(0,pDim.length()-2)) * 1000f);
				} else if (pDim.endsWith("px")) { // en pixels
					// A value in px is multiplied by 26.4 hundredths of a millimetre per pixel, so
					// "10px" gives 264.
					return (int) Math.round(Float.parseFloat(pDim.substring(0,pDim.length()-2)) * 26.4d);
				} else if (pDim.endsWith("mm")) { // en mm
					return Math.round(Float.parseFloat(pDim.substring(0,pDim.length()-2)) * 100f);
				} else { //Valeur par défaut = en px
					// A value with no recognised suffix is read as pixels, so "10" also gives 264.
					return (int) Math.round(Float.parseFloat(pDim) * 26.4d);
				}
			} catch (Exception e1) {
				// Any value that fails to parse, such as a bare "px", is logged and replaced by
				// pDefault. The message names maxHeight whichever parameter is being parsed.
				HLogMgr.hPublishException(e1, "Parsing maxHeight failed : "+pDim);
			}
		}
		return pDefault;
	}

	/**
	 * @param pParams
	 * @param pSystemMax valeur de largeur max du système du moteur OO
	 * @return taille max exprimée en 1/100èmes de mm
	 */
	protected int getMaxWidth(HTransformParams pParams, int pSystemMax) {
		// The result is clamped to the range 1..pSystemMax. A missing or unparsable maxWidth falls
		// back to pSystemMax.
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXWIDTH), pSystemMax), pSystemMax),1);
	}

	/**
	 * @param pParams
	 * @param pSystemMax valeur de hauteur max du système du moteur OO
	 * @return taille max exprimée en 1/100èmes de mm
	 */
	protected int getMaxHeight(HTransformParams pParams, int pSystemMax) {
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXHEIGHT), pSystemMax), pSystemMax),1);
	}

	/**
	 * @param pParams paramètre de transformation
	 * @param pSystemMax valeur de largeur max du système du moteur OO
	 * @return taille min exprimée en 1/100èmes de mm
	 */
	protected int getMinWidth(HTransformParams pParams, int pSystemMax) {
		// A missing minimum falls back to 1. The result is kept within 1..pSystemMax, so it is
		// never zero.
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINWIDTH), 1), pSystemMax),1);
	}

	/**
	 * @param pParams
	 * @param pSystemMax valeur de hauteur max du système du moteur OO
	 * @return taille min exprimée en 1/100èmes de mm
	 */
	protected int getMinHeight(HTransformParams pParams, int pSystemMax) {
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINHEIGHT), 1), pSystemMax),1);
	}

	/**
	 * @param pParams le facteur d'échelle
	 * @return  1 par défaut, facteur sinon
	 */
	protected float getScale(HTransformParams pParams) {
		String vScale = pParams.hGetValueParam(PARAM_SCALE);
		if (vScale != null && vScale.length()>0) {
			try{
				// Any float is returned here, including zero or negative values; applyScale
				// ignores those.
				return Float.parseFloat(vScale);
			} catch(Exception e) {
				HLogMgr.hPublishException(e, "Parsing scale failed : "+vScale);
			}
		}
		return 1f;
	}

	/**
	 * @param pParams
	 * @return le background de l'image en hexa (ou null)
	 */
	protected Integer getBg(HTransformParams pParams) {
		String vBg = pParams.hGetValueParam(PARAM_BG);
		if ((vBg!=null) && (vBg.length()>0)) {
			try{
				// Integer.decode accepts "0x", "#" and leading-zero octal forms, so both "#FFFFFF"
				// and "0xFFFFFF" parse.
				return Integer.decode(vBg);
			} catch(Exception e) {
				HLogMgr.hPublishException(e, "Parsing backgound failed : "+vBg);
			}
		}
		return null;
	}

	/**
	 * @param pParams
	 * @return vrai si le paramètre allowRotation est à "true"
	 */
	protected boolean getAllowRotation(HTransformParams pParams) {
		String vAllowRotation = pParams.hGetValueParam(PARAM_ALLOWROTATION);
		// Only "true" in any letter case enables rotation. Any other value disables it.
		return (vAllowRotation!=null) && vAllowRotation.equalsIgnoreCase("true");
	}

	/**
	 * Applique le scale aux dimensions de l'objet (s'il est défini dans les paramètres)
	 * @param pParams
	 * @param pSize en 1/100èmes de mm (dimensions de l'image une fois importée dans OO libre office) - sert à imprimer en retour les dimensions finales
	 * @param pRotationImpl
	 *
	 * @return If true, the image will be rotated 90°.
	 */
	protected boolean applyScale(HTransformParams pParams, Size pSize, boolean pRotationImpl) {
		float vScale = getScale(pParams);
		// 54067 : limite système du moteur OO (en 1/100èmes de mm)
		int vMinWidth = getMinWidth(pParams, 54067);
		int vMinHeight = getMinHeight(pParams, 54067);
		int vMaxWidth = getMaxWidth(pParams, 54067);
		int vMaxHeight = getMaxHeight(pParams, 54067);

		//Rotation ?
		boolean vRotate = false;
		// Rotation needs three things: support from the caller, the allowRotation parameter, and a
		// preference from ImgUtil. Width and height are swapped first so the limits below apply to
		// the rotated orientation.
		if (pRotationImpl && getAllowRotation(pParams) && ImgUtil.isRotatePrefered(pSize.Width, pSize.Height, vScale, vMinWidth, vMinHeight, vMaxWidth, vMaxHeight)) {
			vRotate = true;
			int vTmpWidth = pSize.Width;
			pSize.Width = pSize.Height;
			pSize.Height = vTmpWidth;
		}

		// Application du scale
		if (vScale != 1f && vScale > 0f) {
			pSize.Height = Math.round(pSize.Height * vScale);
			pSize.Width = Math.round(pSize.Width * vScale);
		}

		// m.a.j de la taille dans l'objet
		if (pSize.Width < vMinWidth) {
			// Un côté nul n'a pas de proportion à garder : l'autre côté reste tel quel.
			if (pSize.Width > 0) {
				pSize.Height = (int) (((double) pSize.Height * vMinWidth) / pSize.Width);
			}
			pSize.Width = vMinWidth;
		}
		if (pSize.Height < vMinHeight) {
			if (pSize.Height > 0) {
				pSize.Width = (int) (((double) pSize.Width * vMinHeight) / pSize.Height);
			}
			pSize.Height = vMinHeight;
		}
		if (pSize.Width > vMaxWidth) {
			pSize.Height = (int) (((double) pSize.Height * vMaxWidth) / pSize.Width);
			pSize.Width = vMaxWidth;
		}
		if (pSize.Height > vMaxHeight) {
			pSize.Width = (int) (((double) pSize.Width * vMaxHeight) / pSize.Height);
			pSize.Height = vMaxHeight;
		}

		// Retour à l'orientation d'origine
		if (vRotate) {
			int vTmpWidth = pSize.Width;
			pSize.Width = pSize.Height;
			pSize.Height = vTmpWidth;
		}

		return vRotate;
	}

	/**
	 * Scale then min/max limits, without rotation (older form of applyScale). Resizes pSize in
	 * place and returns true only if it changed, so the caller can skip setSize otherwise.
	 */
	protected boolean applyTransform(HTransformParams pParams, Size pSize) {
		boolean vUpdate = false;
		float vScale = getScale(pParams);
		if (vScale != 1 && vScale > 0) {
			pSize.Height = Math.round(pSize.Height * vScale);
			pSize.Width = Math.round(pSize.Width * vScale);
			vUpdate = true;
		}
		int vMinW = getMinWidth(pParams, 54067);
		if (pSize.Width < vMinW) {
			// A side of 0 has no ratio to keep: the other side stays as it is.
			if (pSize.Width > 0) {
				pSize.Height = (int) (((double) pSize.Height * vMinW) / pSize.Width);
			}
			pSize.Width = vMinW;
			vUpdate = true;
		}
		int vMinH = getMinHeight(pParams, 54067);
		if (pSize.Height < vMinH) {
			if (pSize.Height > 0) {
				pSize.Width = (int) (((double) pSize.Width * vMinH) / pSize.Height);
			}
			pSize.Height = vMinH;
			vUpdate = true;
		}
		int vMaxW = getMaxWidth(pParams, 54067);
		if (pSize.Width > vMaxW) {
			pSize.Height = (int) (((double) pSize.Height * vMaxW) / pSize.Width);
			pSize.Width = vMaxW;
			vUpdate = true;
		}
		int vMaxH = getMaxHeight(pParams, 54067);
		if (pSize.Height > vMaxH) {
			pSize.Width = (int) (((double) pSize.Width * vMaxH) / pSize.Height);
			pSize.Height = vMaxH;
			vUpdate = true;
		}
		return vUpdate;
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

	@Override
	public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
		// Only File sources are accepted.
		return File.class.isAssignableFrom(pClassSrc);
	}

}
