/*
 * Reads an image from a source node that is either the image content itself or a folder holding
 * it. In the folder case it also reads character size and rotation settings from a properties file
 * in that folder. Pixel size, resolution and format come from the stream parsing inherited from
 * ImgSrcFromStream, which reads the stream opened in the constructor.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.io.File;
import java.io.InputStream;

/**
 * Implementation avec source image spécifique, constituant  l'image principale et une optionnelle qui contient les propriété. Infos de taille
 * en px + dpi + standardCharSize, limitCharSize et rotateForbidden
 */
public class ImgSrcFromSource extends ImgSrcFromStream {

    /**
     * fImgFolder is set only for a folder node and is cleared once the properties have been read,
     * so it also marks them as not loaded yet.
     */
    protected ISrcContent fImgSource= null;
    protected ISrcNode fImgFolder = null;

    public ImgSrcFromSource(ISrcNode pSource) throws Exception {
        int vStatus= pSource.getContentStatus();
        // 1 : contenu (l'image elle-même), 2 : dossier contenant l'image
        if (vStatus==1) fImgSource= pSource;
        if (vStatus==2) {
            fImgFolder= pSource;
            // L'image est l'enfant du dossier portant le même nom
            fImgSource= pSource.findNodeChild(pSource.getSrcName());
        }
        // Opening the stream here means the inherited parsing reads it and never opens fFile
        // instead.
        fInput= fImgSource.newInputStream(false);
    }

    public float getLimitCharSize() throws Exception {
        xLoadImgProps();
        return fLimitCharSize;
    }

    public float getStandardCharSize() throws Exception {
        xLoadImgProps();
        return fStandardCharSize;
    }

    public long getWeight() throws Exception {
        // Uses the size reported by the content rather than reading the stream through.
        if (fWeight==-1) fWeight= fImgSource.getContentSize();
        return fWeight;
    }

    /**
     * @return null si l'image n'est pas sur le file système
     */
    public File getFile() throws Exception {
        // A File is returned only when the alternate URL feature gives a path; otherwise the
        // result is null, which makes hTransform copy the stream to a temporary file.
        if (fFile==null) {
            String vFileSrc= SrcFeatureAlternateUrl.getFilePath(fImgSource);
            if (vFileSrc != null) fFile= new File(vFileSrc);
        }
        return fFile;
    }
    
    /**
     * Only the two char size getters call this, so isRotateForbidden reflects the properties file
     * only after one of them has run. A content node loads nothing, and a failure leaves
     * fImgFolder set so the next call retries.
     */
    protected void xLoadImgProps() throws Exception {
        if (fImgFolder!=null) {
            ISrcContent vSrcProps= SrcFeaturePaths.findContentByPath(fImgFolder , ExtraImgProps.sPropsImgFileName, false);
            try {
                if (vSrcProps.getContentStatus()==1) {
                    ExtraImgProps vImgProps= new ExtraImgProps();
                    InputStream vIn= vSrcProps.newInputStream(false);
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
                throw (Exception) HLogMgr.hAddMessage(e , "Echec à la lecture des propriétés de l'image : "+vSrcProps);
            }
            fImgFolder= null;
        }
    }

}
