/*
 * Reads image-export settings from transform parameters and fits a page size to them. parseDim
 * turns a length string into hundredths of a millimetre, and the getters clamp each bound to
 * between 1 and a system maximum. applyScale combines them on a UNO Size, changing it in place:
 * optional rotation, then the scale factor, then the minimum and maximum bounds. Margins are fixed
 * fields, and only File sources are accepted.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.awt.Size;

import java.io.File;

public class TransformerExportImgBase extends TransformerExport {

  public static final String  PARAM_MAXWIDTH          = "maxWidth";
  public static final String  PARAM_MAXHEIGHT         = "maxHeight";
  public static final String  PARAM_MINWIDTH          = "minWidth";
  public static final String  PARAM_MINHEIGHT         = "minHeight";
  public static final String  PARAM_SCALE             = "scale";
  public static final String  PARAM_ALLOWROTATION     = "allowRotation";
  public static final String  PARAM_BG                = "backgroundColor";

  protected int fMarginTop = 15;
  protected int fMarginRight = 15;
  protected int fMarginBottom = 15;
  protected int fMarginLeft = 15;

  /**
   * Returns pDefault for a null or empty string, and also for any string that fails to parse,
   * after logging it. Units work like this: "2.5cm" gives 2500, "3mm" gives 300 and "100px" gives
   * 2640. A bare number is read as px, so "100" also gives 2640.
   */
  protected int parseDim(final String pDim, final int pDefault){
    if(pDim==null||pDim.length()==0) return pDefault;
    try{
      if(pDim.endsWith("cm"))// cm -> 1/100 mm
        return Math.round(Float.parseFloat(pDim.substring(0, pDim.length()-2))*1000);
      else if(pDim.endsWith("px"))// px -> 1/100 mm (96 px/inch)
        return (int)Math.round(Float.parseFloat(pDim.substring(0, pDim.length()-2))*26.4);
      else if(pDim.endsWith("mm"))// mm -> 1/100 mm
        return Math.round(Float.parseFloat(pDim.substring(0, pDim.length()-2))*100);
      else return (int)Math.round(Float.parseFloat(pDim)*26.4);// px par défaut
    }
    catch(Exception e){
      HLogMgr.hPublishException(e, "Parsing maxHeight failed : "+pDim);
    }
    return pDefault;
  }

  /**
   * Clamps to [1, pSystemMax]. An absent or bad value falls back to pSystemMax, so no maximum
   * means the system limit. For example, "10mm" with limit 54067 gives 1000.
   */
  protected int getMaxWidth(final HTransformParams pParams, final int pSystemMax){
    return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXWIDTH), pSystemMax), pSystemMax),1);
  }
  protected int getMaxHeight(final HTransformParams pParams, final int pSystemMax){
    return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MAXHEIGHT), pSystemMax), pSystemMax),1);
  }
  /**
   * Uses the same clamp as the maximums, but an absent value falls back to 1, so no minimum only
   * requires a positive size.
   */
  protected int getMinWidth(final HTransformParams pParams, final int pSystemMax){
    return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINWIDTH), 1), pSystemMax),1);
  }
  protected int getMinHeight(final HTransformParams pParams, final int pSystemMax){
    return Math.max(Math.min(parseDim(pParams.hGetValueParam(PARAM_MINHEIGHT), 1), pSystemMax),1);
  }

  protected float getScale(final HTransformParams pParams){
    final String pScale = pParams.hGetValueParam(PARAM_SCALE);
    if(pScale==null||pScale.length()==0) return 1;
    try{
      return Float.parseFloat(pScale);
    }
    catch(Exception e){
      HLogMgr.hPublishException(e, "Parsing scale failed : "+pScale);
    }
    return 1;
  }

  /**
   * Integer.decode accepts decimal, "0x", "#" and leading-zero octal forms, so "#FFFFFF" gives
   * 16777215. Null means no background was given or it did not parse.
   */
  protected Integer getBg(final HTransformParams pParams){
    final String pBg = pParams.hGetValueParam(PARAM_BG);
    if(pBg==null||pBg.length()==0) return null;
    try{
      return Integer.decode(pBg);
    }
    catch(Exception e){
      HLogMgr.hPublishException(e, "Parsing backgound failed : "+pBg);
    }
    return null;
  }

  protected boolean getAllowRotation(final HTransformParams pParams){
    final String pAllowRotation = pParams.hGetValueParam(PARAM_ALLOWROTATION);
    if(pAllowRotation!=null&&pAllowRotation.equalsIgnoreCase("true")) return true;
    return false;
  }

  /**
   * Changes pSize in place and returns whether it was rotated, so the caller can rotate the
   * rendered output. Order matters here: rotation swaps the sides first so the bounds apply to the
   * turned image, and the scale then multiplies both sides. Minimums then grow the size keeping
   * its ratio, maximums shrink it last and so win over minimums, and the sides are swapped back at
   * the end. For example, 4000x2000 with maxWidth "10mm" becomes 1000x500.
   */
  protected boolean applyScale(final HTransformParams pParams, final Size pSize, final boolean pRotationImpl){
    final float vScale = getScale(pParams);
    final int vMinW = getMinWidth(pParams, 54067);
    final int vMinH = getMinHeight(pParams, 54067);
    final int vMaxW = getMaxWidth(pParams, 54067);
    final int vMaxH = getMaxHeight(pParams, 54067);
    boolean vRotate = false;
    if(pRotationImpl && getAllowRotation(pParams) && ImgUtil.isRotatePrefered(pSize.Width, pSize.Height, vScale, vMinW, vMinH, vMaxW, vMaxH)){
      vRotate = true;
      final int vTmpW = pSize.Width;
      pSize.Width = pSize.Height;
      pSize.Height = vTmpW;
    }
    // A scale of zero or below is ignored rather than collapsing the size.
    if(vScale !=1.0f && vScale>0.0f ) {
      pSize.Height = Math.round(pSize.Height*vScale);
      pSize.Width = Math.round(pSize.Width*vScale);
    }

    if(pSize.Width<vMinW) {
      // A side of 0 has no ratio to keep: the other side stays as it is.
      if(pSize.Width>0) pSize.Height = (int)((((double)pSize.Height)*vMinW)/pSize.Width);
      pSize.Width = vMinW;
    }
    if(pSize.Height<vMinH) {
      if(pSize.Height>0) pSize.Width = (int)((((double)pSize.Width)*vMinH)/pSize.Height);
      pSize.Height = vMinH;
    }
    // Width here exceeds vMaxW, which is at least 1, so this never divides by zero; the same holds
    // for the height step.
    if(pSize.Width>vMaxW) {
      pSize.Height = (int)((((double)pSize.Height)*vMaxW)/pSize.Width);
      pSize.Width = vMaxW;
    }
    if(pSize.Height>vMaxH){
      pSize.Width = (int)((((double)pSize.Width)*vMaxH)/pSize.Height);
      pSize.Height = vMaxH;
    }
    if(vRotate){
      final int vTmpW = pSize.Width;
      pSize.Width = pSize.Height;
      pSize.Height = vTmpW;
    }
    return vRotate;
  }

  /**
   * Each margin getter returns its fixed field, 15 unless a subclass changes it, whatever the
   * parameters.
   */
  public int getMarginBottom(final HTransformParams pParams){
    return fMarginBottom;
  }
  public int getMarginLeft(final HTransformParams pParams){
    return fMarginLeft;
  }
  public int getMarginRight(final HTransformParams pParams){
    return fMarginRight;
  }
  public int getMarginTop(final HTransformParams pParams){
    return fMarginTop;
  }

  @Override
  /** Ok pour File.
   * @see com.velvevo.s.co.transform.HTransformer#hIsSrcAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // Narrows the parent's OoSrc check to File and its subclasses.
    return File.class.isAssignableFrom(pClassSrc);
  }
}
