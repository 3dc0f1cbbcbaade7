/*
 * Renders the first sheet of a spreadsheet file as an image through an office connection. The
 * spreadsheet is embedded as an object in a copy of a bundled drawing master, after a content
 * filter on platforms other than Windows. The drawing is then opened hidden, the used cell area is
 * measured, and the object and page are sized to that area plus margins. When scaling asks for
 * rotation, the drawing is exported as a vector image and re-imported rotated into a new drawing.
 * The result is stored to the File given as pRes with the filter name held in fFilterName.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XStorable;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerExportOdsViaDraw extends TransformerExportImgBase {

   /**
    * Flag set passed to queryContentCells to choose which kinds of cell content count when finding
    * the used area of the sheet.
    */
   protected final static short FILTER_CELL = 695;
   /**
    * Shared boxed zero for the page border properties set after a rotation.
    */
   private final static Integer ZERO = new Integer(0);

   /**
    * Temporary copy of the bundled draw master, created lazily by getMaster under the class lock.
    */
   protected static File sMasterOd = null;

   public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
      File vOdgFile = null;
      Object vDocDraw = null;
      OdFile vOdFile = null;
      File vTempFile = null;
      // The pooled connection is taken before the try and is released in the innermost finally,
      // whatever happens while closing the document.
      OoConnection vCon = OoConnectionPool.get().getConnection();
      try {
         // The platform decides two things: whether the spreadsheet is filtered before embedding,
         // and whether the rotation step uses EMF or SVM as its vector format.
         boolean vIsWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
         int vMarginTop = getMarginTop(pParams);
         int vMarginLeft = getMarginLeft(pParams);
         // Horizontal and vertical margin totals, added to the page size later; for example, left
         // 10 and right 20 give vWMargin 30.
         int vWMargin = vMarginLeft + getMarginRight(pParams);
         int vHMargin = vMarginTop + getMarginBottom(pParams);
         com.sun.star.frame.XComponentLoader vCompLoader = vCon.getComponentLoader();
         if (vIsWindows) {
            // Construction de l'odg par injection d'un "Object" dans un dessin
            vOdFile = new OdFile();
            vOdFile.initFromOdFile(getMaster());
            // The source package is embedded under the Object 1/ folder of the master drawing;
            // pSrc is cast to File in both branches.
            vOdFile.includeOd("Object 1/", new WSourceElemFs(((File) pSrc).getPath()), false);
            vOdgFile = File.createTempFile("transformOdsViaDraw", ".odg");
            vOdFile.export(vOdgFile);
         } else {            
            // Filtre les bug spécifique à open office
            OdFile vFilteredOds = new OdFile();
            IHSourceElem vNewContent = null;
            try {
               vFilteredOds.initFromOdFile((File)pSrc);
               // Only content.xml is replaced by the filtered version. The filtered element is
               // removed and the package closed in finally once the drawing has been exported.
               vNewContent = BugsOoFilter.getFilteredContent(vFilteredOds.getSourceEntry("content.xml"));
               vFilteredOds.addFile("content.xml", vNewContent);
               // Construction de l'odg par injection d'un "Object" dans un dessin
               vOdFile = new OdFile();
               vOdFile.initFromOdFile(getMaster());
               vOdFile.includeOd("Object 1/", vFilteredOds, false);
               vOdgFile = File.createTempFile("transformOdsViaDraw", ".odg");
               vOdFile.export(vOdgFile);
            } finally {
               if(vNewContent != null) try{vNewContent.hRemove();}catch(Exception e){}
               try{vFilteredOds.close();}catch(Exception e){}
            }
         }
         // Ouverture du dessin
         String vUrl = vCon.getExternalUriReferenceTranslator().translateToInternal(vOdgFile.toURL().toExternalForm());
         PropertyValue vPropsLoader[] = new PropertyValue[1];
         vPropsLoader[0] = new PropertyValue();
         vPropsLoader[0].Name = "Hidden";
         vPropsLoader[0].Value = Boolean.TRUE;
         vDocDraw = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vPropsLoader);
         com.sun.star.drawing.XDrawPagesSupplier vDrawPagesSupplier_DocDraw = UnoRuntime.queryInterface(com.sun.star.drawing.XDrawPagesSupplier.class, vDocDraw);
         com.sun.star.container.XIndexAccess vIndexedDrawPages = UnoRuntime.queryInterface(com.sun.star.container.XIndexAccess.class, vDrawPagesSupplier_DocDraw.getDrawPages());
         com.sun.star.drawing.XDrawPage vDrawPage = UnoRuntime.queryInterface(com.sun.star.drawing.XDrawPage.class, vIndexedDrawPages.getByIndex(0));
         // The embedded spreadsheet is expected as the first shape on the first page of the
         // master. Its Model property gives the spreadsheet document, and only its first sheet is
         // measured.
         Object o = vDrawPage.getByIndex(0);
         XShape vOleShape = UnoRuntime.queryInterface(XShape.class, o);
         XPropertySet vProps_OleShape = UnoRuntime.queryInterface(XPropertySet.class, vOleShape);
         XSpreadsheetDocument vSheetDoc = UnoRuntime.queryInterface(XSpreadsheetDocument.class, vProps_OleShape.getPropertyValue("Model"));
         XSpreadsheets vSheets = vSheetDoc.getSheets();
         XSpreadsheet vSheet = UnoRuntime.queryInterface(XSpreadsheet.class, UnoRuntime.queryInterface(com.sun.star.container.XIndexAccess.class, vSheets).getByIndex(0));
         XCellRangesQuery vCellRangesQuery = UnoRuntime.queryInterface(XCellRangesQuery.class, vSheet);
         XSheetCellRanges vFilledCells = vCellRangesQuery.queryContentCells(FILTER_CELL);
         CellRangeAddress vCellRanges[] = vFilledCells.getRangeAddresses();
         int vMaxRow = 0, vMaxColumn = 0;
         // The used area ends at the highest end column and end row over all matched ranges. With
         // ranges ending at column 3, row 10 and at column 7, row 2, it covers columns 0 to 7 and
         // rows 0 to 10. With no matched cells it stays at the single cell 0,0.
         for (int i = 0; i < vCellRanges.length; i++) {
            CellRangeAddress vRange = vCellRanges[i];
            if (vRange.EndColumn > vMaxColumn)
               vMaxColumn = vRange.EndColumn;
            if (vRange.EndRow > vMaxRow)
               vMaxRow = vRange.EndRow;
         }
         XSheetCellRange vRange = UnoRuntime.queryInterface(XSheetCellRange.class, vSheet);
         // The measured range always starts at the first row and column, so leading empty cells
         // are counted in the size.
         XSheetCellRange vVisibleRange = UnoRuntime.queryInterface(XSheetCellRange.class, vRange.getCellRangeByPosition(0, 0, vMaxColumn, vMaxRow));
         XPropertySet vPropSheetRange = UnoRuntime.queryInterface(XPropertySet.class, vVisibleRange);
         com.sun.star.awt.Size vSize = (com.sun.star.awt.Size) vPropSheetRange.getPropertyValue("Size");
         // applyScale may change vSize in place, and it returns whether the output must be turned
         // a quarter turn.
         boolean vRotate = applyScale(pParams, vSize, true);
         vOleShape.setSize(vSize);
         // The object sits inside the margins and the page grows by the margin totals. A 5000 by
         // 2000 object with margin totals of 30 wide and 20 high gives a 5030 by 2020 page.
         vOleShape.setPosition(new com.sun.star.awt.Point(vMarginLeft, vMarginTop));
         XPropertySet vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
         vSize = new com.sun.star.awt.Size(vSize.Width + vWMargin, vSize.Height + vHMargin);
         vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width));
         vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height));
         // A solid background fill is added only when a background colour parameter is present.
         if (getBg(pParams) != null) {
            com.sun.star.lang.XMultiServiceFactory mxMSF = UnoRuntime.queryInterface(com.sun.star.lang.XMultiServiceFactory.class, vDocDraw);
            Object oBg = mxMSF.createInstance("com.sun.star.drawing.Background");
            XPropertySet vProps_BG = UnoRuntime.queryInterface(XPropertySet.class, oBg);
            vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
            vProps_BG.setPropertyValue("FillColor", getBg(pParams));
            vProps_DrawPage.setPropertyValue("Background", vProps_BG);
         }
         XStorable vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vDocDraw);
         // For rotation, the drawing is exported as a vector image and the first document is
         // closed. A new hidden empty drawing is then created to hold that image in a graphic
         // shape.
         if (vRotate) {
            // Si l'image doit être rotationné on sauvegarde le dessin sous forme d'image vecteur et on le réimporte en pivotant.
            vTempFile = File.createTempFile("transformOdg", vIsWindows ? ".emf" : ".svm");
            String vTempURL = vCon.getExternalUriReferenceTranslator().translateToInternal(vTempFile.toURL().toExternalForm());
            PropertyValue vProps[] = new PropertyValue[2];
            vProps[0] = new PropertyValue();
            vProps[0].Name = "Overwrite";
            vProps[0].Value = Boolean.TRUE;
            vProps[1] = new PropertyValue();
            vProps[1].Name = "FilterName";
            vProps[1].Value = vIsWindows ? "draw_emf_Export" : "draw_svm_Export"; 
            vStorableDocDraw.storeToURL(vTempURL, vProps);
            UnoRuntime.queryInterface(XCloseable.class, vDocDraw).close(false);
            // vPropsLoader still holds the Hidden property here, so the new drawing is hidden too.
            vDocDraw = vCompLoader.loadComponentFromURL("private:factory/sdraw", "_blank", 0, vPropsLoader);
            vDrawPagesSupplier_DocDraw = UnoRuntime.queryInterface(com.sun.star.drawing.XDrawPagesSupplier.class, vDocDraw);
            vIndexedDrawPages = UnoRuntime.queryInterface(com.sun.star.drawing.XDrawPages.class, vDrawPagesSupplier_DocDraw.getDrawPages());
            vDrawPage = UnoRuntime.queryInterface(com.sun.star.drawing.XDrawPage.class, vIndexedDrawPages.getByIndex(0));
            com.sun.star.lang.XMultiServiceFactory vDocMSF = UnoRuntime.queryInterface(com.sun.star.lang.XMultiServiceFactory.class, vDocDraw);
            XShape vGraphic = UnoRuntime.queryInterface(XShape.class, vDocMSF.createInstance("com.sun.star.drawing.GraphicObjectShape"));
            vGraphic.setPosition(new com.sun.star.awt.Point(vMarginLeft, vMarginTop));
            vGraphic.setSize(vSize);
            vDrawPage.add(vGraphic);
            XPropertySet vProps_Graphic = UnoRuntime.queryInterface(XPropertySet.class, vGraphic);
            vProps_Graphic.setPropertyValue("GraphicURL", vTempURL);
            // RotateAngle is in hundredths of a degree in the UNO drawing API, so 9000 is a 90
            // degree turn. The position is set again afterwards, lower by vSize.Width.
            vProps_Graphic.setPropertyValue("RotateAngle", new Integer(9000));
            vGraphic.setPosition(new com.sun.star.awt.Point(vMarginLeft, vMarginTop + vSize.Width));
            vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
            vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
            vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
            vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
            vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
            // Page width and height are swapped against vSize, which already includes the margins
            // added above. With vSize 5030 by 2020 and margin totals 30 and 20, the page becomes
            // 2050 by 5050.
            vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Height + vWMargin));
            vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Width + vHMargin));
            // Whichever document is current, the original or the rotated one, is the one stored to
            // pRes.
            vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vDocDraw);
         }
         vPropsLoader = new PropertyValue[2];
         vPropsLoader[0] = new PropertyValue();
         vPropsLoader[0].Name = "Overwrite";
         vPropsLoader[0].Value = Boolean.TRUE;
         vPropsLoader[1] = new PropertyValue();
         vPropsLoader[1].Name = "FilterName";
         vPropsLoader[1].Value = fFilterName;
         // The final export uses the filter name held in fFilterName and overwrites any existing
         // result file.
         vStorableDocDraw.storeToURL(vCon.getExternalUriReferenceTranslator().translateToInternal(((File) pRes).toURI().toURL().toExternalForm()), vPropsLoader);
      } catch (Exception ex) {
         throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la transformation d'une ressource OpenDocument.");
      } finally {
         // Cleanup runs in this order: close the office document, release the connection, close
         // the package, then delete both temporary files. A failure in one step is published and
         // does not stop the next.
         try {
            if (vDocDraw != null)
               UnoRuntime.queryInterface(XCloseable.class, vDocDraw).close(false);
         } catch (Exception d) {
            HLogMgr.hPublishException(d);
         } finally {
            OoConnectionPool.get().releaseConnection(vCon);
            if (vOdFile != null)
               try {
                  vOdFile.close();
               } catch (Exception e) {
                  HLogMgr.hPublishException(e);
               }
            if (vOdgFile != null)
               try {
                  vOdgFile.delete();
               } catch (Exception e) {
                  HLogMgr.hPublishException(e);
               }
            if (vTempFile != null)
               try {
                  vTempFile.delete();
               } catch (Exception e) {
                  HLogMgr.hPublishException(e);
               }
         }
      }
   }

   public static void main(String[] pArgs) {
      try {
         TransformerExportOdsViaDraw vTransf = new TransformerExportOdsViaDraw();
         // Argument 2 is set as the filterName property, and argument 3 is appended to the
         // transform query string.
         vTransf.wSetProperty("filterName", pArgs[2]);
         vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&"+pArgs[3], "UTF-8"));
         System.exit(0);
      } catch (Exception e) {
         e.printStackTrace();
         System.exit(0);
      }
   }

   protected synchronized static File getMaster() throws Exception {
      // As with the formula master, the copy is rebuilt when it is missing or when the temporary
      // file has been removed.
      if (sMasterOd == null || !sMasterOd.isFile()) {
         InputStream vInput = TransformerExportOdsViaDraw.class.getResourceAsStream("SheetInDrawMaster.odg");
         sMasterOd = File.createTempFile("masterOds", ".odg");
         sMasterOd.deleteOnExit();
         OutputStream vOut = new FileOutputStream(sMasterOd);
         try {
            HStream.hWrite(vInput, vOut);
         } finally {
            vOut.close();
         }
      }
      return sMasterOd;
   }
}
