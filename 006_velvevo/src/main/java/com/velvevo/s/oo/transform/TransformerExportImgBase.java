package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.awt.Size;

/**
 * Base for image exports: sizes an object from the scale, min and max parameters and reports fixed
 * 15-unit margins on every side.
 */
public class TransformerExportImgBase extends TransformerExport {

	public static final String PARAM_MAXWIDTH = "maxWidth";

	public static final String PARAM_MAXHEIGHT = "maxHeight";

	public static final String PARAM_MINWIDTH = "minWidth";

	public static final String PARAM_MINHEIGHT = "minHeight";

	public static final String PARAM_SCALE = "scale";

	protected int fMarginTop = 15;

	protected int fMarginRight = 15;

	protected int fMarginBottom = 15;

	protected int fMarginLeft = 15;

	/**
	 * Retourne la valeur entiere exprimée en unité oo de la dimension pDim. Si pDim se termine par "cm", "px" ou "mm" la valeur retournée est calculée en conséquence. Sinon par défaut la
	 * valeur est considérée en pixel. En cas d'absence ou d'erreur de lecture, pDefault est retourné.
	 * 
	 * @param pDim
	 * @param pDefault
	 * @return
	 */
	protected int parseDim(String pDim, int pDefault) {
		if (pDim != null && pDim.length() > 0) {
			try {
				if (pDim.endsWith("cm")) {
					// Office units are hundredths of a millimetre, so "2cm" gives 2000 and "5mm"
					// gives 500.
					return Math.round(Float.parseFloat(pDim.substring(0, pDim.length() - 2)) * 1000);
				} else {
					if (pDim.endsWith("px")) {
						// A pixel is taken as 26.4 units, so "100px" gives 2640; a bare number is
						// read the same way as pixels.
						return (int) Math.round(Float.parseFloat(pDim.substring(0, pDim.length() - 2)) * 26.4);
					} else {
						if (pDim.endsWith("mm")) {
							return Math.round((Float.parseFloat(pDim.substring(0, pDim.length() - 2)) * 100));
						}
						// par défaut
						else {
							return (int) Math.round(Float.parseFloat(pDim) * 26.4);
						}
					}
				}
			} catch (Exception e) {
				// Any unparsable value, whichever parameter it came from, is logged and the
				// default is returned instead of failing the export.
				HLogMgr.hPublishException(e, new StringBuffer("Parsing maxHeight failed : ").append(pDim).toString());
			}
		}
		return pDefault;
	}

	protected int getMaxWidth(HTransformParams pParams, int pSystemMax) {
		// The result is clamped to [1, pSystemMax], so a missing or oversized parameter falls back
		// to the system limit and zero or negative values become 1.
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXWIDTH), pSystemMax), pSystemMax), 1);
	}

	protected int getMaxHeight(HTransformParams pParams, int pSystemMax) {
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXHEIGHT), pSystemMax), pSystemMax), 1);
	}

	protected int getMinWidth(HTransformParams pParams, int pSystemMax) {
		// With no parameter the minimum is 1, which leaves sizes unchanged in the minimum checks.
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINWIDTH), 1), pSystemMax), 1);
	}

	protected int getMinHeight(HTransformParams pParams, int pSystemMax) {
		return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINHEIGHT), 1), pSystemMax), 1);
	}

	protected float getScale(HTransformParams pParams) {
		String vScale = pParams.hGetValueParam(PARAM_SCALE);
		if (vScale != null && vScale.length() > 0) {
			try {
				return Float.parseFloat(vScale);
			} catch (Exception e) {
				HLogMgr.hPublishException(e, new StringBuffer("Parsing scale failed : ").append(vScale).toString());
			}
		}
		// A missing, empty or unparsable scale means no scaling.
		return 1;
	}

	/**
	 * Resizes pSize in place and returns true only if it changed, so the caller can skip setSize
	 * otherwise.
	 */
	protected boolean applyTransform(HTransformParams pParams, Size pSize) {
		// scale global
		float vScale;
		boolean vUpdate = false;
		// appliquer la transformation
		vScale = getScale(pParams);
		// Zero and negative scales are ignored rather than collapsing or flipping the size.
		if (vScale != 1 && vScale > 0) {
			pSize.Height = Math.round(pSize.Height * vScale);
			pSize.Width = Math.round(pSize.Width * vScale);
			vUpdate = true;
		}
		// vérifier les limits
		int vMinW = getMinWidth(pParams, 54067);
		if (pSize.Width < vMinW) {
			// Example: 500x300 with minWidth 1000 becomes 1000x600; a width of 0 has no ratio to
			// keep, so the height stays as it is.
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

	/* (non-Javadoc)
	 * @see com.velvevo.s.oo.transform.TransformerExport#getMarginBottom(com.velvevo.s.co.transform.HTransformParams)
	 */
	@Override
  public int getMarginBottom(HTransformParams pParams) {
    return fMarginBottom;
  }

	/* (non-Javadoc)
	 * @see com.velvevo.s.oo.transform.TransformerExport#getMarginLeft(com.velvevo.s.co.transform.HTransformParams)
	 */
	@Override
  public int getMarginLeft(HTransformParams pParams) {
    return fMarginLeft;
  }

	/* (non-Javadoc)
	 * @see com.velvevo.s.oo.transform.TransformerExport#getMarginRight(com.velvevo.s.co.transform.HTransformParams)
	 */
	@Override
  public int getMarginRight(HTransformParams pParams) {
    return fMarginRight;
  }

	/* (non-Javadoc)
	 * @see com.velvevo.s.oo.transform.TransformerExport#getMarginTop(com.velvevo.s.co.transform.HTransformParams)
	 */
	@Override
  public int getMarginTop(HTransformParams pParams) {
    return fMarginTop;
  }

}
