/*
 * Reads an image from a File or InputStream with JAI, works out a single uniform scale factor from
 * the "scale", "minWidth" and "maxWidth" parameters, resizes with the chosen interpolation and
 * encodes the result in the requested format (JPEG by default) to a File or OutputStream.
 * hIsSrcAllowed and hIsResAllowed declare those accepted types, while hGetMimeType and
 * hGetFileExtension map the same "type" parameter to a content type and extension. Both streams
 * are closed in the finally block, including ones supplied by the caller.
 */
package com.velvevo.s.co.transform.jai;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.media.jai.BorderExtender;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Converti une image dans un autre format ou à une autre échelle
 * 
 */
public class HTransformerScaleJai extends HTransformer {

   // Paramètres et variables de la transformation
   public static final String PARAM_ECH = "scale"; //$NON-NLS-1$

   public static final String PARAM_MINL = "minWidth"; //$NON-NLS-1$

   public static final String PARAM_MAXL = "maxWidth"; //$NON-NLS-1$

   public static final String PARAM_ENCOD = "type"; //$NON-NLS-1$

   public static final String PARAM_ALGO = "interpolation"; //$NON-NLS-1$

   // Types de l'image source : File ou InputStream
   @Override
   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      // Initialised to null so the finally block can tell whether an output stream was ever
      // opened.
      InputStream vStream;
      OutputStream vResult = null;
      if (pSrc instanceof InputStream) {
         vStream = (InputStream) pSrc;
      } else {
         File vSrc = (File) pSrc;
         // For a directory source, the image read is the file inside it that bears the directory's
         // own name.
         if (vSrc.isDirectory())
            vStream = new BufferedInputStream(new FileInputStream(new File(vSrc, vSrc.getName())));
         else
            vStream = new BufferedInputStream(new FileInputStream(vSrc));
      }
      try {
         String vEch = pParams.hGetValueParam(PARAM_ECH);
         String vAlgo = pParams.hGetValueParam(PARAM_ALGO);
         String vMin = pParams.hGetValueParam(PARAM_MINL);
         String vMax = pParams.hGetValueParam(PARAM_MAXL);
         String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
         if ((vFormat == null) || (vFormat.length() == 0))
            vFormat = "JPEG"; //$NON-NLS-1$

         // JAI "stream" reads the image from the wrapped input; it stays the source of the scale
         // operation even after vImRes is replaced.
         RenderedOp vIm = JAI.create("stream", SeekableStream.wrapInputStream(vStream, false)); //$NON-NLS-1$
         RenderedOp vImRes = vIm;

         ///// Gestion échelle
         float vEchF = 1;
         // An absent or empty scale keeps the factor at 1; an unparsable value fails the whole
         // transform with a message naming it.
         if ((vEch != null) && (vEch.length() > 0)) {
            try {
               vEchF = Float.parseFloat(vEch);
            } catch (Exception e) {
               throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à la lecture de l'échelle '").append(vEch).append("' (de type float).").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
         }

         ///// Gestion répartitoire minimum

         float vMinF = 0;
         // A missing, empty or zero minimum width disables the minimum check below.
         if ((vMin != null) && (vMin.length() > 0)) {
            try {
               vMinF = Float.parseFloat(vMin);
            } catch (Exception e) {
               throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à la lecture de la largeur minimum '").append(vMin).append("' (de type float) de la ressource.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
         }

         ///// Gestion répartitoire maximum
         float vMaxF = 0;
         // A missing, empty or zero maximum width disables the maximum check below.
         if ((vMax != null) && (vMax.length() > 0)) {
            try {
               vMaxF = Float.parseFloat(vMax);
            } catch (Exception e) {
               throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer().append("Echec à la lecture de la largeur Maximum '").append(vMax).append("' (de type float) de la ressource.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
         }
         // Calcul du facteur d'échelle
         int vWidthOri = vImRes.getWidth();
         // The requested width is truncated to an int before the bounds are checked. Example:
         // width 800, scale 0.5 gives 400; with minWidth 500 the factor becomes 500/800 = 0.625.
         // Both checks compare the same vWidthReal, so if the minimum exceeds the maximum and both
         // trigger, the maximum factor is the one kept.
         int vWidthReal = (int) (vWidthOri * vEchF);

         // comparaison largeur minimum
         if ((vMinF > 0) && (vWidthReal < vMinF))
            vEchF = (float) vMinF / (float) vWidthOri;

         // comparaison largeur maximum
         if ((vMaxF > 0) && (vWidthReal > vMaxF))
            vEchF = (float) vMaxF / (float) vWidthOri;

         // A zero or negative factor skips scaling, and the image is encoded at its original size.
         if (vEchF > 0) {
            // The parameters of the JAI "scale" operation go in this order: x scale, y scale, x
            // translation, y translation, interpolation. The same factor is used for both axes to
            // keep the proportions.
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(vIm);
            pb.add(vEchF);
            pb.add(vEchF);
            pb.add(0.0F);
            pb.add(0.0F);
            // Interpolation les algo sont ici
            Interpolation vInterpolation;
            // Names are matched case-insensitively; null or unrecognised values fall back to
            // INTERP_BICUBIC_2.
            if ((vAlgo != null) && (vAlgo.equalsIgnoreCase("bicubic"))) //$NON-NLS-1$
               vInterpolation = Interpolation.getInstance(Interpolation.INTERP_BICUBIC);
            else if ((vAlgo != null) && (vAlgo.equalsIgnoreCase("bilinear"))) //$NON-NLS-1$
               vInterpolation = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
            else if ((vAlgo != null) && (vAlgo.equalsIgnoreCase("nearest"))) //$NON-NLS-1$
               vInterpolation = Interpolation.getInstance(Interpolation.INTERP_NEAREST);
            else
               vInterpolation = Interpolation.getInstance(Interpolation.INTERP_BICUBIC_2);
            pb.add(vInterpolation);
            // Reflect border extension supplies the pixels the interpolation needs beyond the
            // image edges.
            RenderingHints rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_REFLECT));
            vImRes = JAI.create("scale", pb, rh); //$NON-NLS-1$
         }
         // Any result that is not an OutputStream is cast to File, as hIsResAllowed permits only
         // these two types.
         if (pRes instanceof OutputStream) {
            vResult = (OutputStream) pRes;
         } else {
            vResult = new BufferedOutputStream(new FileOutputStream((File) pRes));
         }

         // The format string goes directly to the JAI encoder, so it must be a codec name such as
         // JPEG, PNG or GIF.
         JAI.create("encode", vImRes, vResult, vFormat, null); //$NON-NLS-1$
      } catch (Exception e) {
         throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource."); //$NON-NLS-1$
      } finally {
         // If close fails here, it can replace an exception already being thrown from the try
         // block.
         vStream.close();
         if (vResult != null)
            vResult.close();
      }
   }

   // Types de ressource source acceptés
   @Override
   public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassSrc)
            || InputStream.class.isAssignableFrom(pClassSrc);
   }

   // Types de ressource résultat acceptés
   @Override
   public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassRes)
            || OutputStream.class.isAssignableFrom(pClassRes);
   }

   /**
    * Matching is case-sensitive, so "png" yields the generic "image" rather than "image/png".
    */
   @Override
   public String hGetMimeType(HTransformParams pParams) throws Exception {
      String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
      if ((vFormat == null) || (vFormat.length() == 0))
         vFormat = "JPEG"; //$NON-NLS-1$
      if (vFormat.equals("JPEG")) //$NON-NLS-1$
         return "image/jpeg"; //$NON-NLS-1$
      else if (vFormat.equals("PNG")) //$NON-NLS-1$
         return "image/png"; //$NON-NLS-1$
      else if (vFormat.equals("GIF")) //$NON-NLS-1$
         return "image/gif"; //$NON-NLS-1$
      else
         return "image"; // $NON-NLS-1$
   }

   /**
    * Unrecognised formats return an empty extension; the default mirrors hTransform's JPEG
    * fallback.
    */
   @Override
   public String hGetFileExtension(HTransformParams pParams) throws Exception {
      String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
      if ((vFormat == null) || (vFormat.length() == 0))
         vFormat = "JPEG"; //$NON-NLS-1$
      if (vFormat.equals("JPEG")) //$NON-NLS-1$
         return ".jpg"; //$NON-NLS-1$
      else if (vFormat.equals("PNG")) //$NON-NLS-1$
         return ".png"; //$NON-NLS-1$
      else if (vFormat.equals("GIF")) //$NON-NLS-1$
         return ".gif"; //$NON-NLS-1$
      else
         return ""; //$NON-NLS-1$
   }
}
