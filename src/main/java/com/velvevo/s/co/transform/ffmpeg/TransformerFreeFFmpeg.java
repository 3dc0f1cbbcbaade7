/*
 * Runs ffmpeg with a free-form option string taken from the "options" parameter. The string is
 * split on whitespace, and "$src" and "$dst" tokens are replaced by the canonical paths of the
 * source file and the result file. The MIME type and file extension come from scanning the same
 * string for the value of "-f" and for the presence of "-vn", which MediaFormats maps. Sources
 * must be ISrcContent or File, and results must be File.
 */
package com.velvevo.s.co.transform.ffmpeg;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcContent;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class TransformerFreeFFmpeg extends HTransformer {

  /** options du traitement */
  public static final String PARAM_options = "options";
  /** variable represente le média source */
  public static final String OPTIONVAR_SRC = "$src";
  /** variable represente le média en sortie */
  public static final String OPTIONVAR_DST = "$dst";

  /**
   * Lance ffmpeg avec les options données, en substituant
   * les variables source et destination.
   */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws TransformContentException, Exception {
    // convertit la source en file si besoin
    File vSrcFile=FFmpeg.getSrcFile(pSrc);
    File vDstFile=(File)pRes;
    
    // découpage des options
    StringTokenizer vTk = new StringTokenizer(pParams.hGetValueParam(PARAM_options));
    ArrayList<String>vOptions=new ArrayList<String>();
    String vOp;
    // substitution des variables
    while (vTk.hasMoreElements()){
      vOp=vTk.nextToken();
      if (vOp.length()>0){
        // A token is only replaced when it equals the variable exactly, so a token such as
        // "out/$dst" is passed on unchanged.
        if (vOp.equals(OPTIONVAR_SRC)){
          vOptions.add(vSrcFile.getCanonicalPath());
        } else if (vOp.equals(OPTIONVAR_DST)){
          vOptions.add(vDstFile.getCanonicalPath());
        } else {
          vOptions.add(vOp);
        }
      }
    }
    
    FFmpeg.exec(vOptions, true);
  }
  
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = getOptionValue("-f", pParams);
    boolean vNoVideoCodec = isOptionExist("-vn", pParams);
    return MediaFormats.getMimeType(vFormat, vNoVideoCodec);
  }
  
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vFormat = getOptionValue("-f", pParams);
    boolean vNoVideoCodec = isOptionExist("-vn", pParams);
    String vExt = MediaFormats.getExtension(vFormat, vNoVideoCodec);
    return (vExt != null) ? ".".concat(vExt) : "";
}
  
  /**
   * Returns the word after the first space-bounded occurrence of the option, skipping extra
   * spaces. For "-i $src -f mp4 $dst" and "-f", the match is at 8, the value starts at 11 and ends
   * before the space at 14, giving "mp4". Returns null if the option is absent, and "" if the
   * option ends the string.
   */
  protected String getOptionValue(String pOptionName, HTransformParams pParams){
    String vOptions = pParams.hGetValueParam(PARAM_options);
    int vOffset = vOptions.indexOf(pOptionName);
    // Skips matches inside a longer token, such as "-f" inside "-filter".
    while (vOffset >= 0 && ((vOffset > 0 && vOptions.charAt(vOffset - 1) != ' ')
        || (vOffset + pOptionName.length() < vOptions.length() && vOptions.charAt(vOffset + pOptionName.length()) != ' '))) {
      vOffset = vOptions.indexOf(pOptionName, vOffset + 1);
    }
    if(vOffset<0) return null;
    vOffset += pOptionName.length();
    while (vOffset < vOptions.length()) {
      if (vOptions.charAt(vOffset) == ' ') vOffset++;
      else break;
    }
    int vEnd = vOptions.indexOf(' ', vOffset);
    if (vEnd >= 0) return vOptions.substring(vOffset, vEnd);
    else return vOptions.substring(vOffset);
  }
  
  protected boolean isOptionExist(String pOptionName, HTransformParams pParams) {
    String vOptions = pParams.hGetValueParam(PARAM_options);
    // True only when the first occurrence of the name has a space or the string edge on each side.
    int vOffset = vOptions.indexOf(pOptionName);
    if(vOffset<0) return false;
    if (vOffset > 0) if (vOptions.charAt(vOffset - 1) != ' ') return false;
    vOffset += pOptionName.length();
    if (vOffset < vOptions.length()) if (vOptions.charAt(vOffset) != ' ') return false;
    return true;
  }

  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
      return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
      return File.class.isAssignableFrom(pClassRes); 
  }
  
}
