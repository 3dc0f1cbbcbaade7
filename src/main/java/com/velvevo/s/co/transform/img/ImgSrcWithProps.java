/*
 * Supplies character sizes and the rotation flag from a separate properties source, loaded on the
 * first char size lookup, while other values keep the base behaviour.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcContent;

import java.io.InputStream;

/**
 * Implementation dont les propriétés standardCharSize, limitCharSize et rotateForbidden sont lues dans une source dédiée.
 */
public class ImgSrcWithProps extends ImgSrcBase {

    /**
     * Cleared after a successful read, or when the source is not content or yields no stream, so
     * loading happens at most once; a read error keeps it set and the next call retries.
     */
    protected ISrcContent fImgProps= null;

    public ImgSrcWithProps(ISrcContent pImgProps) throws Exception {
        this.fImgProps= pImgProps;
    }

    public float getLimitCharSize() throws Exception {
        xLoadImgProps();
        return fLimitCharSize;
    }

    public float getStandardCharSize() throws Exception {
        xLoadImgProps();
        return fStandardCharSize;
    }

    /**
     * The rotation flag is updated only here, so isRotateForbidden sees the file's value only
     * after a char size getter has run.
     */
    protected void xLoadImgProps() throws Exception {
        if (fImgProps!=null) {
            try {
                if (fImgProps.getContentStatus()==1) {
                    ExtraImgProps vImgProps= new ExtraImgProps();
                    InputStream vIn= fImgProps.newInputStream(false);
                    if (vIn != null) {
                        try {
                            vImgProps.readXmlImgProps(vIn);
                            fStandardCharSize= vImgProps.getStandardCharSize();
                            fLimitCharSize= vImgProps.getLimitCharSize();
                            fRotateForbidden= vImgProps.isRotateForbidden();
                            fRotateForbiddenDefined= vImgProps.isRotateForbiddenDefined();
                        } finally {
                            vIn.close();
                        }
                    }
                }
            } catch (Exception e) {
                throw (Exception) HLogMgr.hAddMessage(e , "Echec à la lecture des propriétés de l'image : "+fImgProps);
            }
            fImgProps= null;
        }
    }

}
