package com.velvevo.m.co.jelly;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.jelly.XMLOutput;

/**
 * Tag ajoutant une image en watermark à un fichier pdf
 * <p>
 *   <tt>
 *     &lt;ns:watermark pdf="cheminPdf" image="cheminImage" frequence="n"/&gt;<br/>
 *   </tt>
 * </p>
 * <p>
 *   <tt>
 *     pdf : Fichier pdf sur lequel ajouter un watermark<br/>
 *     image : Fichier image utilisé comme watermark<br/>
 *     frequence : le watermark est ajouté sur les pages dont le numéro est un multiple de cette valeur (sauf la première)<br/>
 *   </tt>
 * </p>
 */
public class ZTagWatermark extends ZTag {
  protected String fPdf = null;
  protected String fImage = null;
  protected String fFrequence = null;

  /**
   * @see org.apache.commons.jelly.TagSupport#doTag(org.apache.commons.jelly.XMLOutput)
   */
  protected void xDoTag(XMLOutput pOutput) throws Exception {
    // Both the pdf path and the image path are required.
    if (fPdf == null || fImage == null) throw (HLogMgr.hNewException("Ajout du watermark impossible: fichiers sources invalides"));
    // Frequence defaults to 1, and zero or negative values keep 1. A null or non-numeric value
    // makes new Integer throw, so the attribute must always be given.
    int vFrequence = 1;
    try {
      Integer vTmp = new Integer(fFrequence);
      if (vTmp.intValue() > 0) vFrequence = vTmp.intValue();
    } catch (Exception e) {
      throw HLogMgr.hNewException("Le paramètre 'frequence' du watermark est incorrect");
    }
    //Copier le pdf initial dans un fichier temporaire
    File vFileSrc = null;
    // The pdf is rewritten at its own path. The reader works on a temporary copy while the
    // original file is overwritten.
    vFileSrc = File.createTempFile("tmp", ".pdf");
    try {
      FileInputStream vI = new FileInputStream(new File(fPdf));
      FileOutputStream vS = new FileOutputStream(vFileSrc);
      byte[] vB = new byte[8192];
      int vSize = 0;
      while ((vSize = vI.read(vB)) != -1) {
        vS.write(vB, 0, vSize);
      }
      vS.close();
      vI.close();
      PdfReader reader = new PdfReader(vFileSrc.toString());
      // Every output page takes the size of page 1.
      Document document = new Document(reader.getPageSize(1));
      // The image is read before the original is opened for writing, so an unreadable image leaves it whole.
      Image tmpImg = Image.getInstance(fImage);
      FileOutputStream out = new FileOutputStream(new File(fPdf));
      PdfWriter writer = PdfWriter.getInstance(document, out);
      document.open();
      PdfContentByte cb = writer.getDirectContent();
      tmpImg.scaleAbsolute(0.01f, 0.01f);
      Image hWM = Image.getInstance(fImage); hWM.setAbsolutePosition(0, 0); // iText 2 : sans Watermark (iText 1.3), une image en position absolue (0,0) ajoutée à la page
      // Pages without the watermark get a copy of the image scaled to 0.01 point, so each page
      // receives one watermark or the other.
      Image hEmptyWM = Image.getInstance(tmpImg); hEmptyWM.setAbsolutePosition(0, 0);
      for (int i = 1; i <= reader.getNumberOfPages(); i++) {
        document.newPage();
        PdfImportedPage page = writer.getImportedPage(reader, i);
        cb.addTemplate(page, 1f, 0, 0, 1, 0, 0);
        // Example: frequence 3 on 7 pages marks pages 3 and 6. Page 1 is never marked, even with
        // frequence 1.
        if (i != 1 && i % vFrequence == 0) {
          document.add(hWM);
        } else {
          document.add(hEmptyWM);
        }
      }
      document.close();
      System.out.println("Ajout du watermark effectué.");
    } catch (Exception e) {
      // Any failure is reported as this generic exception, and the original cause is not kept.
      throw (HLogMgr.hNewException("Ajout du watermark impossible"));
    } finally {
      // The temporary copy is deleted whatever the outcome.
      if (vFileSrc != null) vFileSrc.delete();
    }
  }

  /**
   * @return Retourne fFrequence.
   */
  public String getFrequence() {
    return this.fFrequence;
  }

  /**
   * @return Retourne fImage.
   */
  public String getImage() {
    return this.fImage;
  }

  /**
   * @return Retourne fPdf.
   */
  public String getPdf() {
    return this.fPdf;
  }

  /**
   * @param pString The fFrequence to set.
   */
  public void setFrequence(String pString) {
    this.fFrequence = pString;
  }

  /**
   * @param pString The fImage to set.
   */
  public void setImage(String pString) {
    this.fImage = pString;
  }

  /**
   * @param pString The fPdf to set.
   */
  public void setPdf(String pString) {
    this.fPdf = pString;
  }
}
