/*
 * Renders the first sheet of a spreadsheet file as an image by way of a drawing document.
 * hTransform copies a bundled drawing template and places the source package under the entry
 * "Object 1/". It writes the result to a temporary .odg file and loads it hidden through
 * OoBootstrap's component loader. It then sizes the embedded object and the page to the sheet's
 * used cells plus the margins, and stores the drawing to the result file with the filter in
 * fFilterName. getMaster extracts the template once into a temporary file that every instance
 * shares.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TransformerExportOdsViaDraw extends TransformerExportImgBase {

  /** Types de contenu des cellules prises en compte pour calculer la zone visible de la feuille. */
  protected static final short         FILTER_CELL = 695;

  /**
   * Cached copy of the bundled template, read and written only inside the synchronized getMaster,
   * which recreates it if the temporary file has disappeared.
   */
  protected static File                sMasterOd   = null;

  public TransformerExportOdsViaDraw() {
  }

  /**
   * Rend une feuille de calcul au format image au travers d'OpenOffice Draw : le document ODS est inclus comme objet OLE
   * dans un ODG, dimensionné selon ses cellules remplies, puis exporté avec le filtre configuré.
   */
  @SuppressWarnings ( "unused")
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // Declared outside the try so the finally block can release whichever of these three objects
    // was actually created.
    File vOdgFile = null;
    Object vDocDraw = null;
    OdFile vOdFile = null;
    try {
      int vMarginTop = getMarginTop(pParams);
      int vMarginLeft = getMarginLeft(pParams);
      int vWMargin = vMarginLeft + getMarginRight(pParams);
      int vHMargin = vMarginTop + getMarginBottom(pParams);
      XComponentLoader oLoader = OoBootstrap.getComponentLoader();

      // On crée un ODG contenant notre ODS en utilisant comme squelette le document maître
      vOdFile = new OdFile();
      vOdFile.initFromOdFile(getMaster());
      // The source must be a File, and its package is stored under "Object 1/" inside the
      // template.
      vOdFile.includeOd("Object 1/", new WSourceElemFs(((File) pSrc).getPath()));
      vOdgFile = File.createTempFile("transformOdsViaDraw", ".odg");
      vOdFile.export(new WSourceElemFs(vOdgFile.getPath()));

      String vUrl = "file://" + vOdgFile.toURI().toURL().toExternalForm().substring(5);
      PropertyValue vProps[] = new PropertyValue[1];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = Boolean.TRUE;

      // Chargement du fichier et Accès au premier objet OLE à l'index 0
      vDocDraw = oLoader.loadComponentFromURL(vUrl, "_blank", 0, vProps);

      // Only page 0 and its shape 0 are read, so the template must hold the embedded spreadsheet
      // as the first shape of the first page.
      XDrawPagesSupplier xSupplierDocDraw = UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
      XIndexAccess xIndexAccess_DocDraw =
          UnoRuntime.queryInterface(XIndexAccess.class, xSupplierDocDraw.getDrawPages());
      XDrawPage xDrawPage = UnoRuntime.queryInterface(XDrawPage.class, xIndexAccess_DocDraw.getByIndex(0));
      XShape xOleShape = UnoRuntime.queryInterface(XShape.class, xDrawPage.getByIndex(0));
      XPropertySet xProps_OleShape = UnoRuntime.queryInterface(XPropertySet.class, xOleShape);
      
      XSpreadsheetDocument xSheetDoc =
          UnoRuntime.queryInterface(XSpreadsheetDocument.class, xProps_OleShape.getPropertyValue("Model"));
      XIndexAccess xIndexAccess = UnoRuntime.queryInterface(XIndexAccess.class, xSheetDoc.getSheets());
      XSpreadsheet xSheet=  UnoRuntime.queryInterface(XSpreadsheet.class, xIndexAccess.getByIndex(0));
      XCellRangesQuery xCellRangesQuery = UnoRuntime.queryInterface(XCellRangesQuery.class, xSheet);
      // Returns every cell whose content matches the FILTER_CELL flags, and the returned ranges
      // may be disjoint.
      XSheetCellRanges xFormulaCells = xCellRangesQuery.queryContentCells(FILTER_CELL);
      CellRangeAddress[] cellRanges = xFormulaCells.getRangeAddresses();
      // Keeps the furthest end column and end row across all ranges. For example, ranges ending at
      // column 3, row 10 and at column 5, row 2 give endCol 5 and endRow 10. With no matching
      // cells both stay 0, so only the first cell is measured.
      int endRow=0,endCol=0;
      for (CellRangeAddress cellRange : cellRanges) {
        if(cellRange.EndColumn>endCol) endCol=cellRange.EndColumn;
        if(cellRange.EndRow>endRow) endRow=cellRange.EndRow;
      }
      XSheetCellRange xBordered = UnoRuntime.queryInterface(XSheetCellRange.class, xSheet);
      // The measured block always starts at the first cell, so leading empty rows and columns
      // count toward the size.
      XSheetCellRange vSheetCellRange = UnoRuntime.queryInterface(XSheetCellRange.class, xBordered.getCellRangeByPosition(0, 0, endCol, endRow));
      
      XPropertySet xProps_SheetCellRange = UnoRuntime.queryInterface(XPropertySet.class, vSheetCellRange);
      Size vSize = (Size) xProps_SheetCellRange.getPropertyValue("Size");
      // The size is adjusted here before it reaches the shape, so the page size below follows the
      // adjusted value rather than the raw cell size.
      applyTransform(pParams, vSize); // ajuste les dimensions selon les paramètres de transformation

      xOleShape.setSize(vSize);
      // The object sits at the left and top margins. Growing the page by the full margin sums
      // below then leaves the right and bottom margins empty.
      xOleShape.setPosition(new Point(vMarginLeft, vMarginTop));
      
      // La taille de la page suit celle de l'objet, marges comprises
      XPropertySet xProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, xDrawPage);
      xProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
      xProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));

      XStorable xStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vDocDraw);
      vProps = new PropertyValue[2];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Overwrite";
      vProps[0].Value = Boolean.TRUE;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "FilterName";
      vProps[1].Value = fFilterName;
      // Uses the same URL conversion as the temporary drawing, and "Overwrite" replaces an
      // existing result file.
      xStorableDocDraw.storeToURL("file://" + ((File) pRes).toURI().toURL().toExternalForm().substring(5), vProps);
    } catch (Exception e) {
      // Adds a message to any failure and rethrows it, while the finally block still runs its
      // cleanup.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      // Each cleanup step catches and logs its own error, so a failed close does not stop the
      // temporary .odg file from being deleted.
      if (vDocDraw != null) {
        try {
          XCloseable vCloseableDoc = UnoRuntime.queryInterface(XCloseable.class, vDocDraw);
          vCloseableDoc.close(false);
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      if (vOdFile != null) {
        try {
          vOdFile.close();
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      if (vOdgFile != null) {
        try {
          vOdgFile.delete();
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
    }
  }

  /**
   * Usage : source destination filtre paramètres (ex. "width=0&quality=0").
   */
  public static void main(String pArgs[]) {
    try {
      final TransformerExportOdsViaDraw vTransf = new TransformerExportOdsViaDraw();
      vTransf.wSetProperty("filterName", pArgs[2]);
      // Expects four arguments: the source path, the result path, the filter name, and a query
      // string that is appended after "transform=od2x&" and decoded as UTF-8.
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + pArgs[3], "UTF-8"));
      System.exit(0);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Writes the SheetInDrawMaster.odg class resource to a temporary file that is deleted when the
   * JVM exits. Because the method is synchronized, concurrent transforms never create two copies
   * at once.
   */
  protected static synchronized File getMaster() throws Exception {
    if (sMasterOd == null || !sMasterOd.isFile()) {
      InputStream vInput = TransformerExportOdsViaDraw.class.getResourceAsStream("SheetInDrawMaster.odg");
      sMasterOd = File.createTempFile("masterOds", ".odg");
      sMasterOd.deleteOnExit();
      HStream.hWrite(vInput, new FileOutputStream(sMasterOd));
    }
    return sMasterOd;
  }

}
