/*
 * Converts a LaTeX expression into MathML by running the external TTM program, then either writes
 * that MathML out or passes it to the inherited image renderer. The source comes from the "src"
 * parameter, an InputStream or a File, and is first written to a temporary .tex file wrapped in
 * "$$" delimiters. A generated .bat or .sh script feeds that file to TTM and redirects the HTML
 * output to a second temporary file. The first "<math" to last "</math>" span of the HTML is then
 * extracted. The finally block deletes the temporary files, but never a File the caller supplied.
 */
package com.velvevo.s.co.transform.mml;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTransformer "latex" utilisant le driver TTM.
 * <p>
 * Il s'agit de 2 transformations : une latex html et une html mathml.
 * <p>
 * Cet objet tente d'exécuter le driver TTM installé dans
 * {@link HTransformerLatex#sUrlExe}, la ligne de commande utilisera les
 * options {@link HTransformerLatex#sUrlOptions}.
 * 
 */
public class HTransformerLatex extends HTransformerMml
{
  /**
   * Format de sortie "mml" : la ressource mathml est produite telle quelle.
   */
  public static final String FORMAT_MML = "mml";

  /** Chemin de TTM */
  public static String       sUrlExe     = "ttm.exe";

  /** Options pour TTM */
  public static String       sUrlOptions = "-n0 -w0 -L";

  /**
   * Extraction de la ressource mathml. On cherche le bloc compris entre &lt;
   * math&gt; et &lt;/math&gt;.
   */
  public static Pattern      sPattern    = Pattern.compile("<math.*</math>", Pattern.DOTALL | Pattern.MULTILINE);

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.s.co.transform.HTransformer#hTransform(java.lang.Object,
   * java.lang.Object, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public void hTransform(final Object pSrc, final Object pRes, final HTransformParams pParams) throws Exception {
    // Only a File passed in as the source is used in place; every other path creates a temporary
    // .tex file. This flag keeps the cleanup from deleting the caller's file.
    File vFileSrc = null;
    boolean vFileSrcIsTemp = true;
    File vFileHtml = null;

    File vFileCommande = null;

    String vCommande = null;

    // **************
    // Paramètres
    // **************

    try {
      // Paramètre format
      String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
      // A missing format means image output as PNG, so MathML text is returned only when "mml" is
      // requested explicitly.
      if (vFormat == null) {
        vFormat = FORMAT_PNG;
      }

      String vSource = pParams.hGetValueParam(PARAM_SRC);

      // Ecriture du code latex dans un fichier temporaire
      if (vSource == null) {
        if (pSrc instanceof InputStream) {
          vFileSrc = File.createTempFile("latex", ".tex");
          final OutputStream vOutput = new BufferedOutputStream(new FileOutputStream(vFileSrc));
          // Le fichier doit avoir 2 "$" autour de l'expression latex => on
          // assure cela !
          final InputStream vIn = (InputStream) pSrc;
          // The first byte is read ahead so the code can detect leading dollar signs before
          // copying the rest of the stream unchanged.
          final int vPremierCharAscii = vIn.read();
          // "$$" is always written first. Any leading dollars found in the input are then skipped
          // so that they are not doubled.
          vOutput.write('$');

          vOutput.write('$');
          int vHasDollars = 0;
          // $$ => mode biblock, $..$ => mode blocktext
          int vChar = vPremierCharAscii;
          if (vChar == '$') {
            vHasDollars = 1;
            vChar = vIn.read();
            if (vChar == '$') { // cas du $$ $$
              vChar = vIn.read();
              vHasDollars = 2;
            }
          }
          // This writes the first byte that is not a skipped dollar sign. The copy that follows
          // resumes from the stream's current position.
          vOutput.write(vChar);

          HStream.hWrite(vIn, vOutput);

          // Closing dollars are added to match the opening count. For example, "x^2" becomes
          // "$$x^2$$", "$x$" becomes "$$x$$", and "$$x$$" is written unchanged.
          if (vHasDollars <= 1) {
            vOutput.write('$');
            if (vHasDollars == 0) {
              vOutput.write('$');
            }
          }

          vOutput.write('\r');
          vOutput.write('\n');
          vOutput.close();
        } else if (pSrc instanceof File) {
          vFileSrc = ((File) pSrc);
          vFileSrcIsTemp = false;
        } else {
          throw new Exception("Type de source inconnue : " + pSrc);
        }
      } else {
        // With the "src" parameter set, pSrc is ignored and the text is always written to a new
        // temporary file.
        vFileSrc = File.createTempFile("latex", ".tex");
        final Writer vOutput = new FileWriter(vFileSrc);
        // The text is wrapped in "$$" only on the sides that lack it. For example, "a+b" becomes
        // "$$a+b$$".
        if (!vSource.startsWith("$$")) {
          vOutput.write("$$");
        }
        vOutput.write(vSource);
        if (!vSource.endsWith("$$")) {
          vOutput.write("$$");
        }
        vOutput.write('\r');
        vOutput.write('\n');
        vOutput.close();
      }

      // Crée les fichiers cible des commandes
      vFileHtml = File.createTempFile("latex", ".html");

      // On Windows the .bat file is run directly. On other systems the script is passed to "sh".
      if (System.getProperty("os.name").startsWith("Windows")) {
        vFileCommande = File.createTempFile("ttm_transform", ".bat");
        vCommande = vFileCommande.getCanonicalPath();
      } else {
        vFileCommande = File.createTempFile("ttm_transform", ".sh");
        vCommande = "sh " + vFileCommande.getCanonicalPath();
      }

      // produit la commande
      final OutputStream vCommandeOutput = new FileOutputStream(vFileCommande);

      final File vFileTtmInno = new File(sUrlExe);
      final String vPath = vFileTtmInno.getCanonicalPath();

      // The executable path is resolved against the working directory. TTM reads the .tex file on
      // stdin and its stdout is redirected into the HTML file, so the redirection is handled by
      // the shell.
      final String vTmpIn = "\"" + vPath + "\" " + sUrlOptions + " <\"" + vFileSrc.getAbsolutePath() + "\" >\"" + vFileHtml.getAbsolutePath() + "\"";
      vCommandeOutput.write(vTmpIn.getBytes());
      vCommandeOutput.close();

      // Exécution de la commande pour produire la ressource mml
      try {
        final Process vProcess = Runtime.getRuntime().exec(vCommande);
        // The call blocks until the script finishes, so the HTML file is complete before it is
        // read.
        vProcess.waitFor();
      } catch (final Exception e) {
        // Any failure while launching or waiting is reported as a missing TTM installation.
        throw (Exception) HLogMgr.hAddMessage(e, "La librairie 'TTM'(ressource LaTex) n'a pas été trouvée. Veuillez acheter une licence et l'installer.", "Error");
      }

      // ****************************
      // Extraire la ressource mathml
      // ****************************

      // Charger le résultat html dans une StringBuffer
      final Reader vReader = new FileReader(vFileHtml);
      String vHtml = null;
      try {
        vHtml = HStream.hGetString(vReader);
      } finally {
        vReader.close();
      }

      // Extraction de la ressource mathml
      final Matcher vMatcher = sPattern.matcher(vHtml);
      // DOTALL lets the match span lines, and the greedy ".*" runs to the last "</math>". Several
      // math blocks would therefore be returned as a single span.
      final boolean vExtractOk = vMatcher.find();

      if (!vExtractOk) {
        // Failing to match is treated as invalid LaTeX, and the message includes the HTML file's
        // path and content.
        throw new Exception("Expression latex non valide (" + vFileHtml.getAbsolutePath() + ") : " + vHtml);
      }

      final String vXml = vMatcher.group();

      if (vFormat.equals(FORMAT_MML)) {
        // **************************
        // Résultat = Ressource Mathml
        // **************************

        Writer vWriter = null;
        try {
          // Only File and OutputStream results are handled here, which matches hIsResAllowed.
          if (pRes instanceof File) {
            vWriter = new FileWriter((File) pRes);
          } else if (pRes instanceof OutputStream) {
            vWriter = new OutputStreamWriter((OutputStream) pRes);
          }
          vWriter.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
          vWriter.write(vXml);
        } finally {
          vWriter.close();
        }
      } else {
        // **************************
        // Transforme le MML en image
        // **************************
        this.xTransform(vXml, pRes, pParams);
      }
    } catch (final Exception e) {
      // This wraps every failure in a LaTeX-specific message and rethrows it after the cleanup
      // below has run.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource (Latex).");
    } finally {
      // Délette si besoin les fichiers temporaires
      if (vFileSrcIsTemp && (vFileSrc != null)) {
        vFileSrc.delete();
      }
      if (vFileHtml != null) {
        vFileHtml.delete();
      }
      if (vFileCommande != null) {
        vFileCommande.delete();
      }
    }
  }

  @Override
  public boolean hIsSrcAllowed(final Class pClassSrc, final HTransformParams pParams) {
    // Only InputStream sources are accepted here, whereas the parent class also accepts File
    // sources.
    return InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean hIsResAllowed(final Class pClassRes, final HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  /**
   * gif, jpg... ou mml
   */
  @Override
  public String hGetMimeType(final HTransformParams pParams) throws Exception {
    final String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
    // A null or unrecognised format falls back to "text/xml".
    String vMimeType = "text/xml";
    if (vFormat != null) {
      if (vFormat.equals(FORMAT_GIF)) {
        vMimeType = "image/gif";
      } else if (vFormat.equals(FORMAT_JPG)) {
        vMimeType = "image/jpeg";
      } else if (vFormat.equals(FORMAT_MML)) {
        vMimeType = "text/xml";
      } else if (vFormat.equals(FORMAT_PNG)) {
        vMimeType = "image/png";
      }
    }
    return vMimeType;
  }

  @Override
  public String hGetFileExtension(final HTransformParams pParams) throws Exception {
    final String vFormat = pParams.hGetValueParam(PARAM_FORMAT);
    // A null format yields an empty extension, and any unrecognised non-null value yields ".png".
    String vExtension = "";
    if (vFormat != null) {
      if (vFormat.equals(FORMAT_GIF)) {
        vExtension = ".gif";
      } else if (vFormat.equals(FORMAT_JPG)) {
        vExtension = ".jpg";
      } else if (vFormat.equals(FORMAT_MML)) {
        vExtension = ".mml";
      } else {
        vExtension = ".png";
      }
    }
    return vExtension;
  }

}
