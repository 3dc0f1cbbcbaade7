/*
 * Runs one or more external ImageMagick commands, taken from the "command" parameter, against a
 * source image and writes the result to a file. hTransform tokenizes the command string once and
 * then calls xParseCommand repeatedly on the shared tokenizer. Each call consumes tokens up to a
 * standalone '|', so every pipe-separated segment runs as its own process, in order. xReplaceVars
 * fills in $src, $dst and $tmp placeholders. One map collects every temporary file, including a
 * copied source, and the finally block deletes them all.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Future;

/**
 * Transformer de transformations ImageMagick
 */
public class HTransformerImageMagick extends HTransformer {

  /**
   * Permet de définir la commande en utilisant un sous-ensemble de la syntaxe de la ligne de commande ImageMagick. $src et $dst sont remplacés par les chemins des fichiers
   */
  public static final String PARAM_COMMAND    = "command";

  public static final String COMMAND_SRC = "$src";
  public static final String COMMAND_DST = "$dst";
  /**
   * Any argument starting with this prefix, such as "$tmp1", names a temporary .miff file; the
   * whole argument text is the key, so the same text in later pipe segments reuses the same file.
   */
  public static final String COMMAND_TMP = "$tmp";
  /**
   * L'image résultat doit être retourné dans le format spécifié.
   */
  public static final String PARAM_OUTPUT_TYPE= "outType";
  /** PNG */
  public static final String OUTTYPE_PNG      = "PNG";
  /** GIF */
  public static final String     OUTTYPE_GIF       = "GIF";

