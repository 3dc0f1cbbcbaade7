/*
 * Renders a LaTeX formula to a PNG image, or to text built from the image's depth and height, by
 * running the external latex and dvipng commands. hTransform wraps the formula in a fixed preamble
 * and postamble and writes it to a temporary .tex file. It runs latex into a temporary directory
 * next to that file, then runs dvipng on the resulting DVI. In PNG mode the image is written to
 * the File result or copied to the OutputStream. In DIMS mode the depth and height that dvipng
 * reports fill a pattern from the outRules parameter. Each process's output is drained by
 * StreamGobbler threads, and the temporary files are deleted in finally.
 */
package com.velvevo.s.co.transform.latex;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.cdm.CdmParser;
import eu.velvevo.transform.util.TransformUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Classe de transformation d'une formule latex en image, par lancement de la
 * Commande systeme latex, sur lequel on utilise le programme dvipng
 */
public class HTransformerLatex2Img  extends HTransformer {

  public static final String PARAM_CONTENT            = "content";
  public static final String PARAM_SRCENCODING          = "srcEncoding";
  public static final String PARAM_FILE_EXTENSION       = "fileExt";
  
  public static final String PARAM_RESOLUTION          = "resolution";
  public static final String PARAM_SCALE              = "scale";
  public static final String PARAM_OUTPUT_TYPE          = "outType";
  public static final String OUTTYPE_PNG                = "PNG";
  public static final String OUTTYPE_DIMS              = "DIMS";
  public static final String PARAM_OUTPUT_RULES        = "outRules";
  public static final String PARAM_BG                  = "backgroundColor";
  
  /**
   * Public and non-final, so any code can replace it and every later transform uses the new value;
   * the formula is appended right after its closing \begin{preview}.
   */
  public static String sTexPreamble =   "\\documentclass{article}\n" +
                                        "\\usepackage[utf8x]{inputenc}\n" +
                                        "\\usepackage{amssymb,amsmath}\n" +
                                        "\\usepackage{color}\n" +  
                                        "\\usepackage{txfonts}\n" +
                                        "\\renewcommand{\\frac}{\\dfrac}\n" +
                                        "\\IfFileExists{scenaricustom.sty} { \\usepackage{scenaricustom} }{}\n" +
                                        "\\usepackage[active]{preview}\n" +
                                        "\\pagestyle{empty}\n" +
                                        "\\begin{document}\n" +
                                        "\\begin{preview}";
  
