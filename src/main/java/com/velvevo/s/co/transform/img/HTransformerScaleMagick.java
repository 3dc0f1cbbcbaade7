package com.velvevo.s.co.transform.img;

import org.devlib.schmidt.imageinfo.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.co.transform.jai.HTransformerScaleJai;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Mise à l'échelle et rotation
 * <br/> Version utilisant l'exécutable convert d'ImageMagick.
 * <br/> En cas d'échec d'utilisation de ImageMagick, on bascule en JAI
 * 
 * <br/> Voici les paramètres nécessaires à la génération de la miniature
 * (tel qu'attendus par hTransform):
 * <ul>
 * <li><i> échelle </i> = "réel": echelle demandée<br/></li>
 * <li><i> largeur min </i> = "réel": largeur minimale autorisée<br/></li>
 * <li><i> largeur max </i> = "réel": largeur maximale autorisée<br/></li>
 * <li><i> hauteur min </i> = "réel": hauteur minimale autorisée<br/></li>
 * <li><i> hauteur max </i> = "réel": hauteur maximale autorisée<br/></li>
 * <li><i> type </i> = format de sortie de l'image (JPEG, PNG, GIF...)<br/></li>
 * <li><i> unité </i> = "px" ou "cm" : unité employée pour les valeurs de taille<br/></li>
 * <li><i> dpi </i> = "int": résolution utilisée pour convertir les tailles en cm<br/></li>
 * <li><i> autorisation rotation </i> = "true" ou "false": autorise la rotation de l'image pour que la largeur max soit verticale</li>
 * </ul>
 * Par défaut, le JPEG est utilisé pour la sortie.
 */
public class HTransformerScaleMagick extends HTransformer{

  /**
   * This is set only when the convert executable cannot be launched. Once set, every later call in
   * the process is delegated to it.
   */
  static public IHTransformer sAltIfExeNotFound = null; // HTransformerScaleJai si Image magik non trouve
  
  //Echelle
  public final static String PARAM_ECH = "scale";
  //Taille minimum autorisée (largeur)
  public final static String PARAM_MINL = "minWidth";
  //Taille maximum autorisée (largeur)
  public final static String PARAM_MAXL = "maxWidth";
  //Taille minimum autorisée (hauteur)
  public final static String PARAM_MINH = "minHeight";
  //Taille maximum autorisée (hauteur)
  public final static String PARAM_MAXH = "maxHeight";
  //Type d'encodage de l'image souhaité
  //JPEG, PNG, etc...
  public final static String PARAM_ENCOD = "type";
  //Autorisation de la rotation pour rendre la plus grande dimension verticale
  public final static String PARAM_ROTATION = "allowRotation";
  //Algorithme d'interpolation
  public final static String PARAM_ALGO = "interpolation";
  //Paramètre unité des dimensions (px ou cm)
  public final static String PARAM_UNIT = "unit";
  //Résolution (dpi) de l'image
  public final static String PARAM_DPI = "dpi";
  
  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hTransform(Object,Object,HTransformParams)
   */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    if (sAltIfExeNotFound != null) sAltIfExeNotFound.hTransform(pSrc, pRes, pParams);
    else{
      OutputStream vResult = null;
      
      // Only File sources are handled (see hIsSrcAllowed). A directory is replaced by the file
      // inside it that has the same name.
      File vSrcFile = (File)pSrc ;
      if(vSrcFile.isDirectory())  vSrcFile= new File(vSrcFile, vSrcFile.getName());
      // This stream only feeds ImageInfo; convert reads the file itself through its canonical
      // path.
      InputStream vStream = new FileInputStream(vSrcFile);
      try{
        //Taille voulue de la miniature
        String vEch = pParams.hGetValueParam(PARAM_ECH);
        String vMinW = pParams.hGetValueParam(PARAM_MINL);
        String vMaxW = pParams.hGetValueParam(PARAM_MAXL);
        String vMinH = pParams.hGetValueParam(PARAM_MINH);
        String vMaxH = pParams.hGetValueParam(PARAM_MAXH);
        //Type d'encodage de l'image souhaité
        String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
        //Unité des dimensions et résolution en dpi
        String vUnit = pParams.hGetValueParam(PARAM_UNIT);
        String vDpi = pParams.hGetValueParam(PARAM_DPI);
        // autorisation de la rotation en fin de transformation pour mettre la
        // plus grande dimension verticale
        String vAllowRotation  = pParams.hGetValueParam(PARAM_ROTATION);
        
        // Si non spécifié, utiliser JPEG
        if(vFormat==null  || vFormat.length()==0) vFormat = "JPEG";
        // Missing or empty size parameters stay 0, and the scale stays 1. A value that does not
        // parse aborts the transformation with a message naming that value.
        float vEchF = 1;//1 si pas de valeur
        if(vEch!=null && vEch.length()>0){
          try{
            vEchF = Float.parseFloat(vEch);
          }catch(Exception e){ throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de l'échelle '"+vEch+"' (de type float).");}
        }
        float vMinWF = 0;  //Taille minimale autorisée en largeur
        if(vMinW!=null && vMinW.length()>0){
          try{
            vMinWF = Float.parseFloat(vMinW);
          }catch(Exception e){ throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur minimum '"+vMinW+"' (de type float) de la ressource.");}
        }
        float vMaxWF = 0;  //Taille maximale autorisée en largeur
        if(vMaxW!=null && vMaxW.length()>0){
          try{
            vMaxWF = Float.parseFloat(vMaxW);
          }catch(Exception e){ throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur maximum '"+vMaxW+"' (de type float) de la ressource.");}
        }
        float vMinHF = 0;//Taille minimale autorisée en hauteur
        if(vMinH!=null && vMinH.length()>0){
          try{
            vMinHF = Float.parseFloat(vMinH);
          }catch(Exception e){ throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la hauteur minimum '"+vMinH+"' (de type float) de la ressource.");}
        }
        float vMaxHF = 0;//Taille maximale autorisée en hauteur
        if(vMaxH!=null && vMaxH.length()>0){
          try{
            vMaxHF = Float.parseFloat(vMaxH);
          }catch(Exception e){ throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la hauteur maximum '"+vMaxH+"' (de type float) de la ressource.");}
        }
        //Paramètre dpi (résolution)
        int vDpiI = 0;
        if(vDpi!=null && vDpi.length()>0){
          try{
            vDpiI = Integer.parseInt(vDpi);
          }catch(Exception e){ throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la qualité '"+vDpi+"' (de type int) de la ressource.");}
        }
        //Paramètre unité des dimensions (px ou cm)
        if(vUnit==null || vUnit.length()==0) vUnit = "px";
        boolean vAllowRotationB = false;
        // Rotation is allowed only for "true" in any letter case; anything else, including
        // absence, forbids it.
        if(vAllowRotation!=null && vAllowRotation.equalsIgnoreCase("true")) vAllowRotationB = true;
      
        //Largeur originale
        int vWidthOri = 0;
        //Hauteur originale
        int vHeightOri =0;
        
        // Recuperation de la resolution (dpi) si image JPEG
        // attention : le stream doit etre non utilise avant. Comme c'est le premier stream utilise c'est OK
        ImageInfo vImageInfo = new ImageInfo();
        vImageInfo.setDetermineImageNumber(false);
        vImageInfo.setCollectComments(false);
        vImageInfo.setInput(vStream);
        if(vImageInfo.check()){
           String vValueMimeType = vImageInfo.getMimeType();
           // Unlike HTransformerProps, a JPEG's own physical dpi overrides the dpi parameter here.
           // 72 is used when neither gives a value.
           if (vValueMimeType == "image/jpeg" || vValueMimeType == "image/pjpeg") {
             int vValueQ = vImageInfo.getPhysicalWidthDpi();
             if(vValueQ>0) vDpiI = vValueQ;
           }
        }else{
          // Generer une trace si l'image n'est pas reconnue -- Possible si type d'image non gere
          HLogMgr.hPublishTrace("Format d'image non reconnu : "+vSrcFile);
        }
        if(vDpiI ==0) vDpiI =72;
        
        // Recuperer la largeur/hauteur de l'image originale
        vWidthOri = vImageInfo.getWidth();
        // Min and max bounds given in cm are converted to pixels with the dpi chosen above before
        // the output size is computed. The unit test is case-sensitive, so "CM" is taken as
        // pixels.
        vHeightOri= vImageInfo.getHeight();
                
        // Calcul des dimensions de sortie (tailles converties en pixels si
        // exprimees en cm)
        ImgUtil.ResultSize vImgSizeMgr = ImgUtil.getSize(vWidthOri, vHeightOri,
            vEchF,
            ((vUnit.compareTo("cm")==0)?ImgUtil.cmToPx(vMinWF, vDpiI):vMinWF),
            ((vUnit.compareTo("cm")==0)?ImgUtil.cmToPx(vMinHF, vDpiI):vMinHF),
            ((vUnit.compareTo("cm")==0)?ImgUtil.cmToPx(vMaxWF, vDpiI):vMaxWF),
            ((vUnit.compareTo("cm")==0)?ImgUtil.cmToPx(vMaxHF, vDpiI):vMaxHF),
            vAllowRotationB
            );
        float vFinalScale = vImgSizeMgr.getScale();
        
        ArrayList vCmds = new ArrayList(8);
        // commande convert d'ImageMagick
        vCmds.add(ImageMagick.getCommand("convert"));
        vCmds.add(vSrcFile.getCanonicalPath());
        //La valeur de scale = le pourcentage 
        if(vFinalScale>0 && vFinalScale!=1f){
          // A final scale of 0 or exactly 1 adds no -resize. The percentage uses integer division
          // of the rounded value: 0.4567 gives 4567/100 = 45, so "45%".
          vCmds.add("-resize");
          //Convertir l'echelle trouve en %
          vCmds.add((Math.round(vFinalScale*10000)/100)+"%");
        }
        if(vImgSizeMgr.isWithRotate()){
          // -90 turns the image a quarter turn counter-clockwise, only when getSize asked for
          // rotation.
          vCmds.add("-rotate");
          vCmds.add("-90");
        }
        File vResFile = (File) pRes;
        // The "FORMAT:" prefix makes convert write that format whatever the file extension is.
        vCmds.add( vFormat + ":"+ vResFile.getCanonicalPath());
        try{
          String[] vCommands = (String[]) vCmds.toArray(new String[vCmds.size()]);
          // Arguments are passed as an array, so paths with spaces need no quoting.
          Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
          InputStream vErrStream = vProcess.getErrorStream(); //toute sortie d'erreur est consideree comme un echec
          String vErr = HStream.hGetString(new InputStreamReader(vErrStream));
          vProcess.waitFor();
          // Any output on stderr counts as failure, even with exit code 0.
          if (vErr != null && vErr.length() > 0) {
            throw HLogMgr.hNewException(vErr);
          } else if (vProcess.exitValue() != 0) {
            throw HLogMgr.hNewException("Convert failed.");
          }
        } catch (IOException e) {
          // Executable introuvable : basculer definitivement sur Jai
          HLogMgr.hPublishException(e, "ImageMagick not found, fallback to JAI.", "Info");
          // An IOException here means the executable could not be started. The switch to JAI then
          // lasts for the rest of the process.
          sAltIfExeNotFound = new HTransformerScaleJai();
          sAltIfExeNotFound.hTransform(pSrc, pRes, pParams);        
        } catch (Exception e) { // autre exception
          // Essayer avec Jai si impraticable
          HLogMgr.hPublishException(e, "ImageMagick convert failed, fallback to JAI.", "Info");
          // Other failures fall back to JAI for this call only, so ImageMagick is tried again on
          // the next call.
          new HTransformerScaleJai().hTransform(pSrc, pRes, pParams);      
        }     
      }catch(Exception e){
        // Failures of the JAI fallback also end up here and are rethrown with the parameters
        // appended.
        throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource."+pParams);
      }finally{
        vStream.close();
        if(vResult!=null) vResult.close();
      }
      
    }
  }

  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hIsSrcAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // The File cast in hTransform relies on this restriction.
    return File.class.isAssignableFrom(pClassSrc); 
  }

  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hIsResAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes); 
  }

  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hGetMimeType(com.velvevo.s.co.transform.HTransformParams)
   */
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
    // Si non spécifié en sortie utiliser JPEG par défaut
    if(vFormat==null || vFormat.length()==0) vFormat = "JPEG";
    // Format names are compared case-sensitively, and any other value gives the generic "image"
    // type. This mapping must agree with hGetFileExtension.
    if (vFormat.equals("JPEG")) return "image/jpeg";
    else   if (vFormat.equals("PNG")) return "image/png";
    else   if (vFormat.equals("GIF")) return "image/gif";
    else    return  "image";
  }

  /*
   * (non-Javadoc)
   *@see com.velvevo.s.co.transform.HTransformer#hGetFileExtension(com.velvevo.s.co.transform.HTransformParams)
   */
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
    // Si non spécifié en sortie utiliser JPEG par défaut
    if(vFormat==null || vFormat.length()==0) vFormat = "JPEG";
    // Formats other than JPEG, PNG and GIF get no extension.
    if (vFormat.equals("JPEG")) return ".jpg";
    else   if (vFormat.equals("PNG")) return ".png";
    else   if (vFormat.equals("GIF")) return ".gif";
    else   return  "";
  }  
  
  
}
