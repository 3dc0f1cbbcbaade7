package com.velvevo.s.co.transform.img;

import java.io.File;
import java.io.InputStream;

/**
 * Une image s'analyse par son format et ses dimensions en px et en dpi, souvent son poids.
 * Les polices puis les limites de délinéations sont mémorisées.
 * Souvent elle peut etre bouger à 90° ou etre associe à ses propres réglages de délinéations, eux même associé à la règle (ideale et limite) de position des fontes.
 * 
 */
public interface IImgSrc {
    
    /**
     * Getters return this when a value is not known. ImgSrcBase initialises its fields to -1 to
     * match it.
     */
    public static final int UNKNOWN_VALUE= -1;
    
    public float getWidth() throws Exception;

    public float getHeight() throws Exception;

    public int getWidthDpi() throws Exception;

    public int getHeightDpi() throws Exception;

    public long getWeight() throws Exception;
    
    public int getFormat() throws Exception;

    public float getStandardCharSize() throws Exception;

    public float getLimitCharSize() throws Exception;

    /**
     * The argument is returned when the source defines no rotation setting, so each caller picks
     * its own default.
     */
    public boolean isRotateForbidden(boolean pValueIfNotDefined) throws Exception;
    
    public InputStream getInputStream() throws Exception;
    
    /**
     * Releases the underlying stream. Callers close once, after their last read.
     */
    public void close();
    
    public File getFile() throws Exception;
    
    public void setWidthDpi(int pWidthDpi);
    
    public void setWidth(float pWidth);
    
    public void setWeight(long pWeight);
    
    public void setStandardCharSize(float pStandardCharSize);
    
    public void setRotateForbidden(boolean pRotateForbidden);
    
    public void setLimitCharSize(float pLimitCharSize);
    
    public void setHeightDpi(int pHeightDpi);
    
    public void setHeight(float pHeight);
    
    public void setFormat(int pFormat);
    
}
