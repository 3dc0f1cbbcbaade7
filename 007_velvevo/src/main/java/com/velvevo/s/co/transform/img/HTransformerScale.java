/*
 * Scales and optionally rotates an image by running the ImageMagick convert tool. For the DIMS
 * output type it writes the image's computed properties instead of an image. hTransform wraps the
 * source as an IImgSrc and derives the target size from sizeRules. It then passes that size either
 * to xPropsTransform or to xConvertTransform, which needs the image as a file on disk. The outType
 * value, JPEG by default, chooses the branch, the format prefix given to convert, and the MIME
 * type and extension reported by hGetMimeType and hGetFileExtension, so these three places must
 * agree.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.ext.im.ImageMagick;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.fs.mini.FsMiniFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Transformateur d'image :
 *   - paramètres :
 *     transform=imgScale
 *     outType  : JPEG (def), PNG ou GIF  => Retourne une image du format specifé (présence de ImageMagick obligatoire)
 *                DIMS => Inscrit les propriétés de l'image selon outRules
 *     sizeRules : Voir ImgUtil.getSizeFromRules.
 *     outRules  : Voir ImgUtil.getPropsFromRules. Indique le contenu de la sortie.
 *   - sortie :
 *     Fichier
 *   - entrées :
 *     Image ou dossier
 */
public class HTransformerScale extends HTransformer {

    /**
     * Any outType other than DIMS is passed to convert unchanged as the output format prefix, so a
     * value beyond these four still reaches convert but gets the generic MIME type and an empty
     * extension.
     */
    public static final String PARAM_OUTPUT_TYPE="outType";
    public static final String OUTTYPE_PNG="PNG";
    public static final String OUTTYPE_GIF="GIF";
    public static final String OUTTYPE_JPEG="JPEG";
    public static final String OUTTYPE_DIMS="DIMS";

    public static final String PARAM_SIZERULES = "sizeRules";
    public static final String PARAM_OUTPUT_RULES="outRules";