  /** JPEG */
  public static final String     OUTTYPE_JPEG       = "JPEG";

  
  /**
   * Each segment fails the whole transform if its process exits nonzero or writes anything to
   * stderr, so later segments do not run after a failure.
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    //Récupération des fichiers temporaires créés
    Map<String,File> vMap = new HashMap<String,File>();
    // Declared outside the try so the catch block can log the argument list of the last parsed
    // segment.
    String[] vArgs = null;
    try {
      String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
      if (vOutType == null || vOutType.length() == 0) vOutType = OUTTYPE_JPEG;
      // ImageMagick reads a "FORMAT:path" argument as an explicit output format, e.g.
      // "PNG:/data/out.png"; pRes is cast to File, which hIsResAllowed requires.
      String vArgDestFile = vOutType + ':' + ((File) pRes).getCanonicalPath();

      String vCommand = pParams.hGetValueParam(PARAM_COMMAND);
      // Delimiters are returned as tokens so the parser can see quotes and spaces; the tokenizer's
      // position carries over between xParseCommand calls.
      StringTokenizer vTok = new StringTokenizer(vCommand, "\"' ", true);
      // "convert $src $tmp1 | convert $tmp1 $dst" runs two processes, and both see the same
      // temporary file for $tmp1.
      while (vTok.hasMoreTokens()) {
        vArgs = xParseCommand(vCommand,pSrc,vArgDestFile,vTok,vMap);
        // exec with an argument array starts the program directly, without a shell, so quoting is
        // handled only by xParseCommand; null environment and directory inherit the JVM's.
        Process vProcess = Runtime.getRuntime().exec(vArgs, null, null);
        Future<StringBuilder>  vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());

        // blocks until completion of external prog
        vProcess.waitFor();
        // Waits for the collected stderr text, which is read only after the process has ended.
        StringBuilder vErr = vPipeErr.get();
        // Even with exit code 0, any stderr text, such as a warning, counts as a failure.
        if (vProcess.exitValue()!=0 || vErr.length()>0) { throw LogMgr.newException("ImageMagick process failed : " + vProcess.exitValue() + "\n" + vErr); }
      }
    } catch (Exception e) { // Si la commande a été exécutée, on affiche dans le log exception le traduction de la commande
      // A non-null vArgs means at least one segment was parsed, so the log shows its substituted
      // arguments, one per line.
      if (vArgs != null) {
        StringBuilder vDebug = new StringBuilder(256);
        vDebug.append("ImageMagick transform failed ");
        vDebug.append(pParams);
        vDebug.append("\nCommand : \n");
        for (int i = 0; i < vArgs.length; i++) {
          vDebug.append(vArgs[i]);
          vDebug.append('\n');
        }
        throw LogMgr.addMessage(e, vDebug.toString());
      } else throw LogMgr.addMessage(e, "ImageMagick transform failed " + pParams);
    } finally {
      // Runs on both success and failure; a source file returned directly by the image source is
      // never put in the map, so it is not deleted here.
      for (Iterator<File> vIt = vMap.values().iterator(); vIt.hasNext();) try {vIt.next().delete();} catch (Exception e) {/* échec de suppression ignoré */}
    }
  }
  
  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams){
    return ImgSrcBase.isSrcAllowed(pClassSrc,pParams);
  }
  
  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams){
    // Only File results are accepted because hTransform casts pRes to File.
    return File.class.isAssignableFrom(pClassRes);
  }
  
  /**
   * Matching is case-sensitive and defaults to JPEG, so "png" falls through to the generic
   * "image".
   */
  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vFormat==null || vFormat.length()==0) vFormat=OUTTYPE_JPEG;
    if(vFormat.equals(OUTTYPE_JPEG)) return "image/jpeg";
    if(vFormat.equals(OUTTYPE_PNG)) return "image/png";
    if(vFormat.equals(OUTTYPE_GIF)) return "image/gif";
    return "image";
  }
  
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vType==null || vType.length()==0) vType = OUTTYPE_JPEG;
    if (vType.equals(OUTTYPE_JPEG)) return ".jpg";
    if (vType.equals(OUTTYPE_PNG)) return ".png";
    if (vType.equals(OUTTYPE_GIF)) return ".gif";
    return "";
  }
  
  /**
   * Parses with three states: normal, inside single quotes and inside double quotes. Inside
   * quotes, every token, including spaces and the other quote character, is appended literally.
   * Example: "-draw 'rectangle 5,5,114,145'" yields the arguments "-draw" and "rectangle
   * 5,5,114,145".
   */
  protected String[] xParseCommand(String pCommand, Object pSrc, String pPathDest, StringTokenizer pTok, Map<String,File> pTmpFiles) throws Exception{
    // Gestion de la chaine d'arguments et création du tableau passé à exec.
		final int ST_NORMAL = 0, ST_INQUOTE = 1, ST_INDBLQUOTE = 2;
		int vStatus = ST_NORMAL;
		ArrayList<String> vListArgs = new ArrayList<String>();
		StringBuilder vBuf = new StringBuilder();
		boolean vLastTokenHasBeenQuoted = false;

		// The label lets a '|' leave the while loop from inside the switch.
		vParse:
		while (pTok.hasMoreTokens()) {
			String vNextTok = pTok.nextToken();
			switch (vStatus) {
      case ST_INQUOTE:
        if ("'".equals(vNextTok)) {
          vLastTokenHasBeenQuoted = true;
          vStatus = ST_NORMAL;
        } else vBuf.append(vNextTok);
        break;
      case ST_INDBLQUOTE:
        if ("\"".equals(vNextTok)) {
          vLastTokenHasBeenQuoted = true;
          vStatus = ST_NORMAL;
        } else vBuf.append(vNextTok);
        break;
      default:
        // A '|' only ends the segment when it stands as its own token, as in "a | b"; in "a|b" it
        // stays part of the word, and inside quotes it is literal.
        if (vNextTok.length() == 1) {
          char vChar = vNextTok.charAt(0);
          if (vChar == '\'') vStatus = ST_INQUOTE;
          else if (vChar == '"') vStatus = ST_INDBLQUOTE;
          else if (vChar == ' ') {
            // The flag makes an empty quoted pair such as '' produce an empty argument; repeated
            // spaces add nothing because the buffer is empty.
            if (vLastTokenHasBeenQuoted || vBuf.length() != 0) { // si on à trouvé un espace et que le buffer comporte du texte on
                                                                 // l'ajoute dans le tableau d'arguments
              vListArgs.add(vBuf.toString());
              vBuf.setLength(0);
            }
          } else if (vChar == '|') break vParse; // le pipe termine la commande courante, la suite forme la commande suivante
          else vBuf.append(vChar);
        } else vBuf.append(vNextTok);
        // Cleared after every token in normal state, so text right after a closing quote joins the
        // same argument: 'ab'cd gives "abcd".
        vLastTokenHasBeenQuoted = false;
      }
    }

    if (vLastTokenHasBeenQuoted || vBuf.length() != 0) {// On n'oublie pas d'ajouter le dernier argument s'il y en a un en cours.
      vListArgs.add(vBuf.toString());
    }

    // An unclosed quote at the end of input or before a '|' rejects the command.
    if (vStatus == ST_INQUOTE || vStatus == ST_INDBLQUOTE) {
			throw new Exception("Unbalanced quotes in " + pCommand);
		}
    
    // The first argument is the program name, resolved through ImageMagick.getCommand; a segment
    // with no arguments makes get(0) throw IndexOutOfBoundsException.
    vListArgs.set(0,ImageMagick.getCommand(vListArgs.get(0)));
    xReplaceVars(vListArgs, pSrc, pPathDest, pTmpFiles);
    return vListArgs.toArray(new String[vListArgs.size()]);
  }
 
  /**
   * Substitution happens after quoting, so a quoted '$src' is still replaced; only whole-argument
   * matches count for $src and $dst.
   */
  protected void xReplaceVars(ArrayList<String> pListArgs, Object pSrc, String pPathDest, Map<String,File> pTmpFiles) throws Exception, IOException{
    for (int i=1;i<pListArgs.size() ; i++){
      String vArg = pListArgs.get(i);
      if (vArg.equals(COMMAND_SRC)) {
        pListArgs.set(i, xGetPathSrc(pSrc, pTmpFiles));
      } else
      if (vArg.equals(COMMAND_DST)) {
        pListArgs.set(i, pPathDest);
      } else 
      if (vArg.startsWith(COMMAND_TMP)){
        File vTmp = pTmpFiles.get(vArg);
        if(vTmp!=null){
          pListArgs.set(i,vTmp.getAbsolutePath());
        } else {
          // The first use of a $tmp name creates an empty file, and registering it in the map
          // right away ensures the finally block in hTransform deletes it.
          vTmp = File.createTempFile("imagick", ".miff");
          pTmpFiles.put(vArg,vTmp);
          pListArgs.set(i,vTmp.getAbsolutePath());
        }
      }
    }
  }
   
  /**
   * A source copy cached under the $src key lets several $src uses share one copy; a source that
   * has its own file is not cached, so a new image source is created on each call.
   */
  protected String xGetPathSrc(Object pSrc, Map<String,File>pTmpFiles) throws Exception {
    File vSrcFile = pTmpFiles.get(COMMAND_SRC);
    if(vSrcFile != null) return vSrcFile.getAbsolutePath();
    IImgSrc vSrc = ImgSrcBase.createImgSrc(pSrc);
    try {
      vSrcFile = vSrc.getFile();
      if (vSrcFile == null) {
        vSrcFile = File.createTempFile("imagickSrc", "");
        // Registered before the copy so a partly written file is still deleted if the copy fails.
        pTmpFiles.put(COMMAND_SRC,vSrcFile);
        InputStream vSrcStream = vSrc.getInputStream();
        try {
          OutputStream vOut = new FileOutputStream(vSrcFile);
          try {
            StreamUtils.write(vSrcStream, vOut);
          } finally {
            vOut.close();
          }
        } finally {
          vSrcStream.close();
        }
      }
      return vSrcFile.getAbsolutePath();
    } finally {
      vSrc.close();
    }
  }

  /** for unit tests only .
   * @param pArgs ignore
   */
  public static void main(String[] pArgs) {
    try {
      LogMgr.subscribeAsString(System.out, false);
      HTransformerImageMagick vTrsf = new HTransformerImageMagick();
      System.out.println("CurrentPath : " + new File(".").getCanonicalPath());
      // Passing null leaves the choice to the system property or the default in
      // ImageMagick.setImBinFolderPath; pArgs[0] is the source path and pArgs[1] the output file.
      ImageMagick.setImBinFolderPath(pArgs.length > 2 ? pArgs[2] : null);
      // On créé la chaine de paramètres à la main
      String  vPar = "transform=imageMagick&"+
                     PARAM_OUTPUT_TYPE + "=" + OUTTYPE_PNG;
      HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vPar, "UTF-8");
      vParams.hPut(PARAM_COMMAND,"convert $src -fill '#0008' -draw 'rectangle 5,5,114,145' -fill white -annotate +10+20 'Faerie Dragon' $dst");
      vTrsf.hTransform(FsMiniFactory.newNodeFromPath(pArgs[0], true), new File(pArgs[1]), vParams);
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

}
