/*
 * Rescales an image file into another file. hTransform reads the scale, minimum and maximum width
 * and output type from the params, measures the source width with ImageInfo, and adjusts the scale
 * so the resulting width stays within the bounds. It then passes the scale as a percentage stretch
 * to an XPCOM image component, which reads the source path and writes the destination path.
 * hIsSrcAllowed and hIsResAllowed accept only File on both sides. hGetMimeType and
 * hGetFileExtension both map the same "type" param, which defaults to JPEG when missing or empty.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.ext.img2props.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.xpcom.XpcomContext;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.mozilla.xpcom.scIImgHilight;

public class HTransformerScale extends HTransformer{

    /**
     * Keys looked up in HTransformParams; the numeric values are parsed as floats.
     */
    public static final String PARAM_ECH = "scale";
    public static final String PARAM_MINL = "minWidth";
    public static final String PARAM_MAXL = "maxWidth";
    public static final String PARAM_ENCOD = "type";


    @Override
    public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
        File vSrc = (File) pSrc;
        // A directory source is replaced by the file of the same name inside it, for example
        // "logo.png/" becomes "logo.png/logo.png".
        if (vSrc.isDirectory()) {
            vSrc = new File(vSrc, vSrc.getName());
        }
        File vDst = (File) pRes;
        try {
            String vEch = pParams.hGetValueParam(PARAM_ECH);
            String vMin = pParams.hGetValueParam(PARAM_MINL);
            String vMax = pParams.hGetValueParam(PARAM_MAXL);
            String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
            if ((vFormat == null) || vFormat.length() ==0) vFormat = "JPEG";

            float vEchF = 1.0f;
            ImageInfo vImgInfo = null;

            // Missing or empty params keep their defaults: scale 1.0, and 0 for min and max, which
            // means no bound. An unparsable value is rethrown with a message naming the bad text.
            if ((vEch!= null) && (vEch.length() > 0)) {
                try {
                    vEchF = Float.parseFloat(vEch);
                } catch (Exception e) {
                    throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de l'échelle '"+vEch+"' (de type float).");
                }
            }
            float vMinF = 0.0f;
            if ((vMin != null) && vMin.length() > 0) {
                try {
                    vMinF = Float.parseFloat(vMin);
                } catch (Exception e) {
                    throw (Exception) HLogMgr.hAddMessage(e,"Echec à la lecture de la largeur minimum '"+vMin+"' (de type float) de la ressource.");
                }
            }
            float vMaxF = 0.0f;
            if ((vMax != null) && vMax.length() > 0) {
                try {
                    vMaxF = Float.parseFloat(vMax);
                } catch (Exception e) {
                    throw (Exception) HLogMgr.hAddMessage(e,"Echec à la lecture de la largeur Maximum '"+vMax+"' (de type float) de la ressource.");
                }
            }

            vImgInfo = new ImageInfo();
            // Only the width is read, and the stream is closed in the finally block even when
            // check() throws.
            InputStream vStream = new FileInputStream(vSrc);
            int vWidthOri = 0;
            try {
                vImgInfo.setCollectComments(false);
                vImgInfo.setInput(vStream);
                vImgInfo.check();
                vWidthOri = vImgInfo.getWidth();
            } finally {
                vStream.close();
            }
                // The cast truncates. Both bound checks compare against this width computed before
                // any correction. If both fire, the max check runs last and wins. Example: width
                // 800, scale 0.5 gives 400; with minWidth 500 the scale becomes 500/800 = 0.625.
                int vWidthReal = (int)(vWidthOri * vEchF);
                if ((vMinF > 0.0f) && (vWidthReal < vMinF)) {
                    vEchF = vMinF / vWidthOri;
                }
                if ((vMaxF > 0.0f) && (vWidthReal > vMaxF)) {
                    vEchF = vMaxF / vWidthOri;
                }
            // A scale of zero or below, such as a "scale" param of "0", skips the component, and
            // nothing is written to the destination.
            if (vEchF > 0.0f) {
                scIImgHilight vImg = (scIImgHilight)XpcomContext.getComponentManager().createInstanceByContractID(
                    "@scenari.org/image/hilight;1", null, "{4a5eff4a-5852-445a-8a15-3fc0c5c99d65}");
                // The stretch is a rounded percentage: 0.625 becomes Math.round(62.5) = 63.
                vImg.setStretch(Math.round(vEchF * 100f));
                String vSrcPath = "file:/".concat(vSrc.toURL().toExternalForm().substring(5));
                String vDstPath = "file:/".concat(vDst.toURL().toExternalForm().substring(5));
                vImg.process(vSrcPath, vDstPath, 0, 0, 0, 0);
            }
        } catch (Exception e) {
            // Every failure, including the messages added above, is wrapped once more with a
            // generic transformation message.
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource.");
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
        // Accepts File and its subclasses; the params are not consulted.
        return File.class.isAssignableFrom(pClassSrc);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
        return File.class.isAssignableFrom(pClassRes);
    }

    @Override
    public String hGetMimeType(HTransformParams pParams) throws Exception {
        String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
        if ((vFormat == null) || vFormat.length() ==0) vFormat = "JPEG";
        // Matching is exact and case sensitive, so "jpeg" falls through to the generic "image".
        if (vFormat.equals("JPEG")) return "image/jpeg";
        if (vFormat.equals("PNG")) return "image/png";
        if (vFormat.equals("GIF")) return "image/gif";
        return "image";
    }

    @Override
    public String hGetFileExtension(HTransformParams pParams) throws Exception {
        String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
        if ((vFormat == null) || vFormat.length() ==0) vFormat = "JPEG";
        // An unknown type gives an empty extension.
        if (vFormat.equals("JPEG")) return ".jpg";
        if (vFormat.equals("PNG")) return ".png";
        if (vFormat.equals("GIF")) return ".gif";
        return "";
    }

}
