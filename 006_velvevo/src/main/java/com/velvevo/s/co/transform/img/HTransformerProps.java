package com.velvevo.s.co.transform.img;

import com.velvevo.ext.img2props.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Permet d'extraire les métadonnées d'une image : largeur, hauteur, qualité.
 *
 */
public class HTransformerProps extends HTransformer {

   //Paramètres de la transformation
   /**
    * Nom du paramètre indiquant l'unité dans laquelle doivent être retournés les propriétés. Valeur par défaut : pixels.
    */
   public static final String PARAM_UNIT = "unit";
   /**
    * Nom du paramètre indiquant la résolution (dpi) réelle à force d'imposer. Valeur par défaut : 72dpi.
    */
   public static final String PARAM_DPI = "dpi";

   //Types de l'image source : File ou InputStream
   @Override
   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      // The source may be a File or an InputStream, matching hIsSrcAllowed. Whichever it is, the
      // stream is always closed in the finally block, including a stream the caller passed in.
      InputStream vStream;
      if (pSrc instanceof InputStream) {
         vStream = (InputStream) pSrc;
      } else {
         // Sinon la source est un File
         vStream = new BufferedInputStream(new FileInputStream((File) pSrc));
      }

      //Type de la ressource résultat : OutputStream, File ou Writer
      Writer vResult = null;
      // The result may be an OutputStream, a File or a Writer, matching hIsResAllowed. Byte
      // outputs are wrapped in a UTF-8 writer so that they match the "utf-8" encoding declared in
      // the XML header.
      if (pRes instanceof OutputStream) {
         vResult = new OutputStreamWriter((OutputStream) pRes, "UTF-8"); //$NON-NLS-1$
      } else  if (pRes instanceof File) {
         vResult = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File) pRes)), "UTF-8"); //$NON-NLS-1$
      } else if (pRes instanceof Writer) {
         vResult = (Writer)pRes;
      }
      HXmlWriterIO vXmlWriter = new HXmlWriterIO(vResult);
      try {
         //Gestion de l'unité
         String vUnite = "px"; //$NON-NLS-1$
         // Any unit other than "cm" leaves the sizes in pixels, so "px" is only the default label.
         if (pParams.hGetValueParam(PARAM_UNIT) != null)
            vUnite = pParams.hGetValueParam(PARAM_UNIT);

         //Gestion de la résolution
         int vResolution = 72;
         String vResolutionStr = pParams.hGetValueParam(PARAM_DPI);
         // A dpi value that is not an integer is ignored and the 72 dpi default is kept.
         if (vResolutionStr != null){
            try{
               vResolution = Integer.parseInt(vResolutionStr);
            }catch (Exception e) {
            }
         }

         ImageInfo oImageInfo = new ImageInfo();
         oImageInfo.setInput(vStream);
         oImageInfo.setDetermineImageNumber(true);
         oImageInfo.setCollectComments(true);
         // For an unsupported format nothing is written to the result, and the finally block still
         // closes both streams.
         if (!oImageInfo.check()) {
            System.err.println("Ce format d'image n'est pas supporté"); //$NON-NLS-1$
            return;
         }
         String vValueMimeType = oImageInfo.getMimeType();

         //Pour les jpegs on cherche la résolution dans les metadatas.
         Integer vValueQ = new Integer(oImageInfo.getPhysicalWidthDpi());
         // For JPEG, a positive physical resolution found in the file takes precedence over the
         // dpi parameter. A zero value means none is stored.
         if((vValueMimeType=="image/jpeg" || vValueMimeType=="image/pjpeg") && vValueQ.floatValue()>0) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            vResolution = vValueQ.intValue();

         // The output is <props> holding four <p cd="..."> entries in this order: qualite (the
         // physical horizontal dpi), mimeType, width and height.
         vXmlWriter.hWriteHeaderXml("utf-8"); //$NON-NLS-1$
         vXmlWriter.hWriteOpenTag("props"); //$NON-NLS-1$
         vXmlWriter.hWriteStartTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteAttribut("cd", "qualite"); //$NON-NLS-1$ //$NON-NLS-2$
         vXmlWriter.hWriteEndOpenTag();
         vXmlWriter.hWriteText(vValueQ.toString());
         vXmlWriter.hWriteCloseTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteStartTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteAttribut("cd", "mimeType"); //$NON-NLS-1$ //$NON-NLS-2$
         vXmlWriter.hWriteEndOpenTag();
         vXmlWriter.hWriteText(vValueMimeType);
         vXmlWriter.hWriteCloseTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteStartTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteAttribut("cd", "width"); //$NON-NLS-1$ //$NON-NLS-2$
         vXmlWriter.hWriteEndOpenTag();
         float vValueW = (float) oImageInfo.getWidth();
         // The conversion to centimetres uses 2.54 cm per inch. For example, 600 px at 300 dpi
         // gives 600*2.54/300 = 5.08. At the 72 dpi default, 720 px gives 25.4. A resolution of
         // zero or less leaves the value in pixels.
         if((vUnite!=null)&&(vUnite.equals("cm"))){ //$NON-NLS-1$
            if(vResolution>0)
               vValueW = (float) (vValueW*2.54/vResolution);
         }
         Float vTmpW = new Float(vValueW);
         // A width that is zero or negative is written as -1, not as the raw value.
         if (vTmpW.floatValue() <= 0) {
            vXmlWriter.hWriteText("-1"); //$NON-NLS-1$
         } else {
            vXmlWriter.hWriteText(vTmpW.toString());
         }
         vXmlWriter.hWriteCloseTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteStartTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteAttribut("cd", "height"); //$NON-NLS-1$ //$NON-NLS-2$
         vXmlWriter.hWriteEndOpenTag();
         float vValueH = (float) oImageInfo.getHeight();
         if((vUnite!=null)&&(vUnite.equals("cm"))){ //$NON-NLS-1$
            if(vResolution>0)
               vValueH = (float) (vValueH*2.54/vResolution);
         }
         Float vTmpH = new Float(vValueH);
         // The same -1 rule applies to the height.
         if (vTmpH.floatValue() <= 0) {
            vXmlWriter.hWriteText("-1"); //$NON-NLS-1$
         } else {
            vXmlWriter.hWriteText(vTmpH.toString());
         }
         vXmlWriter.hWriteCloseTag("p"); //$NON-NLS-1$
         vXmlWriter.hWriteCloseTag("props"); //$NON-NLS-1$
      } catch (Exception e) {
         throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'extraction des propriétés d'une image."); //$NON-NLS-1$
      } finally {
         try{
            // Exceptions from closing are only logged, so they never replace the exception raised
            // by the extraction itself.
            vStream.close();
         }catch (Exception e) {
            HLogMgr.hPublishException(e);
         }
         try{
            vXmlWriter.hClose();
         }catch (Exception e) {
            HLogMgr.hPublishException(e);
         }
      }
   }

   //Types de ressource source acceptés
   @Override
   public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassSrc)
         || InputStream.class.isAssignableFrom(pClassSrc);
   }

   //Types de ressource résultat acceptés
   @Override
   public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassRes)
         || OutputStream.class.isAssignableFrom(pClassRes)
         || Writer.class.isAssignableFrom(pClassRes);
   }

   @Override
   public String hGetMimeType(HTransformParams pParams) throws Exception {
      return "text/xml"; //$NON-NLS-1$
   }

   @Override
   public String hGetFileExtension(HTransformParams pParams) throws Exception {
      return ".xml"; //$NON-NLS-1$
   }
}