  public static String sTexPostamble =  "\\end{preview}\n" +
                                        "\\end{document}\n";
  
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // Any value other than DIMS makes hTransform produce the image, although hGetMimeType reports
    // only PNG as image/png.
    String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vOutType == null || vOutType.length() == 0) vOutType = OUTTYPE_PNG;
    
    String vSrcLatex = pParams.hGetValueParam(PARAM_CONTENT);
    if (vSrcLatex == null) vSrcLatex = TransformUtils.getStringFromSrc(pSrc, xGetSrcEncoding(pParams));
    // The untrimmed input is kept for error messages.
    String vSrcLatexIni = vSrcLatex;
    vSrcLatex = vSrcLatex.trim();
    
    File vTexFile = null;
    File vTmpDir = null;
    try {
      // Ecriture du .tex temporaire.
      PrintWriter vPw = null;
      String vTexFileName;
      try {
        vTexFile = File.createTempFile("latexres", ".tex");
        // Strips the extension; for example, "latexres123.tex" gives "latexres123", which names
        // both the temporary directory and the DVI file that dvipng reads.
        vTexFileName = vTexFile.getName().substring(0, vTexFile.getName().indexOf("."));
        vTmpDir =  new File(vTexFile.getParentFile().getCanonicalPath(), vTexFileName);
        vTmpDir.mkdir();
        vPw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(vTexFile), xGetSrcEncoding(pParams))));
        // The lowercased copy is used only for prefix matching, so "\BEGIN{Align}" also matches,
        // while the original text is what gets written.
        String vSrcLatexNormalized = vSrcLatex.toLowerCase();
        String[] vBeginList = {"\\begin{math}", "\\begin{displaymath}", "\\begin{equation}", "\\begin{equation*}", "\\begin{gather}", "\\begin{gather*}", "\\begin{align}", "\\begin{align*}", "\\begin{flalign}", "\\begin{flalign*}", "\\begin{multline}", "\\begin{multline*}", "\\begin{alignat}", "\\begin{alignat*}", "\\begin{split}", "\\begin{eqnarray}", "\\begin{eqnarray*}", "\\begin{table}", "\\begin{center}", "\\begin{figure}", "\\begin{list}", "\\begin{verbatim}", "\\begin{theorem}"};
        boolean vStartWithBeginCmd = false;
        for (int ii=0; ii<vBeginList.length; ii++) {
          if (vSrcLatexNormalized.startsWith(vBeginList[ii])) {
            vStartWithBeginCmd = true;
            break;
          }
        }
        // For example, "x^2" becomes "\begin{math}x^2\end{math}\n", while
        // "\begin{align}...\end{align}" is written unchanged.
        if (!vStartWithBeginCmd) {
          vSrcLatex = "\\begin{math}"+vSrcLatex+"\\end{math}\n";
        }
        vPw.write(sTexPreamble+vSrcLatex+sTexPostamble);
      } catch (IOException e) {
        throw LogMgr.newException("failed to create a temporary .tex file with a formula : '"+ vSrcLatexIni +"'");
      } finally {
        // Closing flushes the buffered writer; latex must not start before this point, or it would
        // read an incomplete file.
        if(vPw != null) vPw.close();
      }
      
      // Lancement de la commande latex qui va creer le .dvi
      StreamGobbler vErrStream = null;
      StreamGobbler vInStream = null;
      try {
        // -interaction=nonstopmode : pas d'attente interactive en cas d'erreur
        // -halt-on-error : arret a la premiere erreur
        // -no-shell-escape : pas d'execution de commandes systeme depuis le source latex
        String vCommands[] = new String [] {Latex.getCommand("latex"), "-no-shell-escape", "-halt-on-error", "-interaction=nonstopmode", "-output-directory="+vTmpDir.getCanonicalPath(), vTexFile.getCanonicalPath()};
        Process vProcess = Runtime.getRuntime().exec(vCommands, null, vTexFile.getParentFile());
        // Both stdout and stderr are read on their own threads while waiting, because a process
        // whose pipe buffer fills up blocks, and waitFor would then never return.
        vErrStream = new StreamGobbler(vProcess.getErrorStream());
        vInStream = new StreamGobbler(vProcess.getInputStream());
        vErrStream.start();
        vInStream.start();
        vProcess.waitFor();
        // Joining after waitFor ensures each gobbler has read everything before getOutput is
        // called.
        vErrStream.join();
        vInStream.join();
        if(vProcess.exitValue() != 0) {
          String vErrorMsg = vInStream.getOutput();
          // Keeps the text from the first "\n!" error line up to the last "\n<inserted text>"; for
          // example, "...\n! Missing $ inserted.\n<inserted text>\n$" becomes "\n! Missing $
          // inserted.".
          if(vErrorMsg.contains("\n<inserted text>")) vErrorMsg = vErrorMsg.substring(0,vErrorMsg.lastIndexOf("\n<inserted text>"));
          if(vErrorMsg.contains("\n!")) vErrorMsg = vErrorMsg.substring(vErrorMsg.indexOf("\n!"));
          throw LogMgr.newException("Latex error : " + vErrorMsg);
        }
      }
      catch (Exception e) {
        // A null gobbler means exec itself failed, so there is no stderr to attach; the latex
        // error thrown above is also rewrapped here, with stderr appended.
        if(vErrStream == null) throw LogMgr.addMessage(e, "Latex transform error with '"+ vSrcLatexIni +"'. No output.");
        else throw LogMgr.addMessage(e, "Latex transform error with '"+ vSrcLatexIni +"' : " + vErrStream.getOutput());
      }
      
      // Lancement de la commande dvipng qui va creer l'image a partir du .dvi
      vErrStream = null;
      vInStream = null;
      try {
        // A File result receives the PNG directly; otherwise the image goes to a .dat file inside
        // the temporary directory, which is removed with that directory.
        File vOutFile = pRes instanceof File ? (File) pRes : new File(vTmpDir.getCanonicalPath()+"/"+vTexFileName+".dat");
        
        // -T tight crops the image to its content, -D takes the scaled resolution in dpi, and
        // --depth with --height makes dvipng print the dimensions that DIMS mode parses; the DVI
        // path is the temporary directory plus the base name.
        String vCommands[] = new String [] {Latex.getCommand("dvipng"), "-T", "tight", "-z", "9", "-bg", xGetBgColor(pParams), "-D", Integer.toString(xGetResolution(pParams)), vTmpDir.getCanonicalPath()+"/"+vTexFileName, "-q0", "-v0", "--depth", "--height", "--strict", "-o", vOutFile.getCanonicalPath()};
        Process vProcess = Runtime.getRuntime().exec(vCommands, null, vTexFile.getParentFile());
        vErrStream = new StreamGobbler(vProcess.getErrorStream());
        vInStream = new StreamGobbler(vProcess.getInputStream());
        vErrStream.start();
        vInStream.start();
        vProcess.waitFor();
        vErrStream.join();
        vInStream.join();
        String vOutput = vErrStream.getOutput();
        // Any "warning:" on stderr is treated as a failure, and the message starts at the first
        // warning.
        if(vOutput.contains("warning:")) throw LogMgr.newException("dvipng (LaTeX) : "+vOutput.substring(vOutput.indexOf("warning:")));
        if (vOutType.equals(OUTTYPE_DIMS)) {
          // In DIMS mode only dvipng's stdout is used; the image file is still produced but is not
          // copied to the result.
          xPropsTransform(vInStream.getOutput(), pRes, pParams);
        }
        else if (pRes instanceof OutputStream) {
          // Copie du fichier image produit dans le flux de sortie.
          StreamUtils.write(new FileInputStream(vOutFile), (OutputStream) pRes);
        }
      }
      catch (Exception e) {
        if(vErrStream == null) throw LogMgr.addMessage(e, "Dvipng transform error with '"+ vSrcLatexIni +"'. No output.");
        else throw LogMgr.addMessage(e, "Dvipng transform error with '"+ vSrcLatexIni +"' : " + vErrStream.getOutput());
      }
    }
    finally {
      // Builds the .aux path by replacing the four-character ".tex" suffix.
      File vAuxFile = new File(vTexFile.getCanonicalPath().substring(0, vTexFile.getCanonicalPath().length() - 4) + ".aux");
      if (vAuxFile != null && vAuxFile.exists()) {
        vAuxFile.delete();
      }
      // Deleted recursively because latex and dvipng leave several files inside it.
      if(vTmpDir != null && vTmpDir.exists()) xDelete(vTmpDir);
      if(vTexFile != null && vTexFile.exists()) vTexFile.delete();
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    // Writer is not accepted because the PNG output is binary.
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vFormat == null || vFormat.length() == 0) vFormat = OUTTYPE_PNG;
    if (vFormat.equals(OUTTYPE_PNG)) return "image/png";
    if (vFormat.equals(OUTTYPE_DIMS)) return "text/plain";
    return "image";
  }
  
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    String vFormat = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vFormat == null || vFormat.length() == 0) vFormat = OUTTYPE_PNG;
    // A fileExt parameter wins even when empty; the defaults apply only when it is null.
    if (vExt != null) return vExt;
    if (vFormat.equals(OUTTYPE_PNG)) return ".png";
    if (vFormat.equals(OUTTYPE_DIMS)) return ".txt";
    return "";
  }
  
  /**
   * Example: resolution "300" and scale "1.5" give round(450.0) = 450 dpi. An absent resolution
   * means 300. The 10 to 6000 check is applied before scaling, so the scale can move the final
   * value outside that range.
   */
  protected int xGetResolution(HTransformParams pParams) throws Exception {
    String vResolution = pParams.hGetValueParam(PARAM_RESOLUTION);
    int vIntResolution = 300;
    if (vResolution != null && (vResolution.length() > 0)) {
      try {
        vIntResolution = new Integer(vResolution);
      } catch (NumberFormatException e) {
        throw LogMgr.newException("Resolution parameter incorrectly set for latex2png transformation (must be an integer greater than 10, lower than 6000)");
      }
      if(vIntResolution < 10 || vIntResolution > 6000) throw  LogMgr.newException("Resolution parameter incorrectly set for latex2png transformation (must be an integer greater than 10, lower than 6000)");
    }
    return Math.round(vIntResolution*xGetScale(pParams));
  }
  
  /**
   * The value is passed unchanged to dvipng's -bg option.
   */
  protected String xGetBgColor(HTransformParams pParams) throws Exception {
    String vBgColor = pParams.hGetValueParam(PARAM_BG);
    if (vBgColor != null && vBgColor.length() > 0) return vBgColor;    
    return "Transparent";
  }
  
  protected String xGetSrcEncoding(HTransformParams pParams) throws Exception {
    String vSrcEnc = pParams.hGetValueParam(PARAM_SRCENCODING);
    if (vSrcEnc != null && vSrcEnc.length() > 0) return vSrcEnc;
    return "UTF-8";
  }
  
  /**
   * Unlike resolution, an unparsable scale is logged and replaced by 1 instead of failing the
   * transform.
   */
  protected float xGetScale(HTransformParams pParams) {
    String pScale = pParams.hGetValueParam(PARAM_SCALE);
    if((pScale != null) && (pScale.length() > 0)) {
      try {
          return Float.parseFloat(pScale);
      } catch (Exception e) {
          LogMgr.publishException(e, "Parsing scale failed : " + pScale);
          return 1;
      }
    }
    return 1;
  }

  /**
   * Writes each "pattern" value from the outRules CDM text to the result. "!!" writes a single
   * "!". "!" followed by three characters is a variable: dpx is depth, dpc is
   * depth/(depth+height), and hpx is depth+height. All other characters are written with
   * OutputStream.write(int), which keeps only the low eight bits of each.
   */
  protected void xPropsTransform(String pOutTransform, Object pRes, HTransformParams pParams) throws Exception {
    String vRules = pParams.hGetValueParam(HTransformerLatex2Img.PARAM_OUTPUT_RULES);
    // The pooled parser must be returned in the finally block whether parsing succeeds or throws.
    CdmParser vCdmParser = CdmParser.getPooledParser();
    try {
      if (vRules == null || vRules.length() == 0) throw new Exception("OutRules not specified.");
      vCdmParser.setSource(vRules);
      // Parcours des regles : codes de statut du parseur CDM
      if (vCdmParser.gotoFirstChildData() == 4 && vCdmParser.currNameEquals("Str")) {
        // Loops while the returned status has any bit of the mask set; entries whose status is not
        // 16 are skipped with gotoEnd.
        while ((vCdmParser.gotoNextData() & 0x54) != 0) {
          if (vCdmParser.getCurrStatus() == 16) {
            if (vCdmParser.currNameEquals("pattern")) {
              OutputStream vOut;
              // A File result is opened per pattern entry, and the finally block closes the stream
              // even when it was supplied by the caller.
              if (pRes instanceof File) vOut = new BufferedOutputStream(new FileOutputStream((File) pRes), 128);
              else vOut = (OutputStream) pRes;
              try {
                CharSequence vPattern = vCdmParser.getCurrValue();
                int l = vPattern.length();
                for (int i = 0; i < l; i++) {
                  char vC = vPattern.charAt(i);
                  if (vC == '!') {
                    char vC1 =  vPattern.charAt(i + 1);
                    if(vC1 == '!') {
                      vOut.write(vC);
                      i++;
                    }
                    else {
                      char vC2 = vPattern.charAt(i + 2);
                      char vC3 = vPattern.charAt(i + 3);
                      if(vC1 == 'd' || vC1 == 'h'){
                        // dvipng's stdout contains text such as "[1 depth=5 height=20]": depth is
                        // read up to the next space and height up to "]". This gives dpx "5.0",
                        // dpc 5/25 = "0.2" and hpx "25.0". If either marker is missing, nothing is
                        // written for the variable.
                        int vPosD = pOutTransform.indexOf("depth=");
                        int vPosH = pOutTransform.indexOf(" height=");
                        if(vPosD > 0 && vPosH > 0) {
                          String vDepth = pOutTransform.substring(vPosD+6);
                          float vDepthInt = Integer.valueOf(vDepth.substring(0, vDepth.indexOf(' '))).intValue();
                          String vHeight = pOutTransform.substring(vPosH+8);
                          float vHeightInt = Integer.valueOf(vHeight.substring(0, vHeight.indexOf(']'))).intValue();
                          if(vC1 == 'd' && vC2 == 'p' && vC3 == 'x') vOut.write(Float.toString(vDepthInt).getBytes());
                          else if(vC1 == 'd' && vC2 == 'p' && vC3 == 'c') {
                            float vFactor = vDepthInt / (vDepthInt + vHeightInt);
                            vOut.write(Float.toString(vFactor).getBytes());
                          }
                          else if(vC1 == 'h' && vC2 == 'p' && vC3 == 'x') vOut.write(Float.toString(vDepthInt + vHeightInt).getBytes());
                          else throw LogMgr.newException("Unit\u00e9 inconue !"+vC2+vC3);
                        }
                      } else
                        throw LogMgr.newException("Variable inconue !"+vC1+vC2+vC3+" dans le pattern : "+vPattern);
                      // Moves past the three variable characters; the loop's i++ then moves to the
                      // next character.
                      i = i+3;
                    }
                  }
                  else vOut.write(vC);
                  
                }
              } finally {
                if (vOut != null) vOut.close();
              }
            }
          }
          else vCdmParser.gotoEnd();
        }
      }
    } finally {
      CdmParser.freePooledParser(vCdmParser);
    }
  }

  /**
   * Children are deleted first because File.delete removes only empty directories; only the result
   * for pFile itself is returned.
   */
  protected boolean xDelete(File pFile) throws Exception {
    if(pFile.isDirectory()){
      File [] vChilds = pFile.listFiles();
      for(int i = 0; i< vChilds.length; i++){
        xDelete(vChilds[i]);
      }
      return pFile.delete();
    }
    return pFile.delete();
  }

  /**
   * Reads a process stream line by line on its own thread, using the platform default charset and
   * ending every line with "\n". An IOException ends reading and keeps what was read so far.
   * getOutput returns the complete text only after the thread has been joined.
   */
  private static final class StreamGobbler extends Thread {
    InputStream fInStream;
    StringBuffer fSb = new StringBuffer();

    StreamGobbler(InputStream pInStream) {
      fInStream = pInStream;
    }

    @Override
    public void run() {
      try {
        BufferedReader vBuf = new BufferedReader(new InputStreamReader(fInStream));
        String vLine;
        while ((vLine = vBuf.readLine()) != null) {
          fSb.append(vLine).append("\n");
        }
        vBuf.close();
      } catch (IOException ioe) {
      }
    }

    public String getOutput() {
      return fSb.toString();
    }
  }
  
  /**
   * Manual run: the first argument is a source path and the second is the output PNG file. Because
   * the content parameter is set, the source is never read, and "90°" is rendered at 300 dpi on a
   * transparent background.
   */
  public static void main(String[] pArgs) {
    try {
      LogMgr.subscribeAsString(System.out, true);
      HTransformerLatex2Img vTrsf = new HTransformerLatex2Img();
      String vPar = "transform=latex";
      HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vPar, "UTF-8");
      vParams.hPut(PARAM_BG, "Transparent");
      vParams.hPut(PARAM_RESOLUTION, "300");
      vParams.hPut(PARAM_SCALE, "1");
      vParams.hPut(PARAM_CONTENT, "90\u00b0");
      vTrsf.hTransform(FsMiniFactory.newNodeFromPath(pArgs[0], true), new File(pArgs[1]), vParams);
    }catch(Exception e) {
      LogMgr.publishException(e);
    }
  }
}
