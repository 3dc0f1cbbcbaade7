package com.velvevo.s.co.transform.ffmpeg;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.util.lang.ScException;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Runs ffmpeg once per offset in the offsets parameter. One argument list is reused, and only the
 * offset slot and the optional index slot change between runs.
 */
public class TransformerFFmpeg2imgs extends HTransformer {
  
  /** liste des offsets pour lesquels extraire une image */
  public static final String PARAM_offsets = "offsets";
  /** options du traitement (sauf pour l'offset) */
  public static final String PARAM_options = "options";
  /** variable represente le média source */
  public static final String OPTIONVAR_SRC = "$src";
  /** variable represente le média en sortie */
  public static final String OPTIONVAR_DST = "$dst";
  /** variable represente l'offset courant */
  public static final String OPTIONVAR_OFFSET = "$offset";
  /** variable represente l'index de la vignette */
  public static final String OPTIONVAR_IDX = "$idx";


  /**
   * Lance ffmpeg avec les options données pour chaque offset,
   * en substituant les variables source, destination, offset et index.
   */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws TransformContentException, Exception {
    // convertit la source en file si besoin
    File vSrcFile=FFmpeg.getSrcFile(pSrc);
    File vDstFile=(File)pRes;
    
    // découpage des options
    StringTokenizer vTk = new StringTokenizer(pParams.hGetValueParam(PARAM_options));
    ArrayList<String>vOptions=new ArrayList<String>();
    String vOp;
    // recherche les positions de substitutions
    int vOffsetOption=-1, vIndexOption=-1;
    int vOut, vIndexOptionOffset=-1;
    String vIndexOptionValue=null;
    while (vTk.hasMoreElements()){
      vOp=vTk.nextToken();
      if (vOp.length()>0){
        // $src and $offset are replaced only when they are a whole token. $dst may sit inside a
        // token, and only its first occurrence there is replaced.
        if (vOp.equals(OPTIONVAR_SRC)){
          vOptions.add(vSrcFile.getCanonicalPath());
        } else if (vOp.equals(OPTIONVAR_OFFSET)){
          vOffsetOption=vOptions.size();
          // Placeholder slot, overwritten with the current offset before every run.
          vOptions.add("");
        } else {
          // recherche les var de noms de fichier
          vOut = vOp.indexOf(OPTIONVAR_DST);
          if (vOut >= 0) {
            vOp = vOp.substring(0, vOut) + vDstFile.getCanonicalPath() + vOp.substring(vOut + OPTIONVAR_DST.length());
          }
          // Only the first token holding $idx is tracked. It is stored after $dst substitution, so
          // the rebuilt path keeps the destination.
          if (vIndexOptionOffset==-1){
            vIndexOptionOffset=vOp.indexOf(OPTIONVAR_IDX);
            if (vIndexOptionOffset>=0){
              vIndexOption=vOptions.size();
              vIndexOptionValue=vOp;
            }
          }
          vOptions.add(vOp);
        }
      }
    }
    // Checked before any run, so a missing $offset never starts ffmpeg.
    if (vOffsetOption<0) throw new ScException(OPTIONVAR_OFFSET+" variable is missing in : "+pParams.hGetValueParam(PARAM_options));
    
    // on lance le processing pour chaque offset donné
    vTk = new StringTokenizer(pParams.hGetValueParam(PARAM_offsets));
    String vOffset;
    String vPath;
    int vIdx=0;
    // With an empty offsets parameter, ffmpeg is never started.
    while (vTk.hasMoreElements()){
      vIdx++;
      vOffset=vTk.nextToken();
      vOptions.set(vOffsetOption, vOffset);
      if (vIndexOption>=0){
        // vIdx is 1-based: with the token "out$idx.jpeg", the third offset gives "out3.jpeg",
        // which is then made canonical.
        vPath=vIndexOptionValue.substring(0, vIndexOptionOffset)+vIdx+vIndexOptionValue.substring(vIndexOptionOffset+OPTIONVAR_IDX.length());
        vOptions.set(vIndexOption, new File(vPath).getCanonicalPath());
      }
      FFmpeg.exec(vOptions, true);
    }
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return "image/jpeg";
 }
 
 public String hGetFileExtension(HTransformParams pParams) throws Exception {
         return ".jpeg";
 }
 
 /**
  * @param pClassSrc
  * @param pParams
  * @return true si pClassSrc est une extension de ISrcContent ou File
  */
 public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
     return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
 }

 public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
     return File.class.isAssignableFrom(pClassRes); 
 }
  
}
