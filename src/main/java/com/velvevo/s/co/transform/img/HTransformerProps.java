package com.velvevo.s.co.transform.img;

import org.devlib.schmidt.imageinfo.ImageInfo;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Permet d'obtenir des infos sur un image sous une forme indépendante du format : dpi, largeur,
 * hauteur. Ces infos sont passées à la transformation au travers de paramètres.
 * 
 * <br> Voici les paramètres nécessaires à la génération du xml de résultat:
 * <ul>
 * <li><i> unit </i> nous renseigne sur la valeur dimension retournée (px ou cm)
 * <li><i> dpi </i> résolution à utiliser si l'image n'en fournit pas.
 * </ul>
 * <br> Voici les propriétés extraites :
 * <ul>
 * <li><i>qualité</i> de l'image (dpi)
 * <li><i>mimeType</i> type mime du format de l'image (!=mime type de l'extension)
 * <li><i>width</i> largeur de l'image en unités
 * <li><i>height</i> hauteur de l'image en unités
 * </ul>
 */
public class HTransformerProps extends HTransformer{

  //Unité des dimensions retournées (px ou cm)
  public final static String PARAM_UNIT = "unit";
  //Résolution (dpi) à utiliser si l'image n'en fournit pas
  public final static String PARAM_DPI = "dpi";
  
  
  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hTransform(Object,Object,HTransformParams)
   */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      // The source may be an InputStream, an IHSource or a File, matching hIsSrcAllowed. Any other
      // type fails on the File cast below.
      InputStream vStream = null;
      if(pSrc instanceof InputStream) vStream = (InputStream)pSrc;
      else if (pSrc instanceof IHSource){
        IHSource vSrc = ((IHSource)pSrc);
        // With status 2, the image is read from the child that has the source's own name.
        if (vSrc.hGetStatus()==2) vStream = vSrc.hFindElemByPath(vSrc.hGetName()).hGetInputStream();
        else vStream = vSrc.hGetInputStream();
      }else{
        File vSrc = (File)pSrc;
        // A directory source is read from the file inside it that has the directory's name.
        if(vSrc.isDirectory()) vStream = new BufferedInputStream(new FileInputStream(new File(vSrc, vSrc.getName())));
        else vStream = new BufferedInputStream(new FileInputStream(vSrc));
      }
      Writer vResult = null;
      // Output is always encoded as UTF-8, which agrees with the header declared when writing
      // starts.
      if(pRes instanceof OutputStream) vResult = new OutputStreamWriter((OutputStream)pRes, "UTF-8");
      else if(pRes instanceof File) vResult = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File)pRes)),"UTF-8");
      else if(pRes instanceof Writer) vResult = (Writer)pRes;
      HXmlWriterIO vXmlWriter = new HXmlWriterIO(vResult);
    
    try{
      //Paramètre unité des dimensions (px ou cm)
      String vUnite = "px";
      if(pParams.hGetValueParam(PARAM_UNIT) != null) vUnite = pParams.hGetValueParam(PARAM_UNIT);
      
      //Résolution donnée en paramètre (0 si absente ou invalide)
      int vResolution = 0;
      String vResolutionStr = pParams.hGetValueParam(PARAM_DPI);
      // A dpi parameter that does not parse as an int counts as absent, leaving 0.
      if(vResolutionStr != null){
        try{
          vResolution = Integer.parseInt(vResolutionStr);
        }catch(Exception e){}
      }

      //Type mime de l'image d'origine (!= extension du fichier)
      String vValueMimeType = "";
      //largeur de l'image d'origine
      float vValueW = 0.0f;
      //hauteur de l'image d'origine
      float vValueH = 0.0f;

      
      // The mark is taken before ImageInfo reads anything, so the EMF branch can reset to the
      // first byte. Both later skips count from that byte.
      if(!vStream.markSupported()) vStream = new BufferedInputStream(vStream);
      vStream.mark(200);
      ImageInfo oImageInfo = new ImageInfo();
      oImageInfo.setInput(vStream);
      oImageInfo.setDetermineImageNumber(true);
      oImageInfo.setCollectComments(true);
      if(oImageInfo.check()){
        //  Recherche de mime type de l'image
        vValueMimeType = oImageInfo.getMimeType();
        // Récupération de la résolution si format jpeg et si pas spécifié en
        // paramètre d'entrée
        int vValueQ = oImageInfo.getPhysicalWidthDpi();
        // The resolution comes from the dpi parameter, then from the JPEG physical width dpi, and
        // finally falls back to 72.
        if (vResolution == 0 &&  (vValueMimeType == "image/jpeg" || vValueMimeType == "image/pjpeg") && vValueQ > 0) vResolution = vValueQ;
        // Si résolution toujours nulle => 72 dpi par défaut
        if(vResolution == 0) vResolution = 72;
        // Récupération de la largeur et hauteur de l'image
        vValueW = oImageInfo.getWidth();
        vValueH = oImageInfo.getHeight();
        // Si en centimetre, convertir
        if (vUnite != null && vUnite.equals("cm") && vResolution>0){
          // Pixels are converted only when the unit is exactly "cm"; any other unit keeps pixel
          // values.
          vValueW = ImgUtil.pxToCm(vValueW, vResolution);
          vValueH = ImgUtil.pxToCm(vValueH, vResolution);
        }
      } else {
        // Code spécial pour les metafichiers EMF non reconnus par ImageInfo...
        vStream.reset();
        // This branch runs only when ImageInfo does not recognise the format. Only data with the "
        // EMF" signature at offset 40 is accepted. Anything else returns without writing any XML,
        // though the finally block still closes both streams.
        vStream.skip(40);
        byte[] b = new byte[4];
        vStream.read(b);
        // Recherche de la signature " EMF" en position 40 du EMF
        if (b[0] != 0x20 || b[1] != 0x45 || b[2] != 0x4D ||b[3] != 0x46){
          System.err.println("Ce format d'image n'est pas supporté");
          return;
        }
        vStream.reset();
        vStream.skip(80);
        // The two little-endian ints at offsets 80 and 84 are divided by 10 and then handled as
        // centimetres. For example, 2100 gives 210.0.
        vValueW = readInt(vStream)/10.0f;
        vValueH = readInt(vStream)/10.0f;
        
        if(vResolution == 0) vResolution = 72;
        // Here the values start in cm, so the conversion runs the other way, and only when the
        // unit is "px".
        if (vUnite != null && vUnite.equals("px")){
          vValueW = ImgUtil.cmToPx(vValueW, vResolution);
          vValueH = ImgUtil.cmToPx(vValueH, vResolution);
        }
        vValueMimeType = "image/emf";
      }
      
      // Ecriture du xml de résultat
      vXmlWriter.hWriteHeaderXml("utf-8");
      vXmlWriter.hWriteOpenTag("props");
      // qualité (résolution en dpi) de la ressource
      vXmlWriter.hWriteStartTag("p");
      vXmlWriter.hWriteAttribut("cd", "qualite");
      vXmlWriter.hWriteEndOpenTag();
      vXmlWriter.hWriteText(new Integer(vResolution).toString());
      vXmlWriter.hWriteCloseTag("p");
      // type mime de la ressource source
      vXmlWriter.hWriteStartTag("p");
      vXmlWriter.hWriteAttribut("cd", "mimeType");
      vXmlWriter.hWriteEndOpenTag();
      vXmlWriter.hWriteText(vValueMimeType);
      vXmlWriter.hWriteCloseTag("p");
      // largeur de la ressource source dans l'unité demandée
      vXmlWriter.hWriteStartTag("p");
      vXmlWriter.hWriteAttribut("cd", "width");
      vXmlWriter.hWriteEndOpenTag();
      Float vTmpW = new Float(vValueW);
      // Zero or negative sizes are written as -1, including a size that stayed at 0.
      if(vTmpW.floatValue()<=0){
        vXmlWriter.hWriteText("-1");
      }else{
        vXmlWriter.hWriteText(vTmpW.toString());
      }
      vXmlWriter.hWriteCloseTag("p");
      // hauteur de la ressource source dans l'unité demandée
      vXmlWriter.hWriteStartTag("p");
      vXmlWriter.hWriteAttribut("cd", "height");
      vXmlWriter.hWriteEndOpenTag();
      Float vTmpH = new Float(vValueH);
      if(vTmpH.floatValue()<=0){
        vXmlWriter.hWriteText("-1");
      }else{
        vXmlWriter.hWriteText(vTmpH.toString());
      }
      vXmlWriter.hWriteCloseTag("p");
      //Fermeture de la racine
      vXmlWriter.hWriteCloseTag("props");
    }catch(Exception e){
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'extraction des propriétés d'une image.");
    }finally{
      // Each close is guarded on its own, so a failure closing the input still lets the writer be
      // closed and flushed.
      try{vStream.close();}catch(Exception e){HLogMgr.hPublishException(e);}
      try{vXmlWriter.hClose();}catch(Exception e){HLogMgr.hPublishException(e);}
    }
  }
  
  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hIsSrcAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // This check must stay in step with the three source branches of hTransform.
    return IHSource.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc)|| InputStream.class.isAssignableFrom(pClassSrc); 
  }

  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hIsResAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes); 
  }

  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hGetMimeType(com.velvevo.s.co.transform.HTransformParams)
   */
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return "text/xml";
    
  }

  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hGetFileExtension(com.velvevo.s.co.transform.HTransformParams)
   */
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return ".xml";
  }  
  
  /*
   * Lit un entier 32 bits little-endian sur un stream. Utilisé pour lire la taille de l'image
   * définie dans l'entête de l'EMF.
   */
  public static int readInt(InputStream pStream) throws Exception{
    // The four bytes are read least significant first. For example, bytes 34 12 00 00 (hex) give
    // 0x1234 = 4660.
    int ch1 = pStream.read();
    int ch2 = pStream.read();
    int ch3 = pStream.read();
    int ch4 = pStream.read();
    // read returns -1 at end of stream, so any missing byte makes the OR negative.
    if ((ch1 | ch2 | ch3 | ch4) < 0)  throw new EOFException();
    return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
    
  }
  
}
