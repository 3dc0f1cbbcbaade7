/*
 * Holds an image's file or stream together with its size, resolution, weight, format and character
 * size values, using -1 for a value not known yet. Getters and setters read and write these fields
 * directly. The static createImgSrc picks the concrete source type for an input object, and
 * isSrcAllowed accepts the same input classes, so the two must change together. Subclasses
 * override getters to compute missing values lazily.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Implémentation minimale d'une source image, souvent étendu par d'autres implémentations pour tenir compte des autres sources (Dossier, stream)
 */
public class ImgSrcBase implements IImgSrc {

    /**
     * Either field may be null; getInputStream opens fFile on demand when no stream was given.
     */
    protected File fFile= null;
    protected InputStream fInput= null;

    /**
     * fRotateForbiddenDefined records whether fRotateForbidden was ever set, so isRotateForbidden
     * can fall back to the caller's default.
     */
    protected boolean fRotateForbidden= false;
    protected boolean fRotateForbiddenDefined= false;
    /**
     * -1, equal to IImgSrc.UNKNOWN_VALUE, marks a value not known yet; subclasses test for it to
     * decide when to compute.
     */
    protected int fFormat= -1;
    protected float fHeight= -1;
    protected float fWidth= -1;
    protected int fHeightDpi= -1;
    protected int fWidthDpi= -1;
    protected long fWeight= -1;
    protected float fStandardCharSize= -1;
    protected float fLimitCharSize= -1;

    /*-------------------------------------------*/
    /*--Méthode statique d'inférences de source--*/
    /*-------------------------------------------*/
    
    public static IImgSrc createImgSrc(Object pSrc) throws Exception {
        // A source node is used as is and a directory File is first turned into a node, both
        // handled by ImgSrcFromSource. A regular File or an InputStream goes to ImgSrcFromStream
        // with unknown weight. Anything else is cast to IImgSrc.
        IImgSrc vSrc;
        if (pSrc instanceof ISrcNode) vSrc= new ImgSrcFromSource((ISrcNode)pSrc);
        else if (pSrc instanceof File) {
            if (((File)pSrc).isDirectory()) vSrc= new ImgSrcFromSource(FsMiniFactory.newNodeFromCanonicalFile((File)pSrc,true));
            else vSrc= new ImgSrcFromStream((File)pSrc, null, -1);
        } else if (pSrc instanceof InputStream) vSrc= new ImgSrcFromStream(null, (InputStream)pSrc, -1);
        else vSrc=(IImgSrc)pSrc;    //Erreur
        return vSrc;
    }

    /** En cohérence avec createImgSrc()*/
    public static boolean isSrcAllowed(Class pClassSrc, HTransformParams pParams) {
        return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc)
            || InputStream.class.isAssignableFrom(pClassSrc) || IImgSrc.class.isAssignableFrom(pClassSrc);
    }
    
    /*----------------------------*/
    /*--Constructeurs rapides---- */
    /*----------------------------*/
    
    public ImgSrcBase() {}
    
    /**
     * Stores the values as given, without checks, and leaves fRotateForbiddenDefined false.
     */
    public ImgSrcBase(File pFile, InputStream pInput, int pFormat, int pHeight, int pWidth, int pHeightDpi, int pWidthDpi, int pWeight, float pStandardCharSize, float pLimitCharSize) {
        this.fInput= pInput;
        this.fFile= pFile;
        this.fFormat= pFormat;
        this.fHeight= pHeight;
        this.fWidth= pWidth;
        this.fHeightDpi= pHeightDpi;
        this.fWidthDpi= pWidthDpi;
        this.fWeight= pWeight;
        this.fStandardCharSize= pStandardCharSize;
        this.fLimitCharSize= pLimitCharSize;
    }
    
    /*------------------------*/
    /*--IImgSrc-------------- */
    /*------------------------*/
    
    public float getHeight() throws Exception {
        return fHeight;
    }

    public int getHeightDpi() throws Exception {
        return fHeightDpi;
    }

    /**
     * The stream is opened once and cached, so later calls return the same, possibly already
     * consumed, stream; with neither a stream nor a file this returns null.
     */
    public InputStream getInputStream() throws Exception {
        if (fInput==null) {
            if (fFile!=null) fInput= new FileInputStream(fFile);
        }
        return fInput;
    }

    /**
     * A failing close is logged, not thrown, and clearing fFile makes getFile in this class return
     * null afterwards.
     */
    public void close() {
        if (fInput!=null) {
            try { fInput.close(); } catch(Exception e) { HLogMgr.hPublishException(e); }
            fInput= null;
        }
        fFile= null;
    }

    /**
     * @return null si l'image ne dispose pas d'un fichier
     */
    public File getFile() throws Exception {
        return fFile;
    }

    public float getLimitCharSize() throws Exception {
        return fLimitCharSize;
    }

    public float getStandardCharSize() throws Exception {
        return fStandardCharSize;
    }

    public long getWeight() throws Exception {
        return fWeight;
    }

    public float getWidth() throws Exception {
        return fWidth;
    }

    public int getWidthDpi() throws Exception {
        return fWidthDpi;
    }

    public int getFormat() throws Exception {
        return fFormat;
    }

    /**
     * Returns the caller's default unless the defined flag has been set.
     */
    public boolean isRotateForbidden(boolean pValueIfNotDefined) throws Exception {
        return fRotateForbiddenDefined ? fRotateForbidden : pValueIfNotDefined;
    }

    /*-----------------*/
    /*--Setters ----- */
    /*-----------------*/

    public void setFormat(int pFormat) {
        this.fFormat = pFormat;
    }

    public void setHeight(float pHeight) {
        this.fHeight = pHeight;
    }

    public void setHeightDpi(int pHeightDpi) {
        this.fHeightDpi = pHeightDpi;
    }

    public void setLimitCharSize(float pLimitCharSize) {
        this.fLimitCharSize = pLimitCharSize;
    }

    /**
     * Also marks the flag as defined, even for false, so isRotateForbidden stops using the
     * caller's default.
     */
    public void setRotateForbidden(boolean pRotateForbidden) {
        this.fRotateForbidden = pRotateForbidden;
        this.fRotateForbiddenDefined = true;
    }

    public void setStandardCharSize(float pStandardCharSize) {
        this.fStandardCharSize = pStandardCharSize;
    }

    public void setWeight(long pWeight) {
        this.fWeight = pWeight;
    }

    public void setWidth(float pWidth) {
        this.fWidth = pWidth;
    }

    public void setWidthDpi(int pWidthDpi) {
        this.fWidthDpi = pWidthDpi;
    }

}