    @Override
    public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
        // The outer finally closes this source on every path, including failures.
        IImgSrc vSrc= ImgSrcBase.createImgSrc(pSrc);
        try {
            String vRules= pParams.hGetValueParam(PARAM_SIZERULES);
            ImgUtil.ResultSize vNewSize= ImgUtil.getSizeFromRules(vSrc, vRules);
            String vOutType= pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
            // A missing or empty outType means JPEG, the same default used by hGetMimeType and
            // hGetFileExtension.
            if ((vOutType==null) || (vOutType.length()==0)) vOutType=OUTTYPE_JPEG;
            if (vOutType.equals(OUTTYPE_DIMS)) xPropsTransform(vSrc, vNewSize, pRes, pParams);
            else {
                // convert needs a path, so a source without a file, such as a plain stream or a
                // node not on the file system, is first copied to a temporary file.
                File vSrcFile= vSrc.getFile();
                if (vSrcFile==null) {
                    // The empty suffix gives the temporary file no extension; the finally below
                    // deletes it even when the copy or the conversion fails.
                    vSrcFile= File.createTempFile("convert", "");
                    try {
                        InputStream vSrcStream= vSrc.getInputStream();
                        try {
                            OutputStream vOut= new FileOutputStream(vSrcFile);
                            try {
                                // The output is closed before convert runs, so the whole image is
                                // on disk when convert reads it.
                                HStream.hWrite(vSrcStream, vOut);
                            } finally {
                                vOut.close();
                            }
                        } finally {
                            vSrcStream.close();
                        }
                        xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
                    } finally {
                        vSrcFile.delete();
                    }
                } else {
                    xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
                }
            }
        } catch (Exception e) {
            // Every failure, including those already wrapped by xConvertTransform, gets this
            // message added before being rethrown.
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'echelle d'une ressource image.");
        } finally {
            vSrc.close();
        }
    }

    protected void xPropsTransform(IImgSrc pSrc, ImgUtil.ResultSize pNewSize, Object pRes, HTransformParams pParams) throws Exception {
        String vRules = pParams.hGetValueParam(PARAM_OUTPUT_RULES);
        ImgUtil.getPropsFromRules(pSrc, pNewSize, vRules, pRes);
    }

    /**
     * Builds the argument list convert, source path, optional -scale and -rotate options, then
     * FORMAT:destination, and runs it; pRes is cast to File, matching hIsResAllowed.
     */
    protected void xConvertTransform(File pSrcFile, ImgUtil.ResultSize pNewSize, Object pRes, String pOutputType, HTransformParams pParams) throws Exception {
        File vResFile= (File)pRes;
        ArrayList vCmds= new ArrayList(8);
        vCmds.add(ImageMagick.getCommand("convert")); //$NON-NLS-1$
        vCmds.add(pSrcFile.getCanonicalPath());
        // !!!!!!!!!!!!!!!!!----------------------------------------- le scale n'est pas encore applique en JAI !!!
        if ((pNewSize.getScale()> 0) && (pNewSize.getScale()!=1)) {
            vCmds.add("-scale");
            vCmds.add(Math.round(pNewSize.getWidth())+"x"+Math.round(pNewSize.getHeight())+"!");
        }
        // The -90 angle turns the image a quarter turn counter-clockwise in ImageMagick.
        if (pNewSize.isWithRotate()) {
            vCmds.add("-rotate");  //$NON-NLS-1$
            vCmds.add("-90");  //$NON-NLS-1$
        }
        // The FORMAT: prefix makes convert pick the encoder from outType rather than from the
        // destination file name.
        vCmds.add(pOutputType+":"+vResFile.getCanonicalPath()); //$NON-NLS-1$
        try {
            String[] vCommands= (String[])(String[])vCmds.toArray(new String[vCmds.size()]);
            Process vProcess= Runtime.getRuntime().exec(vCommands, null, null);
            // The error stream is read to its end before waiting, so a full pipe cannot block the
            // process. Any text on it counts as a failure, even when the exit code is 0.
            InputStream vErrStream= vProcess.getErrorStream();
            String vErr= HStream.hGetString(new InputStreamReader(vErrStream));
            vProcess.waitFor();
            if (vErr!=null && vErr.length()>0) {
                throw HLogMgr.hNewException(vErr);
            }
            // Checked after the error stream test, so a silent run with a nonzero exit code still
            // fails and reports that code.
            if (vProcess.exitValue()!=0) throw HLogMgr.hNewException("Convert failed : "+vProcess.exitValue()); //$NON-NLS-1$
        } catch (IOException e) {
            throw (Exception) HLogMgr.hAddMessage(e, "ImageMagick not found.");
        } catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "ImageMagick convert failed.");
        }
    }

    @Override
    public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
        return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
    }

    @Override
    public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
        // Only File results are accepted, because xConvertTransform casts pRes to File.
        return File.class.isAssignableFrom(pClassRes);
    }

    @Override
    public String hGetMimeType(HTransformParams pParams) throws Exception {
        // An unknown format falls back to the generic type image.
        String vFormat= pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
        if ((vFormat==null) || (vFormat.length()==0)) vFormat=OUTTYPE_JPEG;
        if (vFormat.equals(OUTTYPE_JPEG)) return "image/jpeg"; //$NON-NLS-1$
        if (vFormat.equals(OUTTYPE_PNG)) return "image/png"; //$NON-NLS-1$
        if (vFormat.equals(OUTTYPE_GIF)) return "image/gif"; //$NON-NLS-1$
        if (vFormat.equals(OUTTYPE_DIMS)) return "text/plain"; //$NON-NLS-1$
        return "image";
    }

    @Override
    public String hGetFileExtension(HTransformParams pParams) throws Exception {
        // The extensions mirror hGetMimeType; an unknown format gives an empty extension.
        String vFormat= pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
        if ((vFormat==null) || (vFormat.length()==0)) vFormat=OUTTYPE_JPEG;
        if (vFormat.equals(OUTTYPE_JPEG)) return ".jpg"; //$NON-NLS-1$
        if (vFormat.equals(OUTTYPE_PNG)) return ".png"; //$NON-NLS-1$
        if (vFormat.equals(OUTTYPE_GIF)) return ".gif"; //$NON-NLS-1$
        if (vFormat.equals(OUTTYPE_DIMS)) return ".txt"; //$NON-NLS-1$
        return ""; //$NON-NLS-1$
    }

    /**
     * Manual run that asks for DIMS output with size and output rules given as a query string,
     * reads a local PNG node and writes the text result to a local file, so no convert process is
     * started.
     */
    public static void main(String[] pArgs) {
        try {
            HTransformerScale vTrsf= new HTransformerScale();
            ImageMagick.setImBinFolderPath("../../sources_3.6.x/Lib_Java/imagemagick/win/");
            String vPar= "transform=imgScale&outType=DIMS&sizeRules=Dim(minDpi'96' maxDpi'96' ScSCS(fontPt'10') Bounds(unit'mm' maxW'10' Rotate() ))&outRules=Str(pattern'wpx:$wpx, wmm:$wmm, hpx:$hpx, dpi:$dpi, rot:$rot(yes,no), scs:$scs, lcs:$lcs')";
            HTransformParams vParams= HTransformParams.hNewParamsTransformByQueryString(vPar, "UTF-8");
            vTrsf.hTransform(FsMiniFactory.newNodeFromPath("C:\\splash.png",true), new File("C:\\testResult.txt"),vParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
